/*
 * Shows the material pages as a list with one row per material type. Each row lays out that type's
 * groups as tags in a flow layout, sorted from the most materials to the fewest. Tapping a tag
 * switches it between a compact name with a count and an expanded list of material titles.
 * Expanded state lives in selectedKeys, which is created again with each view, so all tags start
 * collapsed. Every toggle calls notifyDataSetChanged, which rebuilds the visible rows. onDataReady
 * must supply pages before onCreateView, because getCount reads pages.size().
 */
package com.cyvivan.apk.activity.write;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DashLineView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Fragment_material_PageIndex extends Fragment implements DataCallback {
    @BindView(R.id.materila_page_index_listview)
    ListView materilaPageIndexListview;
    Unbinder unbinder;
    /**
     * Maps each material type key to a map from group name to the list of entries that
     * getMaterialTitle turns into display titles.
     */
    private Map pages;
    private PageIndexAdapter adapter;
    /**
     * Holds the expanded tags. Each key is the group name joined to the row position, so group "A"
     * in row 2 is stored as "A2". The value "1" is never read.
     */
    private Map<String, String> selectedKeys;

    @Override
    public void onDataReady(Map obj, String type) {
        // Only the reference is stored. A list already on screen shows the new data only after its
        // view is created again.
        pages = obj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_material_page_index, container, false);
        unbinder = ButterKnife.bind(this, view);
        // A new map on every view creation, so a recreated view shows every tag collapsed.
        selectedKeys=new HashMap<>();

        // The adapter outlives the view and is handed the latest pages. setAdapter runs in both
        // branches because the ListView is inflated fresh each time.
        if (TOOLS.isNullOrEmpty(adapter)) {
            adapter = new PageIndexAdapter(getContext(), pages);
            materilaPageIndexListview.setAdapter(adapter);
        } else {
            adapter.setPages(pages);
            materilaPageIndexListview.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound list view field so it no longer points at the destroyed view.
        unbinder.unbind();
    }

    public class PageIndexAdapter extends BaseAdapter {
        Map pages;
        LayoutInflater inflater;

        public PageIndexAdapter(Context context, Map map) {
            this.pages = map;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Fills one row's tags. groups holds single-entry maps already sorted by count, and
         * position is the row index added to every selectedKeys key.
         */
        private void fillTagLayout(TagFlowLayout layout, final List<Map<String, ArrayList>> groups, final int position) {
            final LayoutInflater threadInflater = LayoutInflater.from(getContext());
            layout.setAdapter(new TagAdapter<Map<String, ArrayList>>(groups) {
                @Override
                public View getView(FlowLayout parent, final int t, Map<String, ArrayList> group) {
                    // Each group map has one entry, so the loop leaves key as that group's name.
                    // The default text stays only if the map is empty.
                    String key = "小Tag";
                    for (Map.Entry<String, ArrayList> entryGTag : group.entrySet()) {
                        key=entryGTag.getKey();
                    }


                    //如果是大Tag
                    if (selectedKeys.containsKey(key+position)){
                        LinearLayout pageBigIndexThread = (LinearLayout) threadInflater.inflate(R.layout.tag_material_index_big, layout, false);

                        //大Tag控制显示小Tag开始
                        TextView showSm = (TextView) pageBigIndexThread.findViewById(R.id.material_index_btag__name);
                        showSm.setText(key);

                        LinearLayout bigTag = (LinearLayout) pageBigIndexThread.findViewById(R.id.material_index_btag_LinearLayout);
                        List<String> threadList=group.get(key);
                        // Every material gets a title followed by a dashed divider, so the last
                        // title also has a divider below it.
                        for (int i=0;i<threadList.size();++i){
                            //进行小Tag填充
                            TextView word = new TextView(getContext());
                            word.setTextColor(Fragment_material_PageIndex.this.getResources().getColor(R.color.TEXT));
                            word.setAlpha(0.87f);
                            word.setTextSize(18);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, // 宽度适应父布局
                                    LinearLayout.LayoutParams.WRAP_CONTENT  // 高度适应内容
                            );
                            word.setLayoutParams(layoutParams);
                            // Adds 10dp of padding above and below each title and none at the
                            // sides.
                            word.setPadding(TOOLS.dip2px(getContext(),0), TOOLS.dip2px(getContext(),10), TOOLS.dip2px(getContext(),0), TOOLS.dip2px(getContext(),10));
                            word.setLineSpacing(5f,1f);
                            word.setText(DataSyncManager.getInstance().getMaterialTitle(threadList.get(i)));
                            bigTag.addView(word);


                            //长按复制
                            word.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    TextView wordThread=(TextView)view;
                                    String word=wordThread.getText().toString();
                                    ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData text = ClipData.newPlainText("text", word);
                                    manager.setPrimaryClip(text);
                                    wordThread.setTextColor(Fragment_material_PageIndex.this.getResources().getColor(R.color.CELLSELECTED));
                                    DataSyncManager.getInstance().showToast("已复制 "+ TOOLS.strShowLimit(word,5,"..."), DataSyncManager.MSG_TYPE_SUCCESS);
                                    return true;
                                }
                            });

                            //点击收起该Tag
                            word.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Builds the same name+position key as the tag click does. The
                                    // tag is expanded here, so the toggle removes the key and the
                                    // tag collapses.
                                    Map map = groups.get(t);
                                    Iterator<Map.Entry<String, List<String>>> it = map.entrySet().iterator();
                                    String key = "";
                                    while (it.hasNext()) {
                                        Map.Entry<String, List<String>> entry = it.next();
                                        key = entry.getKey() + position;
                                    }
                                    if (selectedKeys.containsKey(key)) {
                                        selectedKeys.remove(key);
                                    } else {
                                        selectedKeys.put(key, "1");
                                    }
                                    // This resolves to PageIndexAdapter's notifyDataSetChanged, so
                                    // the ListView rebuilds every visible row and its tags from
                                    // selectedKeys.
                                    notifyDataSetChanged();
                                }
                            });


                            //添加虚线
                            DashLineView dingLine=new DashLineView(getContext());
                            LinearLayout.LayoutParams dingLineLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, // 宽度适应父布局
                                    1  // 高度1像素
                            );
                            dingLine.setLayoutParams(dingLineLayoutParams);
                            dingLine.setAlpha(0.18f);
                            bigTag.addView(dingLine);
                        }


                        return pageBigIndexThread;
                    }else {

                        // In the collapsed form the name is followed by the group size in small
                        // grey text, for example a group with 3 entries shows as "(3)".
                        ConstraintLayout pageSmIndexThread = (ConstraintLayout) threadInflater.inflate(R.layout.tag_material_index_small, layout, false);

                        TextView ShowSmTag = (TextView) (pageSmIndexThread.findViewById(R.id.materila_index_stag_title));
                        ShowSmTag.setAlpha(0.87f);
                        ShowSmTag.setText(Html.fromHtml(key + "<font color='#777777' >" + "<small>(" + group.get(key).size() + ")</small></font>"));
                        return pageSmIndexThread;
                    }


                }
            });


            // A tag click toggles the key for that group, so a collapsed tag expands and an
            // expanded tag collapses.
            layout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int t, FlowLayout parent) {
                    Map map = groups.get(t);
                    Iterator<Map.Entry<String, List<String>>> it = map.entrySet().iterator();
                    String key = "";
                    while (it.hasNext()) {
                        Map.Entry<String, List<String>> entry = it.next();
                        key = entry.getKey() + position;

                    }
                    if (selectedKeys.containsKey(key)) {
                        selectedKeys.remove(key);
                    } else {
                        selectedKeys.put(key, "1");
                    }
                    notifyDataSetChanged();
                    return false;
                }
            });
        }

        /**
         * Swaps the reference only. The caller must refresh the list afterwards.
         */
        public void setPages(Map pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // getItem and getView index the list from filterMaterialTypes with positions up to
            // getCount()-1, so that list must be at least as long as pages.
            return pages.size();
        }

        @Override
        public Object getItem(int i) {
            Map threadPages = pages;
            // Row order comes from filterMaterialTypes, which is recomputed on every call from a
            // copy of the key set.
            List<String> type = DataSyncManager.getInstance().filterMaterialTypes(new ArrayList<>(threadPages.keySet()));
            return pages.get(type.get(i));
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated every time and the recycled view is ignored, so no tag state
            // carries over from another row.
            view = inflater.inflate(R.layout.cell_material_page_index, viewGroup, false);

            TextView category = (TextView) view.findViewById(R.id.material_page_index_title);
            category.setAlpha(0.38f);

            Map threadPages = pages;
            List<String> type = DataSyncManager.getInstance().filterMaterialTypes(new ArrayList<>(threadPages.keySet()));
            Map<String, String> categoryNames = DataSyncManager.getInstance().getMaterialTypeNames();
            // The row header shows the type's display name from getMaterialTypeNames, not the raw
            // key.
            category.setText(categoryNames.get(type.get(i)));

            TagFlowLayout viewHisTagTag = (TagFlowLayout) view.findViewById(R.id.material_page_index_flowlayout);
            Map tagPages = (Map) pages.get(type.get(i));

            Set<Map.Entry<String, List<String>>> tag = tagPages.entrySet();
            // Each entry keeps a group's list, name and size so the groups can be sorted by size.
            List<Map<String, Object>> mapList = new ArrayList<>();
            for (Map.Entry<String, List<String>> bt : tag) {
                Map<String, Object> md = new HashMap<>();
                md.put("arr", bt.getValue());
                md.put("key", bt.getKey());
                md.put("count", bt.getValue().size());
                mapList.add(md);
            }

            //对标签进行排序
            Collections.sort(mapList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> stringObjectMap, Map<String, Object> t1) {
                    int count1 = (int) stringObjectMap.get("count");
                    int count2 = (int) t1.get("count");
                    // Sorts by count in descending order, so counts 2, 5, 3 become 5, 3, 2. Sizes
                    // are never negative, so the subtraction cannot overflow. Collections.sort is
                    // stable, so equal counts keep the map's iteration order.
                    return count2 - count1;
                }
            });

            // Repacks each sorted group as a single-entry map, the shape whose key fillTagLayout
            // reads.
            List<Map<String, ArrayList>> arrMapList = new ArrayList<>();
            for (int c = 0; c < mapList.size(); ++c) {
                Map<String, ArrayList> arrMap = new HashMap<>();
                arrMap.put(mapList.get(c).get("key").toString(), (ArrayList) mapList.get(c).get("arr"));
                arrMapList.add(arrMap);
            }
            fillTagLayout(viewHisTagTag, arrMapList, i);
            return view;
        }
    }

}
