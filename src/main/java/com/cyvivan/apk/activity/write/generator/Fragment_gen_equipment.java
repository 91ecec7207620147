/*
 * Shows a one-tag menu and a list of generated names in two TagFlowLayouts, and copies a tapped
 * name to the clipboard with a toast. A request with action "equipment" and a row count goes
 * through DataSyncManager when the menu tag or the blank data area is tapped. Names passed to
 * onDataLoaded replace nameList and redraw the data layout. Bindings made in onCreateView are
 * released exactly once, guarded by the released flag, either at a pause while the activity
 * finishes or in onDestroy.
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

public class Fragment_gen_equipment extends Fragment implements GeneratorCallback {
    Unbinder unbinder;
    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout menuFlowLayout;
    @BindView(R.id.generator_flowlayout_data)
    TagFlowLayout dataFlowLayout;
    public ObjectMapper objectMapper;
    //菜单项及按钮状态
    private List<String> menuItems = new ArrayList<>(Arrays.asList(new String[]{"刷 新"}));
    /**
     * Holds one state per menu item: 0 draws the tag at alpha 0.28 and anything else at 0.87. The
     * initial 1 draws the refresh tag bright.
     */
    private int[] menuStates = new int[]{1};
    //数据数组
    private List<String> nameList;
    //参数
    private String action = "equipment";
    /**
     * Sent as the string "15" under the key "getRow".
     */
    private String rowCount = "15";
    //状态标志
    private boolean released = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // Must run before setupFlowLayout, because the adapter and the click listener both compare
        // against the bound menuFlowLayout.
        unbinder = ButterKnife.bind(this, view);
        //加载控件
        setupFlowLayout(menuFlowLayout, menuItems);
        // A placeholder tag; tapping it before the first load copies this text.
        nameList = new ArrayList<>(Arrays.asList(new String[]{"点击空白处刷新..."}));
        setupFlowLayout(dataFlowLayout, nameList);
        //给空白处添加监听
        dataFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank-area click asks for new data; the old tags stay until onDataLoaded
                // redraws them.
                requestData();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No-op when onPause already released the bindings, thanks to the released flag.
        releaseBindings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds at pause only when the activity is finishing, then onDestroy skips its call.
        if (getActivity().isFinishing()) {
            releaseBindings();
        }
    }

    private void releaseBindings(){
        // Guards against a double unbind, which the generated unbinder rejects with
        // IllegalStateException.
        if (released) return;
        released = true;
        unbinder.unbind();
    }

    /**
     * 准备并加载FlowLayout
     *
     * @param flowLayout 要加载的Flow
     * @param list       要加载到该FlowLayout中的数据
     */
    private void setupFlowLayout(final TagFlowLayout flowLayout, List<String> list) {
        // Taken from the fragment's context and reused by the adapter for every tag it inflates.
        final LayoutInflater mInflater = LayoutInflater.from(getContext());
        //Adapter
        flowLayout.setAdapter(new TagAdapter<String>(list) {
            //Flow主体
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                //数据模板控件
                ConstraintLayout flowTag = (ConstraintLayout) mInflater.inflate(R.layout.tag_small_for_generator, flowLayout, false);
                //数据模板群的TextView
                TextView flowTagTextView = flowTag.findViewById(R.id.generator_tag);
                //为标签数据赋值，统一为字符
                flowTagTextView.setText(s);
                //操作按钮状态
                if (flowLayout == menuFlowLayout) {
                    // Looks up the state by tag position; menuStates needs an entry for every menu
                    // item, or this index fails.
                    if (menuStates[position] == 0) {
                        //低亮度显示
                        flowTagTextView.setAlpha(0.28f);
                    } else {
                        //全亮显示
                        flowTagTextView.setAlpha(0.87f);
                    }
                }else{
                    //低亮度显示
                    flowTagTextView.setAlpha(0.28f);
                }
                // Inflated with attachToRoot false, so TagFlowLayout attaches the returned tag.
                return flowTag;
            }
        });
        // Replaces any listener set by an earlier call; parent identity picks between refreshing
        // and copying.
        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                if (parent == menuFlowLayout){
                    //操作按钮
                    onMenuClicked(position);
                }
                else if (parent == dataFlowLayout){
                    //数据复制按钮
                    //复制到剪切板
                    TOOLS.CopyToClipboard(getContext(),nameList.get(position));
                    // nameList is the list last given to the data adapter, so position maps to the
                    // tapped tag's text.
                    DataSyncManager.getInstance().showToast("已复制 "+nameList.get(position), DataSyncManager.TOAST_SUCCESS);
                }
                return true;
            }
        });
    }

    /**
     * 菜单被点击
     *
     * @param position 被点击位置
     */
    public void onMenuClicked(int position){
        // Dropping the old tags and setting a new adapter redraws the menu with the current
        // menuStates; position is ignored.
        menuFlowLayout.removeAllViews();
        //刷新时
        requestData();
        //重新加载菜单
        setupFlowLayout(menuFlowLayout, menuItems);
    }

    @Override
    public void requestData() {
        //构建参数
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("getRow", rowCount);
        // For this fragment the map is {action=equipment, getRow=15}.
        DataSyncManager.getInstance().request(data);
    }

    @Override
    public void onDataLoaded(Object value) {
        // Expects an ApiResponse whose data is a Gson JsonElement; the "nameArr" entry is read
        // from its JSON string.
        ApiResponse data = (ApiResponse) value;
        List<String> loaded = (List<String>) TOOLS.getJsonObjByKey("nameArr",
                ((JsonElement)data.getData()).toString());
        // Nothing changes when the key yields null.
        if (loaded == null) {
            return;
        }
        nameList = loaded;
        if (!DataSyncManager.getInstance().isVip()){
            //替换为隐藏名字内容
            for (int i = 0; i< nameList.size(); i++){
                // Each name is replaced in place by TOOLS.StrShowLimit(name, 1, "*"), so the
                // copied text is the replaced form too.
                nameList.set(i, TOOLS.StrShowLimit(nameList.get(i), 1,"*"));
            }
        }
        if (nameList != null){
            // A new adapter over the loaded list redraws the data tags.
            setupFlowLayout(dataFlowLayout, nameList);
        }
    }

    public void selectMenuItem(int position) {
        menuStates[position] = 1;
        // With the one menu item here, the bound is 0, so only menuStates[position] is set.
        for (int i = 0; i<menuItems.size()-1; i++) {
            if (i != position){
                menuStates[i] = 0;
            }
        }
    }
}
