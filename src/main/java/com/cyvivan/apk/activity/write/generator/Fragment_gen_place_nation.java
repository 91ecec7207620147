/*
 * Shows a generator screen whose menu row holds one refresh tag and whose data row lists place
 * names requested with the action "place_nation". A tap on the refresh tag runs refreshMenu, and a
 * tap on the empty data area calls loadData; both send action and row count through
 * DataSyncManager. onDataLoaded reads nameArr, masks entries when isVip() is false and rebinds the
 * data row, whose tags copy their text on tap. releaseBindings clears the ButterKnife bindings
 * once, from a finishing pause or from destroy.
 */
package com.cyvivan.apk.activity.write.generator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_gen_place_nation extends Fragment implements GeneratorCallback {
    /**
     * Set by ButterKnife.bind in onCreateView; releaseBindings calls its unbind.
     */
    Unbinder unbinder;
    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout menuFlowLayout;
    @BindView(R.id.generator_flowlayout_data)
    TagFlowLayout dataFlowLayout;

    private List<String> menuTags = new ArrayList<>(Arrays.asList("刷 新"));
    /**
     * Holds 1 for the single refresh tag, so it draws at alpha 0.87.
     */
    private int[] menuStates = {1};
    /**
     * Data-row list; tag clicks index into this field, so it must match the list last bound.
     */
    private List<String> names;
    private String action = "place_nation";
    /**
     * Requests fifteen rows, sent as a string under getRow.
     */
    private String rowCount = "15";

    public ObjectMapper mapper;

    private boolean destroyed = false;

    /**
     * Reachable from onPause and onDestroy; the flag prevents the second unbind, which would throw
     * IllegalStateException.
     */
    private void releaseBindings() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        unbinder.unbind();
    }

    /**
     * The loop bound menuTags.size() - 1 is 0 for the one tag, so only menuStates[pos] is set.
     */
    public void selectMenu(int pos) {
        menuStates[pos] = 1;
        for (int i = 0; i < menuTags.size() - 1; i++) {
            if (i != pos) {
                menuStates[i] = 0;
            }
        }
    }

    /**
     * Ignores pos: clears the menu row, starts a load and rebinds the menu.
     */
    public void refreshMenu(int pos) {
        menuFlowLayout.removeAllViews();
        loadData();
        bindTags(menuFlowLayout, menuTags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // Has to run before bindTags, which needs both layout fields.
        unbinder = ButterKnife.bind(this, view);
        bindTags(menuFlowLayout, menuTags);
        // Placeholder tag until the first load arrives; tapping it copies this text.
        names = new ArrayList<>(Arrays.asList("点击空白处刷新..."));
        bindTags(dataFlowLayout, names);
        // Handles clicks outside any tag, so the blank area triggers a load.
        dataFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseBindings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases early only when the activity is finishing.
        if (getActivity().isFinishing()) {
            releaseBindings();
        }
    }

    /**
     * Replaces the adapter and listener on each call. Menu tags take alpha from menuStates, data
     * tags always 0.28; menu taps run refreshMenu and data taps copy the tag text.
     */
    private void bindTags(TagFlowLayout flowLayout, final List<String> tags) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        flowLayout.setAdapter(new TagAdapter<String>(tags) {
            @Override
            public View getView(FlowLayout parent, int position, String o) {
                ConstraintLayout view = (ConstraintLayout) mInflater.inflate(R.layout.tag_small_for_generator, flowLayout, false);
                TextView tv = (TextView) view.findViewById(R.id.generator_tag);
                tv.setText(o);
                if (flowLayout == menuFlowLayout) {
                    if (menuStates[position] == 0) {
                        tv.setAlpha(0.28f);
                    } else {
                        tv.setAlpha(0.87f);
                    }
                } else {
                    tv.setAlpha(0.28f);
                }

                return view;
            }
        });
        // 加载监听事件
        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // menu处理刷新操作
                if (parent == menuFlowLayout) {
                    refreshMenu(position);
                }
                // data处理复制操作
                else if (parent == dataFlowLayout) {
                    // Reads the names field, the list last bound to the data row.
                    TOOLS.CopyToClipboard(getContext(), names.get(position));
                    DataSyncManager.getInstance().showToast("已复制 " + names.get(position), DataSyncManager.TOAST_SUCCESS);
                }

                return true;
            }
        });
    }

    /**
     * 加载地名数据
     */
    @Override
    public void loadData() {
        // 构造参数
        Map<String, Object> params = new HashMap<>();
        // Example parameters: action "place_nation", getRow "15", with no sex parameter.
        params.put("action", action);
        params.put("getRow", rowCount);

        DataSyncManager.getInstance().request(params);
    }

    // loadData的后续操作
    @Override
    public void onDataLoaded(Object callbackObj) {
        // Expects ApiResponse data to be a Gson JsonElement, which is turned into a string for
        // TOOLS.getJsonObjByKey.
        ApiResponse apiResponse = (ApiResponse) callbackObj;
        JsonElement jsonElement = (JsonElement) apiResponse.getData();
        String jsonStr = jsonElement.toString();
        // 读取响应json-名称数组
        List<String> loaded = (List<String>) TOOLS.getJsonObjByKey("nameArr", jsonStr);
        // If nameArr is missing, the current list and tags are kept.
        if (loaded == null) {
            return;
        }
        names = loaded;
        // 无完整权限时数据打码
        if (!DataSyncManager.getInstance().isVip()) {
            // Replaces each entry in place with TOOLS.StrShowLimit(entry, 1, "*").
            for (int i = 0; i < names.size(); i++) names.set(i, TOOLS.StrShowLimit(names.get(i), 1, "*"));
        }
        // 写入到数据标签
        if (names != null) {
            // Setting a new adapter swaps in the new names.
            bindTags(dataFlowLayout, names);
        }
    }
}
