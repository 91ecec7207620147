/*
 * Shows a full-screen dialog for a map's display settings. The user picks a display style from a
 * row of image buttons or, in draw mode, sees the canvas drawing and can upload an image in its
 * place; a list of element types with switches sets which types are shown. onCreateView binds the
 * views, builds the mode-specific panel, loads the book's saved toggle map, counts the canvas
 * elements and fills the list. Each switch writes the toggle map back at once, while the chosen
 * style and any uploaded image reach the listener only when the commit button is pressed, so
 * setListener must be called before then.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.CircleCropTransformation;
import com.cyvivan.apk.activity.view.RadiuImageView;
import com.cyvivan.apk.activity.write.image_uploader.AvatarImagePicker;
import com.cyvivan.apk.activity.write.map.MapCanvasView;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopMapDisplaySetting extends androidx.fragment.app.DialogFragment {
    Unbinder binding;
    private DisplaySettingListener listener;
    private Bitmap mapBitmap;
    private AvatarImagePicker imageUploader;
    /**
     * Style buttons keyed "btn_style_<index>", kept so every button's highlight can be reset when
     * another style is chosen.
     */
    Map<String,MapGenSettingButton> styleViews;
    /**
     * Element keys mapped to "YES"; a key being present means that element type is shown, and an
     * absent key means hidden. Saved under settingKey.
     */
    Map<String,String> displaySettings;
    /**
     * Maps an element type's ordinal, as a string, to how many non-deleted elements of that type
     * the canvas holds.
     */
    Map elementCounts;
    ElementAdapter adapter;
    /**
     * Each entry is a list whose index 0 is the row title and index 1 is the key looked up in both
     * displaySettings and elementCounts.
     */
    List<List<String>> elementKeys;

    String settingKey;
    String displayStyle;
    /**
     * Becomes true only in setMapImage, so saveDisplaySettings ignores mapBitmap until an image
     * has been picked.
     */
    Boolean hasImage;

    private book_maps book;
    private MapCanvasView canvasView;

    @BindView(R.id.pop_map_display_setting_upload_btn) Button uploadBtn;
    @BindView(R.id.pop_map_display_setting_submit_btn) Button commitBtn;
    @BindView(R.id.pop_map_display_setting_draw_img) RadiuImageView mapImageView;
    @BindView(R.id.pop_map_display_setting_list_view) ListView mapDisplayTableView;
    @BindView(R.id.pop_map_display_setting_style_ll) LinearLayout styleLayout;
    @BindView(R.id.pop_map_display_setting_style_content) HorizontalScrollView styleContent;
    @BindView(R.id.pop_map_display_setting_draw_content) LinearLayout drawContent;

    /**
     * Starts the selection at the canvas's current style, so committing without clicking a style
     * sends that style back unchanged.
     */
    public PopMapDisplaySetting(book_maps book, MapCanvasView canvasView) {
        this.book = book;
        this.displayStyle = canvasView.option.displayStyle;
        this.styleViews = new HashMap<String, MapGenSettingButton>();
        this.canvasView = canvasView;
        this.hasImage = false;
    }

    /**
     * Used when the fragment manager recreates the dialog; book and canvasView stay null, which
     * onCreateView detects and answers by dismissing.
     */
    public PopMapDisplaySetting() {
    }

    public interface DisplaySettingListener {
        void onValuesChanged(List<Object> values);
    }

    /**
     * The index points into the MapOption key array, and the new style is held here until commit.
     * All buttons are reset to the plain background first and then the clicked one is highlighted,
     * so only one button looks selected.
     */
    private void applyDisplayStyle(MapGenSettingButton button, int index) {
        String[] keys = (String[]) MapOption.displayStyle("key");
        this.displayStyle = keys[index];
        for (Map.Entry<String, MapGenSettingButton> entry : this.styleViews.entrySet()) {
            entry.getValue().applyBackgroundColor();
        }
        button.applyBackgroundDrawable();
    }

    private void openImagePicker() {
        // Non-VIP users get only an error toast. For VIP users, the picked image comes back
        // through onActivityResult, which needs imageUploader to have been set here.
        if (DataSyncManager.getInstance().isVip()) {
            imageUploader = new AvatarImagePicker(getActivity());
            imageUploader.startAvatarActivity();
        } else {
            Toasty.error(getActivity(), getString(R.string.str_PleaseUpgradeVIP)).show();
        }
    }

    private void setMapImage(Bitmap bitmap) {
        // Scales the image so its longer edge fits MapCanvasView.maxWidth before showing and
        // storing it.
        this.mapBitmap = TOOLS.resizeImagePixelSizeToMaxEdge(bitmap, MapCanvasView.maxWidth);
        mapImageView.setImageBitmap(mapBitmap);
        this.hasImage = true;
    }

    private void showDrawView() {
        drawContent.setVisibility(View.VISIBLE);
        styleContent.setVisibility(View.GONE);

        // If the canvas has no drawing, the image view keeps whatever its layout gives it.
        Bitmap bitmap = canvasView.getMapDrawImage();
        if (bitmap != null) {
            mapImageView.setImageBitmap(bitmap);
        }
    }

    private void buildStyleViews() {
        drawContent.setVisibility(View.GONE);
        styleContent.setVisibility(View.VISIBLE);
        String[] keys = (String[]) MapOption.displayStyle("key");
        String[] names = (String[]) MapOption.displayStyle("name");
        // Index i gets drawable "style_" + (i + 1), so i = 0 loads style_1; the names array must
        // be at least as long as keys.
        for(int i=0; i < keys.length; i++) {
            String key = "btn_style_"+i;
            MapGenSettingButton button = new MapGenSettingButton(getContext());
            styleLayout.addView(button.root);
            if (this.canvasView.option.displayStyle.equals(keys[i])) {
                button.applyBackgroundDrawable();
                // Index 0 is already at the left edge. For other indexes the scroll is posted so
                // that it runs after the new buttons have been laid out.
                if(i != 0){
                    // scroll the selected style into view once layout is done
                    int position = i;
                    styleContent.post(()->scrollStyleTo(position));
                }
            }
            ApplicationInfo ai = getContext().getApplicationInfo();
            int drawbleId = getContext().getResources().getIdentifier("style_"+(i+1), "drawable", ai.packageName);
            Glide.with(this).load(drawbleId)
                    .transform(new CircleCropTransformation(TOOLS.dip2px(getContext(), 4),  getContext().getColor(R.color.TAGBG), 45))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(button.mapImage);
            button.setTitle(names[i]);
            // The tag holds the style index that onStyleClick reads back.
            button.button.setTag(i);
            button.button.setOnClickListener((View) -> onStyleClick(button, View));
            this.styleViews.put(key, button);
        }
    }

    private void toggleElementDisplay(SwitchCompat swt) {
        // The tag is the row position set in getView, which indexes elementKeys.
        int position = (int) swt.getTag();
        if (swt.isChecked()) {
            this.displaySettings.put(this.elementKeys.get(position).get(1), "YES");
        } else {
            this.displaySettings.remove(this.elementKeys.get(position).get(1));
        }
        // The whole map is stored again on every toggle, so nothing is lost if the dialog closes
        // without a commit.
        DataSyncManager.getInstance().setSpValue(this.settingKey, this.displaySettings);
    }

    private void saveDisplaySettings() {
        // the uploaded image is only passed on when one was picked
        List<Object> list = Arrays.asList(this.displayStyle);
        // The list holds one item, the style key, or two items, the key and then the bitmap; the
        // listener must tell them apart by size.
        if (this.hasImage && this.mapBitmap != null) {
            list = Arrays.asList(this.displayStyle, this.mapBitmap);
        }
        this.listener.onValuesChanged(list);
    }

    // counts the non-deleted elements per element type ordinal
    private void countElements() {
        // Rebuilt from scratch on each call; for example, two live elements with ordinal 3 and one
        // deleted one give {"3": 2}.
        this.elementCounts = new HashMap<String, Integer>();
        for (MapElement e : this.canvasView.elements) {
            if (e.isDeleted()) continue;
            String key = String.valueOf(e.getElementType().ordinal());
            // The first element of a type seeds 0, so the increment below makes it 1.
            if (!this.elementCounts.containsKey(key)) this.elementCounts.put(key, 0);
            int number = (int) this.elementCounts.get(key) + 1;
            this.elementCounts.put(key, number);
        }
    }

    private void onCommitClick(View View) {
        saveDisplaySettings();
    }

    private void onUploadClick(View View) {
        openImagePicker();
    }

    private void scrollStyleTo(int position){
        // Steps 70dp per style index, converted to pixels, so index 3 scrolls to 210dp.
        this.styleContent.scrollTo(TOOLS.dip2px(getContext(), 70) * position, 0);
    }

    private void onStyleClick(MapGenSettingButton button, View View) {
        int position = (int) View.getTag();
        applyDisplayStyle(button, position);
    }

    public void setListener(DisplaySettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with request code 0 are decoded; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            Bitmap bitmap = imageUploader.decodeResultBitmap(data);
            setMapImage(bitmap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_map_display_setting, null);
        binding = ButterKnife.bind(this, view);
        // A dialog the fragment manager rebuilt has no canvas, so it closes.
        if (canvasView == null) {
            // Returns the bound view anyway, so the steps below, which need canvasView and book,
            // are skipped.
            dismissAllowingStateLoss();
            return view;
        }
        styleViews = new HashMap<>();

        commitBtn.setOnClickListener((View)-> onCommitClick(View));
        // A non-zero isDrawModel shows the drawing panel; zero builds the style buttons. The
        // upload listener is attached in both cases.
        if (canvasView.option.isDrawModel != 0) {
            showDrawView();
        }else{
            buildStyleViews();
        }
        uploadBtn.setOnClickListener((View)-> onUploadClick(View));

        // One toggle map per book, keyed by the book uuid plus a fixed string resource.
        this.settingKey = book.getUuid() + "_" + getString(R.string.HT_APPSetting_map_display_dic);
        this.displaySettings = (Map<String, String>) DataSyncManager.getInstance().getSpValue(this.settingKey, new HashMap<String, String>());
        // If the stored value comes back null, the default key map from MapGeometryUtils is used
        // instead.
        if(this.displaySettings == null) this.displaySettings = MapGeometryUtils.getElementKeyMap();
        List<List<String>> elements = MapElement.getElementKey();
        this.elementKeys = new ArrayList<List<String>>();
        for (List<String> e: elements) {
            this.elementKeys.add(e);
        }

        // Must run before the adapter is set, because getView reads elementCounts for each row.
        countElements();
        this.adapter = new ElementAdapter(this.elementKeys);
        mapDisplayTableView.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding.unbind();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        // Colour 0 makes the window background transparent, so only the layout's own background
        // shows.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dialog window fills the screen in both directions.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    private class ElementAdapter extends BaseAdapter {
        private List<List<String>> items;
        /**
         * -1 means no row is selected; toggleSelection clears the selection when the same position
         * is chosen again.
         */
        private int selectedPosition = -1;

        public ElementAdapter(List<List<String>> items) {
            this.items = items;
        }

        private void onSwitchClick(View v) {
            SwitchCompat swt = (SwitchCompat) v;
            toggleElementDisplay(swt);
        }

        public void setItems(List<List<String>> items) {
            this.items = items;
        }

        public void toggleSelection(int position) {
            if (selectedPosition == position) {
                selectedPosition = -1;
            } else {
                selectedPosition = position;
            }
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
            // The id is taken from the item list's hashCode, so two rows with equal contents get
            // the same id.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets a
            // fresh switch and never gains a second one from reuse.
            ElementAdapter.ElementViewHolder holder = new ElementAdapter.ElementViewHolder();
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.cell_comm, null);
            holder.titleView = (TextView) root.findViewById(R.id.cell_comm_title);
            holder.titleView.setSingleLine(true);
            holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            holder.titleView.setAlpha(0.87f);

            holder.briefView = (TextView) root.findViewById(R.id.cell_comm_brief);
            holder.briefView.setAlpha(0.38f);

            holder.layout = (LinearLayout) root.findViewById(R.id.cell_comm_LinearLayout);

            holder.moreButton = (ImageButton) root.findViewById(R.id.cell_comm_more_btn);

            String title = items.get(position).get(0);
            String key = items.get(position).get(1);
            holder.titleView.setText(title);
            // Types that have no live elements show "0".
            String count = elementCounts.containsKey(key) ? String.valueOf(elementCounts.get(key)) : "0";
            holder.briefView.setText(count);
            holder.moreButton.setVisibility(View.GONE);

            // the switch takes the place of the hidden "more" button
            SwitchCompat swt = new SwitchCompat(getContext());
            swt.setTrackDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.switch_selector_green));
            swt.setThumbDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.switch_white_circle_selector));
            swt.setTag(position);
            swt.setAlpha(0.87f);
            ((ViewGroup) holder.moreButton.getParent()).addView(swt);
            // The switch starts checked only when its key is in the toggle map; otherwise it stays
            // at the default unchecked state.
            if (displaySettings.containsKey(key)) swt.setChecked(true);
            swt.setOnClickListener((View)->onSwitchClick(View));
            return root;
        }

        class ElementViewHolder {
            public LinearLayout layout;
            private TextView titleView;
            private TextView briefView;
            private ImageButton moreButton;
        }
    }
}
