/*
 * Edits the time settings of one timeline node in a dialog. It looks up the node and its book
 * through DataSyncManager using the "modelUUID" and "bookUUID" arguments, loads the node's
 * SLTimeModel, and fills the text, area, date and color controls from it. The color buttons, area
 * buttons and commit handler all write into that single timeModel instance, so it is the state
 * they share. On commit the date inputs are parsed and checked, colors left at the default are
 * cleared, and the model is handed to the OnSaveListener. Destroying the view unbinds the views
 * and posts a close event on RxBus.
 */
package com.cyvivan.apk.activity.view;
import com.kw.rxbus.RxBus;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import event.MessageEvent;

public class PopTimeLineEditTimeNode extends DialogFragment {
    // 编辑节点时间轴的弹框
    @BindView(R.id.pop_tl_edit_tm_color_ll)
    LinearLayout colorLayout;
    @BindView(R.id.pop_tl_edit_tm_start_time)
    EditText startTimeET;
    @BindView(R.id.pop_tl_edit_tm_end_time)
    EditText endTimeET;
    @BindView(R.id.pop_tl_edit_tm_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_tl_edit_tm_commit)
    Button commitBtn;
    @BindView(R.id.pop_tl_edit_tm_start_time_info)
    TextView startTimeInfo;
    @BindView(R.id.pop_tl_edit_tm_area_top)
    Button top_btn;
    @BindView(R.id.pop_tl_edit_tm_area_bottom)
    Button bottom_btn;
    @BindView(R.id.pop_tl_edit_tm_time_date_ll)
    LinearLayout timeDateLayout;
    @BindView(R.id.pop_tl_edit_tm_start_time_date)
    EditText startDateInput;
    @BindView(R.id.pop_tl_edit_tm_end_time_date)
    EditText endDateInput;

    Unbinder unbinder;
    /**
     * Read from R.color.TAGBG and R.color.TEXT in onCreateView; they form color item 0, and on
     * commit the background is compared against them in hex form.
     */
    private int defaultBgColor;
    private int defaultTextColor;

    private String bookUUID;

    /**
     * Found by modelUUID; it must also implement SLNodeInterface, because its time model is loaded
     * through that cast.
     */
    private basicModel node;

    /**
     * Every control handler edits this object in place, and commit passes it as-is to the
     * listener.
     */
    private SLTimeModel timeModel;

    /**
     * Built once by buildColorItems. Each map holds a background hex under bgKey and a text hex
     * under textColorKey, and a map's list position is its button index.
     */
    private ArrayList<Map<String, String>> colorItems;
    /**
     * Set by addColorButton when a button's color matches the model's custom background. The
     * commit handler treats 0 as the default item.
     */
    private long selectedColorIndex = 0;
    // 颜色项中背景色和文字色的key
    private String bgKey = "bg";
    private String textColorKey = "color";

    /**
     * True when the book setting's hide-real-time value is 1; the date inputs are then hidden and
     * skipped on commit.
     */
    private boolean hideRealTime = false;

    /**
     * Call this before the user can press commit, because the commit handler calls listener.onSave
     * without a null check.
     */
    public void setListener(PopTimeLineEditTimeNode.OnSaveListener listener) {
        this.listener = listener;
    }

    // 外部接口，用来监听自己的保存按钮
    public interface OnSaveListener {
        void onSave(SLTimeModel tm);
    }

    private OnSaveListener listener;


    /**
     * Adds a rounded button for color item index, filled with colorBg and given a 1px TAGBG
     * border. The button whose color matches the model's custom background gets an 8px TEXT border
     * and records its index in selectedColorIndex. A click copies that item's colors into
     * timeModel and rebuilds the whole row, so the thick border moves to the new match.
     */
    private void addColorButton(LinearLayout linearLayout, int colorBg, int color, int index) {
        Button button = new Button(getContext());
        button.setStateListAnimator(null);
        button.setText(index + "");
        button.setTextSize(16);
        button.setTextColor(color);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // 设置边框的宽度和颜色
        gradientDrawable.setStroke(1, getResources().getColor(R.color.TAGBG));
        gradientDrawable.setColor(colorBg);
        gradientDrawable.setCornerRadius(TOOLS.dip2px(getContext(), 13f));

        // Matching is plain string equality between the model's stored background and the item's
        // hex text, so differing case or extra alpha digits count as a different color.
        String targetColor = colorItems.get(index).get(bgKey);

        if (timeModel.hasCustomBGColor() && timeModel.getBackgroundColor().equals(targetColor)) {
            // 如果原始model里面存放的就是这个颜色，就把这个点高亮
            gradientDrawable.setStroke(8, getResources().getColor(R.color.TEXT));

            // 选中下标即为该颜色在列表中的位置，0为默认颜色
            selectedColorIndex = index;
        }
        button.setBackground(gradientDrawable);

        // Item 0 always gets the "默认" label and a TAGBG fill, whatever its stored colors are; the
        // stroke set above can still mark it as selected.
        if (index == 0) {
            // 第一个按钮改为特殊内容
            button.setText("默认");
            button.setTextColor(getResources().getColor(R.color.TAGTEXT));
            gradientDrawable.setColor(getResources().getColor(R.color.TAGBG));
            button.setBackground(gradientDrawable);
        }

        // 设置按钮边距
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                TOOLS.dip2px(getContext(), 40f), TOOLS.dip2px(getContext(), 40f));
        // These lines override the 40dp size passed to the constructor, so each button is 44dp
        // square with 5dp margins on top, right and bottom.
        params.height = TOOLS.dip2px(getContext(), 44f);
        params.width = TOOLS.dip2px(getContext(), 44f);
        int padding5dp = TOOLS.dip2px(getContext(), 5f);
        params.setMargins(0, padding5dp, padding5dp, padding5dp);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 修改颜色都从model来
                String colorBg = colorItems.get(index).get(bgKey);
                String colorT = colorItems.get(index).get(textColorKey);

                // The colors come from colorItems at click time, so clicking item 0 writes the
                // default hex strings into the model.
                timeModel.setBackgroundColor(colorBg);
                timeModel.setTextColor(colorT);

                // 改完把按钮重画一下，就能把高亮重新换一次了

                refreshColorButtons();

                Log.d("timeline", "nowSelectColorIndex = " + selectedColorIndex);
            }
        });

        linearLayout.addView(button);
    }

    /**
     * Builds the list lazily and caches it in colorItems. Item 0 holds the default colors as hex,
     * followed by the 19 palette backgrounds, each paired with white text, for 20 items in total.
     * The first call must come after defaultBgColor and defaultTextColor are set, because item 0
     * is computed from them.
     */
    private ArrayList<Map<String, String>> buildColorItems() {

        // 如果已经在了，就直接用
        if (colorItems != null) {
            return colorItems;
        }

        colorItems = new ArrayList<>();
        // 第一项为默认颜色

        colorItems.add(new HashMap<String, String>() {{
            put(bgKey, toHexColor(defaultBgColor));
            put(textColorKey, toHexColor(defaultTextColor));
        }});

        List<String> colorList = new ArrayList<String>() {{
            add("#38b5cd");
            add("#258e7b");
            add("#48ac42");
            add("#80c23b");
            add("#c2de2a");
            add("#dbd113");
            add("#f6bc04");
            add("#f58d10");
            add("#f44428");
            add("#6b4a40");
            add("#949494");
            add("#597180");
            add("#e82d36");
            add("#dd005d");
            add("#9000a9");
            add("#611cb0");
            add("#433dad");
            add("#4285f2");
            add("#3d9bf3");
        }};

        // index is copied into a final local so the anonymous map initializer can read it.
        for (int i = 0; i < colorList.size(); i++) {

            final int index = i;

            colorItems.add(new HashMap<String, String>() {{
                put(bgKey, colorList.get(index));
                // 先只把背景色作为可选项
                put(textColorKey, "#ffffff");
            }});
        }

        return colorItems;
    }

    /**
     * Masks the red, green, blue and alpha bytes and ORs them back together, which gives the same
     * int, then writes it as lowercase hex without zero padding. For example, 0xFF112233 becomes
     * "#ff112233", a form Color.parseColor accepts.
     */
    private String toHexColor(int byteColor) {
        int red = (byteColor & 0xff0000);
        int green = (byteColor & 0xff00);
        int blue = (byteColor & 0xff);
        int alpha = (byteColor & ~0xffffff);
        int int_color = red | green | blue | alpha;

        return "#" + Integer.toHexString(int_color);
    }

    /**
     * Rebuilds every color button from colorItems. It runs once at startup and again after each
     * color click, so the highlight always reflects the current model.
     */
    private void refreshColorButtons() {

        colorItems = buildColorItems();

        // The old buttons are removed first; otherwise each refresh would append another full row.
        colorLayout.removeAllViews();

        for (int row = 0; row < colorItems.size(); row++) {

            Map<String, String> colorItem = colorItems.get(row);
            String colorBg = colorItem.get(bgKey);
            String colorText = colorItem.get(textColorKey);
            addColorButton(colorLayout, Color.parseColor(colorBg), Color.parseColor(colorText), row);
        }
    }

    /**
     * The top button stores area 1 and the bottom button stores area -1, and the two buttons swap
     * their selected and normal backgrounds. Any other button is ignored.
     */
    private void selectArea(Button btn) {
        if (btn == top_btn) {
            top_btn.setBackground(getResources().getDrawable(R.drawable.radius_pop_tl_edit_time_model_top_btn_selected));
            bottom_btn.setBackground(getResources().getDrawable(R.drawable.radius_pop_tl_edit_time_model_bottom_btn_normal));
            timeModel.setArea(1);
        } else if (btn == bottom_btn) {
            bottom_btn.setBackground(getResources().getDrawable(R.drawable.radius_pop_tl_edit_time_model_bottom_btn_selected));
            top_btn.setBackground(getResources().getDrawable(R.drawable.radius_pop_tl_edit_time_model_top_btn_normal));
            timeModel.setArea(-1);
        }
    }

    /**
     * Chooses the pattern by the timestamp's calendar era. AD dates print without an era, while BC
     * dates get the era field "G" in front, which parseTime looks for when reading them back.
     */
    private String formatTime(long timestamp) {
        // 公元前的时间在格式中带上纪元

        DateFormat dateFormat;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        int startEra = calendar.get(Calendar.ERA);

        if (startEra == GregorianCalendar.AD) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("G yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }

        return dateFormat.format(timestamp);
    }

    /**
     * Uses the era-prefixed pattern when the text contains "公元前", the BC era text under a Chinese
     * locale. Returns 0 when the text does not match the pattern, and the commit handler rejects
     * 0.
     */
    public long parseTime(String timeStr) {
        long timeStamp = 0;
        DateFormat dateFormat;
        if (timeStr.indexOf("公元前") != -1) {
            dateFormat = new SimpleDateFormat("G yyyy-MM-dd HH:mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over into the next year instead of failing.
            Date data = dateFormat.parse(timeStr);
            timeStamp = data.getTime();
        } catch (ParseException e) {
            // 解析失败时返回0
        }

        return timeStamp;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_tl_edit_time_model, null);
        unbinder = ButterKnife.bind(this, view);
        // The transparent window background lets the layout's own shape show through. Back presses
        // and outside touches cannot close the dialog, so only cancel, commit or the early
        // dismissals below end it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false); // 设置点击屏幕Dialog不消失
        getDialog().setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
        // If the book UUID is empty, or the node or book cannot be found, the dialog shows a
        // toast, dismisses itself and returns the view with no handlers attached.
        Bundle args = getArguments();

        String modelUUID = args.getString("modelUUID", "");
        bookUUID = args.getString("bookUUID", "");
        if (TextUtils.isEmpty(bookUUID)) {
            DataSyncManager.getInstance().showToast("缺少书籍UUID", DataSyncManager.TOAST_ERROR);
            dismiss();
            return view;
        }

        Object item = DataSyncManager.getInstance().findItemByUuid(modelUUID);

        if (item == null) {
            DataSyncManager.getInstance().showToast("节点编辑 - 查找不到指定节点", DataSyncManager.TOAST_ERROR);
            dismiss();
            return view;
        }

        // The cast assumes the item found by this UUID is a basicModel; the cast below also
        // requires it to implement SLNodeInterface.
        node = (basicModel) item;

        defaultBgColor = this.getResources().getColor(R.color.TAGBG);
        defaultTextColor = this.getResources().getColor(R.color.TEXT);

        timeModel = ((SLNodeInterface) node).loadTimeModel();

        // When there is no custom background, the model gets the default colors as hex. Commit
        // clears them again if they are still the default when saved.
        if (!timeModel.hasCustomBGColor()) {
            selectedColorIndex = 0;

            timeModel.setBackgroundColor(toHexColor(defaultBgColor));
            timeModel.setTextColor(toHexColor(defaultTextColor));
        }

        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUUID);
        if (book == null) {
            DataSyncManager.getInstance().showToast("节点编辑 - 查找不到指定书籍", DataSyncManager.TOAST_ERROR);
            dismiss();
            return view;
        }

        hideRealTime = (book.loadBookSetting().getHideRealTime() == 1);

        if (!TextUtils.isEmpty(timeModel.getTimeStartStr())) {
            startTimeET.setText(timeModel.getTimeStartStr());
        }

        if (!TextUtils.isEmpty(timeModel.getTimeEndStr())) {
            endTimeET.setText(timeModel.getTimeEndStr());
        }

        // An area other than 1 or -1 leaves both area buttons in their layout state.
        if (timeModel.getArea() == 1) {
            selectArea(top_btn);
        } else if (timeModel.getArea() == -1) {
            selectArea(bottom_btn);
        }

        top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectArea(top_btn);
            }
        });

        bottom_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectArea(bottom_btn);
            }
        });


        if (hideRealTime) {
            timeDateLayout.setVisibility(View.GONE);
        } else {

            // Both dates are shown through formatTime, so a BC date appears with its era prefix
            // and takes the era branch in parseTime on commit.
            String startTime = formatTime(timeModel.getTimeStart());
            if (!TextUtils.isEmpty(startTime)) {
                startDateInput.setText(startTime);
            } else {
                startDateInput.setText("超过系统范围,不支持精确输入");
            }

            String endTime = formatTime(timeModel.getTimeEnd());
            if (!TextUtils.isEmpty(endTime)) {
                endDateInput.setText(endTime);
            } else {
                endDateInput.setText("超过系统范围,不支持精确输入");
            }
        }


        // 先构建颜色区
        refreshColorButtons();

        // 然后是对按钮设置回调

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free-text start and end strings are written before any validation, so a
                // later error return leaves them already set on the model.
                timeModel.setTimeStartStr(startTimeET.getText().toString());
                timeModel.setTimeEndStr(endTimeET.getText().toString());

                // 选中的颜色在点击颜色按钮时已经写入model
                if (selectedColorIndex == 0 && toHexColor(defaultBgColor).equals(timeModel.getBackgroundColor())) {
                    timeModel.setBackgroundColor("");
                    timeModel.setTextColor("");
                }

                // When the dates are shown, both must parse to non-zero timestamps, and start must
                // not be after end; equal times pass. Each failure shows a toast and returns,
                // which keeps the dialog open.
                if (!hideRealTime) {
                    long timeStart = PopTimeLineEditTimeNode.this.parseTime(startDateInput.getText().toString());
                    if (timeStart == 0) {
                        DataSyncManager.getInstance().showToast("时间格式有误，请参考 2021-01-01 00:00:00", DataSyncManager.TOAST_ERROR);
                        return;
                    } else {
                        timeModel.setTimeStart(timeStart);
                    }

                    long timeEnd = PopTimeLineEditTimeNode.this.parseTime(endDateInput.getText().toString());
                    if (timeEnd == 0) {
                        DataSyncManager.getInstance().showToast("时间格式有误，请参考 2021-01-01 00:00:00", DataSyncManager.TOAST_ERROR);
                        return;
                    } else {
                        timeModel.setTimeEnd(timeEnd);
                    }

                    if (timeStart > timeEnd) {
                        DataSyncManager.getInstance().showToast("结束时间必须大于开始时间", DataSyncManager.TOAST_ERROR);
                        return;
                    }
                }

                listener.onSave(timeModel);

                dismiss();
            }
        });


        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }

    /**
     * Unbinds the ButterKnife views and then posts notify_time_line_menu_close on RxBus. This runs
     * after every dismissal, including the early ones in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();

        RxBus.getDefault().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    /**
     * Stretches the dialog window to full width, centers it, and sets the transparent background
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // 设置一下本页的宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(layoutParams);
    }
}
