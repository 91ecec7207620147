/*
 * Edits a role in a non-cancellable dialog: a head image, an intro line, and title and brief
 * fields, all filled from the arguments bundle. A head image URL containing "http" is loaded with
 * Glide, and VIP users can tap the image to pick a new one from the gallery or clear it. avatar
 * and avatarCleared are shared state: the picker actions write them, and submitInput hands them to
 * the SubmitListener together with the trimmed texts. pickImageLauncher is registered in a field
 * initializer, before the fragment is created, and its result goes through applyPickedImage and
 * loadBitmapFromIntent. Focus, keyboard, cancel confirmation and window sizing follow the same
 * steps as PopInputFragment.
 */
package com.cyvivan.apk.activity.view;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.activity.write.treeview.CornerTransform;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.io.File;

public class PopInputFragment_For_Role extends DialogFragment {

    /**
     * ButterKnife fills these fields in onCreateView, and unbind in onDestroyView sets them back
     * to null.
     */
    @BindView(R.id.pop_input_for_role_head_image)
    ImageView headImageView;
    @BindView(R.id.pop_input_for_role_intro)
    TextView input_intro;
    @BindView(R.id.pop_input_for_role_title)
    EditText inputTitleET;
    @BindView(R.id.pop_input_for_role_brief)
    EditText inputBriefET;
    @BindView(R.id.pop_input_for_role_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_input_for_role_commit)
    Button commitBtn;


    //确认框
    private ConfirmPopup confirmDialog;
    /**
     * This is compared with the untrimmed brief text when cancel is tapped, so adding only
     * whitespace still counts as a change.
     */
    private String originalBrief; // 原始内容
    /**
     * This is only loaded into the view when it contains "http"; the value is also reused in
     * onResourceReady.
     */
    private String originalHeadImg; // 原始头像
    /**
     * This defaults to "", in which case onResourceReady skips saving the preview.
     */
    private String roleUuid; // 角色uuid
    /**
     * A new popup is created on each showImageDialog call, so this refers to the one opened most
     * recently.
     */
    ImagePickerPopup imageDialog;
    /**
     * Clearing the image sets this to true, and applyPickedImage sets it back to false, so the
     * flag reflects the user's last action.
     */
    boolean avatarCleared = false; //用户是否主动清空了头像

    //提交结果监听器
    public interface SubmitListener {
        /**
         * The head image is whatever avatar holds: null if nothing was picked or the image was
         * cleared, even when a Glide-loaded image is on screen. headImgDeleted tells these apart:
         * clear gives (null, true), pick gives (bitmap, false), and untouched gives (null, false).
         */
        void onSubmit(String title, String brief, Bitmap headImg, boolean headImgDeleted);
    }
    private SubmitListener submitListener;

    /**
     * This is only called when cancel finds the brief unchanged.
     */
    private DismissListener dismissListener;

    public interface DismissListener {
        void onDismissed();
    }



    /**
     * Any exception while hiding the keyboard, such as a null view, is caught and printed, so a
     * call never throws.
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
     * submitListener is invoked without a null check, so it must be set before commit can be
     * tapped. Both texts are trimmed, and the current avatar and avatarCleared values are passed
     * along.
     */
    private void submitInput(View view) {
        if((inputTitleET!=null) && (inputBriefET!=null)){
            hideKeyboard(getActivity(),getView());
            //获取输入盒子中的文字
            String title=inputTitleET.getText().toString().trim();
            String brief=inputBriefET.getText().toString().trim();
            submitListener.onSubmit(title,brief,this.avatar, this.avatarCleared);
        }
    }

    /**
     * Non-VIP users, as reported by the DataSyncManager singleton, get an error toast instead of
     * the picker.
     */
    private void onAvatarClick(View view) {
        if (DataSyncManager.getInstance().isVip()){
            showImageDialog();
        }
        else
        {
            Toasty.error(getContext(),getContext().getString(R.string.str_PleaseUpgradeVIP)).show();
        }
    }


    /**
     * Gallery launches GetAvatarActivity with "input-type" 0 and closes the popup right away; the
     * picked image arrives later through pickImageLauncher. Clear blanks the view, drops the
     * avatar and sets avatarCleared.
     */
    private void onImageDialogAction(View view) {   //图片上传弹窗的按钮
        switch (view.getId()) {
            case R.id.pop_upload_img_btn1:  //相冊中選取

                Intent intent = new Intent(getActivity(), GetAvatarActivity.class);
                intent.putExtra("input-type", 0);
                pickImageLauncher.launch(intent);

                imageDialog.dismiss();
                break;
            case R.id.pop_upload_img_btn2:  //清空图片
                headImageView.setImageBitmap(null);
                avatar = null;
                avatarCleared = true;
                imageDialog.dismiss();
                break;
            case R.id.pop_upload_img_btn_cancel:
                imageDialog.dismiss();
                break;
        }
    }


    /**
     * The popup passes its button clicks to onImageDialogAction and is centred over this
     * fragment's root view.
     */
    private void showImageDialog() {
        imageDialog = new ImagePickerPopup(getActivity(), this::onImageDialogAction);
        imageDialog.setFirstButtonText("从相册中选择");
        imageDialog.setSecondButtonText("清空图片");
        imageDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);  //center表示居中
    }


    //把键盘光标聚焦于某个输入框，并显示键盘
    private void focusAndShowKeyboard(EditText editText) {
        // Focus comes first so that showSoftInput targets the focused view.
        editText.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    //延迟聚焦第一个可见的输入框并显示键盘
    private void requestInputFocus() {
        // After 200 ms on the calling thread's looper, this focuses the title if it is neither
        // GONE nor INVISIBLE, otherwise the brief.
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
     * Holds the ButterKnife binding that onDestroyView releases.
     */
    Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  //这里是初始化UI的关键
        //直接将这个fragment的布局填充到它的容器
        View view = inflater.inflate(R.layout.pop_input_for_role, null);
        // 直接设置即可
        unbinder = ButterKnife.bind(this, view);

        //关键代码
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // These dialog settings are applied before any content is shown; the back key and outside
        // touches cannot close the dialog.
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
        // The bundle must be set before showing, because it is read without a null check; missing
        // keys become "".
        roleUuid = args.getString("uuid","");
        intro=args.getString("intro", "");
        title=args.getString("title", "");
        brief=args.getString("brief", "");

        originalBrief=brief;  //原始的内容，用来比对是否更改了

        // 头像
        originalHeadImg = args.getString("head_img","");

        //设置参数
        input_intro.setText(intro);
        inputTitleET.setText(title);
        inputBriefET.setText(brief);

        // Values without "http" are not loaded, so the view keeps the layout's image.
        // Glide.with(this) ties the request to this fragment's lifecycle, and asBitmap delivers a
        // Bitmap to the CustomTarget with rounded corners and an 80 by 80 override, both sized
        // through TOOLS.dip2px.
        if (!TextUtils.isEmpty(originalHeadImg) && originalHeadImg.contains("http")) {
            Glide
                    .with(this)
                    .asBitmap()
                    .load(originalHeadImg)
                    .fitCenter()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(TOOLS.dip2px(getContext(), 10.0F))))
                    .override(TOOLS.dip2px(getContext(), 80.0F), TOOLS.dip2px(getContext(), 80.0F))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The loaded bitmap is shown but not stored in avatar, so submitting
                            // without picking still passes null. With a non-empty roleUuid, the
                            // bitmap is handed to Activity_outline.savePreviewBitmap.
                            headImageView.setImageBitmap(resource);
                            if (originalHeadImg.contains("http") && !TextUtils.isEmpty(roleUuid)){
                                Activity_outline.savePreviewBitmap(resource, roleUuid);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }




        //获取输入框提示字符串
        titleHintStr=args.getString("titleHintStr", "");
        // An empty or missing hint string keeps the existing hint.
        if (!TextUtils.isEmpty(titleHintStr)) {
            inputTitleET.setHint(titleHintStr);
        }
        briefHintStr=args.getString("briefHintStr", "");
        if (!TextUtils.isEmpty(briefHintStr)) {
            inputBriefET.setHint(briefHintStr);
        }

        // Runs 300 ms later on the main thread and moves the cursor to the end of a prefilled
        // title. This variant has no setInputTitleGone, so this timer and the one below both
        // target the title.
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


        // Tapping a field focuses it again and raises the keyboard.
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

        //唤起标题输入框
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

        // Commit only reports the values; whether the dialog closes is up to the SubmitListener.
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
                            // The cancel id keeps the user editing, while the commit id closes
                            // both dialogs without calling dismissListener.
                            switch(view.getId()){
                                case R.id.pop_commit_cancel:  //解散
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.pop_commit_commit:
                                    confirmDialog.dismiss();
                                    dismiss();
                                    break;
                            }
                        }
                    });
                    confirmDialog.setMessage("你修改了内容\n【 确定不保存吗? 】");
                    confirmDialog.showAtLocation(getView(),Gravity.CENTER, 0, 0);  //center表示居中
                }
                else{
                    dismiss();
                    if (dismissListener!=null) dismissListener.onDismissed();
                }
            }
        });

        // The VIP check runs on every tap of the head image.
        headImageView.setOnClickListener(this::onAvatarClick);

        requestInputFocus();
        return view;
    }





    /**
     * Releases the ButterKnife binding, which sets the bound fields back to null.
     */
    @Override
    public void onDestroyView() {  //这个很重要，ButterKnife必须要求
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * This variant never hides the brief field, but setInputBriefGone still switches the window
     * height between WRAP_CONTENT and MATCH_PARENT.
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

        p.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度拉升到最大

        Bundle args = getArguments();
        Boolean setInputBriefGone = args.getBoolean("setInputBriefGone", false);
        if (setInputBriefGone)
            p.height = WindowManager.LayoutParams.WRAP_CONTENT; //隐藏brief时用这个
        else
            p.height = WindowManager.LayoutParams.MATCH_PARENT; //显示brief时用这个

        //设置dialogWindow尺寸，一定要有这一行，否则不出效果
        dialogWindow.setAttributes(p);
    }


    // 从相册选择图片
    ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                applyPickedImage(result.getData());
            }
        }
    });

    /**
     * This stays null until an image is picked and goes back to null when the image is cleared.
     */
    Bitmap avatar;

    /**
     * 将图片设置为头像
     * @param intent intent
     */
    public void applyPickedImage(Intent intent){
        // The decoded bitmap becomes the avatar right away, even if the cached file below is
        // missing, in which case the view is not updated. TOOLS.cacheImgToLocal supplies the path
        // that Glide displays.
        Bitmap image = loadBitmapFromIntent(intent);
        avatar = image;
        avatarCleared = false;

        String avatarPath = TOOLS.cacheImgToLocal(image, getContext());

        if (new File(avatarPath).exists()) {
            RequestOptions options = new RequestOptions()
                    .transforms(new CenterCrop(),
                            new CornerTransform(
                                    TOOLS.dip2px(getContext(), 10.0F),
                                    0,
                                    CornerTransform.CornerType.ALL));
            // Disk and memory caching are skipped so that a new image written to the same path is
            // not hidden behind a stale cached copy.
            Glide.with(getContext())
                    .load(avatarPath)
                    .apply(options)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(headImageView);
        }
    }

    public Bitmap loadBitmapFromIntent(Intent intent){
        // The "data-url" extra is used as a file path. BitmapFactory.decodeFile returns null when
        // the file cannot be decoded, and the options carry the display's densityDpi.
        String url = intent.getStringExtra("data-url");
        BitmapFactory.Options out = new BitmapFactory.Options();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        out.inDensity = metrics.densityDpi;
        out.inScaled = true;
        return BitmapFactory.decodeFile(url, out);
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////按钮监听器
    public void setSubmitListener(SubmitListener submitListener) {  //重写调用即可执行，有点类似Kotlin的Lambda接口
        // Each call replaces the previous listener.
        this.submitListener = submitListener;
    }

    public void setDismissListener(DismissListener dismissListener) {  //重写调用即可执行，有点类似Kotlin的Lambda接口
        // This listener is optional; its single caller checks it for null.
        this.dismissListener = dismissListener;
    }
}
