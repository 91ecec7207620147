/*
 * Shows a floating menu for one map element over a canvas: a titled strip of action buttons, a
 * list of models bound to the element, and one draggable handle per point. bind() drives it: it
 * sets visibility from the old and new element, swaps the element, rebuilds the handles and, only
 * while the menu is visible, refreshes the title, buttons, position and list. Dropping a handle
 * stores its map position in the element and rebinds in place. Releasing a strip button reports
 * its index to the DragListener, and a list tap reports a uuid to the ModelSelectListener. Sizing
 * and placing steps are posted to the views' queues.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.umeng.socialize.utils.ContextUtil;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.map.MapCanvasView;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapClickMenu {

    /**
     * Receives the uuid of the tapped row in the bound-model list.
     */
    public interface ModelSelectListener {
        void onModelSelected(String uuid);
    }

    /**
     * Despite its name, this is called when a button of the action strip is released, with that
     * button's position in the current titles.
     */
    public interface DragListener {
        void onDragReleased(int index, Button dragBtn);
    }

    int screenWidth = 0;
    int screenHeight = 0;

    long centerOffset;
    long displayHeight;

    /**
     * Starts at 15 and is set to 10 or 18 dp in bind(); createDragButtons passes half of it on as
     * the radius.
     */
    long dragRadius;

    public MapElement element;
    /**
     * A point in map coordinates that getAnchorPoint uses as the anchor when the element has more
     * than one point.
     */
    public CGPoint elementPoint;

    public LinearLayoutCompat menuRoot;
    LinearLayout menuRect;
    TextView titleView;
    HorizontalScrollView scrollView;
    LinearLayout scrollContent;

    ListView listView;

    ModelAdapter adapter;

    List<String> titles;
    /**
     * Element key rows minus the ocean type; when nothing is selected, the first entry of each row
     * becomes a button title.
     */
    public List<List<String>> elementKeys;

    /**
     * 0 while the strip offers creation titles, 1 while it offers the two actions for an existing
     * element; set by refreshTitles.
     */
    public long elementMode;

    /**
     * The same list instance the adapter reads, so refreshBoundModels can refill it and only
     * notify; a list row index equals the index here.
     */
    List<basicModel> models;

    /**
     * One handle per element point, in point order; show() relies on entry i matching points[i].
     */
    List<Button> dragButtons;
    Button bottomButton;
    View dividerLine;

    public ViewGroup container;
    public MapCanvasView canvasView;

    Activity activity;

    /**
     * Both listeners are called without null checks, so they must be set before the user taps a
     * list row or releases a strip button.
     */
    private ModelSelectListener modelListener;
    private DragListener dragListener;

    public MapClickMenu(MapElement element, ViewGroup container, MapCanvasView canvasView, CGPoint elementPoint, Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        this.activity = activity;

        this.displayHeight = this.screenHeight;
        // displayHeight was just set to screenHeight, so this difference comes out as 0.
        this.centerOffset = (this.screenHeight - this.displayHeight) / 2;

        this.dragRadius = 15;

        this.canvasView = canvasView;

        this.container = container;
        this.element = element;

        this.elementPoint = elementPoint;

        this.titles = new ArrayList<>();
        this.models = new ArrayList<>();
        this.dragButtons = new ArrayList<>();
        List<List<String>> allMapKeys = MapElement.getElementKey();
        this.elementKeys = new ArrayList<>();
        for(List<String> mapKey: allMapKeys) {
            // Keeps every key row except the ocean type, which is matched by its ordinal written
            // as a string in entry 1.
            if(!mapKey.get(1).equals(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal()))) {
                this.elementKeys.add(mapKey);
            }
        }

        this.menuRoot = (LinearLayoutCompat)activity.getLayoutInflater().inflate(R.layout.pop_map_click_menu, null, false);

        this.bottomButton = menuRoot.findViewById(R.id.book_map_click_menu_bottom_btn);
        this.dividerLine = menuRoot.findViewById(R.id.book_map_click_menu_line);

        this.menuRect = menuRoot.findViewById(R.id.book_map_click_menu_rect);
        this.titleView = menuRoot.findViewById(R.id.book_map_click_menu_title);
        this.titleView.setAlpha(0.87F);
        this.titleView.setText(element.title);

        this.scrollView = menuRoot.findViewById(R.id.book_map_click_menu_scrollView);
        this.scrollContent = menuRoot.findViewById(R.id.book_map_click_menu_scrollView_ll);

        this.listView = menuRoot.findViewById(R.id.book_map_click_menu_list_view);
        // A view can have only one parent, so the list is detached from the inflated menu before
        // it goes into the container, where it is positioned on its own.
        menuRoot.removeView(this.listView);
        this.container.addView(this.listView);

        this.adapter = new ModelAdapter(ContextUtil.getContext(), this.models);
        this.listView.setAdapter(this.adapter);

        // Posted so that the width is known after layout; a list wider than 500dp is narrowed to
        // 500dp at its current height.
        this.listView.post(new Runnable() {
            @Override
            public void run() {
                int maxWidth = TOOLS.dip2px(ContextUtil.getContext(), 500);
                if (listView.getWidth() > maxWidth) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, listView.getHeight());
                    listView.setLayoutParams(params);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The row index addresses models directly because the adapter shows that same
                // list.
                String uuid = models.get(index).getUuid();
                modelListener.onModelSelected(uuid);
            }
        });
    }

    private void refreshTitles() {
        // An empty selection gets one title per element key; any typed element gets two fixed
        // labels. The buttons are rebuilt right after, so titles and buttons stay in step.
        if(this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
            this.titles = new ArrayList<>();
            for(List<String> ekeys: this.elementKeys) {
                this.titles.add(ekeys.get(0));
            }
            elementMode = 0;
        }else {
            this.titles = Arrays.asList("编辑", "关联");
            elementMode = 1;
        }
        this.rebuildButtons();
    }

    @SuppressLint("ClickableViewAccessibility")
    private Button createDragButton(CGPoint point, float radius, int index) {
        // The button is inflated inside a wrapper layout, taken out of it so it can join the
        // container, and kept invisible until placeDragButton has centred it.
        LinearLayout b = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.pop_map_click_menu_drag_btn, null, false);
        Button button = b.findViewById(R.id.book_map_click_menu_pop_drag_btn);
        button.setVisibility(View.INVISIBLE);
        b.removeView(button);
        // Attaching is posted. The contains() check stops a second entry, because
        // createDragButtons has already added the button to dragButtons.
        this.container.post(new Runnable() {
            @Override
            public void run() {
                container.addView(button);
                if(!dragButtons.contains(button)) {
                    dragButtons.add(button);
                }
            }
        });
        final MapClickMenu self = this;
        // Queued on the button itself, so placement runs once the posted addView has attached it.
        button.post(() -> self.placeDragButton(point, button, index));
        return button;
    }

    /**
     * Removes the row's uuid from the element and rebinds with animation false, so bind takes its
     * visibility branch and reloads the list, then asks for a save.
     */
    private void unbindModel(int index) {
        String uuid = this.models.get(index).getUuid();
        this.element.delBasicModelUUID(uuid);
        DataSyncManager.getInstance().showToast("已取消关联", DataSyncManager.MSG_TYPE_SUCCESS);
        this.bind(this.element, this.elementPoint, false);
        DataSyncManager.getInstance().postMessage(R.string.notify_map_save_request);
    }

    // Writes the dragged button's centre back into the element's point list.
    final void onDragEnded(View view) {
        // The centre is the position plus half the size: a 40px wide handle at x=100 gives x=120.
        CGPoint screenPoint = new CGPoint(view.getX() + view.getWidth() / 2.0F, view.getY() + view.getHeight() / 2.0F);
        CGPoint mapPoint = this.canvasView.toMapPoint(screenPoint);
        // The tag holds the point index set by placeDragButton.
        int index = (Integer) view.getTag();
        this.element.points.set(index, Arrays.asList(new Number[]{mapPoint.x, mapPoint.y}));
        // Passing animation true skips bind's visibility branch, so the menu stays as it is while
        // the handles are rebuilt at the stored points.
        this.bind(this.element, this.elementPoint, true);
        if(this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND
                || this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES) {
            // Land and state elements also clear the canvas state layers before the redraw.
            this.canvasView.clearStateLayers();
        }
        this.canvasView.setHoverElement(this.element);
        this.canvasView.invalidateLayers();
        DataSyncManager.getInstance().postMessage(R.string.notify_map_save_request);
    }

    private void placeDragButton(CGPoint point, Button button, int index) {
        // Centres the button on the point: at (200,300) a 40x40 button gets X=180 and Y=280.
        float x = point.x - button.getWidth() / 2.0F;
        float y = point.y - button.getHeight() / 2.0F;
        button.setX(x);
        button.setY(y);
        button.setVisibility(View.VISIBLE);
        // The tag is the point index that onDragEnded writes back to.
        button.setTag(Integer.valueOf(index));
        button.setOnTouchListener(new DragTouchListener(this));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void rebuildButtons() {
        // Old buttons are removed first so that repeated binds do not stack them.
        this.scrollContent.removeAllViews();
        for (int i = 0; i < this.titles.size(); i++) {
            String s = this.titles.get(i);
            Button b = new Button(this.activity);
            b.setStateListAnimator(null);
            b.setText(s);
            this.scrollContent.addView(b);
            b.setTextColor(this.activity.getColor(R.color.BG));
            b.setBackgroundColor(this.activity.getColor(R.color.TEXT));
            b.setAlpha(0.54F);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            b.setBackground(this.activity.getDrawable(R.drawable.map_circle_btn_black));
            // This is read after addView, because a button built in code only gets layout params
            // when the LinearLayout adds it; before that they would be null.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
            float height = TOOLS.dip2px(ContextUtil.getContext(), 44);
            float width = TOOLS.dip2px(ContextUtil.getContext(), 50);
            params.height = (int) height;
            params.width = (int) width;
            b.setLayoutParams(params);
            // Copied into an effectively final local so that the lambda captures this button's
            // index.
            int ii = i;
            b.setOnTouchListener((view, event) -> onDragButtonTouch(ii, b, view, event));
        }
    }

    private boolean onDragButtonTouch(int index, Button button, View view, MotionEvent event){
        int eventAction = event.getAction();
        // Masking drops the pointer index bits, so multi-touch actions still match.
        switch (eventAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Called on every up that follows a down, wherever the finger ends.
                dragListener.onDragReleased(index, button);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning true consumes every event, so the button's own click handling never runs.
        return true;
    }

    private void layoutMenu(Boolean animation) {
        // Centres the menu on the anchor and puts its bottom 5dp below it.
        this.menuRoot.setX(getAnchorPoint().x - this.menuRoot.getWidth() / 2);
        this.menuRoot.setY(getAnchorPoint().y - this.menuRoot.getHeight() + TOOLS.dip2px(this.activity.getBaseContext(), 5));
        if(animation) {
            menuRoot.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(menuRoot, "alpha", 0, 1);
            animator.setDuration(100);
            animator.start();
        }

        this.listView.setX(getAnchorPoint().x - this.listView.getWidth() / 2);
        // The list sits above the menu. With anchor y=800, menu height 120, list height 210 and
        // 5dp=15px, the menu spans 695–815 and the list 455–665, leaving 30px between them.
        this.listView.setY(getAnchorPoint().y - this.listView.getHeight() - this.menuRoot.getHeight() - TOOLS.dip2px(this.activity.getBaseContext(), 5));
        if(animation) {
            ObjectAnimator animatorList = ObjectAnimator.ofFloat(listView, "alpha", 0, 1);
            animatorList.setDuration(100);
            animatorList.start();
        }
    }

    private static void moveButtonTo(Button btn, CGPoint point) {
        // Uses the same centring as placeDragButton but leaves the tag, visibility and listener
        // unchanged.
        btn.setX(point.x - btn.getWidth() / 2.0F);
        btn.setY(point.y - btn.getHeight() / 2.0F);
    }

    private void refreshBoundModels() {
        // Refills the list it shares with the adapter.
        this.models.clear();
        if(this.element.isBindBasicModel()) {
            List<String> uuids = TOOLS.strSplitToList(this.element.basicModelUUID);
            for(String uuid: uuids) {
                basicModel ite = (basicModel) DataSyncManager.getInstance().findItemByUuid(uuid);
                if(ite != null){
                    this.models.add(ite);
                } else {
                    // A uuid with no stored item still gets a placeholder row, so it stays visible
                    // and can be unbound.
                    UnsyncedModel model = new UnsyncedModel(uuid);
                    this.models.add(model);
                }
            }
            // The list is at most three rows tall: 5 models give 3×70dp = 210dp and the rest
            // scroll. The current width is kept.
            int max = 3;
            int showItems = Math.min(this.models.size(), max);
            int h = TOOLS.dip2px(ContextUtil.getContext(), 70) * showItems;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.listView.getWidth(), h);
            this.listView.setLayoutParams(params);
        }
        this.adapter.notifyDataSetChanged();

        listView.post(new Runnable() {
            @Override
            public void run() {
                // With no models, which includes an element that is not bound at all, the list is
                // hidden.
                if(models.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                }else {
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void createDragButtons() {
        // An empty selection has no points to drag.
        if(this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
            return;
        }

        float radius = dragRadius / 2.0F;
        for (int i = 0; i < this.element.points.size(); i++) {
            List<Number> point = this.element.points.get(i);

            // Each point is mapped from map to screen coordinates, and i becomes the button's tag.
            Button button = createDragButton(canvasView.mapToScreen(new CGPoint(point.get(0).floatValue(), point.get(1).floatValue())), radius, i);
            // The button is added at once so that show() can position it; the posted add in
            // createDragButton skips it as already present.
            this.dragButtons.add(button);
        }
    }

    private void hideMenu() {
        this.menuRoot.setVisibility(View.GONE);
    }

    private void hideListView() {
        this.listView.setVisibility(View.GONE);
    }

    public void show(Boolean animation) {
        // Wide enough that, centred on the anchor, the menu reaches 35dp past the far screen edge
        // and further past the near one. A 1080px screen with anchor x=200 and 70dp=210px gives
        // 1080+2×340+210 = 1970px, before the 2000dp cap.
        int menuWidth = (int)(this.screenWidth + Math.abs(this.screenWidth / 2 - this.getAnchorPoint().x) * 2 + TOOLS.dip2px(ContextUtil.getContext(), 70));
        menuWidth = Math.min(menuWidth, TOOLS.dip2px(ContextUtil.getContext(), 2000));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.menuRoot.setLayoutParams(params);

        final MapClickMenu self = this;
        // Posted so that layoutMenu runs on a later pass, after the new layout params are set.
        this.menuRoot.post(() -> self.layoutMenu(animation));

        for (int i = 0; i < this.dragButtons.size(); i++) {
            Button button = this.dragButtons.get(i);
            // Assumes dragButtons is in point order, as createDragButtons builds it.
            List<Number> point = this.element.points.get(i);
            CGPoint cgPoint = this.canvasView.mapToScreen(new CGPoint(point.get(0).floatValue(), point.get(1).floatValue()));
            button.post(() -> moveButtonTo(button, cgPoint));
        }
    }

    public CGPoint getAnchorPoint() {
        // An empty selection and a single-point element anchor at the element centre, and longer
        // elements anchor at elementPoint; a typed element with no points falls back to the screen
        // origin.
        if(this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
            return this.canvasView.mapToScreen(new CGPoint(this.element.centerPoint().x, this.element.centerPoint().y));
        }else if(this.element.points.size() == 1) {
            return this.canvasView.mapToScreen(new CGPoint(this.element.centerPoint().x, this.element.centerPoint().y));
        }
        else if(this.element.points.size() > 1) {
            return this.canvasView.mapToScreen(new CGPoint(this.elementPoint.x, this.elementPoint.y));
        }
        return new CGPoint(0, 0);
    }

    public void setModelListener(ModelSelectListener modelListener) {
        this.modelListener = modelListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void bind(MapElement newElement, CGPoint newPoint, Boolean animation) {
        // Visibility is only toggled when not refreshing in place; fade-in happens only when the menu gets shown here.
        Boolean showAnimation = false;
        // Animation false marks a fresh selection. A typed element starts at alpha 0 and fades in,
        // a switch from a typed element to an empty selection hides the menu, and an empty
        // selection after another empty selection toggles it.
        if(!animation) {
            if(newElement.getElementType() != MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
                showAnimation = true;
                menuRoot.setAlpha(0);
                menuRoot.setVisibility(View.VISIBLE);
                listView.setAlpha(0);
                listView.setVisibility(View.VISIBLE);
            }else if(newElement.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE && this.element.getElementType() != MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
                menuRoot.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }else if(newElement.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE && this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
                if(menuRoot.getVisibility() == View.VISIBLE) {
                    menuRoot.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }else {
                    showAnimation = true;
                    menuRoot.setAlpha(0);
                    menuRoot.setVisibility(View.VISIBLE);
                    listView.setAlpha(0);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }

        // The swap must come before createDragButtons, which reads this.element.points.
        this.element = newElement;
        this.elementPoint = newPoint;

        // Old handles are detached and forgotten before new ones are made for the new element's
        // points.
        for(View v: this.dragButtons) {
            this.container.removeView(v);
        }
        this.dragButtons.clear();
        this.createDragButtons();

        // A hidden menu skips the text, layout and list work, but the handles made above are still
        // placed.
        if (this.menuRoot.getVisibility() != View.VISIBLE) {
            return;
        }

        if(this.element.getElementType() != MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
            this.titleView.setText(this.element.title);
        }else {
            this.titleView.setText("○ 新建");
        }

        if(this.element.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE) {
            this.dragRadius = TOOLS.dip2px(this.activity.getBaseContext(), 10);
        }else {
            this.dragRadius = TOOLS.dip2px(this.activity.getBaseContext(), 18);
        }

        // The order is buttons, then position, then list; show() reads the drag buttons that were
        // just rebuilt.
        this.refreshTitles();
        this.show(showAnimation);
        this.refreshBoundModels();
    }

    public void dismiss() {
        final MapClickMenu self = this;
        // Hiding is posted to each view's queue, while the handles are removed at once.
        this.menuRoot.post(()-> self.hideMenu());
        this.listView.post(()-> self.hideListView());

        for(View v: this.dragButtons) {
            container.removeView(v);
        }
        this.dragButtons.clear();
    }

    /**
     * A placeholder for a uuid with no stored item. It keeps only the uuid, returns null, 0 or an
     * empty string from the other getters and ignores the setters; the adapter draws it as a
     * dimmed row.
     */
    public class UnsyncedModel extends basicModel {
        private String uuid;
        public UnsyncedModel(String uuid) {
            setUuid(uuid);
        }

        @Override
        public String getUuid() {
            return this.uuid;
        }

        @Override
        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public void setTitle(String title) {

        }

        @Override
        public String getBrief() {
            return null;
        }

        @Override
        public void setBrief(String brief) {

        }

        @Override
        public long getUSN() {
            return 0;
        }

        @Override
        public void setUSN(long USN) {

        }

        @Override
        public long getIs_delete() {
            return 0;
        }

        @Override
        public void setIs_delete(long is_delete) {

        }

        @Override
        public long getIs_dirty() {
            return 0;
        }

        @Override
        public void setIs_dirty(long is_dirty) {

        }

        @Override
        public long getModify_at() {
            return 0;
        }

        @Override
        public void setModify_at(long modify_at) {

        }

        @Override
        public String getParent_list() {
            return "";
        }

        @Override
        public void setParent_list(String parent_list) {

        }

        @Override
        public String getParent_list_data() {
            return "";
        }

        @Override
        public void setParent_list_data(String parent_list_data) {

        }

        @Override
        public String getEditDevice() {
            return null;
        }

        @Override
        public void setEditDevice(String editDevice) {

        }
    }

    /**
     * Renders the shared model list; each row has a close button that unbinds that row's model.
     */
    public class ModelAdapter extends BaseAdapter {

        List<basicModel> models;
        LayoutInflater inflater;
        boolean folded;

        public ModelAdapter(Context context, List<basicModel> models) {
            this.models = models;
            this.inflater = LayoutInflater.from(context);
            this.folded = (Boolean) DataSyncManager.getInstance().getSpValue(ContextUtil.getContext().getString(R.string.HT_APPSetting_DP_Inspiration_fold), false);
        }

        public void setModels(List<basicModel> models) {
            this.models = models;
        }

        @Override
        public int getCount() {
            return this.models.size();
        }

        @Override
        public Object getItem(int index) {
            return this.models.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            convertView = this.inflater.inflate(R.layout.cell_comm, viewGroup, false);
            basicModel m = this.models.get(index);
            // Placeholders get a fixed dimmed title and brief instead of reading fields they do
            // not hold.
            Boolean isUnsyncedModel = (m instanceof UnsyncedModel);

            TextView titel = convertView.findViewById(R.id.cell_comm_title);
            titel.setAlpha(0.87F);
            titel.setTextColor(ContextUtil.getContext().getColor(R.color.TAGTEXT));
            titel.setSingleLine(true);
            String title;
            if(isUnsyncedModel) {
                title = "未同步或已删除";
                titel.setAlpha(0.38F);
            }else {
                // A real title is passed through strShowLimit with a limit of 20 and an ellipsis.
                title = TOOLS.strShowLimit(m.getTitle(), 20, "…");
                titel.setAlpha(0.87F);
            }
            titel.setText(title);

            TextView brief = convertView.findViewById(R.id.cell_comm_brief);
            brief.setAlpha(0.38F);
            if(isUnsyncedModel) {
                brief.setText("……");
            }else {
                String timeStr = TOOLS.getFormatTimes(m.getModify_at(), 3);
                brief.setText(TOOLS.getModelCNName(m, 2) + " ┊ " + timeStr);
            }

            ImageButton db = convertView.findViewById(R.id.cell_comm_more_btn);
            db.setVisibility(View.VISIBLE);
            db.setAlpha(0.18F);
            db.setImageResource(R.drawable.ic_close);
            db.setColorFilter(ContextUtil.getContext().getColor(R.color.TEXT));
            int finalIndex = index;
            // The index goes to unbindModel, which reads the outer models list; that matches the
            // row as long as setModels has not swapped in another list.
            db.setOnClickListener(view1 -> this.onRemoveClick(finalIndex, view1));
            return convertView;
        }

        private void onRemoveClick(int index, View view) {
            unbindModel(index);
        }
    }
}
