/*
 * Fragment with two tag rows: a menu of place categories and a list of fetched names. Picking a
 * menu tag sets placeType and re-renders the menu with that tag highlighted. The last menu tag, or
 * a click on the data area, sends a request built from action, placeType and row through
 * DataSyncManager. onDataLoaded reads nameArr and nameArr_2 from the response, joins them
 * pairwise, masks them for non-VIP users and re-renders the data row, where tapping a tag copies
 * its text to the clipboard. ButterKnife binds both layouts in onCreateView, and releaseBinding
 * unbinds them once, either on pause while the activity is finishing or on destroy.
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
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_gen_place_ordinary extends Fragment implements GeneratorCallback {

    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout menuFlowLayout;

    @BindView(R.id.generator_flowlayout_data)
    TagFlowLayout dataFlowLayout;

    Unbinder unbinder;
    /**
     * Set on the first releaseBinding so that the binder's unbind, which throws when called twice,
     * runs only once.
     */
    private boolean unbound = false;

    private List<String> dataItems;
    private List<String> menuItems = new ArrayList<>(Arrays.asList("全部", "陆地", "江河海", "市乡", "军政", "现代", "古迹", "刷 新"));
    /**
     * Highlight flags that run parallel to menuItems. Index 0 starts selected, and index 7 is set
     * to 1 and never cleared by selectMenuItem, so the last tag always draws highlighted.
     */
    private int[] menuSelected = {1, 0, 0, 0, 0, 0, 0, 1};
    public ObjectMapper objectMapper;

    private String action = "place_ordinary";   //地点：通地
    private String placeType = "";   //地点类型 ‘ ’ 全部，'ld' 陆地，'jhh' 江河海，'jzd' 市乡，'js' 军政，'xd' 现代，'gj' 古迹
    private String row = "15";

    private void releaseBinding() {
        if (unbound) {
            return;
        }
        unbound = true;
        unbinder.unbind();
    }

    /**
     * Marks one entry and clears the others among indexes 0 to 6. For example, selectMenuItem(3)
     * leaves {0,0,0,1,0,0,0,1}. Index 7 lies outside the loop, so it is never cleared.
     */
    public void selectMenuItem(int indexToSelect) {
        menuSelected[indexToSelect] = 1;
        for (int i = 0; i < menuItems.size() - 1; i++) {
            if (i != indexToSelect) {
                menuSelected[i] = 0;
            }
        }
    }

    /**
     * Indexes 0 to 6 map to a placeType code and move the highlight without fetching. Any other
     * index, here the last tag, requests data with the current placeType and leaves the selection
     * alone. The menu is rebuilt afterwards so the new alpha values show.
     */
    public void onMenuClick(int index) {
        menuFlowLayout.removeAllViews();   //菜单显示在flowlayout中，更换菜单之前要先将原有的菜单清除
        if (index == 0) {
            placeType = "";
            selectMenuItem(index);
        } else if (index == 1) {
            placeType = "ld";
            selectMenuItem(index);
        } else if (index == 2) {
            placeType = "jhh";
            selectMenuItem(index);
        } else if (index == 3) {
            placeType = "jzd";
            selectMenuItem(index);
        } else if (index == 4) {
            placeType = "js";
            selectMenuItem(index);
        } else if (index == 5) {
            placeType = "xd";
            selectMenuItem(index);
        } else if (index == 6) {
            placeType = "gj";
            selectMenuItem(index);
        } else {
            requestData();
        }
        setupFlowLayout(menuFlowLayout, menuItems);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // Binding must come before setupFlowLayout, which reads both layout fields.
        unbinder = ButterKnife.bind(this, view);

        setupFlowLayout(menuFlowLayout, menuItems);//菜单显示在flowlayout中

        // A single placeholder entry stays until the first response replaces the list.
        dataItems = new ArrayList<>(Arrays.asList("点击空白处刷新..."));
        setupFlowLayout(dataFlowLayout, dataItems);//数据显示在flowlayout中
        dataFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseBinding();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the activity is finishing, unbinding happens here already, and the later onDestroy
        // call then returns early.
        if (getActivity().isFinishing()) {
            releaseBinding();
        }
    }

    /**
     * Each call replaces the adapter, which re-renders every tag, and installs the tag click
     * handler. Menu tags draw at 0.87 alpha when selected and 0.28 otherwise, while data tags are
     * always 0.28.
     */
    private void setupFlowLayout(final TagFlowLayout flowLayout, final List<String> items) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());   //解析layout使用
        flowLayout.setAdapter(new TagAdapter<String>(items) {

            @Override
            public View getView(FlowLayout parent, int position, String item) {
                ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.tag_small_for_generator, flowLayout, false);
                TextView textView = itemLayout.findViewById(R.id.generator_tag);
                textView.setText(item);
                if (flowLayout == menuFlowLayout) {
                    if (menuSelected[position] == 0) {
                        textView.setAlpha(0.28f);
                    } else {
                        textView.setAlpha(0.87f);
                    }
                } else {
                    textView.setAlpha(0.28f);
                }

                return itemLayout;
            }

        });

        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // The layouts are compared by identity to tell which one was tapped, and returning
                // true consumes the click.
                if (parent == menuFlowLayout) {
                    onMenuClick(position);
                }else if(parent == dataFlowLayout){
                    // Copies the displayed text, which after onDataLoaded is the joined and
                    // possibly masked string.
                    TOOLS.CopyToClipboard(getContext(), dataItems.get(position));
                    DataSyncManager.getInstance().showToast("已复制 " + dataItems.get(position), DataSyncManager.TOAST_SUCCESS);
                }
                return true;
            }
        });
    }


    @Override
    public void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("placeType", placeType);
        params.put("getRow", row);
        DataSyncManager.getInstance().request(params);
    }

    @Override
    public void onDataLoaded(Object response) {

        String dataStr = ((JsonElement) ((ApiResponse) response).getData()).toString();
        // A missing nameArr leaves the current list and display untouched.
        List<String> loadedItems = (List<String>)TOOLS.getJsonObjByKey("nameArr", dataStr);
        if (loadedItems == null) {
            return;
        }
        dataItems = loadedItems;
        // nameArr_2 is paired with nameArr by index, so it must be at least as long; for example,
        // ["A","B"] and ["1","2"] give "A 1" and "B 2".
        List<String> dataItems_2  = (List<String>)TOOLS.getJsonObjByKey("nameArr_2", dataStr);
        if(objectMapper==null){
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        for(int i=0;i<dataItems.size();i++){
            String dataAndScore = dataItems.get(i)+" "+dataItems_2.get(i);
            dataItems.set(i,dataAndScore);
        }

            // 非会员数据模糊处理
        if(!DataSyncManager.getInstance().isVip()){
            // Runs after the join, so each masked string covers both joined parts.
            for(int i=0;i<dataItems.size();i++) {
                dataItems.set(i,TOOLS.StrShowLimit(dataItems.get(i),1,"*"));
            }
        }


        if (dataItems != null) {
            setupFlowLayout(dataFlowLayout, dataItems);
        }
    }

}
