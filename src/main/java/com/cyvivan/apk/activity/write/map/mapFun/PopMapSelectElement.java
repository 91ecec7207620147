/*
 * Shows a full-screen dialog where the user picks one map element, either directly or through a
 * model linked to it by uuid. The constructor snapshots the canvas's non-deleted elements and
 * builds the tab list. onCreateView wires the list, search box and clear button, then after 100 ms
 * initContent builds the tab indicator and restores the last tab, search text and highlighted row
 * from a cache keyed by the map's uuid. Every tab click, text change and restore goes through
 * refreshList, which rebuilds the shared displayList of MapElement entries and [model, element]
 * pairs and hands it to the adapter. Tapping a row highlights it and, 200 ms later, reports its
 * element to the listener; dismissing saves the state back to the cache.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.BaseDialogFragment;
import com.cyvivan.apk.activity.write.map.MapCanvasView;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class PopMapSelectElement extends BaseDialogFragment {
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView, after which the four
     * bound views are null.
     */
    Unbinder unbinder;

    @BindView(R.id.pop_map_sl_ele_search)
    EditText searchET;

    @BindView(R.id.pop_map_sl_ele_indicator)
    MagicIndicator magicIndicator;

    @BindView(R.id.pop_map_sl_ele_list_view)
    ListView elementTableView;

    @BindView(R.id.pop_map_sl_ele_search_clean)
    ImageButton clearSearchBtn;

    /**
     * Non-deleted canvas elements, captured once in the constructor, so later additions or
     * deletions on the canvas are not seen by this dialog.
     */
    private List<MapElement> elements;
    /**
     * Current rows: each entry is either a MapElement or a two-item list [basicModel, MapElement];
     * refreshList hands it to the adapter each time, and onCreateView replaces it with a fresh
     * list.
     */
    private List<Object> displayList;

    private MapCanvasView mapCanvas;
    private ElementAdapter adapter;


    private int tagIndex = 0;

    /**
     * Each tab is a string list whose entry 0 is the title shown and entry 1 the key; only those
     * two entries are read here. Keys 10001 to 10004 select model tabs, and any other key is a
     * MapElement type ordinal.
     */
    private List<List<String>> tabs;
    /**
     * Key of the tab last chosen or restored; it is saved on dismiss and reused whenever the
     * search box becomes empty.
     */
    String currentTagKey;
    /**
     * One cache entry per map, so each map keeps its own tab, search text and row.
     */
    String stateKey;

    /**
     * Row index highlighted by the adapter and saved on dismiss; -1 means no row.
     */
    int selectedPos;

    public PopMapSelectElement(MapCanvasView mapCanvas, book_maps bookMaps) {

        this.mapCanvas = mapCanvas;
        this.displayList = new ArrayList<>();
        this.elements = new ArrayList<>();
        for (MapElement element : this.mapCanvas.elements) {
            if (!element.isDeleted()) {
                this.elements.add(element);
            }
        }
        // Default tab when no saved state names another one.
        currentTagKey = "10001";
        stateKey = "mapElementStateKey_" + bookMaps.getUuid();
        List<List<String>> tmpTabs = MapElement.getElementKey();
        this.tabs = new ArrayList<>();
        // tabs for elements bound to models; keys 10001-10004 are not element types
        this.tabs.add(Arrays.asList("设定", "10001", "1", "设", "roles"));
        this.tabs.add(Arrays.asList("文章", "10002", "1", "章", "articles"));
        this.tabs.add(Arrays.asList("分卷", "10003", "1", "卷", "book_volumes"));
        this.tabs.add(Arrays.asList("灵感", "10004", "1", "感", "inspirations"));
        // Element-type tabs follow the four model tabs, which therefore sit at indices 0 to 3; the
        // ocean type gets no tab, though ocean elements still appear in search results.
        for (List<String> tab : tmpTabs) {
            if (!tab.get(1).equals(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal()))) {
                this.tabs.add(tab);
            }
        }
    }

    /**
     * Pairs each model tab key with one model class; a model of any other class, or a key outside
     * 10001-10004, gives false, so such models only show up in the search view.
     */
    private Boolean matchesModelType(basicModel model, long tagIndex) {
        if ((model instanceof roles) && tagIndex == 10001) {
            return true;
        } else if ((model instanceof articles) && tagIndex == 10002) {
            return true;
        } else if ((model instanceof book_volumes) && tagIndex == 10003) {
            return true;
        } else if ((model instanceof inspirations) && tagIndex == 10004) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Separates model tabs from element-type tabs; filterByType needs this before it uses a key as
     * an enum ordinal.
     */
    private Boolean isModelTag(int tagIndex) {
        if (tagIndex == 10001 || tagIndex == 10002 || tagIndex == 10003 || tagIndex == 10004) {
            return true;
        }
        return false;
    }

    /**
     * Highlights the tapped row at once through selectedPos and a repaint, then reports its
     * element 200 ms later through a Handler on the current thread.
     */
    private void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        selectedPos = position;
        elementTableView.setSelection(position);
        adapter.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyElementSelected(position);
            }
        }, 200);
    }

    private void initContent() {

        setupIndicator();
        restoreState();
    }

    private void scrollToTop() {
        elementTableView.scrollTo(0, 0);
    }

    /**
     * Rebuilds the rows for a tab key, or, for -1, the search view: every bound pair plus every
     * element, narrowed to titles containing the search text. The adapter gets the new list, the
     * list scrolls back to the top after layout, and the hint gives the element total and the rows
     * shown, e.g. 12 elements with 3 matches.
     */
    private void refreshList(int tagIndex) {

        if (tagIndex == -1) {
            collectAllItems();
        } else {
            filterByType(tagIndex);
        }
        if (tagIndex == -1) {
            displayList = filterBySearch(displayList);
        }


        adapter.setItems(displayList);

        adapter.notifyDataSetChanged();
        elementTableView.post(() -> scrollToTop());
        searchET.setHint("点击搜索" + elements.size() + "个地标,当前" + displayList.size());
    }

    /**
     * Clears and refills displayList. For a model tab, each bound element's uuid string is split
     * by TOOLS.strSplitToList and each uuid is looked up; every uuid that resolves to a model of
     * the tab's class adds one [model, element] pair. So an element bound to a roles model and an
     * articles model appears once under each of those two tabs, and unresolved uuids are skipped.
     */
    private void filterByType(int tagIndex) {

        displayList.clear();
        if (isModelTag(tagIndex)) {
            for (MapElement e : elements) {
                if (e.isBindBasicModel()) {
                    for (String uuid : TOOLS.strSplitToList(e.basicModelUUID)) {
                        basicModel bm = (basicModel) DataSyncManager.getInstance().getModelByUuid(uuid);
                        if (bm != null && matchesModelType(bm, tagIndex)) {
                            // entry is [model, element]
                            List<Object> tuple = Arrays.asList(bm, e);
                            displayList.add(tuple);
                        }
                    }
                }
            }

        } else {
            for (MapElement e : elements) {
                if (tagIndex == -1) {
                    displayList.add(e);
                } else if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.values()[tagIndex]) {
                    displayList.add(e);
                }
            }
        }
    }

    /**
     * Feeds the search view. It first adds a pair for every resolvable uuid of every bound
     * element, whatever the model class, then adds every element on its own, so a bound element
     * can match through its own title or through its model's title.
     */
    private void collectAllItems() {
        displayList.clear();


        for (MapElement e : elements) {
            if (e.isBindBasicModel()) {
                for (String uuid : TOOLS.strSplitToList(e.basicModelUUID)) {
                    basicModel bm = (basicModel) DataSyncManager.getInstance().getModelByUuid(uuid);
                    if (bm != null) {
                        List<Object> tuple = Arrays.asList(bm, e);
                        displayList.add(tuple);
                    }
                }
            }
        }

        displayList.addAll(this.elements);


    }

    /**
     * Keeps pairs whose element title or model title contains the search text, and plain elements
     * whose title contains it. The test is case-sensitive, and empty text keeps everything. It
     * returns a new list, which refreshList makes the displayList.
     */
    private List<Object> filterBySearch(List<Object> displayList) {
        List<Object> displayList2 = new ArrayList<>();
        for (Object item : displayList) {
            if (item instanceof List<?>) {
                List<Object> item1 = (List<Object>) item;
                MapElement e = (MapElement) item1.get(1);
                basicModel bm = (basicModel) item1.get(0);
                if (e.title.contains(searchET.getText())) {
                    displayList2.add(item);
                } else if (bm.getTitle().contains(searchET.getText())) {
                    displayList2.add(item);
                }
            } else if (item instanceof MapElement) {
                MapElement e = (MapElement) item;
                if (e.title.contains(searchET.getText())) {
                    displayList2.add(item);
                }

            }
        }
        return displayList2;
    }

    /**
     * Reads the key from tab entry 1. Clearing the text fires the text watcher, which refreshes
     * with the previous currentTagKey; the explicit refresh right after it then shows the new
     * tab's rows.
     */
    private void onTabSelected(int index) {
        String tagKey = tabs.get(index).get(1);
        searchET.setText("");
        refreshList(Integer.parseInt(tagKey));
        magicIndicator.getNavigator().onPageSelected(index);
        magicIndicator.getNavigator().notifyDataSetChanged();
        // Updated after the refresh, so a search box emptied later returns to this tab.
        currentTagKey = tagKey;
        // Clears the highlight, because row indices from the old tab do not apply to the new rows.
        selectedPos = -1;
        searchET.clearFocus();
        hideSoftInput(getContext(), searchET);
    }


    /**
     * Takes a row index into the current displayList; for a [model, element] pair the listener
     * receives the element, not the model.
     */
    final void notifyElementSelected(int position) {
        MapElement ele;
        if (displayList.get(position) instanceof List) {
            ele = (MapElement) (((List<?>) displayList.get(position)).get(1));
        } else {
            ele = (MapElement) displayList.get(position);
        }
        listener.onSelected(ele);
    }

    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        // The keyboard request is posted, so it runs after the focus request above has been
        // handled.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Restores saved state, and a non-empty saved search text takes priority: it is put back and
     * the search view is shown. Otherwise a saved tag key picks the rows and the matching tab, and
     * the saved row is highlighted and scrolled to. For example {tagKey: "10002", selectedElement:
     * 3, searchText: ""} refreshes with 10002, selects tab index 1 and, if displayList holds more
     * than 3 rows, scrolls to row 3.
     */
    private void restoreState() {
        // The cache call gets an empty HashMap as its default; a null result falls back to key
        // 10001.
        Map<String, Object> state = (Map<String, Object>) DataSyncManager.getInstance().getCacheObject(stateKey, new HashMap<>());
        if (state != null) {
            if (state.containsKey("searchText") && !TextUtils.isEmpty((String) state.get("searchText"))) {
                searchET.setText((String) state.get("searchText"));
                refreshList(-1);

            } else {
                if (state.containsKey("tagKey")) {
                    currentTagKey = (String) state.get("tagKey");
                    refreshList(Integer.parseInt(currentTagKey));
                    // Finds the tab whose key equals the saved one to move the indicator; if none
                    // matches, the rows are still refreshed but the indicator and selectedPos keep
                    // their values.
                    for (int i = 0; i < tabs.size(); i++) {
                        if (tabs.get(i).get(1).equals(currentTagKey)) {
                            magicIndicator.getNavigator().onPageSelected(i);
                            magicIndicator.getNavigator().notifyDataSetChanged();
                            if (state.containsKey("selectedElement")) {
                                int selected = (int) state.get("selectedElement");
                                // Scrolls only for an index above zero and inside the new rows,
                                // posted so it runs after the list has laid out; selectedPos takes
                                // the saved value either way.
                                if (selected > 0 && selected < displayList.size()) {
                                    elementTableView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            elementTableView.smoothScrollToPosition(selected);
                                            elementTableView.setSelection(selected);

                                        }
                                    });
                                }
                                selectedPos = selected;

                            } else {
                                selectedPos = -1;

                            }
                            break;
                        }
                    }

                } else {
                    refreshList(Integer.parseInt(currentTagKey));
                }
            }
        } else {
            refreshList(10001);

        }
        // The clear button stays visible only while text remains after the restore.
        if (TextUtils.isEmpty(searchET.getText())) {
            clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Any exception, for example from a null context or view, is printed and ignored, so hiding
     * the keyboard never interrupts the caller.
     */
    public static void hideSoftInput(Context context, View view) {
        try {
            InputMethodManager service = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            service.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one title per tab, labelled from entry 0; clicking a title calls onTabSelected with
     * that index, which also moves the indicator.
     */
    private void setupIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabs == null ? 0 : tabs.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(getResources().getColor(R.color.TEXT));
                indicator.setRoundRadius(30f);
                indicator.setAlpha(0.87f);
                return indicator;
            }


            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(tabs.get(index).get(0));
                titleView.setTextSize(16);
                titleView.setTextScaleX(1f);
                titleView.setNormalColor(getResources().getColor(R.color.TEXT));
                titleView.setSelectedColor(getResources().getColor(R.color.BG));
                titleView.setAlpha(0.87f);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTabSelected(index);
                    }
                });
                return titleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
    }

    public interface OnElementSelectedListener {
        void onSelected(MapElement element);
    }

    /**
     * Must be set before a row is tapped; notifyElementSelected calls it without a null check.
     */
    private OnElementSelectedListener listener;

    public void setOnElementSelectedListener(OnElementSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Renders MapElement rows as a title only, and [model, element] rows as the model title with a
     * brief naming the linked element.
     */
    private class ElementAdapter extends BaseAdapter {

        private List<Object> items;
        private int selectedPosition = -1;


        public ElementAdapter(List<Object> items) {
            this.items = items;
        }

        public void setItems(List<Object> items) {
            this.items = items;
        }

        public void toggleSelection(int position) {
            // Choosing the same position twice resets it to -1.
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
            // Ids come from the entry's hashCode, so equal entries share an id.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_comm, null);
                holder.title = view.findViewById(R.id.cell_comm_title);
                holder.title.setSingleLine(true);
                holder.title.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                holder.brief = view.findViewById(R.id.cell_comm_brief);
                holder.brief.setAlpha(0.38f);
                holder.container = view.findViewById(R.id.cell_comm_LinearLayout);
                holder.more = view.findViewById(R.id.cell_comm_more_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // Both branches set the background because a recycled view may still carry another
            // row's highlight.
            if (selectedPos == position) {
                view.setBackgroundColor(getActivity().getColor(R.color.TAGBG));
            } else {
                view.setBackgroundColor(getActivity().getColor(R.color.BG));
            }
            Object item = items.get(position);
            if (item instanceof MapElement) {
                String title = ((MapElement) item).getTitle();
                String searchText = searchET.getText().toString();
                // With search text present, matches in the title are marked through
                // TOOLS.setHeightLightTextView; otherwise the plain title is set.
                if (!TextUtils.isEmpty(searchText)) {
                    TOOLS.setHeightLightTextView(holder.title, searchText, title);
                } else {
                    holder.title.setText(title);
                }
                holder.brief.setVisibility(View.GONE);
            } else if (item instanceof List<?>) {
                List<Object> item1 = (List<Object>) item;
                basicModel m = (basicModel) item1.get(0);
                MapElement e = (MapElement) item1.get(1);

                String title = m.getTitle();
                String searchText = searchET.getText().toString();
                if (!TextUtils.isEmpty(searchText)) {
                    TOOLS.setHeightLightTextView(holder.title, searchText, title);
                } else {
                    holder.title.setText(title);
                }
                // Set visible here because a recycled view from an element row has its brief
                // hidden.
                holder.brief.setVisibility(View.VISIBLE);
                String briefText = "关联：" + e.getTitle();
                if (!TextUtils.isEmpty(searchText)) {
                    TOOLS.setHeightLightTextView(holder.brief, searchText, briefText);
                } else {
                    holder.brief.setText(briefText);
                }
            }

            return view;
        }

        class ViewHolder {
            private TextView title;
            private TextView brief;
            private ImageButton more;
            public LinearLayout container;

        }
    }

    /**
     * Builds the dialog with no title, no cancelling and no outside-touch dismissal. It attaches a
     * fresh displayList to the adapter and wires the search listeners before any content loads.
     * initContent runs 100 ms after the view is returned, so the first rows appear only then, and
     * the initial hint shows zero until refreshList replaces it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_map_select_element, null);
        unbinder = ButterKnife.bind(this, view);

        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);

        this.getDialog().setCanceledOnTouchOutside(false);
        displayList = new ArrayList<>();
        adapter = new ElementAdapter(displayList);
        elementTableView.setAdapter(adapter);
        elementTableView.setOnItemClickListener((parent, view1, position, id) -> onItemClick(parent, view1, position, id));
        searchET.setHint("搜索" + displayList.size() + "条内容...");
        searchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchBtn.setVisibility(View.VISIBLE);
                showKeyboard(searchET);
            }
        });
        // The clear button follows the search box's focus.
        searchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearSearchBtn.setVisibility(View.VISIBLE);
                } else {
                    clearSearchBtn.setVisibility(View.GONE);
                }
            }
        });
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change resets the adapter's toggle and rebuilds the list: the current
                // tab for empty text, the search view for any text.
                adapter.toggleSelection(-1);
                if (TextUtils.isEmpty(searchET.getText())) {
                    if (!TextUtils.isEmpty(currentTagKey))
                        refreshList(Integer.parseInt(currentTagKey));
                } else {
                    refreshList(-1);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.clearSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher, which returns the list to the current tab.
                searchET.setText("");
                searchET.clearFocus();
                hideSoftInput(getContext(), searchET);

            }
        });
        new Handler().postDelayed(() -> initContent(), 100);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the bound views to null; onDismiss checks searchET for null before
        // saving.
        unbinder.unbind();
    }


    /**
     * Saves the current tab key, highlighted row and search text (an empty string when there is
     * none) under stateKey, where restoreState reads them when a dialog for this map next opens.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (searchET != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("tagKey", currentTagKey);
            map.put("selectedElement", selectedPos);
            if (!TextUtils.isEmpty(searchET.getText().toString())) {
                map.put("searchText", searchET.getText().toString());
            } else {
                map.put("searchText", "");
            }
            DataSyncManager.getInstance().saveCacheObject(stateKey, map);
        }

    }

    /**
     * Stretches the dialog window to fill the screen, centred, on a transparent background.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }
}
