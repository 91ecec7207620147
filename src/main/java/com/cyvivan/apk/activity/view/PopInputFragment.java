/*
 * Shows a non-cancellable dialog with an intro line and title and brief fields, all filled from
 * the arguments bundle, and hands the trimmed text to a CommitListener when commit is tapped.
 * onCreateView inflates the layout, binds the views and reads the bundle's texts, hints and flags,
 * which can hide either field or mask the title. It then posts delayed runnables that focus a
 * field and raise the keyboard, and it wires the buttons. Cancel compares the brief with
 * originalBrief and asks for confirmation through a ConfirmPopup when they differ; every path that
 * closes the dialog then calls the optional CloseListener. onStart sizes the window after the
 * dialog exists, choosing the height from the same bundle flag that hides the brief.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;

public class PopInputFragment extends DialogFragment {

    /**
     * The bound fields stay null until ButterKnife.bind runs in onCreateView, and unbind in
     * onDestroyView sets them back to null, which is why the delayed runnables test them before
     * use.
     */
    @BindView(R.id.pop_input_intro)
    TextView input_intro;
    @BindView(R.id.pop_input_title)
    EditText inputTitleET;
    @BindView(R.id.pop_input_brief)
    EditText inputBriefET;
    @BindView(R.id.pop_input_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_input_commit)
    Button commitBtn;
    @BindView(R.id.pop_input_btn_line)
    LinearLayout line_btnSplit;

    private Context context;


    //确认框
    private ConfirmPopup confirmDialog;
    /**
     * The cancel button compares this against the untrimmed brief text, so any edit counts as a
     * change, even one that only adds a trailing space ("abc" becomes "abc ").
     */
    private String originalBrief; // 原始内容

    //提交结果监听器
    public interface CommitListener {
        void onCommit(String title, String brief);
    }
    /**
     * submitInput calls this without a null check, so the host must set it before the commit
     * button can be tapped.
     */
    private CommitListener commitListener;

    //关闭Fragment时的监听器
    public interface CloseListener {
        void onClose();
    }
    /**
     * This listener is optional; both closing paths in the cancel handler check it for null.
     */
    private CloseListener closeListener;


    /**
     * The keyboard is hidden through the window token of the given view, and any exception, such
     * as a null view, is caught and printed, so a call never throws.
     */
    public static void hideKeyboard(Context context, View pInputView) {
        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pInputView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view parameter exists only so the method fits OnClickListener as a method reference.
     * Both texts are trimmed, so "  Notes  " is delivered as "Notes". The dialog is not dismissed
     * here; closing it is left to the listener.
     */
    private void submitInput(View view) {
        if((inputTitleET!=null) && (inputBriefET!=null)){
            hideKeyboard(getActivity(),getView());
            //获取输入盒子中的文字
            String title=inputTitleET.getText().toString().trim();
            String brief=inputBriefET.getText().toString().trim();
            commitListener.onCommit(title,brief);
        }
    }

    //把键盘光标聚焦于某个输入框，并显示键盘
    private void focusAndShowKeyboard(EditText editText) {
        // Focus comes first so that showSoftInput targets a view that already holds input focus;
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request.
        editText.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    //延迟聚焦第一个可见的输入框并显示键盘
    private void requestInputFocus() {
        // The Handler binds to the looper of the calling thread, which is the main thread when
        // this runs from onCreateView. The 200 ms delay lets the views attach before focusing. The
        // title is chosen if it is neither GONE nor INVISIBLE, then the brief; if both are hidden,
        // nothing is focused.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((inputTitleET != null) && (inputTitleET.getVisibility()!=View.GONE && inputTitleET.getVisibility()!= View.INVISIBLE)) {
                    inputTitleET.requestFocus();

                    InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(inputTitleET, InputMethodManager.SHOW_IMPLICIT);
                } else if ((inputBriefET != null) && (inputBriefET.getVisibility()!=View.GONE && inputBriefET.getVisibility()!= View.INVISIBLE)) {
                    inputBriefET.requestFocus();
                    InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(inputBriefET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }


    /**
     * Holds the ButterKnife binding made in onCreateView so that onDestroyView can release it.
     */
    Unbinder unbinder;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){  //这里是初始化UI的关键
        //直接将这个fragment的布局填充到它的容器
        View view=inflater.inflate(R.layout.pop_input,null);
        // 直接设置即可
        unbinder= ButterKnife.bind(this,view);

        //关键代码
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);  //设置不显示系统的标题栏
        getDialog().setCancelable(false);  //设置不可以通过手机的"返回键"关闭fragment
        getDialog().setCanceledOnTouchOutside(false);  //设置不可以通过点击其他地方关闭fragment



        //解析intro title brief等参数
        inputTitleET.setHint("标题");
        String title="";
        String brief="";
        String intro="";

        String briefHintStr=""; //描述输入框的提示文字
        String titleHintStr=""; //标题输入框的提示文字

        //接收额外信息
        Bundle args = getArguments();
        intro=args.getString("intro", "");
        title=args.getString("title", "");
        brief=args.getString("brief", "");

        originalBrief=brief;  //原始的内容，用来比对是否更改了

        //需要隐藏/设为密码格式的InputET
        Boolean setInputTitleGone=args.getBoolean("setInputTitleGone", false);
        Boolean setInputBriefGone=args.getBoolean("setInputBriefGone", false);
        Boolean setInputTitleAsPassword=args.getBoolean("setInputTitleAsPassword", false);

        //设置参数
        input_intro.setText(intro);
        inputTitleET.setText(title);
        inputBriefET.setText(brief);

        //获取输入框提示字符串
        briefHintStr=args.getString("briefHintStr", "");
        // An empty or missing hint string leaves the existing hint in place.
        if (!TextUtils.isEmpty(briefHintStr)){
            inputBriefET.setHint(briefHintStr);
        }
        titleHintStr=args.getString("titleHintStr", "");
        if (!TextUtils.isEmpty(titleHintStr)){
            inputTitleET.setHint(titleHintStr);
        }

        // Combining TYPE_CLASS_TEXT with the PASSWORD variation masks the typed characters, and
        // the title is also excluded from autofill.
        if(setInputTitleAsPassword) {
            inputTitleET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            inputTitleET.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }



        // Runs 300 ms later on the main thread. When the title is visible and prefilled, the cursor
        // is moved to its end, so typing appends instead of inserting at the start.
        android.os.Handler timer = new android.os.Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inputTitleET!=null){
                    InputMethodManager mInputMethodManager = (InputMethodManager) inputTitleET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(inputTitleET, 0);
                    //函数说明 public void showSoftInput (View view, int flags)
                    // 参数一视图对象, 参数二, 可以考boolean值为0
                    if (inputTitleET.getVisibility()==View.VISIBLE && !TextUtils.isEmpty(inputTitleET.getText())){
                        inputTitleET.setSelection(inputTitleET.getText().length()); //将光标移动到EditText的末尾处
                    }
                }
            }
        }, 300);


        // Tapping a field focuses it again and brings the keyboard back, for example after
        // hideKeyboard has closed it.
        inputTitleET.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                focusAndShowKeyboard(inputTitleET);
                                            }
                                        }
        );
        inputBriefET.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                focusAndShowKeyboard(inputBriefET);
                                            }
                                        }
        );


        // When the title is GONE, this 300 ms runnable raises the keyboard for the brief instead;
        // requestInputFocus also skips the GONE title and focuses the brief at 200 ms.
        if(setInputTitleGone){
            //隐藏标题输入框
            inputTitleET.setVisibility(View.GONE);

            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //唤起输入法
                    if (inputBriefET!=null){
                        InputMethodManager mInputMethodManager = (InputMethodManager) inputBriefET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mInputMethodManager.showSoftInput(inputBriefET, 0);
                    }
                }
            }, 300);
        }
        else{
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputTitleET!=null){
                        //唤起输入法
                        InputMethodManager mInputMethodManager = (InputMethodManager) inputTitleET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mInputMethodManager.showSoftInput(inputTitleET, 0);
                    }
                }
            }, 300);
        }


        // The brief is made INVISIBLE rather than GONE, so it keeps its place in the layout while
        // its height shrinks to 1 px; requestInputFocus skips INVISIBLE views as well, so it
        // focuses the title.
        if(setInputBriefGone){
            //仅显示标题输入框
            inputBriefET.setVisibility(View.INVISIBLE);
            //删除第三条线
            line_btnSplit.setVisibility(View.INVISIBLE);
            //将inputBriefET的高度设为1px,节省出空间
            ViewGroup.LayoutParams lp = inputBriefET.getLayoutParams();
            lp.height = 1;
            inputBriefET.setLayoutParams(lp);
        }


        // Commit only reports the text; whether the dialog closes is up to the CommitListener.
        commitBtn.setOnClickListener(this::submitInput);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //退出前判断输入的内容是否有更改。若有，则弹出確認框

                String inputBrief=inputBriefET.getText().toString();

                hideKeyboard(getActivity(),getView());

                //根据是否有修改过，做出交互
                if(!originalBrief.equals(inputBrief)){
                    confirmDialog=new ConfirmPopup(getActivity(), new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            // The cancel id closes just the confirmation and keeps the user
                            // editing, while the commit id closes both dialogs and then notifies
                            // closeListener.
                            switch(view.getId()){
                                case R.id.pop_commit_cancel:  //解散
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.pop_commit_commit:
                                    confirmDialog.dismiss();
                                    dismiss();
                                    if (closeListener != null) closeListener.onClose();
                                    break;
                            }
                        }
                    });
                    confirmDialog.setMessage("你修改了内容\n【 确定不保存吗? 】");
                    // The popup is centred over this fragment's root view.
                    confirmDialog.showAtLocation(getView(),Gravity.CENTER, 0, 0);  //center表示居中
                }
                else{
                    dismiss();
                    if (closeListener != null) closeListener.onClose();
                }
            }
        });

        requestInputFocus();
        return view;
    }




    /**
     * unbind sets the bound fields back to null after the view is torn down.
     */
    @Override
    public void onDestroyView() {  //这个很重要，ButterKnife必须要求
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Window attributes are set here because the dialog's window is only fully in place by
     * onStart. The brief flag is read from the bundle again, since onCreateView keeps it only in a
     * local variable.
     */
    @Override
    public void onStart() {  //自动会被调用。相当于在这里设置起样式
        super.onStart();
        //以下是设置样式，不设置无法将内容填满Dialog
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // 获取对话框当前的参数值

        p.gravity = Gravity.CENTER;  // 设置显示位置从中间开始

        p.width=WindowManager.LayoutParams.MATCH_PARENT; //宽度拉升到最大

        Bundle args = getArguments();
        Boolean setInputBriefGone=args.getBoolean("setInputBriefGone", false);
        // With the brief hidden, the window wraps its content; otherwise it fills the screen
        // height.
        if(setInputBriefGone)
            p.height=WindowManager.LayoutParams.WRAP_CONTENT; //隐藏brief时用这个
        else
            p.height=WindowManager.LayoutParams.MATCH_PARENT; //显示brief时用这个

        //设置dialogWindow尺寸，一定要有这一行，否则不出效果
        dialogWindow.setAttributes(p);
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////按钮监听器
    public void setCommitListener(CommitListener commitListener){  //重写调用即可执行，有点类似Kotlin的Lambda接口
        // Each call replaces the previous listener.
        this.commitListener=commitListener;
    }

    /**
     * The listener is called after dismiss() on both closing paths of the cancel button.
     */
    public void setCloseListener(CloseListener closeListener){  //重写调用即可执行，有点类似Kotlin的Lambda接口
        this.closeListener=closeListener;
    }
}
