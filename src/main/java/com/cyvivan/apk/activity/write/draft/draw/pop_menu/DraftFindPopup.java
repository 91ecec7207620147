/*
 * Shows a scrollable list of every element in a draft tree and reports the tapped element to an
 * ElementSelectListener. The constructor flattens the tree through loadItems and collectItems,
 * tags the eight filter buttons with their filters, and builds the adapter over the flattened
 * list. The filter field is shared state: a tap on a filter button updates it, clears the row
 * selection and calls refreshList, which rebuilds the visible subset by element and model type.
 * The listener has no null check, so setSelectListener must be called before any row is tapped.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftElement;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftShape;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.ModelDraftElement;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DraftFindPopup extends PopupWindow{
    ElementSelectListener selectListener;
    private Context context;
    private List<DraftElement> allItems;
    private enum ElementFilter {ALL,MARK,DRAFT,ROLE,ARTICLE,INSPIRATIONS,VOLUME,MAP}
    private ElementFilter filter = ElementFilter.ALL;

    Button allButton;
    Button markButton;
    Button draftButton;
    Button roleButton;
    Button articleButton;
    Button inspirationButton;
    Button volumeButton;
    Button mapButton;
    List<Button> filterButtons;
    private final ElementListAdapter adapter;


    public DraftFindPopup(Activity context, DraftItem data) {
        super();
        filter = ElementFilter.ALL;
        showAsDropDown(context.getCurrentFocus(), 0, 0, Gravity.CENTER_HORIZONTAL);
        View contentView = LayoutInflater.from(context).inflate(R.layout.w_draft_pop_find_ele,null);
        this.context = context;
        ListView listView = contentView.findViewById(R.id.pop_draft_find_model_lv);
        listView.setMotionEventSplittingEnabled(false);
        // The adapter built below is handed allItems directly, so the list must be filled before
        // that point.
        loadItems(data);

        allButton = contentView.findViewById(R.id.pop_draft_find_model_btn_all);
        allButton.setTag(ElementFilter.ALL);
        markButton = contentView.findViewById(R.id.pop_draft_find_model_btn_mark);
        markButton.setTag(ElementFilter.MARK);
        draftButton = contentView.findViewById(R.id.pop_draft_find_model_btn_draft);
        draftButton.setTag(ElementFilter.DRAFT);
        roleButton = contentView.findViewById(R.id.pop_draft_find_model_btn_role);
        roleButton.setTag(ElementFilter.ROLE);
        articleButton = contentView.findViewById(R.id.pop_draft_find_model_btn_article);
        articleButton.setTag(ElementFilter.ARTICLE);
        inspirationButton = contentView.findViewById(R.id.pop_draft_find_model_btn_inspiration);
        inspirationButton.setTag(ElementFilter.INSPIRATIONS);
        volumeButton = contentView.findViewById(R.id.pop_draft_find_model_btn_volume);
        volumeButton.setTag(ElementFilter.VOLUME);
        mapButton = contentView.findViewById(R.id.pop_draft_find_model_btn_map);
        mapButton.setTag(ElementFilter.MAP);

        // highlightFilter loops over filterButtons, so this list has to exist before the highlight
        // call below it.
        filterButtons = Arrays.asList(allButton,markButton,draftButton,
                roleButton,articleButton,inspirationButton,volumeButton,mapButton);
        bindFilterButtons(filterButtons);
        highlightFilter(allButton);

        adapter = new ElementListAdapter(allItems);
        listView.setAdapter(adapter);
        refreshList();

        int margin = TOOLS.dip2px(context, 5);
        FrameLayout.LayoutParams blackGrid = new FrameLayout.LayoutParams(
                TOOLS.dip2px(context,25), TOOLS.dip2px(context,25));
        blackGrid.height = TOOLS.dip2px(context,25);
        blackGrid.width = TOOLS.dip2px(context,25);
        blackGrid.leftMargin = margin;
        blackGrid.topMargin = margin;
        setContentView(contentView);
        setFocusable(true);
        setBackgroundDrawable(context.getDrawable(R.drawable.radius_draft_color_picker));
        setElevation(30f);
        setOutsideTouchable(true);
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The height is 70% of the display height in pixels, for example 2000 px gives 1400 px.
        // The width is a fixed 250 dp.
        float popupHeight = context.getResources().getDisplayMetrics().heightPixels * 0.7f;
        setHeight((int)popupHeight);
        setWidth(getPopupWidth(context));
    }

    /**
     * Appends depth-first: this item's own elements, then its direct children, then each child's
     * subtree. With root elements [e1], children A and B, and A holding [a1], the result is e1, A,
     * B, a1 (plus B's contents). Both loops walk the keySet in the map's iteration order.
     * requireNonNull throws if a key maps to null.
     */
    private void collectItems(List<DraftElement> list, DraftItem data) {
        list.addAll(data.elements);
        for (String childId: data.children.keySet()) {
            list.add(data.children.get(childId));
        }
        for (String childId: data.children.keySet()) {
            collectItems(list, Objects.requireNonNull(data.children.get(childId)));
        }
    }

    public static int getPopupWidth(Context context) {
        return TOOLS.dip2px(context,250f);
    }

    private void bindFilterButtons(List<Button> buttons){
        for (Button b:buttons) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightFilter((Button) v);
                    // The filter comes from the tag set in the constructor, not from the button's
                    // text.
                    filter = (ElementFilter) b.getTag();
                    // The setter toggles, but -1 always results here: if the current value is -1,
                    // equal values give -1, and any other value is replaced by -1.
                    adapter.setSelectedPosition(-1);
                    refreshList();
                }
            });
        }
    }

    /**
     * Dims every button to 0.18 alpha, 18 sp and normal weight. It then restores only the given
     * one to 0.87 alpha, 20 sp and bold, so exactly one filter looks active.
     */
    private void highlightFilter(Button button){
        for (Button b:filterButtons) {
            b.setAlpha(0.18f);
            b.setTextSize(18);
            b.setTypeface(null, Typeface.NORMAL);
        }
        button.setAlpha(0.87f);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(20);
    }

    /**
     * Replaces allItems with a new list. The adapter keeps showing the old list until refreshList
     * runs.
     */
    public void loadItems(DraftItem data){
        allItems = new ArrayList<>();
        collectItems(allItems, data);
    }

    public void refreshList(){
        List<DraftElement> elements = new ArrayList<>();
        if (filter == ElementFilter.ALL){
            // ALL hands the adapter the same list object as allItems, with no copy. Every other
            // branch fills a new list.
            elements = allItems;
        }else if (filter == ElementFilter.MARK){
            for (DraftElement ele: allItems) {
                // MARK keeps DraftShape elements, and DRAFT below keeps nested DraftItem elements.
                // The remaining filters match on the model type of a ModelDraftElement.
                if (ele instanceof DraftShape){
                    elements.add(ele);
                }
            }
        }else if (filter == ElementFilter.DRAFT){
            for (DraftElement ele: allItems) {
                if (ele instanceof DraftItem){
                    elements.add(ele);
                }
            }
        }else if (filter == ElementFilter.ROLE){
            for (DraftElement ele: allItems) {
                if (ele instanceof ModelDraftElement){
                    if (((ModelDraftElement) ele).getModel() instanceof roles){
                        elements.add(ele);
                    }
                }
            }
        }else if (filter == ElementFilter.ARTICLE){
            for (DraftElement ele: allItems) {
                if (ele instanceof ModelDraftElement){
                    if (((ModelDraftElement) ele).getModel() instanceof articles){
                        elements.add(ele);
                    }
                }
            }
        }else if (filter == ElementFilter.INSPIRATIONS){
            for (DraftElement ele: allItems) {
                if (ele instanceof ModelDraftElement){
                    if (((ModelDraftElement) ele).getModel() instanceof inspirations){
                        elements.add(ele);
                    }
                }
            }
        }else if (filter == ElementFilter.VOLUME){
            for (DraftElement ele: allItems) {
                if (ele instanceof ModelDraftElement){
                    if (((ModelDraftElement) ele).getModel() instanceof book_volumes){
                        elements.add(ele);
                    }
                }
            }
        }else if (filter == ElementFilter.MAP){
            for (DraftElement ele: allItems) {
                if (ele instanceof ModelDraftElement){
                    if (((ModelDraftElement) ele).getModel() instanceof book_maps){
                        elements.add(ele);
                    }
                }
            }
        }
        adapter.setItems(elements);
        // Invalidation makes the ListView drop its current state and re-query the adapter for the
        // new list.
        adapter.notifyDataSetInvalidated();
    }

    private class ElementListAdapter extends BaseAdapter {
        private List<DraftElement> items;
        /**
         * -1 means no row is highlighted. Otherwise this is a position in the current items list,
         * so it belongs to the filtered list being shown, not to allItems.
         */
        private int selectedPosition = -1;

        public ElementListAdapter(List<DraftElement> items) {
            super();
            this.items = items;
        }

        public void setItems(List<DraftElement> items) {
            this.items = items;
        }

        public void setSelectedPosition(int selectedPosition) {
            if (this.selectedPosition == selectedPosition){
                this.selectedPosition = -1;
            }else{
                this.selectedPosition = selectedPosition;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the element's hashCode widened to long, so two elements with equal hash
            // codes get the same id.
            return items.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ElementViewHolder holder;
            // A recycled row keeps its ElementViewHolder in the view tag, so the findViewById
            // lookups run only once per inflated row.
            if (convertView == null) {
                holder = new ElementViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.cell_comm, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.cell_comm_title);
                holder.titleView.setSingleLine(true);
                holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                holder.briefView = (TextView) convertView.findViewById(R.id.cell_comm_brief);
                holder.container = (LinearLayout) convertView.findViewById(R.id.cell_comm_LinearLayout);
                holder.moreButton = (ImageButton) convertView.findViewById(R.id.cell_comm_more_btn);
                convertView.setTag(holder);
            }else{
                holder = (ElementViewHolder) convertView.getTag();
            }

            DraftElement item = items.get(position);
            holder.titleView.setTextSize(14);
            // Rows are numbered from 1 within the current filtered list, so position 2 shows as "3
            // ┊ " followed by the title.
            String title = (position + 1) + " ┊ " +item.getTitle();
            holder.titleView.setText(title);

            holder.titleView.setAlpha(0.87f);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, TOOLS.dip2px(context, 18));
            holder.titleView.setLayoutParams(layoutParams);
            // The click listener is rebound on every getView call because a recycled row may now
            // show a different element and position.
            holder.container.setOnClickListener(view -> {
                onItemClick(item, position, view);
            });
            holder.briefView.setVisibility(View.GONE);
            if (selectedPosition != position){
                //未选中
                holder.titleView.setTextColor(context.getColor(R.color.TEXT));
                holder.titleView.setTypeface(null, Typeface.NORMAL);
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            }else{
                //选中
                holder.titleView.setTextColor(context.getColor(R.color.CELLSELECTED));
                holder.titleView.setTypeface(null, Typeface.BOLD);
                holder.container.setBackgroundColor(context.getColor(R.color.CELLEXPORTBG));
            }

            return convertView;
        }

        /**
         * The redraw is requested before selectedPosition changes. ListView rebinds rows on a
         * later layout pass, when the new value is already set. The position is assigned directly
         * rather than through the toggling setter, so tapping the selected row again keeps it
         * highlighted.
         */
        private void onItemClick(DraftElement item, int position, View view){
            notifyDataSetChanged();
            selectListener.onElementSelected(item);
            selectedPosition = position;
        }

        /**
         * moreButton is looked up but not configured anywhere in this adapter.
         */
        class ElementViewHolder {
            private TextView titleView;
            private TextView briefView;
            public LinearLayout container;
            private ImageButton moreButton;
        }

    }

    public void setSelectListener(ElementSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface ElementSelectListener{
        void onElementSelected(DraftElement element);
    }

}
