/*
 * Runs a dialog where the user picks a writing background (the default, a solid colour, a bundled
 * paper drawable or a custom photo) and a text colour for each background, saving both through
 * DataSyncManager preference values. onCreateView loads the saved selection and custom entry into
 * bgOptions, builds the adapter and wires the clicks. Each click replaces selectedBg, saves it,
 * and calls refreshTextColors to redraw the colour row and the list. The last row always holds
 * customBg and opens an image picker; the picked bitmap returns through onActivityResult, is
 * cached as a jpg, and becomes both customBg and the selection. Text colours live in textColorMap,
 * keyed by getBgKey.
 */
package com.cyvivan.apk.activity.write;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.Fragment_read_bg_setting;
import com.cyvivan.apk.R;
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

public class Fragment_w_write_bg_setting extends DialogFragment {

    /**
     * The saved current background; an empty map stands for the default background, for which
     * getBgKey returns null.
     */
    private Map<String, String> selectedBg;
    /**
     * The custom-image entry, appended last to bgOptions; its "data" is a cached file path, or
     * empty until an image is picked.
     */
    private Map<String, String> customBg;
    /**
     * Editable copy of the saved text-colour map, keyed by getBgKey results ("custom" or an
     * option's data string), with values that Color.parseColor must accept.
     */
    private Map<String, String> textColorMap;

    /**
     * Created anew by each showImagePicker call; onPopupClick and onActivityResult read it, so
     * they rely on showImagePicker having run first.
     */
    ImagePickerPopup bgPopup;
    private BgSettingAdapter adapter;

    @BindView(R.id.w_bg_setting_list_view)
    ListView bgListView;
    @BindView(R.id.w_bg_setting_commit_btn)
    Button commitBtn;
    @BindView(R.id.bg_text_color_list)
    LinearLayout textColorList;

    Unbinder unbinder;
    /**
     * Rebuilt by loadOptions; list positions map directly to adapter rows.
     */
    List<Map<String, String>> bgOptions;


    /**
     * Rebuilds the colour chooser with the current background's saved colour as its selection,
     * then redraws the list so row labels show colour changes. The callback captures key at this
     * moment, so a pick is saved under the background that was current when the row was built.
     */
    private void refreshTextColors() {
        String key = getBgKey(selectedBg);
        String selected = key == null ? null : textColorMap.get(key);
        Fragment_read_bg_setting.populateTextColors(textColorList, selected, value -> saveTextColor(key, value));
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the saved selection and custom entry, then rebuilds bgOptions from fifteen fixed
     * entries followed by customBg.
     */
    private void loadOptions(){
        // 读取上次设置
        selectedBg = (Map<String, String>) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), new HashMap<String, String>());
        customBg = (Map<String, String>) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_WRITE_BG_CUSTOM), new HashMap<String, String>());
        // With nothing saved, a placeholder with empty data is used, so the custom row shows the
        // BG tint until an image is picked.
        if(customBg == null || customBg.isEmpty()){
            customBg = new HashMap<>();
            customBg.put("type", "custom");
            customBg.put("data", "");
            customBg.put("title","+ 自定义背景");
        }

        // Type "def" is the default, "color" carries a hex colour in data, and "img" carries a
        // drawable resource name that getView resolves.
        bgOptions = new ArrayList<Map<String, String>>(){{
            add(new HashMap<String, String>() {{put("type", "def");put("data", "def");put("title", "默认");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#fcf5eb");put("title", "象牙白");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#e7e1c7");put("title", "浅驼");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#dbe4c7");put("title", "浅竹青");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#e2c5d0");put("title", "藕荷");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#f2d99f");put("title", "暮色黄");}});
            add(new HashMap<String, String>() {{put("type", "color");put("data", "#a96f66");put("title", "檀木");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper03");put("title", "纸张┊宣纸");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper02");put("title", "纸张┊牛皮纸·浅");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper01");put("title", "纸张┊牛皮纸·深");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper04");put("title", "石头纹理");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper06");put("title", "水墨画");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper05");put("title", "粉色海洋");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper07");put("title", "长夏");}});
            add(new HashMap<String, String>() {{put("type", "img");put("data", "paper08");put("title", "泉水湖");}});
        }};
        // The custom entry must stay last, because onItemClick treats position size-1 as the
        // custom row.
        bgOptions.add(customBg);
        // On the first call from onCreateView the adapter is still null; later calls hand the new
        // list to the existing adapter.
        if (adapter != null) adapter.setItems(bgOptions);
    }

    /**
     * Returns the key for a background's text colour. A null map, the default, or an entry with no
     * type or data gives null; every custom image shares the key "custom"; any other entry uses
     * its data, e.g. "#e7e1c7" or "paper02".
     */
    private static String getBgKey(Map<String, String> bg) {
        if (bg == null) return null;
        String type = bg.get("type");
        String data = bg.get("data");
        if (TOOLS.isNullOrEmpty(type) || "def".equals(type) || TOOLS.isNullOrEmpty(data)) return null;
        return "custom".equals(type) ? "custom" : data;
    }

    /**
     * Static lookup for callers outside the dialog. It finds the saved background's key and
     * returns that key's saved colour, or the R.color.TEXT resource when there is no key or no
     * colour.
     */
    static int getTextColor(Context context) {
        Object mapObj = DataSyncManager.getInstance().getSpValue(context.getString(R.string.HT_APPSetting_WRITE_BG_MAP), new HashMap<String, String>());
        // A saved value that is not a Map becomes null, which getBgKey turns into no key.
        Map<String, String> bg = mapObj instanceof Map ? (Map<String, String>) mapObj : null;
        String key = getBgKey(bg);
        String color = key == null ? null : loadTextColorMap(context).get(key);
        return color == null ? context.getResources().getColor(R.color.TEXT) : Color.parseColor(color);
    }

    /**
     * The first popup button starts GetAvatarActivity with request code 1, which onActivityResult
     * checks; the second button only closes the popup.
     */
    private void onPopupClick(View v) {
        switch (v.getId()) {
            case R.id.pop_upload_img_btn1:
                Intent intent = new Intent(getActivity(), GetAvatarActivity.class);
                intent.putExtra("input-type", 2);
                startActivityForResult(intent,1);
                bgPopup.dismiss();
                break;
            case R.id.pop_upload_img_btn2:
                bgPopup.dismiss();
                break;
            // Cancelling selects the uploaded custom image if its data path contains "jpg"; with
            // the empty placeholder, only the popup closes.
            case R.id.pop_upload_img_btn_cancel:
                if (customBg.get("data").contains("jpg")) {
                    selectedBg = customBg;
                    selectedBg = new HashMap<>(customBg);
                    DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), selectedBg);
                    refreshTextColors();
                }
                bgPopup.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A null key (the default background) only shows an error toast, so the default background
     * never gets a saved text colour; otherwise the whole map is saved and the UI refreshed.
     */
    private void saveTextColor(String bgKey, String color) {
        if (bgKey == null) {
            DataSyncManager.getInstance().showToast("请先选择写字背景", DataSyncManager.TOAST_ERROR);
            return;
        }
        textColorMap.put(bgKey, color);
        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_TEXT_COLOR_MAP), textColorMap);
        refreshTextColors();
    }

    /**
     * A saved value that is not a Map yields an empty map instead of a cast failure.
     */
    private static Map<String, String> loadTextColorMap(Context context) {
        Object mapObj = DataSyncManager.getInstance().getSpValue(context.getString(R.string.HT_APPSetting_WRITE_TEXT_COLOR_MAP), new HashMap<String, String>());
        return mapObj instanceof Map ? (Map<String, String>) mapObj : new HashMap<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; the bitmap is always cached under the
        // name paper_w_bg_custom.jpg.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 ) {
            final Date startTime = new Date(System.currentTimeMillis());
            Bitmap bitmap = bgPopup.loadBitmapFromIntent(data);
            final String filepath = TOOLS.cacheImgToLocal("paper_w_bg_custom.jpg", bitmap, getContext());
            // Success is judged only by the file existing afterwards. The new entry is saved as
            // both the custom option and the selection, and loadOptions then re-reads both and
            // rebuilds the list.
            if ((new File(filepath)).exists()) {
                customBg = new HashMap<>();
                selectedBg = customBg;
                customBg.put("type","custom");
                customBg.put("data", filepath);
                customBg.put("title","+ 自定义背景");
                DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_BG_CUSTOM), customBg);
                DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), selectedBg);
                loadOptions();
                refreshTextColors();
            } else {
                DataSyncManager.getInstance().showToast("图片设置失败,请检查权限", DataSyncManager.TOAST_ERROR);
            }
            // Logs the decode-and-cache time in milliseconds.
            final Date endTime = new Date(System.currentTimeMillis());
            Log.d("hantu", "用时: " + (endTime.getTime() - startTime.getTime()) + "ms");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters here: loadOptions must run before the adapter is built from bgOptions, and
        // textColorMap must exist before refreshTextColors and getView read it.
        View view = inflater.inflate(R.layout.pop_write_bg_setting, null);
        unbinder = ButterKnife.bind(this, view);

        loadOptions();
        // Copied into a new HashMap, so saveTextColor always puts into a map owned by this dialog.
        textColorMap = new HashMap<>(loadTextColorMap(requireContext()));
        adapter = new BgSettingAdapter(getActivity(), bgOptions);
        bgListView.setAdapter(adapter);
        refreshTextColors();
        bgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is the custom image: non-VIP users get only a toast, and VIP users
                // get the picker.
                if(position == bgOptions.size()-1){
                    if(!DataSyncManager.getInstance().isVip()){
                        DataSyncManager.getInstance().showToast(getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
                        return;
                    }
                    showImagePicker();
                }else{
                    // 选择新的背景
                    if("def".equals(bgOptions.get(position).get("type"))){
                        // The default is saved as an empty map, which getView and getBgKey treat
                        // as the default background being selected.
                        selectedBg = new HashMap<>();
                        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), selectedBg);
                        refreshTextColors();
                    } else {
                        // Other options are saved as a copy, so the saved map is separate from the
                        // bgOptions entry.
                        selectedBg = new HashMap<>(bgOptions.get(position));
                        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), selectedBg);
                        refreshTextColors();
                    }
                }
            }
        });
        
        // Scrolls to the first row whose data equals the saved selection's data; an empty
        // selection (the default) leaves the scroll position unchanged.
        if(selectedBg!=null&&!selectedBg.isEmpty()){
            int selectedIndex = -1;
            for(int i=0; i<bgOptions.size();i++){
                Map<String, String> option = bgOptions.get(i);
                if(selectedBg.get("data").equals(option.get("data"))){
                    selectedIndex=i;
                    break;
                }
            }
            if(selectedIndex!=-1)bgListView.setSelection(selectedIndex);
        }
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also runs onDismiss.
                Fragment_w_write_bg_setting.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal and posts the background-map string resource id as the message.
        DataSyncManager.getInstance().postMessage(R.string.HT_APPSetting_WRITE_BG_MAP);
    }

    // 弹窗设置大小位置
    @Override
    public void onStart() {
        super.onStart();
        // A transparent window background and a width and height of -1 (MATCH_PARENT) make the
        // dialog fill the window, centred.
        Window window = getDialog().getWindow();
        // 去除背景色
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // 获取窗口信息
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER ;
        wlp.width = -1;
        wlp.height = -1;
        window.setAttributes(wlp);
    }

    /**
     * An inner class that reads the fragment's selectedBg and textColorMap directly, so
     * notifyDataSetChanged in refreshTextColors is enough to show their changes.
     */
    public class BgSettingAdapter extends BaseAdapter {
        List<Map<String, String>> items;
        LayoutInflater inflater;

        public BgSettingAdapter(Context context, List<Map<String, String>> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the reference; notifyDataSetChanged must follow, which refreshTextColors does
         * after loadOptions in onActivityResult.
         */
        public void setItems(List<Map<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on each call instead of reusing view, so every row is built
            // from the current state.
            View myView = inflater.inflate(R.layout.cell_w_bg_setting, viewGroup, false);
            Map<String, String> item = items.get(i);
            TextView label = myView.findViewById(R.id.w_bg_setting_item_title);
            TextView selectedBage = myView.findViewById(R.id.w_bg_setting_item_selected);
            label.setAlpha(0.87f);
            AppCompatImageView imgView = myView.findViewById(R.id.w_bg_setting_item_img);
            final String type = item.get("type");
            final String data = item.get("data");
            label.setText(item.get("title"));
            String bgKey = getBgKey(item);
            String itemTextColor = bgKey == null ? null : textColorMap.get(bgKey);
            // Only backgrounds with a saved colour recolour the title and the badge; other rows
            // keep the layout's colours.
            if (itemTextColor != null) {
                int color = Color.parseColor(itemTextColor);
                label.setTextColor(color);
                selectedBage.setTextColor(color);
            }
            // The badge shows on the default row when the selection is empty, or on any row whose
            // data equals the selection's data.
            if ((selectedBg == null || selectedBg.isEmpty()) && type.equals("def")) {
                selectedBage.setVisibility(View.VISIBLE);
            } else if (selectedBg != null && data.equals(selectedBg.get("data"))) {
                selectedBage.setVisibility(View.VISIBLE);
            } else if (selectedBg != null && data.equals(selectedBg.get("custom"))) {
                selectedBage.setVisibility(View.VISIBLE);
            } else selectedBage.setVisibility(View.GONE);
            // Colour rows tint the image with their hex value, image rows load data as a drawable
            // name in the app package, and the default row and a custom entry without "jpg" take
            // the R.color.BG tint.
            if(type.equals("color")){
                imgView.setColorFilter(Color.parseColor(data));
            } else if(type.equals("img")){
                int resourceId = getActivity().getResources().getIdentifier(data, "drawable", getActivity().getPackageName());
                imgView.setImageResource(resourceId);
            } else if(type.equals("def")){
                imgView.setColorFilter(getResources().getColor(R.color.BG));
            } else if(type.equals("custom")){
                if(data.contains("jpg")){
                    // The custom image is decoded from its cached path with no sampling options;
                    // if the file is missing, the layout's image stays.
                    if ((new File(data)).exists()) {
                        Bitmap imgBit = BitmapFactory.decodeFile(data);
                        imgView.setImageBitmap(imgBit);
                    }
                }else{
                    imgView.setColorFilter(getResources().getColor(R.color.BG)); // 自定义添加
                }
            }
            return myView;
        }
    }

    /**
     * Relabels the popup's first button, calls hideButtons, routes clicks to onPopupClick and
     * centres the popup over this fragment's view.
     */
    public void showImagePicker() {
        bgPopup = new ImagePickerPopup(getActivity(), this::onPopupClick);
        bgPopup.setFirstButtonText("从相册中选择");
        bgPopup.hideButtons();
        bgPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

}
