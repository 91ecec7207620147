/*
 * Dialog where the reader picks a reading background and a text colour tied to that background.
 * The background can be the default, a plain colour, a bundled drawable, or one custom photo.
 * Choices are stored through DataSyncManager's shared-preference values: the chosen background map
 * under READ_BG_MAP, the custom photo entry under READ_BG_CUSTOM, and a map from background data
 * to text colour under READ_TEXT_COLOR_MAP. onCreateView loads these, then builds the list adapter
 * and the swatch row. Each click updates selectedBg, saves it, recomputes textColor, and redraws
 * both views. Closing through dismiss posts a READ_BG_MAP message so the reader can apply the
 * result.
 */
package com.cyvivan.apk;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.activity.view.ImagePickerPopup;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Fragment_read_bg_setting extends DialogFragment {
    /**
     * Palette for the swatch row, as hex strings parsed by Color.parseColor. A swatch shows as
     * selected only when textColor equals one of these strings exactly, so changing a value stops
     * a previously saved colour from being highlighted.
     */
    private static final String[] textColors = {
            "#000000", "#3D3D3D", "#555555", "#203040", "#5A3A2E",
            "#FFFFFF", "#B0B0B0", "#E8DCC8", "#FFF3B0", "#D8F3EA"
    };
    Unbinder unbinder;
    @BindView(R.id.w_bg_setting_list_view)
    ListView bgListView;
    @BindView(R.id.w_bg_setting_commit_btn)
    Button commitBtn;
    @BindView(R.id.bg_text_color_list)
    LinearLayout textColorList;

    /**
     * Fixed entries first, then customBg as the final element; the item click handler identifies
     * the custom entry by that last position.
     */
    List<Map<String, String>> bgItems;

    /**
     * Saved background choice, with keys type, data and title; an empty map means the default
     * background.
     */
    private Map<String, String> selectedBg;
    /**
     * The custom entry. Its data is empty until a photo has been cached, then it holds that file's
     * path.
     */
    private Map<String, String> customBg;

    private BgAdapter bgAdapter;
    ImagePickerPopup imagePopup;
    /**
     * Hex text colour for the current background, or "" to fall back to R.color.TEXT.
     */
    private String textColor;
    /**
     * Maps a background's data value (colour hex, drawable name or custom file path) to the hex
     * text colour chosen for it.
     */
    private Map<String, String> textColorMap;

    /**
     * Adapter over the background maps. setItems only swaps the list, so callers must still call
     * notifyDataSetChanged.
     */
    public class BgAdapter extends BaseAdapter {
        List<Map<String, String>> items;
        LayoutInflater inflater;

        public BgAdapter(Context ctx, List<Map<String, String>> items) {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
        }

        public void setItems(List<Map<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.cell_w_bg_setting, parent, false);

            Map<String, String> item = items.get(position);
            TextView title = convertView.findViewById(R.id.w_bg_setting_item_title);
            TextView selected = convertView.findViewById(R.id.w_bg_setting_item_selected);
            title.setAlpha(0.87f);

            AppCompatImageView img = convertView.findViewById(R.id.w_bg_setting_item_img);
            String type = item.get("type");
            String data = item.get("data");
            title.setText(item.get("title"));
            // Each row's title and mark use the text colour saved for that row's background, so
            // the list previews each pairing.
            int itemTextColor = getItemTextColor(item);
            title.setTextColor(itemTextColor);
            selected.setTextColor(itemTextColor);

            // With nothing saved, only the def row shows the selected mark.
            if (selectedBg == null || selectedBg.isEmpty()) {  // 取得初始状态的背景(不存在背景)
                if (type.equals("def")) {
                    selected.setVisibility(View.VISIBLE);
                } else {
                    selected.setVisibility(View.GONE);
                }
            } else {
                // Otherwise a row is marked when its data equals the saved background's data.
                if (selectedBg != null && data.equals(selectedBg.get("data"))) {  // 选中的背景
                    selected.setVisibility(View.VISIBLE);   //设置mark
                } else if (selectedBg != null && data.equals(selectedBg.get("custom"))) {
                    selected.setVisibility(View.VISIBLE);
                } else {   // 未选中的背景
                    selected.setVisibility(View.GONE);
                }
            }
            if (type.equals("color")) {  //颜色背景
                // Plain-colour rows tint the image view with their hex value.
                img.setColorFilter(Color.parseColor(data));
            } else if (type.equals("img")) {    //图片
                // Image rows store a drawable resource name; for example, "paper03" is resolved to
                // R.drawable.paper03 at runtime, and getIdentifier returns 0 if no such drawable
                // exists.
                int resId = getActivity().getResources().getIdentifier(data, "drawable", getActivity().getPackageName());
                img.setImageResource(resId);
            } else if (type.equals("def")) {
                img.setColorFilter(getResources().getColor(R.color.BG));
            } else if (type.equals("custom")) {
                // A path containing "jpg" means a custom photo has been cached. It is decoded only
                // if the file still exists; otherwise the image view keeps its inflated content.
                if (data.contains("jpg")) {
                    if (new File(data).exists()) {
                        img.setImageBitmap(BitmapFactory.decodeFile(data));
                    }
                } else {
                    // The empty custom placeholder is drawn in the default background colour.
                    img.setColorFilter(getResources().getColor(R.color.BG));
                }
            }

            return convertView;
        }
    }

    /**
     * Returns R.color.TEXT for a null item, a missing map, the def row, empty data, or no saved
     * colour. For example, a row with data "#fcf5eb" and a map entry "#fcf5eb" → "#3D3D3D" returns
     * the parsed value of "#3D3D3D".
     */
    private int getItemTextColor(Map<String, String> item) {
        if (item == null || textColorMap == null) {
            return getResources().getColor(R.color.TEXT);
        }
        String type = item.get("type");
        String data = item.get("data");
        if (TOOLS.isNullOrEmpty(type) || "def".equals(type) || TOOLS.isNullOrEmpty(data)) {
            return getResources().getColor(R.color.TEXT);
        }
        String color = textColorMap.get(data);
        if (TOOLS.isNullOrEmpty(color)) {
            return getResources().getColor(R.color.TEXT);
        }
        return Color.parseColor(color);
    }

    /**
     * Returns the key under which the current text colour is stored. It returns "" for the default
     * background or when nothing is selected, and callers treat "" as no background.
     */
    private String getSelectedBgData() {
        if (selectedBg == null || selectedBg.isEmpty()) {
            return "";
        }
        String type = selectedBg.get("type");
        String data = selectedBg.get("data");
        if (TOOLS.isNullOrEmpty(type) || "def".equals(type) || TOOLS.isNullOrEmpty(data)) {
            return "";
        }
        return data;
    }

    /**
     * Draws a round swatch filled with the colour. The selected swatch gets a 2dp stroke and the
     * others a 0.75dp outline, converted to pixels.
     */
    private static GradientDrawable createSwatchDrawable(Context context, String color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(color));
        int strokeColor = Color.parseColor(selected ? "#CC409EFF" : "#66888888");
        drawable.setStroke(TOOLS.dip2px(context, selected ? 2 : 0.75f), strokeColor);
        return drawable;
    }

    /**
     * Rebuilds the swatch row with the current textColor highlighted; a tap on any swatch goes to
     * saveTextColor.
     */
    private void refreshTextColors() {
        Fragment_read_bg_setting fragment = this;
        populateTextColors(textColorList, textColor, fragment::saveTextColor);
    }

    /**
     * Text colours are stored per background, so a choice is refused with a toast while the
     * default background is active. Otherwise the whole map is saved, swatches and row previews
     * are redrawn, and a message is posted so the change applies at once.
     */
    private void saveTextColor(String color) {
        String bgData = getSelectedBgData();
        if (TOOLS.isNullOrEmpty(bgData)) {
            DataSyncManager.getInstance().showToast("请先选中背景颜色", DataSyncManager.TOAST_ERROR);
            return;
        }
        textColor = color;
        textColorMap.put(bgData, color);
        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_TEXT_COLOR_MAP), textColorMap);
        refreshTextColors();
        bgAdapter.notifyDataSetChanged();
        DataSyncManager.getInstance().postMessage(R.string.HT_APPSetting_READ_BG_MAP);
    }

    /**
     * The first button opens GetAvatarActivity with request code 1, and its result arrives in
     * onActivityResult. The second button only closes the popup.
     */
    private void onPopupClick(View view) {
        switch (view.getId()) {
            case R.id.pop_upload_img_btn1: {//默认图库
                Intent intent = new Intent(getActivity(), GetAvatarActivity.class);
                intent.putExtra("input-type", 2);
                startActivityForResult(intent, 1);
                imagePopup.dismiss();
            }
            break;
            case R.id.pop_upload_img_btn2: {
                imagePopup.dismiss();
            }
            break;
            // If a custom photo is already saved, cancelling the picker still selects it, so the
            // previous custom background is applied without choosing a new image.
            case R.id.pop_upload_img_btn_cancel: {
                if (customBg.get("data").contains("jpg")) {
                    selectedBg = new HashMap<>(customBg);
                    DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), selectedBg);
                    updateTextColor();
                    refreshTextColors();
                    bgAdapter.notifyDataSetChanged();
                }
                imagePopup.dismiss();
            }
            break;
        }
    }

    /**
     * Both the commit button and any other path through this method notify listeners after the
     * dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        DataSyncManager.getInstance().postMessage(R.string.HT_APPSetting_READ_BG_MAP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: updateTextColor needs both selectedBg from loadBgItems and textColorMap,
        // and the swatch row needs textColor.
        View view = inflater.inflate(R.layout.pop_read_bg_setting, null);
        unbinder = ButterKnife.bind(this, view);
        loadBgItems();
        loadTextColorMap();
        updateTextColor();

        refreshTextColors();

        // The adapter is created only after bgItems exists; loadBgItems skips its setItems call on
        // this first pass because bgAdapter is still null.
        bgAdapter = new BgAdapter(getActivity(), bgItems);
        bgListView.setAdapter(bgAdapter);
        bgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the custom entry. Non-VIP users get a toast and nothing
                // changes.
                if (position == bgItems.size() - 1) {
                    if (!DataSyncManager.getInstance().isVip()) {
                        DataSyncManager.getInstance().showToast(getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
                        return;
                    }
                    showImagePopup();

                } else if ("def".equals(bgItems.get(position).get("type"))) {
                    // Choosing the default saves an empty map and clears textColor directly, since
                    // the default background has no text-colour key.
                    selectedBg = new HashMap<>();
                    textColor = "";
                    DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), selectedBg);
                    refreshTextColors();
                    bgAdapter.notifyDataSetChanged();
                } else {
                    // A copy is stored, so later changes to selectedBg do not alter the list
                    // entry.
                    selectedBg = new HashMap<>(bgItems.get(position));
                    DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), selectedBg);
                    updateTextColor();
                    refreshTextColors();
                    bgAdapter.notifyDataSetChanged();
                }
            }
        });

        //选中当前背景
        selectCurrentBg();

        // Commit only closes the dialog, because every choice has already been saved as it was
        // made.
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment_read_bg_setting.this.dismiss();
            }
        });
        return view;
    }



    private void loadBgItems() {

        // The stored value is cast to a map without a check; an empty map is passed as the
        // fallback when nothing is saved.
        selectedBg = (Map<String, String>) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), new HashMap<>());
        customBg = (Map<String, String>) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_READ_BG_CUSTOM), new HashMap<>());
        // With no saved custom photo, a placeholder with empty data is used and titled as the add
        // option.
        if (customBg == null || customBg.isEmpty()) {
            customBg = new HashMap<>();
            customBg.put("type", "custom");
            customBg.put("data", "");
            customBg.put("title", "+ 自定义背景");
        }

        // A new list is built on every call, so reloading after a photo is chosen replaces the
        // previous list.
        bgItems = new ArrayList<Map<String, String>>() {
            {
                add(new HashMap<String, String>() {
                    {
                        put("type", "def");
                        put("data", "def");
                        put("title", "默认");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#fcf5eb");
                        put("title", "象牙白");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#e7e1c7");
                        put("title", "浅驼");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#dbe4c7");
                        put("title", "浅竹青");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#e2c5d0");
                        put("title", "藕荷");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#f2d99f");
                        put("title", "暮色黄");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "color");
                        put("data", "#a96f66");
                        put("title", "檀木");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper03");
                        put("title", "纸张┊宣纸");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper02");
                        put("title", "纸张┊牛皮纸·浅");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper01");
                        put("title", "纸张┊牛皮纸·深");
                    }
                });

                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper04");
                        put("title", "石头纹理");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper06");
                        put("title", "水墨画");
                    }
                });
                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper05");
                        put("title", "粉色海洋");
                    }
                });

                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper07");
                        put("title", "长夏");
                    }
                });

                add(new HashMap<String, String>() {
                    {
                        put("type", "img");
                        put("data", "paper08");
                        put("title", "泉水湖");
                    }
                });
            }
        };
        // customBg is appended last, which the item click handler relies on.
        bgItems.add(customBg);
        // On the reload from onActivityResult the adapter already exists and must be pointed at
        // the new list.
        if (bgAdapter != null) {
            bgAdapter.setItems(bgItems);
        }
    }

    /**
     * After this call textColorMap is never null: a stored value that is not a Map is replaced by
     * an empty one.
     */
    @SuppressWarnings("unchecked")
    private void loadTextColorMap() {
        Object value = DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_READ_TEXT_COLOR_MAP), new HashMap<>());
        if (value instanceof Map) {
            textColorMap = (Map<String, String>) value;
        } else {
            textColorMap = new HashMap<>();
        }
    }

    /**
     * Sets textColor from textColorMap for the selected background. It is "" when the default is
     * active, nothing is selected, or no colour has been saved for it.
     */
    private void updateTextColor() {
        String bgData = getSelectedBgData();
        if (TOOLS.isNullOrEmpty(bgData) || textColorMap == null) {
            textColor = "";
            return;
        }
        textColor = textColorMap.get(bgData);
        if (TOOLS.isNullOrEmpty(textColor)) {
            textColor = "";
        }
    }

    /**
     * Clears the container and adds one 44dp circular button for each palette colour, with 6dp
     * side margins. A swatch is marked selected on an exact string match with selectedColor, and a
     * tap passes its hex string to the callback.
     */
    public static void populateTextColors(LinearLayout colorList, String selectedColor, Consumer<String> onColorSelected) {
        Context context = colorList.getContext();
        int size = TOOLS.dip2px(context, 44);
        int margin = TOOLS.dip2px(context, 6);
        colorList.removeAllViews();
        for (String color : textColors) {
            boolean selected = color.equals(selectedColor);
            Button swatch = new Button(context);
            // Removes the default button shadow and press elevation so swatches render flat.
            swatch.setStateListAnimator(null);
            swatch.setElevation(0f);
            swatch.setTranslationZ(0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            swatch.setLayoutParams(params);
            swatch.setContentDescription(color);
            swatch.setSelected(selected);
            swatch.setBackground(createSwatchDrawable(context, color, selected));
            swatch.setOnClickListener(view -> {
                onColorSelected.accept(color);
            });
            colorList.addView(swatch);
        }
    }




    /**
     * Scrolls the list to the first row whose data matches the saved background. It does nothing
     * when nothing is saved or no row matches.
     */
    private void selectCurrentBg() {
        if (selectedBg == null || selectedBg.isEmpty()) {
            return;
        }

        int selectedIndex = -1;
        for (int i = 0; i < bgItems.size(); ++i) {
            Map<String, String> item = bgItems.get(i);
            if (selectedBg.get("data").equals(item.get("data"))) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex != -1) {
            bgListView.setSelection(selectedIndex);
        }

    }

    /**
     * Parses textColor, or falls back to R.color.TEXT when it is empty.
     */
    private int getCurrentTextColor() {
        if (TOOLS.isNullOrEmpty(textColor)) {
            return getResources().getColor(R.color.TEXT);
        }
        return Color.parseColor(textColor);
    }

    /**
     * A new popup is created on each call, and onPopupClick and onActivityResult use this field,
     * so it must be shown before a result arrives.
     */
    public void showImagePopup() {
        imagePopup = new ImagePickerPopup(getActivity(), this::onPopupClick);
        imagePopup.setFirstButtonText("从相册中选择");
        imagePopup.hideButtons();
        imagePopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }


    /**
     * Gives the dialog window a transparent background and makes it fill the screen, centred.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
    }


    /**
     * Only a successful result for request code 1, the picker launched from onPopupClick, is
     * handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {

            long time = System.currentTimeMillis();
            Date d1 = new Date(time);
            Bitmap bitmap = imagePopup.loadBitmapFromIntent(data);
            // A fixed file name means each new photo replaces the previous one, so there is only
            // ever one custom background.
            String filePath = TOOLS.cacheImgToLocal("paper_read_bg_custom.jpg", bitmap, getContext());
            File img = new File(filePath);
            if (img.exists()) {
                customBg = new HashMap<>();
                // customBg and selectedBg refer to the same new map, which is saved under both
                // keys.
                selectedBg = customBg;
                customBg.put("type", "custom");
                customBg.put("data", filePath);
                customBg.put("title", "+ 自定义背景");
                DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_BG_CUSTOM), customBg);
                DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), selectedBg);
                // loadBgItems re-reads both maps from storage and rebuilds bgItems, so the list's
                // last entry becomes the new photo.
                loadBgItems();
                updateTextColor();
                refreshTextColors();
                bgAdapter.notifyDataSetChanged();
            } else {
                DataSyncManager.getInstance().showToast("图片设置失败,请检查权限", DataSyncManager.TOAST_ERROR);
            }
            // Logs the elapsed milliseconds between the start of handling and this point.
            time = System.currentTimeMillis();
            Date d2 = new Date(time);
            Log.d("hantu", "用时: " + (d2.getTime() - d1.getTime()) + "ms");
        }
    }
}
