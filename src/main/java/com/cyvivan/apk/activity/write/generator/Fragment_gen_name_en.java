/*
 * Shows a generator screen with two tag rows: a menu for picking male or female or refreshing, and
 * a data row of English names, each followed by a Chinese rendering. Menu taps go to selectMenu,
 * which updates sex and menuStates and rebinds the menu; the refresh tag or a tap on the empty
 * data area calls loadData, which sends action, sex and row count through DataSyncManager.
 * onDataLoaded parses the response, joins each name to its translation, masks entries when isVip()
 * is false and rebinds the data row, whose tags copy their text when tapped. The ButterKnife
 * bindings are released once, on a finishing pause or on destroy.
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

import com.fasterxml.jackson.databind.DeserializationFeature;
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

public class Fragment_gen_name_en extends Fragment implements GeneratorCallback {
    /**
     * Set by ButterKnife.bind in onCreateView; releaseBindings uses it to clear the two layout
     * fields.
     */
    Unbinder unbinder;
    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout menuFlowLayout;
    @BindView(R.id.generator_flowlayout_data)
    TagFlowLayout dataFlowLayout;

    /**
     * menuStates matches menuTags by index: a nonzero entry draws that tag at alpha 0.87, zero at
     * 0.28. Positions 0 and 1 are exclusive sex choices, and position 2 stays 1, so the refresh
     * tag always looks active.
     */
    private List<String> menuTags = new ArrayList<>(Arrays.asList("男", "女", "刷 新"));
    private int[] menuStates = {1, 0, 1};
    /**
     * List shown in the data row; the tag click handler indexes into this field, so it must be the
     * same list last passed to bindTags.
     */
    private List<String> names;
    /**
     * Sent as the sex parameter; selectMenu switches it between "male" and "female", and it starts
     * as male to match menuStates.
     */
    private String sex = "male";
    private String action = "name_en";
    /**
     * Row count requested per load, sent as a string under getRow.
     */
    private String rowCount = "8";

    public ObjectMapper mapper;

    /**
     * Lets releaseBindings run unbind at most once.
     */
    private boolean destroyed = false;

    /**
     * Both onPause and onDestroy can reach this, and the binding's unbind throws
     * IllegalStateException on a second call, so the flag guards against it.
     */
    private void releaseBindings() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        unbinder.unbind();
    }

    /**
     * Example: from {1,0,1}, pos 1 gives {0,1,1} and sex "female"; pos 2 keeps states and sex and
     * only starts a load with the current sex. The menu is cleared and rebound afterwards so the
     * new alpha values are redrawn.
     */
    public void selectMenu(int pos) {
        menuFlowLayout.removeAllViews();
        if (pos == 0) {
            menuStates[0] = 1;
            menuStates[1] = 0;
            sex = "male";
        } else if (pos == 1) {
            menuStates[0] = 0;
            menuStates[1] = 1;
            sex = "female";
        } else {
            // New names appear only when onDataLoaded rebinds the data row; the rebinding below
            // repaints the menu only.
            loadData();
        }
        bindTags(menuFlowLayout, menuTags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // Must come before bindTags, because binding fills menuFlowLayout and dataFlowLayout.
        unbinder = ButterKnife.bind(this, view);
        bindTags(menuFlowLayout, menuTags);
        // Placeholder single tag shown until the first load; tapping it copies this text.
        names = new ArrayList<>(Arrays.asList("英文姓在前,名在后..."));
        bindTags(dataFlowLayout, names);
        // Fires for clicks on the layout itself outside any tag, so the empty area acts as a
        // refresh.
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
        // Releases the bindings early when the activity is finishing; onDestroy then skips it
        // through the destroyed flag.
        if (getActivity().isFinishing()) {
            releaseBindings();
        }
    }

    /**
     * Installs a new adapter and a new click listener on each call. getView picks alpha by
     * checking whether flowLayout is the menu row; the listener sends menu taps to selectMenu and
     * data taps to the clipboard copy.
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
                // menu处理选择操作
                if (parent == menuFlowLayout) {
                    selectMenu(position);
                }
                // data处理复制操作
                else if (parent == dataFlowLayout) {
                    // Reads the names field rather than tags; both are the same list because every
                    // data-row bind passes names.
                    TOOLS.CopyToClipboard(getContext(), names.get(position));
                    DataSyncManager.getInstance().showToast("已复制 " + names.get(position), DataSyncManager.TOAST_SUCCESS);
                }

                return true;
            }
        });
    }

    /**
     * 加载英文姓名数据
     */
    @Override
    public void loadData() {
        // 构造参数
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("sex", sex);
        params.put("getRow", rowCount);

        DataSyncManager.getInstance().request(params);
    }

    // loadData的后续操作
    @Override
    public void onDataLoaded(Object callbackObj) {
        // The casts expect an ApiResponse whose data is a Gson JsonElement, which is turned back
        // into a string for TOOLS.getJsonObjByKey.
        ApiResponse apiResponse = (ApiResponse) callbackObj;
        JsonElement jsonElement = (JsonElement) apiResponse.getData();
        String jsonStr = jsonElement.toString();
        // 读取响应json-名称数组
        List<String> fetched = (List<String>) TOOLS.getJsonObjByKey("nameArr", jsonStr);
        // When nameArr is missing, the current names and tags stay as they are.
        if (fetched == null) {
            return;
        }
        names = fetched;
        // Translations are read in parallel: entry i belongs to name i.
        List<String> cns = (List<String>) TOOLS.getJsonObjByKey("nameEn2CnArr", jsonStr);
        // Created once on the first load and set to ignore JSON fields that have no matching bean
        // field.
        if (mapper == null) {
            mapper = new ObjectMapper();
            // 一些额外的处理逻辑。忽略一些json中存在但bean中不存在的字段
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        // 英文名后拼接中文译名
        for (int i = 0; i < names.size(); i++) {
            // For example, name "A" with translation "B" becomes "A B".
            String temp = names.get(i) + " " + cns.get(i);
            names.set(i, temp);
        }
        // 无完整权限时数据打码
        if (!DataSyncManager.getInstance().isVip()) {
            // Masking runs after the join, so the translation also goes through StrShowLimit.
            for (int i = 0; i < names.size(); i++) names.set(i, TOOLS.StrShowLimit(names.get(i), 1, "*"));
        }
        // 写入到数据标签
        if (names != null) {
            // Setting a new adapter replaces the old tags with the new list.
            bindTags(dataFlowLayout, names);
        }
    }
}
