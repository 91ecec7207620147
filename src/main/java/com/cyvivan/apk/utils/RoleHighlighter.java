/*
 * Makes every literal occurrence of the given role strings in an EditText an underlined, coloured,
 * clickable span whose taps go to an optional listener. The constructor wires the touch handling,
 * then highlights once the text present at that moment. On touch-down the touch listener maps the
 * point to a character offset and checks for a ClickableSpan there. While one was hit, the
 * EditText cannot take focus, so a role tap does not start editing.
 */
package com.cyvivan.apk.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoleHighlighter {

    private EditText editText;
    private String[] roles; // 存储角色数组
    /**
     * Written only on touch-down and read on every event, so the move and up events of the same
     * gesture follow the down result.
     */
    private boolean isClickingRole=false;//判断point偏移当前文本框所有文字段落的偏移点，判断是否点击文字闭包范围内
    private int highlightColor; // 角色高亮颜色
    // 接口用于处理角色段落点击事件
    public interface OnRoleClickListener {
        void onRoleClick(String role);
    }

    private OnRoleClickListener onRoleClickListener; // 监听器
    // 构造函数接收 EditText、角色数组和高亮颜色
    public RoleHighlighter(EditText editText, String[] roles, int highlightColor) {
        this.editText = editText;
        this.roles = roles;
        this.highlightColor = highlightColor;
        setup(); // 初始化高亮功能
    }

    // 设置点击监听器
    public void setOnRoleClickListener(OnRoleClickListener listener) {
        this.onRoleClickListener = listener;
    }
    /**
     * With no listener set, role clicks are dropped.
     */
    private void handleClick(String matchedRole) {
        if (onRoleClickListener != null) {
            onRoleClickListener.onRoleClick(matchedRole); // 调用监听器方法
        }
    }

    // 初始化高亮展示
    private void setup() {
        // Without this movement method, taps on ClickableSpan text would not reach onClick.
        editText.setMovementMethod(LinkMovementMethod.getInstance()); // 设置点击事件支持
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // 如果点击处有可点击的内容，禁用EditText的编辑功能
                    Spanned text = editText.getText();
                    if (text instanceof Spannable) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // 偏移修正
                        x -= editText.getTotalPaddingLeft();
                        y -= editText.getTotalPaddingTop();
                        x += editText.getScrollX();
                        y += editText.getScrollY();

                        Layout layout = editText.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x); // 通过layout的段落法获取偏移点

                        // A zero-length range returns the spans covering that offset, so any
                        // ClickableSpan means a role was touched.
                        ClickableSpan[] links = text.getSpans(off, off, ClickableSpan.class);
                        isClickingRole = links.length > 0;
                    }
                }
                // 禁用或启用编辑框的编辑功能
                if(isClickingRole){
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                }else{
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                }
                // Returning false leaves the touch to the EditText and its movement method, which
                // fire the span's onClick.
                return false; // 返回 false 以允许 EditText 处理其他触摸事件
            }
        });
        highlightRoles(editText.getText().toString()); // 执行高亮查询搜索
    }

    // 高亮指定角色
    private void highlightRoles(String text) {
        if (text == null || text.isEmpty()) {
            return; // 空文本无需处理
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        for (String role : roles) { //循环roles细分的角色数组库
            // 确保角色名称不是 null 或空字符串
            if (role == null || role.trim().isEmpty()) {
                continue; // 跳过这个角色
            }

            // 使用正则表达式查找匹配
            Matcher matcher = Pattern.compile(Pattern.quote(role)).matcher(text);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                // 创建可点击的角色文本
                final String matchedRole = text.substring(start, end);
                // Each match gets a clickable, underlined span plus a colour span;
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside them.
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        handleClick(matchedRole); // 调用处理点击事件的方法
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(highlightColor); // 使用指定颜色
                        ds.setUnderlineText(true); // 添加下划线
                        ds.setAntiAlias(true); // 抗锯齿
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // 添加高亮 SPAN，指定颜色
                ForegroundColorSpan highlight = new ForegroundColorSpan(highlightColor);
                spannableStringBuilder.setSpan(highlight, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Replaces the content with the spanned copy; the cursor then goes to the end.
        editText.setText(spannableStringBuilder); // 更新 EditText 显示
        // 光标移到文末
        editText.setSelection(spannableStringBuilder.length());
    }

}
