/*
 * Shows one tag's material items as a single scrolling list grouped by category, with a tab strip
 * of category names kept in step with it. onDataReady picks the category map for the given tag and
 * stores it as categories, a list of one-entry maps sorted by item count, largest first. The list
 * adapter flattens that list so each category's items follow one another, and the first row of
 * each category also carries its header. Tapping a tab scrolls the list to that category,
 * scrolling the list moves the selected tab, and long-pressing a row copies its text to the
 * clipboard.
 */
package com.cyvivan.apk.activity.write;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 素材分类列表
 */
public class Fragment_material_PageCategory extends Fragment implements DataCallback {

    @BindView(R.id.materila_page_category_indicator)
    MagicIndicator materilaPageCategoryIndicator;
    @BindView(R.id.materila_page_category_listview)
    ListView materilaPageCategoryListview;
    Unbinder unbinder;
    /**
     * The raw map from category name to items for the current tag, as received in onDataReady.
     */
    private Map<String, ArrayList> categoryMap;
    /**
     * Each element holds exactly one category name and its item list, in descending size order.
     * Every position calculation below walks this list in that order.
     */
    private List<Map<String, ArrayList>> categories;

    private Object itemAt(int idx) {
        int offset = 0;
        for (Map<String, ArrayList> c : categories) {
            List<ArrayList> values = (List) c.values();
            int size = values.size();
            int in = idx - offset;
            if (in < size) {
                return values.get(in);
            }
            offset += size;
        }
        return null;
    }

    /**
     * Flattens categories into rows. With [A:3 items, B:2 items] the count is 5: positions 0 to 2
     * are A's items and 3 to 4 are B's, and positions 0 and 3 are header rows.
     */
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Before onDataReady has run there are no rows.
            if (categories == null) return 0;
            int sum = 0;
            for (int i = 0; i < categories.size(); i++) {
                Map<String, ArrayList> m = categories.get(i);
                Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                while (its.hasNext()) {
                    Map.Entry<String, ArrayList> e = its.next();
                    sum += e.getValue().size();
                }
            }
            return sum;
        }

        @Override
        public Object getItem(int i) {
            // Subtracts each category's size in turn until the index falls inside one. For index 4
            // with [A:3, B:2], A is passed (sum 3) and B's item 1 is returned.
            if (categories.size() == 0 || i < 0 || i > this.getCount()) return null;
            int sum = 0;
            for (int idx = 0; idx < categories.size(); idx++) {
                Map<String, ArrayList> m = categories.get(idx);
                Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                while (its.hasNext()) {
                    Map.Entry<String, ArrayList> e = its.next();
                    List values = e.getValue();
                    int num = values.size();
                    if (i - sum < num) {
                        return values.get(i - sum);
                    }
                    sum += num;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        //只分为两个类型：标题、key
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;

        @Override
        public int getItemViewType(int i) {
            // Returns TYPE_HEADER when the running sum of the earlier category sizes equals i
            // exactly.
            if (categories.size() == 0 || i < 0 || i > this.getCount()) return TYPE_ITEM;
            int sum = 0;
            for (int idx = 0; idx < categories.size(); idx++) {
                Map<String, ArrayList> m = categories.get(idx);
                Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                while (its.hasNext()) {
                    Map.Entry<String, ArrayList> e = its.next();
                    int num = e.getValue().size();
                    if (i - sum == 0) return TYPE_HEADER;
                    sum += num;
                }
            }
            return TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // A new row is inflated on every call; the view passed in is not reused.
            view = inflater.inflate(R.layout.cell_material_page_category, null);

            LinearLayout ll = view.findViewById(R.id.material_page_category_ll);
            TextView title = view.findViewById(R.id.material_page_category_title);

            title.setAlpha(0.18f);
            TextView tv = view.findViewById(R.id.material_page_category_brief);

            DataSyncManager manager = DataSyncManager.getInstance();

            // Every row, header or not, shows the title DataSyncManager gives for its item; a
            // header row adds the category line above it.
            String t = manager.getMaterialTitle(this.getItem(i));

            switch (getItemViewType(i)) {
                case TYPE_HEADER: {
                    String cat = "分类名";
                    int sum = 0;
                    int num = 0;
                    boolean found = false;
                    // Repeats the header search to find this row's category name and size. For row
                    // 3 with [A:3, B:2], the title reads "B(2)".
                    for (int idx = 0; idx < categories.size(); idx++) {
                        Map<String, ArrayList> m = categories.get(idx);
                        Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                        while (its.hasNext()) {
                            Map.Entry<String, ArrayList> e = its.next();
                            num = e.getValue().size();
                            if (i - sum == 0) {
                                cat = e.getKey();
                                found = true;
                                break;
                            }

                            sum += num;
                        }
                        if (found) {
                            break;
                        }
                    }

                    title.setText(cat + "(" + num + ")");
                    title.setVisibility(View.VISIBLE);

                    tv.setText(t);
                }
                break;
                case TYPE_ITEM: {
                    tv.setText(t);
                }
                break;
            }

            return view;
        }
    };

    private void setupListView() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;     //屏幕高度，单位px

        TextView foot = new TextView(getActivity());
        foot.setText("");
        // The footer is the screen height minus 160 dp, leaving blank space below the last row. If
        // 160 dp converts to 480 px on a 1920 px screen, the footer is 1440 px high.
        int h = screenHeight - TOOLS.dip2px(getContext(), 160);
        foot.setHeight(h);

        //底部留空白
        materilaPageCategoryListview.addFooterView(foot);
        materilaPageCategoryListview.setAdapter(listAdapter);
        materilaPageCategoryListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //滚动停止时
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Once scrolling stops, counts the categories that end before the first
                    // visible row and selects that tab. With [A:3, B:2] and row 4 first visible, A
                    // is skipped (num 1), so tab B is selected.
                    int sum = 0;
                    int num = 0;
                    int idx = absListView.getFirstVisiblePosition();
                    int i = 0;
                    int l = 0;
                    boolean found = false;
                    for (; i < categories.size(); i++) {
                        Map<String, ArrayList> m = categories.get(i);
                        Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                        while (its.hasNext()) {
                            Map.Entry<String, ArrayList> e = its.next();
                            List values = e.getValue();
                            l = values.size();
                            if (idx < sum + l) {
                                found = true;
                                break;
                            }
                            sum += l;
                            num++;
                        }
                        if (found) {
                            break;
                        }
                    }
                    //获取可见列表标题属于几分类
                    materilaPageCategoryIndicator.getNavigator().onPageSelected(num);
                    materilaPageCategoryIndicator.getNavigator().notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        materilaPageCategoryListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Copies the row's brief text. The footer has no such view, so a long press on it
                // returns false and is not consumed.
                TextView tv = view.findViewById(R.id.material_page_category_brief);
                if (tv == null) return false;
                String topicId = tv.getText().toString();
                //获取剪贴板管理器
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", topicId);
                //添加数据到剪贴板
                cm.setPrimaryClip(clipData);

                // Recolours the copied row; because rows are re-inflated, the colour lasts only
                // until the row is redrawn.
                tv.setTextColor(getResources().getColor(R.color.CELLSELECTED));

                // The toast shows the copied text, shortened by TOOLS.strShowLimit with a limit of
                // 5.
                String info = "已复制 " + TOOLS.strShowLimit(topicId, 5, "...");
                DataSyncManager.getInstance().showToast(info, DataSyncManager.MSG_TYPE_SUCCESS);

                return true;
            }
        });
    }

    private void setupIndicator() {
        // Builds the tab strip, one tab per entry in categories, with a rounded fill indicator
        // behind the selected title.
        materilaPageCategoryIndicator.setBackgroundColor(getResources().getColor(R.color.BG));
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                if (categories == null)
                    return 0;
                return categories.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(getResources().getColor(R.color.TEXT));
                indicator.setRoundRadius(30);
                indicator.setAlpha(0.87f);
                return indicator;

            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setTextSize(14);
                titleView.setNormalColor(getResources().getColor(R.color.TEXT));
                titleView.setSelectedColor(getResources().getColor(R.color.BG));
                titleView.setAlpha(0.87f);

                // Collects every category name in list order and takes the one at this tab's
                // index, so tab order matches list order.
                List tabs = new ArrayList();
                for (int i = 0; i < categories.size(); i++) {
                    Map<String, ArrayList> m = categories.get(i);
                    Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                    while (its.hasNext()) {
                        Map.Entry<String, ArrayList> e = its.next();
                        tabs.add(e.getKey());
                    }
                }
                titleView.setText((String) tabs.get(index));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects the tab, then sums the sizes of the categories before it to get
                        // that category's first row. Tab 1 with [A:3, B:2] scrolls to row 3.
                        materilaPageCategoryIndicator.getNavigator().onPageSelected(index);
                        materilaPageCategoryIndicator.getNavigator().notifyDataSetChanged();
                        //滚动到列表指定位置
                        int idx = 0;//第几个
                        int len = 0;
                        boolean found = false;
                        for (int i = 0; i < categories.size(); i++) {
                            Map<String, ArrayList> m = categories.get(i);
                            Iterator<Map.Entry<String, ArrayList>> its = m.entrySet().iterator();
                            while (its.hasNext()) {
                                Map.Entry<String, ArrayList> e = its.next();
                                if (idx == index) {
                                    found = true;
                                    break;
                                }
                                len += e.getValue().size();
                                idx++;
                            }
                            if (found) {
                                break;
                            }
                        }
                        // Places that row at the very top of the list.
                        materilaPageCategoryListview.setSelectionFromTop(len, 0);
                    }
                });

                return titleView;
            }
        });
        materilaPageCategoryIndicator.setNavigator(commonNavigator);


    }

    @Override
    public void onDataReady(Map allCategories, String tag) {
        // Takes only the entry for tag out of allCategories; its values are the item lists for
        // each category name.
        categoryMap = (Map<String, ArrayList>) allCategories.get(tag);

        //根据每个分类key总数排序
        List<Map<String, Object>> sorts = new ArrayList<>();
        // Each record keeps the name, the list and its size, so the sort can compare sizes.
        Iterator<Map.Entry<String, ArrayList>> it = categoryMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList> e = it.next();
            Map<String, Object> m = new HashMap<>();
            m.put("key", e.getKey());
            m.put("obj", e.getValue());
            m.put("size", e.getValue().size());
            sorts.add(m);

        }
        //按数量降序
        Collections.sort(sorts, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> rank1, Map<String, Object> rank2) {
                // Sizes are non-negative, so the subtraction cannot overflow; a larger rank2 size
                // gives a positive result and puts rank2 first, which yields descending order.
                return ((Integer) rank2.get("size")).intValue() - ((Integer) rank1.get("size")).intValue();
            }
        });

        // Rebuilt as one-entry maps, so the sorted order is held by the list rather than by a map.
        categories = new ArrayList<>();
        for (Map<String, Object> sort : sorts) {
            Map<String, ArrayList> m = new HashMap<>();
            m.put(sort.get("key").toString(), (ArrayList) sort.get("obj"));
            categories.add(m);
        }


    } //分类数据回调

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_material_page_category, container, false);
        // Views must be bound before the two setup calls, which use them.
        unbinder = ButterKnife.bind(this, v);

        setupIndicator();
        setupListView();


        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

}
