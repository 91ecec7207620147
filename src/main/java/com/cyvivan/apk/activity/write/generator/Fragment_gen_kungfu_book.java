/*
 * Lists "kungfu_book" results as tags under a one-tag refresh menu. onCreateView binds both flow
 * layouts and shows a placeholder entry. Tapping the refresh tag, or the data layout's blank area,
 * calls loadData, which sends action and getRow through DataSyncManager. handleResult takes the
 * nameArr list from an ApiResponse, rewrites the entries for non-VIP users and rebinds the data
 * tags. Tapping a data tag copies its text.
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

public class Fragment_gen_kungfu_book extends Fragment implements GeneratorCallback {
    /**
     * nameArr类型的api调用配置
     */
    private List<String> menuItems = new ArrayList<>(Arrays.asList("刷 新"));
    /**
     * Parallel to menuItems: getView reads menuSelected[position], where 1 draws at alpha 0.87 and
     * 0 at 0.28, so there must be one entry per menu item.
     */
    private int[] menuSelected = {1};
    /**
     * Sent as the action parameter; rowCount is sent as getRow with the value "10".
     */
    private String action = "kungfu_book";
    private String rowCount = "10";

    private List<String> dataList;
    public ObjectMapper objectMapper;
    Unbinder unbinder;

    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout menuFlowLayout;
    @BindView(R.id.generator_flowlayout_data)
    TagFlowLayout dataFlowLayout;

    /**
     * Both onPause on a finishing activity and onDestroy call unbindViews. This flag stops a
     * second Unbinder.unbind, which would throw IllegalStateException.
     */
    private boolean released = false;

    private void unbindViews() {
        if (released) return;
        released = true;
        unbinder.unbind();
    }

    /**
     * 标记被选中的项目并清除其他被选中的项
     *
     * @param position selected item
     */
    public void markSelected(int position) {
        // Example: markSelected(0) sets menuSelected[0] to 1; with one menu item the loop bound is
        // 0, so no other entry changes.
        this.menuSelected[position] = 1;
        for (int i = 0; i < this.menuItems.size() - 1; i++) {
            if (i != position) this.menuSelected[i] = 0;
        }
    }

    /**
     * 菜单被点击时触发的方法
     *
     * @param position selected tag position
     */
    public void onMenuClick(int position) {
        // With only the refresh tag, every menu tap reloads, and the menu is then rebuilt from
        // menuSelected.
        menuFlowLayout.removeAllViews();
        loadData();
        bindTags(menuFlowLayout, menuItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // Fills menuFlowLayout and dataFlowLayout and returns the Unbinder that unbindViews later
        // releases, so it must run before the bindTags calls.
        unbinder = ButterKnife.bind(this, view);
        bindTags(menuFlowLayout, menuItems);
        dataList = new ArrayList<>(Arrays.asList("点击空白处刷新..."));
        bindTags(dataFlowLayout, dataList);
        // Taps on the data layout's blank area reload the data; tag taps go to the listener set in
        // bindTags.
        dataFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity().isFinishing()) {
            unbindViews();
        }
    }

    /**
     * 绑定tag标志
     *
     * @param flowLayout menu or data layout
     * @param data       data list to bind
     */
    private void bindTags(final TagFlowLayout flowLayout, final List<String> data) {
        // Each call installs a new adapter, which replaces every tag view. Menu tags take their
        // alpha from menuSelected, and data tags always use 0.28.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        flowLayout.setAdapter(new TagAdapter<String>(data) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.tag_small_for_generator, flowLayout, false);
                TextView textView = layout.findViewById(R.id.generator_tag);
                textView.setText(s);
                if (flowLayout == menuFlowLayout) {
                    if (menuSelected[position] == 0) {
                        textView.setAlpha(0.28f);
                    } else {
                        textView.setAlpha(0.87f);
                    }
                } else {
                    textView.setAlpha(0.28f);
                }
                return layout;
            }
        });

        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // A data tap copies dataList at that position, which is the list the current
                // adapter shows; returning true marks the tap as handled.
                if (parent == menuFlowLayout) {
                    onMenuClick(position);
                } else if (parent == dataFlowLayout) {
                    TOOLS.CopyToClipboard(getContext(), dataList.get(position));
                    DataSyncManager.getInstance().showMessage("已复制 " + dataList.get(position), DataSyncManager.MSG_SUCCESS);
                }
                return true;
            }
        });
    }

    /**
     * 请求数据
     */
    @Override
    public void loadData() {
        // Example payload: {action=kungfu_book, getRow=10}.
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("getRow", rowCount);
        DataSyncManager.getInstance().request(params);
    }

    /**
     * 处理请求结果回调
     *
     * @param response 请求结果
     */
    @Override
    public void handleResult(Object response) {
        // Expects an ApiResponse carrying a JsonElement and searches its JSON text for nameArr. A
        // null result leaves the current tags and dataList untouched.
        ApiResponse apiResponse = (ApiResponse) response;
        JsonElement data = ((JsonElement) apiResponse.getData());
        List<String> loaded = (List<String>) TOOLS.getJsonObjByKey("nameArr", data.toString());
        if (loaded == null) {
            return;
        }
        dataList = loaded;
        if (!DataSyncManager.getInstance().isVip()) {
            /*无完整权限时数据打码*/
            for (int i = 0; i < dataList.size(); i++) {
                // Entries are replaced in place before binding, so both the tags and any clipboard
                // copy show the rewritten text; the returned list must support set.
                dataList.set(i, TOOLS.StrShowLimit(dataList.get(i), 1, "*"));
            }
        }
        if (dataList != null) {
            bindTags(dataFlowLayout, dataList);
        }
    }
}
