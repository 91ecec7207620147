/*
 * A full-screen dialog that lets the user edit a MapOption before a map is generated, in one of
 * two modes: a "digital" menu of five button rows, or a "draw" mode that shows an image to use as
 * the map. Each option button writes its key into the shared mapOption and then restyles its row
 * through optionButtons, whose keys have the form "btn_<row>_<index>". Commit passes the option,
 * plus the bitmap in draw mode, to the listener from setResultListener. The clear choice passes an
 * empty list instead. The option must arrive through the one-argument constructor, and the
 * listener must be set before either result can be sent.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.CircleCropTransformation;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.image_uploader.AvatarImagePicker;
import com.cyvivan.apk.activity.write.map.MapCanvasView;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图生成设置-弹窗
 */
public class PopMapGenSetting extends DialogFragment {
    /**
     * ButterKnife fills these eight fields when bind runs in onCreateView, and unbind sets them
     * back to null in onDestroyView, so none of them may be used before binding or after the view
     * is destroyed.
     */
    @BindView(R.id.pop_map_gen_close_btn)
    Button closeBtn;
    @BindView(R.id.pop_map_gen_change_model_btn)
    Button changeModelBtn;
    @BindView(R.id.pop_map_gen_commit_btn)
    Button commitBtn;

    @BindView(R.id.pop_map_gen_menu_digital_model_sv)
    ScrollView digitalModelMenuSV;
    /**
     * Holds one horizontal row per menu group, each added by addMenuRow. Its child count also
     * shows whether the digital menu has already been built.
     */
    @BindView(R.id.pop_map_gen_menu_digital_model_sv_ll)
    LinearLayout digitalModelMenuSV_ll;

    /**
     * A LinearLayout despite its name. It is shown and hidden opposite digitalModelMenuSV whenever
     * the mode changes.
     */
    @BindView(R.id.pop_map_gen_menu_draw_model_sv)
    LinearLayout drawModelMenuSV;

    @BindView(R.id.pop_map_gen_menu_map_image_bg)
    ImageView mapImageView;
    @BindView(R.id.pop_map_gen_menu_map_upload_img)
    Button uploadImgBtn;

    /**
     * Edits are written straight into this object. A caller holding the same reference therefore
     * sees them even if the dialog is closed without committing.
     */
    private MapOption mapOption;
    Unbinder binder;
    /**
     * Maps "btn_<row>_<index>" to its button. For example, the third display-style button is
     * "btn_2_2". Selection clearing and count updates find buttons only through these keys.
     */
    private Map<String, MapGenSettingButton> optionButtons;
    /**
     * Either the uploaded image, resized, or the demo drawable that showDrawModelMenu decodes. It
     * is sent along with the option when committing in draw mode.
     */
    private Bitmap drawnMapBitmap;

    /**
     * Kept in a field so applyCountInput can dismiss it, but only after valid input.
     */
    private PopInputFragment inputDialog;
    /**
     * Kept in a field so onActivityResult can decode the picked image with the same picker that
     * started the pick.
     */
    private AvatarImagePicker imageUploader;
    /**
     * Kept in a field so its own click handler can dismiss it.
     */
    private ExportResultPopup confirmDialog;
    private MapResultListener resultListener;

    /**
     * The result list holds either just the option, or the option followed by the bitmap in draw
     * mode, or nothing at all when the user confirms the clear choice.
     */
    public interface MapResultListener {
        void onResult(List<Object> result);
    }

    public PopMapGenSetting(MapOption mapOption) {
        this.mapOption = mapOption;
    }

    /**
     * The fragment manager needs this no-argument constructor to rebuild the dialog. mapOption
     * then stays null, and onCreateView closes the dialog.
     */
    public PopMapGenSetting() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_map_gen_setting, null);
        binder = ButterKnife.bind(this, view);
        // A dialog the fragment manager rebuilt has no option, so it closes.
        if (mapOption == null) {
            dismissAllowingStateLoss();
            return view;
        }

        this.optionButtons = new HashMap<>();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        commitBtn.setOnClickListener(this::onCommitClick);

        uploadImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMapImage();
            }
        });

        // The mode button flips isDrawModel and swaps which menu is visible. It does not send a
        // result.
        changeModelBtn.setOnClickListener(this::onChangeModelClick);

        // The menu is picked from isDrawModel 50 ms later on this thread's looper. Any value other
        // than 0 counts as draw mode.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapOption.isDrawModel != 0L) {
                    showDrawModelMenu();
                } else {
                    showDigitalModelMenu();
                }
            }
        }, 50);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is handled. imageUploader is created in
        // uploadMapImage, so this path needs that call to have happened in the same instance.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            Bitmap selectedAvatar = imageUploader.decodeResultBitmap(data);
            if (selectedAvatar != null) {
                setMapImage(selectedAvatar);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife binding, which sets every bound view field to null.
        binder.unbind();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Color 0 gives a fully transparent window background. The layout is then stretched to
        // fill the screen in both directions.
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public void setResultListener(MapResultListener mapSettingResultListener) {
        this.resultListener = mapSettingResultListener;
    }

    private void setMapImage(Bitmap selectedAvatar) {
        // The image is scaled so its longest edge fits MapCanvasView.maxWidth before it is shown
        // and stored for commit.
        this.drawnMapBitmap = TOOLS.resizeImagePixelSizeToMaxEdge(selectedAvatar, MapCanvasView.maxWidth);
        mapImageView.setImageBitmap(drawnMapBitmap);
    }

    private void uploadMapImage() {
        // Only VIP users get the picker. Everyone else sees an error toast, and no picker is
        // created.
        if (DataSyncManager.getInstance().isVip()) {
            imageUploader = new AvatarImagePicker(getActivity());
            imageUploader.startAvatarActivity();
        } else {
            //需要高级会员
            Toasty.error(getActivity(), getString(R.string.str_PleaseUpgradeVIP)).show();
        }

    }

    /**
     * Resets every button in the row, then highlights one. For example, row 2, index 3 clears all
     * keys containing "btn_2_" and then highlights "btn_2_3". A missing key leaves the whole row
     * unhighlighted.
     */
    private void selectOption(int parentIndex, int subIndex) {
        String selectedIdName = "btn_" + parentIndex + "_";
        clearSelection(selectedIdName);
        String buttonIdName = selectedIdName + subIndex;

        MapGenSettingButton button = optionButtons.get(buttonIdName);
        if (button != null) {
            button.applyBackgroundDrawable();
        }
    }

    private void onCountOptionClick(int parentIndex, View view) {
        int subIndex = (int) view.getTag();
        showCountInputDialog(parentIndex, subIndex);
    }

    private void clearSelection(String id) {
        // 重置该行所有按钮的背景
        for (Map.Entry<String, MapGenSettingButton> e : optionButtons.entrySet()) {
            // Matching uses contains on the "btn_<row>_" prefix. With rows numbered 0 to 4, no
            // row's prefix occurs inside another row's key.
            if (e.getKey().contains(id)) {
                e.getValue().applyBackgroundColor();
            }
        }
    }

    private void commitMap() {
        // Digital mode sends only the option. Draw mode replaces the list so it also carries the
        // bitmap.
        List<Object> result = Arrays.asList(mapOption);

        if (this.mapOption.isDrawModel != 0L) {
            // In draw mode the graph size comes from the bounds of the drawable currently in
            // mapImageView, so it matches the image that was last set.
            this.mapOption.graphWidth = mapImageView.getDrawable().getBounds().width();
            this.mapOption.graphHeight = mapImageView.getDrawable().getBounds().height();
            result = Arrays.asList(mapOption, drawnMapBitmap);
        }

        // resultListener has no null check here, so setResultListener must be called before the
        // commit button is used. The dialog stays open after committing.
        resultListener.onResult(result);
    }

    /**
     * Appends one full-width horizontal scroll row to the digital menu. Its top padding is 30 dp
     * and its bottom padding is 5 dp, from tenDp * 3 and tenDp / 2.
     */
    private HorizontalScrollView addMenuRow() {
        int tenDp = TOOLS.dip2px(getContext(), 10);
        HorizontalScrollView buttonsSV = new HorizontalScrollView(getContext());
        new HorizontalScrollView(getContext());
        digitalModelMenuSV_ll.addView(buttonsSV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonsSV.setScrollBarSize(0);
        buttonsSV.setPadding(0, tenDp * 3, 0, tenDp / 2);
        return buttonsSV;
    }

    private void showClearMapConfirm() {

        // Only the popup's commit button is handled. It sends an empty result, then closes both
        // the popup and this dialog.
        confirmDialog = new ExportResultPopup(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.update_commit_btn:
                        resultListener.onResult(new ArrayList<>());
                        confirmDialog.dismiss();
                        dismiss();
                        break;
                }
            }
        });
        confirmDialog.setTitle("提示");
        confirmDialog.setMessage("该选项将不绘制任何内容,通常作为空白地图使用.\n\n点击[确定]将清空当前地图");
        confirmDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    private void showDigitalModelMenu() {

        digitalModelMenuSV.setVisibility(View.VISIBLE);
        drawModelMenuSV.setVisibility(View.GONE);


        // The rows are built only once. Toggling back to digital mode reuses them along with the
        // highlight each already had.
        if (digitalModelMenuSV_ll.getChildCount() != 0) {
            return;
        }

        // Each of the five indices builds one row: map size, terrain template, display style, name
        // style, and counts. The index also becomes the row part of each button key.
        int parentLen = 5;
        // 遍历创建按钮
        for (int parentIdx = 0; parentIdx < parentLen; parentIdx++) {

            // 创建按钮
            if (parentIdx == 0) {
                HorizontalScrollView buttonsSV = addMenuRow();

                ViewGroup buttonsLL = new LinearLayout(getContext());
                buttonsSV.addView(buttonsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 每行按钮布局添加到 buttonsSV

                String[] keyAry = MapOption.mapSize("key");
                String[] nameAry = MapOption.mapSize("name");
                for (int subIndex = 0; subIndex < keyAry.length; subIndex++) {

                    String key = "btn_" + parentIdx + "_" + subIndex;
                    MapGenSettingButton newButton = new MapGenSettingButton(getContext());
                    buttonsLL.addView(newButton.root); // 按钮添加到 buttonsLL

                    // The button whose key matches the current option is highlighted. Its row is
                    // scrolled after layout via post, since scrolling before layout would have no
                    // width to move in.
                    if (mapOption.mapSizeStyle.equals(keyAry[subIndex])) {
                        newButton.applyBackgroundDrawable();
                        if (subIndex != 0) {
                            final int thisSubIdx = subIndex;
                            // The scroll offset is 70 dp per preceding button. For example, index
                            // 3 scrolls to 210 dp.
                            buttonsSV.post(() -> scrollMapSizeRow(buttonsSV, thisSubIdx));
                        }
                    }

                    newButton.setTitle(nameAry[subIndex]);

                    // The badge is attached by matching the display name, not the key, so renaming
                    // that option drops the badge.
                    if (nameAry[subIndex].equals("正方形")) {
                        newButton.setBrief("推荐");
                        newButton.brief.setBackground(getContext().getDrawable(R.drawable.radius_btn));
                        newButton.brief.setTextColor(getContext().getColor(R.color.BG));
                        newButton.brief.setAlpha(0.28f);
                    }

                    // The tag stores the index within the row. Each click handler reads it back to
                    // choose the key.
                    newButton.button.setTag(subIndex);

                    final int thisParentIdx = parentIdx;
                    newButton.button.setOnClickListener((View view) -> onMapSizeClick(thisParentIdx, view));

                    optionButtons.put(key, newButton);
                }

            } else if (parentIdx == 1) {

                HorizontalScrollView buttonsSV = addMenuRow();


                ViewGroup buttonsLL = new LinearLayout(getContext());
                buttonsSV.addView(buttonsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 每行按钮布局添加到 buttonsSV

                // Button order follows getTemplateKeys, and applyTemplate reads the same list, so
                // the index stays aligned with the key.
                List<String> templateNames = HeightmapGenerator.getTemplateKeys();

                for (int subIndex = 0; subIndex < templateNames.size(); subIndex++) {
                    String key = "btn_" + parentIdx + "_" + subIndex;
                    MapGenSettingButton newButton = new MapGenSettingButton(getContext()); // 创建新按钮
                    buttonsLL.addView(newButton.root); // 按钮添加到 buttonsLL
                    if (mapOption.templateStyle.equals(templateNames.get(subIndex))) {
                        newButton.applyBackgroundDrawable();
                        if (subIndex != 0) {
                            final int thisSubIdx = subIndex;
                            buttonsSV.post(() -> scrollTemplateRow(buttonsSV, thisSubIdx));
                        }
                    }

                    ApplicationInfo appInfo = getContext().getApplicationInfo();
                    // The image is looked up by the resource name template_<index+1>. For example,
                    // index 0 uses template_1, so the drawables must follow the same order as the
                    // keys.
                    int picIdx = getContext().getResources().getIdentifier("template_" + (subIndex + 1), "drawable", appInfo.packageName);
                    Glide.with(this)
                            .load(picIdx)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(newButton.mapImage);
                    String nameStr = HeightmapGenerator.getTemplateName(templateNames.get(subIndex));
                    newButton.title.setTextColor(getContext().getResources().getColor(R.color.BG));
                    newButton.setTitle(nameStr);

                    newButton.button.setTag(subIndex);

                    final int thisParentIdx = parentIdx;
                    newButton.button.setOnClickListener((View view) -> onTemplateClick(thisParentIdx, view));

                    optionButtons.put(key, newButton);
                }
            } else if (parentIdx == 2) {
                HorizontalScrollView buttonsSV = addMenuRow();

                ViewGroup buttonsLL = new LinearLayout(getContext());
                buttonsSV.addView(buttonsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 每行按钮布局添加到 buttonsSV

                // displayStyle returns something that is cast to String[] here and again in
                // applyDisplayStyle.
                String[] keyAry = (String[]) MapOption.displayStyle("key");
                String[] nameAry = (String[]) MapOption.displayStyle("name");
                for (int subIndex = 0; subIndex < keyAry.length; subIndex++) {

                    String key = "btn_" + parentIdx + "_" + subIndex;
                    MapGenSettingButton newButton = new MapGenSettingButton(getContext()); // 创建新按钮
                    buttonsLL.addView(newButton.root); // 按钮添加到 buttonsLL
                    if (mapOption.displayStyle.equals(keyAry[subIndex])) {
                        newButton.applyBackgroundDrawable();
                        if (subIndex != 0) {
                            final int thisSubIdx = subIndex;
                            buttonsSV.post(() -> scrollStyleRow(buttonsSV, thisSubIdx));
                        }
                    }

                    ApplicationInfo appInfo = getContext().getApplicationInfo();
                    // Style images use style_<index+1> and the same 70 dp layout as the other
                    // rows.
                    int picIdx = getContext().getResources().getIdentifier("style_" + (subIndex + 1), "drawable", appInfo.packageName);
                    Glide.with(this)
                            .load(picIdx)
                            .transform(new CircleCropTransformation(TOOLS.dip2px(getContext(), 4), getContext().getColor(R.color.TAGBG), 45))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(newButton.mapImage);
                    newButton.setTitle(nameAry[subIndex]);
                    newButton.button.setTag(subIndex);

                    final int thisParentIdx = parentIdx;
                    newButton.button.setOnClickListener((View view) -> onStyleClick(thisParentIdx, view));

                    optionButtons.put(key, newButton);
                }
            } else if (parentIdx == 3) {
                HorizontalScrollView buttonsSV = addMenuRow();

                ViewGroup buttonsLL = new LinearLayout(getContext());
                buttonsSV.addView(buttonsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 每行按钮布局添加到 buttonsSV

                String[] keyAry = MapOption.genNameStyle("key");
                String[] nameAry = MapOption.genNameStyle("name");
                for (int subIndex = 0; subIndex < keyAry.length; subIndex++) {

                    String key = "btn_" + parentIdx + "_" + subIndex;
                    MapGenSettingButton newButton = new MapGenSettingButton(getContext()); // 创建新按钮
                    buttonsLL.addView(newButton.root); // 按钮添加到 buttonsLL
                    // genNameStyle is stored as an int, so each key is parsed before the
                    // comparison.
                    if (mapOption.genNameStyle == Integer.parseInt(keyAry[subIndex])) {
                        newButton.applyBackgroundDrawable();
                        if (subIndex != 0) {
                            final int thisSubIdx = subIndex;
                            buttonsSV.post(() -> scrollGenNameRow(buttonsSV, thisSubIdx));
                        }
                    }

                    newButton.setTitle(nameAry[subIndex]);
                    newButton.button.setTag(subIndex);

                    final int thisParentIdx = parentIdx;
                    newButton.button.setOnClickListener((View view) -> onGenNameClick(thisParentIdx, view));

                    optionButtons.put(key, newButton);
                }
            } else if (parentIdx == 4) {
                HorizontalScrollView buttonsSV = addMenuRow();

                ViewGroup buttonsLL = new LinearLayout(getContext());
                buttonsSV.addView(buttonsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 每行按钮布局添加到 buttonsSV

                String[] keyAry = MapOption.dataSetting("key");
                String[] nameAry = MapOption.dataSetting("name");
                for (int subIndex = 0; subIndex < keyAry.length; subIndex++) {

                    String key = "btn_" + parentIdx + "_" + subIndex;
                    MapGenSettingButton newButton = new MapGenSettingButton(getContext()); // 创建新按钮
                    buttonsLL.addView(newButton.root); // 按钮添加到 buttonsLL

                    newButton.setTitle(nameAry[subIndex]);

                    // Index 0 shows the current state count, index 1 the burg count, and index 2
                    // the clear option's label. Unlike the other rows, no button here is
                    // highlighted.
                    if (subIndex == 0) {
                        newButton.brief.setText(String.valueOf(mapOption.statesCount));
                        newButton.brief.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        newButton.brief.setAlpha(0.8f);
                    } else if (subIndex == 1) {
                        newButton.brief.setText(String.valueOf(mapOption.burgsCount));
                        newButton.brief.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        newButton.brief.setAlpha(0.8f);
                    } else if (subIndex == 2) {
                        newButton.brief.setText("不绘制\n任何东西");
                    }

                    newButton.button.setTag(subIndex);

                    final int thisParentIdx = parentIdx;
                    // Count buttons open an input dialog, or the clear confirmation for index 2.
                    // They never call selectOption.
                    newButton.button.setOnClickListener((View view) -> onCountOptionClick(thisParentIdx, view));

                    optionButtons.put(key, newButton);
                }
            }
        }
    }

    private void onCommitClick(View view) {
        commitMap();
    }

    private void onChangeModelClick(View view) {
        toggleModel();
    }

    private void scrollMapSizeRow(HorizontalScrollView buttonsSV, int thisSubIdx) {
        // All four scroll helpers use the same 70 dp step per button before the selected one.
        int step = TOOLS.dip2px(getContext(), 70);
        buttonsSV.scrollTo(step * thisSubIdx, 0);
    }

    private void scrollStyleRow(HorizontalScrollView buttonsSV, int thisSubIdx) {
        int step = TOOLS.dip2px(getContext(), 70);
        buttonsSV.scrollTo(step * thisSubIdx, 0);
    }

    private void scrollTemplateRow(HorizontalScrollView buttonsSV, int thisSubIdx) {
        int step = TOOLS.dip2px(getContext(), 70);
        buttonsSV.scrollTo(step * thisSubIdx, 0);
    }

    private void scrollGenNameRow(HorizontalScrollView buttonsSV, int thisSubIdx) {
        int step = TOOLS.dip2px(getContext(), 70);
        buttonsSV.scrollTo(step * thisSubIdx, 0);
    }

    private void showDrawModelMenu() {
        digitalModelMenuSV.setVisibility(View.GONE);
        drawModelMenuSV.setVisibility(View.VISIBLE);

        // The last bitmap is reused when there is one. Otherwise the demo drawable is decoded once
        // and stored, so a commit in draw mode always has a bitmap.
        if (drawnMapBitmap != null) {
            mapImageView.setImageBitmap(drawnMapBitmap);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.draw_model_demo);
            drawnMapBitmap = bitmap;
            mapImageView.setImageBitmap(bitmap);
        }

    }

    private String getModelButtonText() {
        // Only the value 1 gives the first label. Every other value, 0 included, gives the second.
        if (mapOption.isDrawModel == 1L) {
            return "地图模式";
        } else {
            return "图传模式";
        }
    }

    private Boolean isInteger(String input) {
        try {
            // Any parse failure returns false. For example, "12a" fails, and so does "3000000000",
            // which is outside the int range.
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void onTemplateClick(int parentIndex, View view) {
        int subIndex = (int) view.getTag();
        applyTemplate(parentIndex, subIndex);
    }

    private void onMapSizeClick(int parentIndex, View view) {
        int subIndex = (int) view.getTag();
        applyMapSize(parentIndex, subIndex);
    }

    private void onStyleClick(int parentIndex, View view) {
        int subIndex = (int) view.getTag();
        applyDisplayStyle(parentIndex, subIndex);
    }

    private void onGenNameClick(int parentIndex, View view) {
        int subIndex = (int) view.getTag();
        applyGenNameStyle(parentIndex, subIndex);
    }

    private void toggleModel() {
        // The mode is treated as 0 or not 0. Any nonzero value, not only 1, becomes 0.
        if (mapOption.isDrawModel == 0L) {
            mapOption.isDrawModel = 1L;
        } else {
            mapOption.isDrawModel = 0L;
        }
        String buttonText = getModelButtonText();
        changeModelBtn.setText(buttonText);

        if (mapOption.isDrawModel != 0L) {
            showDrawModelMenu();
        } else {
            showDigitalModelMenu();
        }
    }

    private void applyCountInput(int parentIndex, int subIndex, String input1, String input2) {
        // Only the first input is read. Blank or non-integer text shows a toast and leaves the
        // input dialog open for another try.
        if (!TOOLS.isNullOrEmpty(input1) && isInteger(input1)) {
            String buttonId = "btn_" + parentIndex + "_" + subIndex;
            MapGenSettingButton button = optionButtons.get(buttonId);
            if (subIndex == 0) {
                // The state count is clamped to 0..100. For example, 150 becomes 100 and -5
                // becomes 0.
                int i = Integer.parseInt(input1);
                if (i < 0) {
                    i = 0;
                }
                if (i > 100) {
                    i = 100;//最多100个国家
                }
                mapOption.statesCount = i;
                if (button != null) {
                    button.brief.setText("" + i);
                }

            } else if (subIndex == 1) {
                // The burg count is parsed as an int, widened to long, and clamped to 0..1000.
                long i = Integer.parseInt(input1);
                if (i < 0) {
                    i = 0;
                }

                if (i > 1000) {
                    i = 1000;//最多1000个城镇
                }

                // The burg count also sets the cell budget. For example, 700 gives 5000 cells, and
                // exactly 600 still gives 2000.
                if (i > 600) {
                    mapOption.cellsDesired = 5000;
                } else {
                    mapOption.cellsDesired = 2000;
                }

                mapOption.burgsCount = i;
                if (button != null) {
                    button.brief.setText("" + i);
                }
            }
            inputDialog.dismiss();
        } else {
            Toasty.error(getContext(), "请输入整数", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Index 2 asks for confirmation before clearing. Indices 0 and 1 open a number input whose
     * intro text states the allowed range.
     */
    private void showCountInputDialog(int parentIndex, int subIndex) {
        switch (subIndex) {
            case 2:
                //不加任何东西,重置地图
                showClearMapConfirm();
                break;
            default:
                String introStr = "";
                if (subIndex == 0) {
                    introStr = "国家数量 0-100";
                } else if (subIndex == 1) {
                    introStr = "城镇数量 0 - 1000 ┊ 建议少于600，过多将导致性能下降";
                }
                inputDialog = new PopInputFragment();
                Bundle bundle = new Bundle();
                bundle.putString("intro", introStr);
                bundle.putBoolean("setInputBriefGone", true);

                inputDialog.setArguments(bundle);
                inputDialog.show(getFragmentManager(), null);

                // The commit listener captures the row and index so the answer updates the right
                // option and the right button label.
                inputDialog.setCommitListener((input1, input2) -> applyCountInput(parentIndex, subIndex, input1, input2));
                break;
        }
    }

    private void applyTemplate(int parentIndex, int subIndex) {
        List<String> keyAry = HeightmapGenerator.getTemplateKeys();
        // The key is taken from the same list the row was built from, so the index maps to the
        // template shown on that button.
        mapOption.templateStyle = keyAry.get(subIndex);
        selectOption(parentIndex, subIndex);
    }

    private void applyMapSize(int parentIndex, int subIndex) {
        String[] keyAry = MapOption.mapSize("key");
        mapOption.mapSizeStyle = keyAry[subIndex];
        // The size is recalculated from the new key right after it is stored, before the row
        // highlight changes.
        mapOption.calculateMapSize(mapOption.mapSizeStyle);
        selectOption(parentIndex, subIndex);
    }

    private void applyDisplayStyle(int parentIndex, int subIndex) {
        String[] keyAry = (String[]) MapOption.displayStyle("key");
        mapOption.displayStyle = keyAry[subIndex];
        selectOption(parentIndex, subIndex);
    }

    private void applyGenNameStyle(int parentIndex, int subIndex) {
        String[] keyAry = MapOption.genNameStyle("key");
        // Name-style keys must be numeric strings. A non-numeric key would throw
        // NumberFormatException here, as it would while building the row.
        mapOption.genNameStyle = Integer.parseInt(keyAry[subIndex]);
        selectOption(parentIndex, subIndex);
    }
}
