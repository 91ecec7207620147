/*
 * Shows a modal dialog with one on/off switch per item and stores which items the user turned off.
 * The title, the storage key and the items come from the arguments built by newInstance. When the
 * view is created, the stored set of hidden ids for that key is read through DataSyncManager, and
 * each switch starts on unless its id is in that set. Commit writes the updated set back under the
 * same key and then calls the commit listener. Other code can check a single item with
 * isItemVisible.
 */
package com.cyvivan.apk.activity.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonPopDisplaySetting extends DialogFragment {
    public interface OnCommitListener {
        void onCommit();
    }

    private static final String TITLE_ARG = "title";
    private static final String SETTING_KEY_ARG = "setting_key";
    private static final String ITEM_IDS_ARG = "item_ids";
    private static final String ITEM_TITLES_ARG = "item_titles";

    @BindView(R.id.common_pop_display_setting_title)
    TextView titleView;
    @BindView(R.id.common_pop_display_setting_items)
    LinearLayout itemContainer;
    @BindView(R.id.common_pop_display_setting_cancel)
    Button cancelButton;
    @BindView(R.id.common_pop_display_setting_commit)
    Button commitButton;

    private String settingKey = "";
    private ArrayList<String> itemIds = new ArrayList<>();
    private ArrayList<String> itemTitles = new ArrayList<>();
    /**
     * Maps each hidden item id to the marker "1". An id is hidden exactly when it is a key here;
     * the values are not read by the code shown.
     */
    private Map<String, String> disabledItems = new HashMap<>();
    /**
     * Maps each item id to its switch, in display order; populateItems fills it and saveSettings
     * walks it.
     */
    private final Map<String, Switch> switches = new LinkedHashMap<>();
    private Unbinder binder;
    private OnCommitListener commitListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.common_pop_display_setting, container, false);
        binder = ButterKnife.bind(this, root);
        configureDialog();
        // Arguments must be read first, because loadDisabledItems needs the settingKey they
        // supply. The hidden set must also be loaded before populateItems sets each switch's
        // starting state.
        readArguments();
        disabledItems = loadDisabledItems(settingKey);
        // Falls back to a built-in title when there are no arguments or no title entry.
        titleView.setText(getArguments() == null ? "显示设置" : getArguments().getString(TITLE_ARG, "显示设置"));
        populateItems(inflater);
        bindClickListeners();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the view fields bound in onCreateView, so the fragment no longer holds
        // the destroyed views.
        if (binder != null) {
            binder.unbind();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // -1 is MATCH_PARENT, so the dialog spans the window width and is centred.
        params.width = -1;
        window.setAttributes(params);
    }

    public static boolean isItemVisible(String settingKey, String itemId) {
        // Reads the stored set again on each call. An id counts as visible when it is absent, so
        // an id that was never saved, or a key with nothing stored, is visible.
        return !loadDisabledItems(settingKey).containsKey(itemId);
    }

    public static Map<String, String> loadDisabledItems(String settingKey) {
        Object raw = DataSyncManager.getInstance().getSpValue(settingKey, "");
        String json = raw == null ? "" : raw.toString();
        // An empty or malformed stored value makes the parse throw, and the catch turns that into
        // an empty map, so every item is visible; a parsed null also becomes an empty map.
        try {
            @SuppressWarnings("unchecked")
            Map<String, String> value = DataSyncManager.jsonMapper.readValue(json, Map.class);
            return value == null ? new HashMap<>() : new HashMap<>(value);
        } catch (IOException | RuntimeException e) {
            return new HashMap<>();
        }
    }

    public static CommonPopDisplaySetting newInstance(String title, String settingKey, ArrayList<String> itemIds, ArrayList<String> itemTitles) {
        CommonPopDisplaySetting fragment = new CommonPopDisplaySetting();
        Bundle args = new Bundle();
        args.putString(TITLE_ARG, title);
        args.putString(SETTING_KEY_ARG, settingKey);
        args.putStringArrayList(ITEM_IDS_ARG, itemIds);
        args.putStringArrayList(ITEM_TITLES_ARG, itemTitles);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnCommitListener(OnCommitListener commitListener) {
        this.commitListener = commitListener;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        settingKey = args.getString(SETTING_KEY_ARG, "");
        ArrayList<String> loadedIds = args.getStringArrayList(ITEM_IDS_ARG);
        ArrayList<String> loadedTitles = args.getStringArrayList(ITEM_TITLES_ARG);
        itemIds = loadedIds == null ? new ArrayList<>() : loadedIds;
        itemTitles = loadedTitles == null ? new ArrayList<>() : loadedTitles;
    }

    private void configureDialog() {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling off, neither the back key nor an outside touch closes the dialog; only
        // the two buttons dismiss it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    private void populateItems(LayoutInflater inflater) {
        switches.clear();
        // Pairs ids and titles by index and ignores the tail of the longer list; for example, 3
        // ids and 2 titles give 2 switches. A repeated id still shows two switches, but only the
        // later one is kept in switches and saved.
        int count = Math.min(itemIds.size(), itemTitles.size());
        for (int index = 0; index < count; index++) {
            View itemView = inflater.inflate(R.layout.common_item_display_setting, itemContainer, false);
            Switch itemSwitch = itemView.findViewById(R.id.common_item_display_setting_switch);
            String itemId = itemIds.get(index);
            itemSwitch.setText(itemTitles.get(index));
            itemSwitch.setChecked(!disabledItems.containsKey(itemId));
            switches.put(itemId, itemSwitch);
            itemContainer.addView(itemView);
        }
    }

    private void bindClickListeners() {
        commitButton.setOnClickListener(this::onCommitClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onCommitClicked(View view) {
        // Saves before notifying, so a listener that calls isItemVisible already sees the new
        // choices.
        saveSettings();
        if (commitListener != null) {
            commitListener.onCommit();
        }
        dismiss();
    }

    private void onCancelClicked(View view) {
        // Dismisses without saving, so any switch changes are dropped.
        dismiss();
    }

    // Only unchecked (hidden) items are stored; checked items are removed from the map.
    private void saveSettings() {
        // Stored ids that have no switch in this dialog keep their stored state, because only the
        // entries for shown items are touched.
        for (Map.Entry<String, Switch> entry : switches.entrySet()) {
            if (entry.getValue().isChecked()) {
                disabledItems.remove(entry.getKey());
            } else {
                disabledItems.put(entry.getKey(), "1");
            }
        }
        // Stores the whole map as one JSON object string, such as {"a":"1"} when only item a is
        // hidden.
        DataSyncManager.getInstance().saveSpValue(settingKey, new Gson().toJson(disabledItems));
    }
}
