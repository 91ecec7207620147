/*
 * Runs the book map editor. It reads a map row, decodes the stored JSON into a MapOption and a
 * MapElement list, hands them to the canvas view and writes them back after edits. A new map is
 * filled by MapGeneration, which builds cells, heights, climate, rivers, biomes, burgs and states
 * in a fixed order and turns the result into elements. Touch handlers pan and pinch the canvas,
 * held zoom buttons step the zoom through a Handler, and a small preview marks the visible area
 * while the view moves. Each edit sets the changed flag and calls saveMap, which inserts the row
 * once and updates it afterwards.
 */
package com.cyvivan.apk.activity.write.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.write.generator.NameGenerator;
import com.cyvivan.apk.activity.write.map.mapFun.GridBuilder;
import com.cyvivan.apk.activity.write.map.mapFun.HeightmapGenerator;
import com.cyvivan.apk.activity.write.map.mapFun.MapClickMenu;
import com.cyvivan.apk.activity.write.map.mapFun.MapGeometryUtils;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapDisplaySetting;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapGenSetting;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapRenameElementView;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapSelectElement;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapSelectModel;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapTrash;
import com.cyvivan.apk.activity.write.map.mapFun.RouteBuilder;
import com.cyvivan.apk.activity.write.map.mapFun.model.Burg;
import com.cyvivan.apk.activity.write.map.mapFun.model.Cells;
import com.cyvivan.apk.activity.write.map.mapFun.model.DefaultBiomesSystem;
import com.cyvivan.apk.activity.write.map.mapFun.model.Delaunator;
import com.cyvivan.apk.activity.write.map.mapFun.model.Grid;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.activity.write.map.mapFun.model.Pack;
import com.cyvivan.apk.activity.write.map.mapFun.model.State;
import com.cyvivan.apk.activity.write.map.mapFun.quadTree.QuadTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kw.rxbus.RxBus;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图编辑器. Opened with "book_uuid" and, for an existing map, "map_uuid"; without a map uuid a
 * new map is made from the generation settings. The map is kept in book_maps.base64Str as the
 * Base64 text of a JSON object: "mapOption" (the MapOption fields), "mapElementList" (each
 * element's public fields, elementType as its ordinal) and, in draw model, "mapImage" (the Base64
 * JPEG the map is drawn on).
 */
public class Activity_map extends Activity_base {
    /**
     * The canvas holds the element list that is edited and saved. This activity replaces its
     * option, elements and image, then asks it to rebuild and redraw its layers.
     */
    @BindView(R.id.book_map_canvas)
    MapCanvasView canvas;
    @BindView(R.id.book_map_bottom_btn_view)
    LinearLayout bottomBtnView;
    @BindView(R.id.book_map_display_btn)
    AppCompatImageButton displayBtn;
    @BindView(R.id.book_map_sync_flag)
    TextView syncFlag;
    @BindView(R.id.book_map_menu_frameLayout)
    FrameLayout menuLayout;
    @BindView(R.id.map_zoomAddBtn)
    Button zoomAddBtn;
    @BindView(R.id.map_zoomSubBtn)
    Button zoomSubBtn;
    @BindView(R.id.book_map_preview)
    RelativeLayout previewContent;
    @BindView(R.id.book_map_preview_image_view)
    ImageView previewImageView;
    @BindView(R.id.book_map_preview_rect)
    View previewRect;

    /**
     * Runs the zoom buttons' repeating task and the delayed hiding of the preview.
     */
    Handler messageHandler = new Handler();

    /**
     * A single Jackson mapper is shared by reading, settings overlay and writing. Because unknown
     * keys are ignored, stored data with fields that MapOption or MapElement lack is still read
     * instead of throwing.
     */
    private static final ObjectMapper MAP_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Each step of a held zoom button scales by this factor around the view centre.
     */
    private static final float ZOOM_STEP = 1.04f;

    /**
     * The book id comes from the intent. It is also passed to the model picker as "bookUUID".
     */
    private String bookUuid;
    /**
     * This is the row being edited. For a new map it exists only in memory until the first saveMap
     * inserts it.
     */
    private book_maps bookMap;
    /**
     * These are the settings in use. A generation result replaces them, and saveMap writes them
     * with the elements.
     */
    private MapOption option;
    /**
     * True until the new map's row has been inserted; the first save inserts, later saves update.
     */
    private boolean isNewMap = false;
    /**
     * Set by every edit and cleared by saveMap; leaving the screen saves only when it is set.
     */
    private boolean changed = false;

    /**
     * The menu is created on the first tap or pick and rebound afterwards. It stays null until
     * then, so the gesture and dismiss code check it first.
     */
    private MapClickMenu clickMenu;
    /**
     * The step task of the zoom button being held, or null when none is held. stopZoomTask cancels
     * it and clears this field.
     */
    private UpdateTask zoomTask;
    /**
     * The factor each zoom step applies: ZOOM_STEP for plus and its inverse for minus. For
     * example, ten plus steps scale by 1.04^10, about 1.48.
     */
    private float zoomFactor = 1;

    /**
     * The two settings dialogs are kept in fields so that onActivityResult can hand image picker
     * results to whichever one is showing.
     */
    private PopMapGenSetting genSettingPop;
    private PopMapDisplaySetting displaySettingPop;
    private PopMapRenameElementView renamePop;
    private PopMapSelectModel selectModelPop;
    private PopMapSelectElement selectElementPop;
    private PopMapTrash trashPop;
    private ExportResultPopup modelInfoPopup;

    // touch state of the canvas
    private float lastX, lastY;
    /**
     * Where the finger went down. A drag only starts once the finger is 6 dp away from this point.
     */
    private float downX, downY;
    /**
     * Finger distance at the previous pinch move. Each move zooms by the new distance divided by
     * this one.
     */
    private float lastDistance;
    /**
     * Stays false while the touch may still end as a tap.
     */
    private boolean moved = false;
    /**
     * Set when a second finger lands. It is cleared only on up or cancel, so the finger left after
     * a pinch does not pan.
     */
    private boolean pinching = false;

    /**
     * Repeating task whose run checks cancelled before each step; a held zoom button runs one.
     */
    abstract class FlagRunnable implements Runnable {
        /**
         * stopZoomTask sets this flag at the same time as it removes the task's pending callbacks
         * from the handler.
         */
        boolean cancelled = false;
    }

    /**
     * A new, unsaved model of the type named by one of the HT_TLTB string resources, for the book.
     * Returns null for a type no model belongs to.
     */
    public static basicModel getModelByType(Context context, String type, String bookUuid) {
        // The type is compared with the resource text in the current locale, so callers must pass
        // the same resolved string. Any other text falls through to null.
        if (type.equals(context.getString(R.string.HT_TLTB01_Articles))) {
            return articles.initWithBook_uuid(bookUuid);
        } else if (type.equals(context.getString(R.string.HT_TLTB02_Roles))) {
            return roles.initWithBook_uuid(bookUuid, "");
        } else if (type.equals(context.getString(R.string.HT_TLTB03_Inspirations))) {
            return inspirations.initWithBook_uuid(bookUuid);
        } else if (type.equals(context.getString(R.string.HT_TLTB04_BookVolumes))) {
            return book_volumes.initWithBook_uuid(bookUuid);
        } else if (type.equals(context.getString(R.string.HT_TLTB05_BookMaps))) {
            return book_maps.initWithBook_uuid(bookUuid);
        } else if (type.equals(context.getString(R.string.HT_TLTB06_BookDrafts))) {
            return book_drafts.initWithBook_uuid(bookUuid);
        }
        return null;
    }

    /**
     * Gives the same result as getModelByType: a new unsaved model for the book, not a lookup of a
     * stored item.
     */
    public static basicModel findModel(Context context, String type, String bookUuid) {
        return getModelByType(context, type, bookUuid);
    }

    /**
     * Draws the stored map at its full size (graphWidth x graphHeight) without showing it. Returns
     * null when the map does not exist or holds no map data.
     */
    public static Bitmap renderMapToBitmap(String mapUuid, String bookUuid, Activity activity) {
        // Any item can match the uuid. Anything other than a map row, including no item at all,
        // returns null.
        Object found = DataSyncManager.getInstance().findItemByUuid(mapUuid);
        if (!(found instanceof book_maps)) {
            return null;
        }
        book_maps map = (book_maps) found;
        Map<String, Object> root = readMapData(map);
        if (root == null) {
            return null;
        }
        // The settings are read over defaults, so a map that lacks some settings still draws.
        MapOption mapOption = readMapOption(root, activity);
        // A detached view used only for rendering. It is never attached to a window, so it has to
        // be measured and laid out by hand below.
        MapCanvasView view = new MapCanvasView(activity);
        view.setData(map, mapOption);
        view.elements = readElements(root);
        // The stored image is used only in draw model. A generated map ignores any leftover
        // "mapImage".
        if (mapOption.isDrawModel != 0 && root.get("mapImage") instanceof String) {
            view.setMapImageString((String) root.get("mapImage"));
        }
        // The view is sized like a preview so that its zoom-dependent sizes have a scale.
        int width = (int) MapCanvasView.getPreviewSize(activity);
        // The height keeps the map's aspect ratio. For a 300 px preview and a 1920 x 1080 map,
        // 300*1080/1920 gives 168 after integer division; the max of 1 keeps a zero width from
        // dividing by zero.
        int height = (int) (width * mapOption.graphHeight / Math.max(mapOption.graphWidth, 1));
        // With no parent to do it, the view is measured and laid out here. centerView needs these
        // sizes.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.centerView(true);
        return view.renderBitmap(1);
    }

    /**
     * The JSON object held by the map, or null when the map has no data yet or the data is not a
     * map object.
     */
    static Map<String, Object> readMapData(book_maps map) {
        // Null or empty text means the map was never saved with data.
        if (TextUtils.isEmpty(map.getBase64Str())) {
            return null;
        }
        try {
            // Decoded with the same flag that buildMapData uses when encoding.
            String json = new String(Base64.decode(map.getBase64Str(), Base64.NO_WRAP), StandardCharsets.UTF_8);
            // Read as a generic Map, so nested values come back as maps, lists, strings, booleans
            // and Number objects. That is why readElements reads the type through Number.
            return MAP_MAPPER.readValue(json, Map.class);
        } catch (Exception e) {
            // Any decode or parse failure is logged and then treated like a map without data.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stored settings are read over a default option for the activity, so a map saved without
     * some setting (the sample book's map has none) gets the default for it.
     */
    static MapOption readMapOption(Map<String, Object> root, Activity activity) {
        MapOption mapOption = new MapOption(activity);
        Object stored = root.get("mapOption");
        if (stored instanceof Map) {
            try {
                // The stored map is written back to JSON and read over the defaults with
                // readerForUpdating. Only the keys that are present replace defaults; on failure,
                // whatever had been set so far is kept.
                MAP_MAPPER.readerForUpdating(mapOption).readValue(MAP_MAPPER.writeValueAsString(stored));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mapOption;
    }

    /**
     * Elements as DataSyncManager writes the sample map: the public fields of MapElement, with
     * elementType as the enum ordinal.
     */
    static List<MapElement> readElements(Map<String, Object> root) {
        // No list, or a value that is not a list, gives an empty element list, not null.
        List<MapElement> elements = new ArrayList<>();
        Object list = root.get("mapElementList");
        if (!(list instanceof List)) {
            return elements;
        }
        for (Object item : (List) list) {
            if (!(item instanceof Map)) {
                continue;
            }
            // Works on a copy, so removing keys leaves the parsed tree untouched.
            Map<String, Object> map = new HashMap<>((Map<String, Object>) item);
            // elementType and points are taken out so that the remaining fields bind through
            // jsonForModel. Both are set separately below: the type from its ordinal, the points
            // through setPoints.
            Object type = map.remove("elementType");
            Object points = map.remove("points");
            MapElement element = new MapElement();
            try {
                TOOLS.jsonForModel(element, MAP_MAPPER.writeValueAsString(map));
            } catch (Exception e) {
                e.printStackTrace();
                // An element that fails to bind is skipped. The others still load.
                continue;
            }
            // The ordinal indexes values(), so a stored 0 is the first declared constant. Reading
            // therefore depends on the enum keeping the declaration order it had when the map was
            // saved.
            element.elementType = MapElement.MAP_ELEMENT_TYPE.values()[((Number) type).intValue()];
            // Without a stored points list, the element keeps the points of a freshly constructed
            // MapElement.
            element.setPoints(points instanceof List ? (List) points : element.points);
            elements.add(element);
        }
        return elements;
    }

    /**
     * The text stored in book_maps.base64Str for the option and elements, plus the drawn image in
     * draw model.
     */
    static String buildMapData(MapOption mapOption, List<MapElement> elements, String mapImage) {
        // A LinkedHashMap writes the keys in insertion order: mapOption, mapElementList, then
        // mapImage.
        Map<String, Object> root = new LinkedHashMap<>();
        try {
            root.put("mapOption", TOOLS.objectToMap(mapOption));
            List<Object> elementList = new ArrayList<>();
            for (MapElement element : elements) {
                Map<String, Object> map = TOOLS.objectToMap(element);
                // Replaces whatever objectToMap put under elementType with the ordinal that
                // readElements expects.
                map.put("elementType", element.getElementType().ordinal());
                elementList.add(map);
            }
            root.put("mapElementList", elementList);
            // The image is written only in draw model. After switching back to generation, the
            // next save drops it.
            if (mapOption.isDrawModel != 0 && mapImage != null) {
                root.put("mapImage", mapImage);
            }
            String json = MAP_MAPPER.writeValueAsString(root);
            // UTF-8 bytes encoded with NO_WRAP, which is the pairing that readMapData decodes.
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure this returns null. saveMap then stores null, and readMapData reads that
            // back as a map without data.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // The layout must be set before any bound view is touched below.
        setContentView(R.layout.activity_write_map);

        bookUuid = getIntent().getStringExtra("book_uuid");
        String mapUuid = getIntent().getStringExtra("map_uuid");
        // Without a book id there is nothing to attach a map to, so the screen closes at once.
        if (TextUtils.isEmpty(bookUuid)) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }

        // Defaults for a map with no stored data: no elements and no image.
        List<MapElement> elements = new ArrayList<>();
        String mapImage = null;
        if (TextUtils.isEmpty(mapUuid)) {
            // A new map is stored only once something has been generated or drawn on it.
            isNewMap = true;
            // The new row gets a title and an empty brief now, but it is only inserted by the
            // first save.
            bookMap = book_maps.initWithBook_uuid(bookUuid);
            bookMap.setTitle("新建地图");
            bookMap.setBrief("");
            option = new MapOption(this);
        } else {
            // Any item can match the uuid. Only a map row is accepted.
            Object found = DataSyncManager.getInstance().findItemByUuid(mapUuid);
            if (!(found instanceof book_maps)) {
                Toasty.error(getBaseContext(), "地图不存在", Toast.LENGTH_SHORT, true).show();
                finish();
                return;
            }
            bookMap = (book_maps) found;
            Map<String, Object> root = readMapData(bookMap);
            if (root != null) {
                option = readMapOption(root, this);
                elements = readElements(root);
                if (root.get("mapImage") instanceof String) {
                    mapImage = (String) root.get("mapImage");
                }
            } else {
                option = new MapOption(this);
            }
        }
        // Must run after bookMap is set, because the settings key is built from the map's uuid.
        initDisplaySettings();

        canvas.setData(bookMap, option);
        canvas.elements = elements;
        if (option.isDrawModel != 0 && mapImage != null) {
            canvas.setMapImageString(mapImage);
        }
        // Deferred until the canvas has been laid out, so that centering and drawing use its real
        // size.
        canvas.post(() -> onCanvasReady());

        canvas.setOnTouchListener((v, event) -> onCanvasTouch(event));
        // The minus button divides by the same step, so one plus and one minus step cancel out:
        // 1.04 * (1/1.04) = 1.
        zoomAddBtn.setOnTouchListener((v, event) -> onZoomButtonTouch(event, ZOOM_STEP));
        zoomSubBtn.setOnTouchListener((v, event) -> onZoomButtonTouch(event, 1 / ZOOM_STEP));
        displayBtn.setColorFilter(getResources().getColor(R.color.TEXT));
        displayBtn.setOnClickListener(v -> showDisplaySetting());
        buildBottomButtons();
        // The preview stays hidden until a gesture or a zoom button shows it.
        previewContent.setVisibility(View.GONE);
        refreshSyncFlag();

        if (isNewMap) {
            // A new map starts by choosing its generation settings.
            canvas.post(() -> showGenSetting());
        }
    }

    /**
     * The layer switches of a map start with every element type shown.
     */
    private void initDisplaySettings() {
        // One key per map: the map uuid and the setting name joined by an underscore.
        String key = bookMap.getUuid() + "_" + getString(R.string.HT_APPSetting_map_display_dic);
        // Only written when absent, so switches a user changed earlier are kept.
        if (!SPUtils.contains(getApplicationContext(), key)) {
            DataSyncManager.getInstance().setSpValue(key, MapGeometryUtils.getElementKeyMap());
        }
    }

    private void onCanvasReady() {
        // Centres first, then redraws, so the layers are drawn for the final position.
        canvas.centerView(true);
        canvas.invalidateLayers();
        refreshPreviewImage();
    }

    private void buildBottomButtons() {
        // Clears existing buttons so that a second call does not add duplicates.
        bottomBtnView.removeAllViews();
        List<String> titles = Arrays.asList("生成", "地标", "回收站");
        for (int i = 0; i < titles.size(); i++) {
            Button b = new Button(this);
            b.setStateListAnimator(null);
            b.setText(titles.get(i));
            b.setTextColor(getColor(R.color.TEXT));
            b.setBackgroundColor(getColor(R.color.BG));
            b.setAlpha(0.87f);
            // Zero width with weight 1 gives the three buttons equal widths.
            bottomBtnView.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A final copy is needed because the lambda cannot capture the changing loop variable.
            final int index = i;
            b.setOnClickListener(v -> onBottomButtonClick(index));
        }
    }

    private void onBottomButtonClick(int index) {
        // Indices follow the titles list: 0 生成, 1 地标, 2 回收站.
        if (index == 0) showGenSetting();
        else if (index == 1) showSelectElement();
        else if (index == 2) showTrash();
    }

    // ------------------------------------------------ 生成 ------------------------------------------------

    private void showGenSetting() {
        // Any open element menu is closed first so it does not stay over the dialog.
        dismissClickMenu();
        // The dialog starts from the current settings object.
        genSettingPop = new PopMapGenSetting(option);
        genSettingPop.setResultListener(result -> onGenSettingResult(result));
        genSettingPop.show(getSupportFragmentManager(), null);
    }

    /**
     * An empty result clears the map, [option] generates a map from the settings and [option,
     * bitmap] draws the map on the picked image.
     */
    private void onGenSettingResult(List<Object> result) {
        // Clearing keeps the settings but turns draw model off and drops every element. The image
        // may stay in the canvas, but saveMap no longer writes it.
        if (result.size() == 0) {
            option.isDrawModel = 0;
            canvas.elements = new ArrayList<>();
        } else if (result.size() == 1) {
            // The returned option replaces the current one. Elements are regenerated from scratch,
            // so earlier edits, including elements in the trash, are replaced.
            option = (MapOption) result.get(0);
            canvas.setData(bookMap, option);
            canvas.elements = generateMapElements(option);
        } else {
            option = (MapOption) result.get(0);
            Bitmap bitmap = (Bitmap) result.get(1);
            canvas.setData(bookMap, option);
            canvas.elements = new ArrayList<>();
            // A null bitmap leaves whatever image the canvas already had.
            if (bitmap != null) {
                canvas.setMapDrawImage(bitmap);
            }
        }
        if (genSettingPop != null) {
            genSettingPop.dismiss();
        }
        // Layers are rebuilt for the new content, the view is recentred and redrawn, and then the
        // map is marked changed.
        canvas.resetLayers();
        canvas.centerView(true);
        canvas.invalidateLayers();
        changed = true;
        // Saves at once, so a new map gets its row on its first generation.
        saveMap();
    }

    /**
     * Builds the elements of a generated map from the settings.
     */
    static List<MapElement> generateMapElements(MapOption mapOption) {
        // Each call works on a fresh MapGeneration, because the generation object holds all of its
        // intermediate state.
        return new MapGeneration(mapOption).run();
    }

    /**
     * One generation of a map from its settings: a jittered grid of cells and its Voronoi graph,
     * heights from the template, land and water bodies, climate, rivers, biomes, burgs and
     * capitals, states grown from the capitals and the roads between burgs; the result is drawn
     * as map elements (sea shallows, lands, states, rivers, roads, capitals and towns).
     */
    static class MapGeneration {
        /**
         * The settings the generation reads: size, cell count, template, name style and state and
         * burg counts.
         */
        private final MapOption option;
        private final long width;
        private final long height;
        private final Grid grid = new Grid();
        private final Pack pack = Pack.init();
        /**
         * The number of real grid points. Every per-cell array below has this length.
         */
        private int n;
        /**
         * Distance between grid points in map units, worked out in buildGrid.
         */
        private double spacing;
        /**
         * Height per cell from the heightmap. A height of 20 or more is land in every step below.
         */
        private int[] h;
        /**
         * Feature id per cell. 0 means not yet assigned, since index 0 of features is a
         * placeholder.
         */
        private int[] f;
        /**
         * Signed distance in rings from the coast: positive on land, negative in water, 0 farther
         * than ten rings.
         */
        private int[] t;
        private double[] temp;
        private double[] prec;
        private double[] flux;
        /**
         * River number per land cell, starting at 1 so that 0 means no river. River r's course is
         * rivers.get(r - 1).
         */
        private int[] river;
        /**
         * Biome index per cell. It indexes the habitability and cost tables of
         * DefaultBiomesSystem.
         */
        private int[] biome;
        /**
         * Settlement score per cell from rankCells. 0 means no burg may be placed there.
         */
        private double[] suitability;
        private final List<List<Integer>> rivers = new ArrayList<>();
        private final List<Burg> burgs = new ArrayList<>();
        private final List<State> states = new ArrayList<>();
        /**
         * The name pool. nextName hands names out in turn and starts again from the beginning when
         * they run out.
         */
        private List<String> names;
        private int nameIndex = 0;

        MapGeneration(MapOption option) {
            this.option = option;
            this.width = option.graphWidth;
            this.height = option.graphHeight;
        }

        /**
         * The order matters because each step reads the previous ones: features need heights,
         * climate needs coast distance, rivers need rain, biomes need rivers, ranking needs
         * biomes, burgs need ranking and names, and states need capitals.
         */
        List<MapElement> run() {
            buildGrid();
            h = new int[n];
            // One height per real grid point, truncated to int by intValue.
            List<Number> heights = HeightmapGenerator.generate(grid, option.templateStyle, width, height);
            for (int i = 0; i < n; i++) h[i] = heights.get(i).intValue();
            markFeatures();
            buildClimate();
            buildPack();
            buildRivers();
            buildBiomes();
            rankCells();
            prepareNames();
            placeBurgs();
            growStates();
            return buildElements();
        }

        // ---------------- grid ----------------

        private void buildGrid() {
            // The spacing is the side of a square whose area is the map area divided by the
            // desired cell count. A 1000 x 500 map with 5000 cells gives sqrt(100) = 10.0. The max
            // of 1 guards a zero count.
            spacing = MapGeometryUtils.roundToDecimals(Math.sqrt((double) width * height / Math.max(option.cellsDesired, 1)), 2);
            List<List<Number>> points = MapGeometryUtils.buildGridPoints(width, height, spacing);
            List<List<Number>> boundary = MapGeometryUtils.buildGridEdges(width, height, spacing);
            // Real points come first and boundary points after them, so GridBuilder can tell them
            // apart by index using points.size().
            List<List<Number>> all = new ArrayList<>(points);
            all.addAll(boundary);
            GridBuilder builder = new GridBuilder(new Delaunator(all), all, points.size());
            n = points.size();
            grid.points = points;
            grid.boundary = boundary;
            grid.spacing = spacing;
            grid.pointsN = n;
            // Counts columns at x = spacing/2, 3·spacing/2 and so on while still below the width.
            // Width 1000 with spacing 10 gives 100 columns; cellsY is then n divided by that
            // count.
            long cellsX = 0;
            for (double x = spacing / 2; x < width; x += spacing) cellsX++;
            grid.cellsX = cellsX;
            grid.cellsY = n / Math.max(cellsX, 1);
            grid.cells = builder.cells;
            grid.vertices = builder.vertices;
            // cells the walk never reached keep empty rings
            while (grid.cells.c.size() < n) grid.cells.c.add(null);
            while (grid.cells.v.size() < n) grid.cells.v.add(null);
            while (grid.cells.b.size() < n) grid.cells.b.add(null);
            // A missing neighbour or vertex list becomes empty, and a missing border flag becomes
            // 1, so such a cell is treated as on the border.
            for (int i = 0; i < n; i++) {
                if (grid.cells.c.get(i) == null) grid.cells.c.set(i, new ArrayList<>());
                if (grid.cells.v.get(i) == null) grid.cells.v.set(i, new ArrayList<>());
                if (grid.cells.b.get(i) == null) grid.cells.b.set(i, 1);
            }
        }

        /**
         * Returns the neighbour indices of cell i from the grid's adjacency lists.
         */
        private List<Number> neighbours(int i) {
            return grid.cells.c.get(i);
        }

        private double x(int i) {
            return grid.points.get(i).get(0).doubleValue();
        }

        private double y(int i) {
            return grid.points.get(i).get(1).doubleValue();
        }

        // ---------------- land and water bodies ----------------

        /**
         * Connected land or water cells form a feature; water touching the map border is ocean,
         * other water a lake. t is the distance in cells to the coast: 1, 2, ... on land and -1,
         * -2, ... in water.
         */
        private void markFeatures() {
            // Both arrays start at 0, which here means not yet in a feature and not yet given a
            // distance.
            f = new int[n];
            t = new int[n];
            grid.features = new ArrayList<>();
            // Index 0 is an empty placeholder, so real feature ids start at 1 and f can use 0 as
            // unassigned.
            grid.features.add(new HashMap<>());
            // Flood fill from each cell that is not yet in a feature. The queue is a list read by
            // index k and never shrinks, which is enough for a breadth-first walk.
            for (int start = 0; start < n; start++) {
                if (f[start] != 0) continue;
                int id = grid.features.size();
                boolean land = h[start] >= 20;
                boolean border = false;
                long count = 0;
                List<Integer> queue = new ArrayList<>();
                queue.add(start);
                f[start] = id;
                for (int k = 0; k < queue.size(); k++) {
                    int q = queue.get(k);
                    count++;
                    // If any cell of the body is a border cell, the whole body counts as touching
                    // the border.
                    if (grid.cells.b.get(q).intValue() != 0) border = true;
                    for (Number c : neighbours(q)) {
                        int ci = c.intValue();
                        boolean cLand = h[ci] >= 20;
                        if (cLand == land && f[ci] == 0) {
                            f[ci] = id;
                            queue.add(ci);
                        } else if (cLand != land) {
                            t[q] = land ? 1 : -1;
                        }
                    }
                }
                Map<String, Object> feature = new HashMap<>();
                feature.put("i", (long) id);
                feature.put("land", land);
                feature.put("border", border);
                // A land body with more than a tenth of the cells is a continent. With 5000 cells,
                // n / 10 is 500, so it needs 501 cells or more.
                feature.put("type", land ? (count > n / 10 ? "continent" : "island") : (border ? "ocean" : "lake"));
                // Stored as a long because addBurg reads it back with a (Long) cast.
                feature.put("cells", count);
                feature.put("firstCell", start);
                grid.features.add(feature);
            }
            // distances grow ring by ring from the coast
            for (int d = 1; d < 10; d++) {
                boolean any = false;
                for (int i = 0; i < n; i++) {
                    if (Math.abs(t[i]) != d) continue;
                    for (Number c : neighbours(i)) {
                        int ci = c.intValue();
                        if (t[ci] == 0) {
                            t[ci] = t[i] > 0 ? d + 1 : -(d + 1);
                            any = true;
                        }
                    }
                }
                // Stops early once a pass marks nothing new.
                if (!any) break;
            }
        }

        // ---------------- climate ----------------

        /**
         * The map spans 60° of latitude down to the equator: 27°C at the bottom edge, -8°C at the
         * top, minus 6.5°C per km of altitude. Rain falls most on coasts and less inland.
         */
        private void buildClimate() {
            temp = new double[n];
            prec = new double[n];
            List<Number> tempList = new ArrayList<>();
            List<Number> precList = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Latitude is 60 at the top edge (y = 0) and 0 at the bottom. Halfway down, it is
                // 30, giving 27 - 17.5 = 9.5°C before altitude.
                double latitude = 60 * (1 - y(i) / height);
                double tc = 27 - latitude / 60 * 35;
                if (h[i] >= 20) {
                    // Altitude in metres grows faster than height. Height 50 gives 32^1.8, about
                    // 512 m, which makes the cell about 3.3°C colder.
                    double altitude = Math.pow(h[i] - 18, 1.8);
                    tc -= altitude / 1000 * 6.5;
                }
                temp[i] = Math.round(tc);
                if (h[i] >= 20) {
                    // Coastal land (t = 1) starts at 22 and each ring inland loses 2, never going
                    // below 3. That value is then scaled by 0.75 + 0.5·randomValue(); t = 4 gives
                    // 16 before scaling. Water cells keep 0.
                    double rain = Math.max(3, 22 - 2 * (t[i] - 1)) * (MapGeometryUtils.randomValue() * 0.5 + 0.75);
                    // cold air holds little water
                    if (temp[i] < 0) rain = rain / 2;
                    prec[i] = Math.round(rain);
                }
                // The grid stores the rounded values as int.
                tempList.add((int) temp[i]);
                precList.add((int) prec[i]);
            }
            grid.cells.temp = tempList;
            grid.cells.prec = precList;
        }

        // ---------------- pack ----------------

        /**
         * The pack uses the grid's own cells, so every cell's grid cell g is itself.
         */
        private void buildPack() {
            // The pack is given the grid's own list objects, not copies, so writes made through
            // either one are seen by the other.
            pack.points = grid.points;
            pack.boundary = grid.boundary;
            pack.spacing = spacing;
            pack.cellsX = grid.cellsX;
            pack.cellsY = grid.cellsY;
            pack.pointsN = n;
            pack.features = grid.features;
            pack.vertices = grid.vertices;
            Cells cells = pack.cells;
            cells.c = grid.cells.c;
            cells.v = grid.cells.v;
            cells.b = grid.cells.b;
            List<List<Number>> positions = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Roads, burgs, states, cultures and provinces start at 0. placeBurgs and
                // growStates later overwrite burg and state.
                cells.i.add(i);
                cells.g.add(i);
                cells.h.add(h[i]);
                cells.f.add(f[i]);
                cells.t.add(t[i]);
                cells.road.add(0L);
                cells.crossroad.add(0L);
                cells.burg.add(0);
                cells.state.add(0);
                cells.culture.add(0);
                cells.province.add(0);
                cells.p.add(grid.points.get(i));
                // Each quadtree entry is x, y and the cell index.
                positions.add(new ArrayList<>(Arrays.asList(x(i), y(i), i)));
                // cellArea reads the cell polygon through the pack, so this loop runs after the
                // vertex data above has been assigned.
                cells.area.add(cellArea(i));
            }
            cells.q = QuadTree.fromPoints(positions);
        }

        /**
         * Shoelace formula. For the square (0,0), (2,0), (2,2), (0,2) the cross terms sum to 0 + 4
         * + 4 + 0 = 8, giving area 4. The absolute value makes winding order irrelevant, and an
         * empty polygon gives 0.
         */
        private double cellArea(int i) {
            List<List<Number>> polygon = MapGeometryUtils.getCellVertices(i, pack);
            double area = 0;
            for (int k = 0; k < polygon.size(); k++) {
                List<Number> a = polygon.get(k);
                List<Number> b = polygon.get((k + 1) % polygon.size());
                area += a.get(0).doubleValue() * b.get(1).doubleValue() - b.get(0).doubleValue() * a.get(1).doubleValue();
            }
            return Math.abs(area / 2);
        }

        // ---------------- rivers ----------------

        /**
         * Water runs from every land cell to its lowest neighbour, carrying the rain of all
         * cells above; where the carried water passes a threshold a river starts, and rivers
         * join where they meet. Hollows are first filled so that all water reaches a lake or the
         * sea.
         */
        private void buildRivers() {
            // A working copy of the heights, raised in place so that h keeps the real terrain.
            double[] hd = new double[n];
            List<Integer> land = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                hd[i] = h[i];
                if (h[i] >= 20) land.add(i);
            }
            // Pit filling: each pass raises an inland cell that is no higher than all its
            // neighbours to 0.1 above the lowest one. Coastal and border cells are outlets and
            // stay as they are. There are at most 100 passes, ending early when nothing is raised.
            for (int pass = 0; pass < 100; pass++) {
                boolean raised = false;
                for (int i : land) {
                    if (t[i] == 1 || grid.cells.b.get(i).intValue() != 0) continue;
                    double min = Double.POSITIVE_INFINITY;
                    for (Number c : neighbours(i)) min = Math.min(min, hd[c.intValue()]);
                    if (hd[i] <= min) {
                        hd[i] = min + 0.1;
                        raised = true;
                    }
                }
                if (!raised) break;
            }
            // Sorted highest first, so each cell has received the water of every cell draining
            // into it before it passes its own on.
            land.sort((a, b) -> Double.compare(hd[b], hd[a]));
            flux = new double[n];
            river = new int[n];
            double meanPrec = 0;
            for (int i : land) {
                // Each land cell starts with its own rain.
                flux[i] += prec[i];
                meanPrec += prec[i];
            }
            meanPrec = land.isEmpty() ? 0 : meanPrec / land.size();
            // a river needs the rain of about one in two hundred cells of the map
            double threshold = Math.max(meanPrec * n / 200, 30);
            for (int i : land) {
                // Finds the lowest neighbour. -1 remains only for a cell with no neighbours.
                int min = -1;
                for (Number c : neighbours(i)) {
                    int ci = c.intValue();
                    if (min == -1 || hd[ci] < hd[min]) min = ci;
                }
                // Water moves only to a strictly lower neighbour. A cell with none keeps its flux.
                if (min == -1 || hd[min] >= hd[i]) continue;
                if (flux[i] >= threshold) {
                    // A cell with enough flow that no river reaches yet starts a new river,
                    // numbered by list size so numbers begin at 1.
                    if (river[i] == 0) {
                        rivers.add(new ArrayList<>(Arrays.asList(i)));
                        river[i] = rivers.size();
                    }
                    int r = river[i];
                    // The downstream cell is appended even when it is water, so the course ends at
                    // its mouth.
                    rivers.get(r - 1).add(min);
                    // Only land cells take a river number. The water cell at a mouth stays
                    // unmarked.
                    if (h[min] >= 20) {
                        // the larger stream keeps its course where two meet
                        if (river[min] == 0 || flux[min] < flux[i]) river[min] = r;
                    }
                }
                // Flux passes on whether or not a river formed, so streams below the threshold
                // still add up downstream.
                flux[min] += flux[i];
            }
            // a tributary ends where it joins: cut each course after the first cell of another river
            for (int r = 1; r <= rivers.size(); r++) {
                List<Integer> course = rivers.get(r - 1);
                for (int k = 1; k < course.size(); k++) {
                    int c = course.get(k);
                    // Stops at the first water cell or cell of another river and keeps it as the
                    // mouth or junction. A course a, b, c, d where c belongs to another river
                    // becomes a, b, c.
                    if (h[c] < 20 || river[c] != r) {
                        course.subList(k + 1, course.size()).clear();
                        break;
                    }
                }
            }
            // Flux is truncated to int when copied into the pack.
            List<Number> fl = pack.cells.fl;
            List<Number> r = pack.cells.r;
            for (int i = 0; i < n; i++) {
                fl.add((int) flux[i]);
                r.add(river[i]);
            }
        }

        // ---------------- biomes and suitability ----------------

        private void buildBiomes() {
            biome = new int[n];
            List<List<Number>> matrix = DefaultBiomesSystem.BiomesMartix();
            for (int i = 0; i < n; i++) {
                // Water is biome 0. Land colder than -5°C gets 11, and warm, wet, low land within
                // two rings of the coast gets 12; all other land is read from the matrix.
                if (h[i] < 20) {
                    biome[i] = 0;
                } else if (temp[i] < -5) {
                    biome[i] = 11;
                } else if (t[i] <= 2 && h[i] < 25 && prec[i] > 20 && temp[i] > 0) {
                    biome[i] = 12;
                } else {
                    // River cells add flux / 20, but at least 2. A flux of 100 adds 5.
                    double moisture = prec[i] + (river[i] != 0 ? Math.max(flux[i] / 20, 2) : 0);
                    // Five moisture bands of width 5: moisture 12 is band 2, and 20 or more is
                    // band 4.
                    int moistureBand = (int) Math.min(Math.floor(moisture / 5), 4);
                    // The band is 20 minus the temperature, clamped to 0..25. 20°C or warmer gives
                    // 0, 15°C gives 5, and -5°C gives 25.
                    int temperatureBand = (int) Math.min(Math.max(20 - temp[i], 0), 25);
                    biome[i] = matrix.get(moistureBand).get(temperatureBand).intValue();
                }
                pack.cells.biome.add(biome[i]);
            }
        }

        /**
         * Burgs prefer habitable, low land along rivers and coasts.
         */
        private void rankCells() {
            suitability = new double[n];
            List<Number> habitability = DefaultBiomesSystem.habitability();
            double meanFlux = 0;
            int landCount = 0;
            for (int i = 0; i < n; i++) {
                if (h[i] >= 20) {
                    meanFlux += flux[i];
                    landCount++;
                }
            }
            // Mean land flux, at least 1, so the division below never divides by zero. With no
            // land it is 1.
            meanFlux = landCount == 0 ? 1 : Math.max(meanFlux / landCount, 1);
            for (int i = 0; i < n; i++) {
                // A cell whose biome has habitability 0 or less skips every bonus and keeps that
                // value.
                double s = habitability.get(biome[i]).doubleValue();
                if (s > 0) {
                    // River water adds up to 25 points: five times the flux relative to the mean,
                    // capped at 5. Three times the mean flux adds 15.
                    s += Math.min(flux[i] / meanFlux, 5) * 5;
                    // Coastal land gains 15 next to an ocean or 10 next to a lake. The first water
                    // neighbour found decides which.
                    if (t[i] == 1) {
                        for (Number c : neighbours(i)) {
                            Map feature = grid.features.get(f[c.intValue()]);
                            if ("ocean".equals(feature.get("type"))) {
                                s += 15;
                                break;
                            } else if ("lake".equals(feature.get("type"))) {
                                s += 10;
                                break;
                            }
                        }
                    }
                    // Land above 50 loses a fifth of the excess, so height 75 loses 5. The score
                    // is then kept at 0 or above.
                    s -= Math.max(h[i] - 50, 0) / 5.0;
                    s = Math.max(s, 0);
                }
                suitability[i] = s;
                pack.cells.s.add(s);
                // Population is a tenth of the score, and 0 where nothing can settle.
                pack.cells.pop.add(s > 0 ? s / 10 : 0);
            }
        }

        // ---------------- names ----------------

        private void prepareNames() {
            // genNameStyle picks the generator type by its ordinal.
            NameGenerator.GeneratorType type = NameGenerator.GeneratorType.values()[(int) option.genNameStyle];
            // Two names per state plus one per burg, with 20 spare. If more are asked for,
            // nextName starts repeating.
            long count = option.statesCount * 2 + option.burgsCount + 20;
            names = NameGenerator.generatePlaces(type, count);
            if (names == null || names.isEmpty()) {
                // A one-element list keeps names.size() above zero for the modulo in nextName.
                names = Arrays.asList("");
            }
        }

        private String nextName() {
            // Wraps around the pool. With 3 names, the fourth call returns the first name again.
            String name = names.get(nameIndex % names.size());
            nameIndex++;
            return name == null ? "" : name;
        }

        // ---------------- burgs ----------------

        /**
         * Capitals go to the best cells at least a state's width apart, towns to the next best
         * cells at a smaller distance; the distances shrink when too few places are found. A burg
         * on the coast becomes a port on its water body.
         */
        private void placeBurgs() {
            // Index 0 is a placeholder, so burg ids start at 1 and cells.burg uses 0 for no burg.
            pack.burgs.add(new HashMap<>());
            List<Integer> ranked = new ArrayList<>();
            double[] score = new double[n];
            for (int i = 0; i < n; i++) {
                if (suitability[i] > 0) {
                    ranked.add(i);
                    // The suitability is scaled by 0.5 + 0.5·randomValue(), so runs with the same
                    // settings can rank cells differently.
                    score[i] = suitability[i] * (0.5 + MapGeometryUtils.randomValue() * 0.5);
                }
            }
            // Best score first.
            ranked.sort((a, b) -> Double.compare(score[b], score[a]));

            QuadTree tree = QuadTree.fromPoints(null);
            // There cannot be more capitals than candidate cells.
            int capitals = (int) Math.min(option.statesCount, ranked.size());
            // A 1000 x 500 map with 10 states gives (1000 + 500) / 2 / 10 = 75 map units between
            // capitals.
            double capitalSpacing = (width + height) / 2.0 / Math.max(capitals, 1);
            List<Integer> capitalCells = new ArrayList<>();
            // Each try starts again with an empty tree and then shrinks the spacing by 1.2. It
            // ends once enough capitals fit or the spacing reaches 1 or less, keeping the last try
            // even if it is short.
            while (capitalCells.size() < capitals && capitalSpacing > 1) {
                capitalCells.clear();
                tree = QuadTree.fromPoints(null);
                for (int cell : ranked) {
                    if (capitalCells.size() >= capitals) break;
                    // Skips a cell that already has a placed capital within capitalSpacing.
                    if (tree.findNearest(x(cell), y(cell), capitalSpacing) != null) continue;
                    capitalCells.add(cell);
                    tree.add(new ArrayList<>(Arrays.asList(x(cell), y(cell))));
                }
                capitalSpacing /= 1.2;
            }
            // Burgs are created only after the final try, because earlier tries are thrown away.
            for (int cell : capitalCells) addBurg(cell, true);

            // burgsCount 30 with 10 capitals gives 20 towns, fewer if there are not that many
            // other candidate cells, and never below 0.
            int towns = (int) Math.max(Math.min(option.burgsCount - capitalCells.size(), ranked.size() - capitalCells.size()), 0);
            // Twenty towns on a 1000 x 500 map start at 750 / sqrt(20) / 2, about 83.9 units
            // apart.
            double townSpacing = (width + height) / 2.0 / Math.sqrt(Math.max(towns, 1)) / 2;
            int placed = 0;
            boolean[] used = new boolean[n];
            for (int cell : capitalCells) used[cell] = true;
            // Unlike capitals, placed towns are kept. Each pass halves the spacing and fills in
            // more, and the tree still holds the capitals, so towns also keep their distance from
            // them.
            while (placed < towns && townSpacing > 1) {
                for (int cell : ranked) {
                    if (placed >= towns) break;
                    if (used[cell]) continue;
                    if (tree.findNearest(x(cell), y(cell), townSpacing) != null) continue;
                    used[cell] = true;
                    addBurg(cell, false);
                    tree.add(new ArrayList<>(Arrays.asList(x(cell), y(cell))));
                    placed++;
                }
                townSpacing /= 2;
            }
        }

        private void addBurg(int cell, boolean capital) {
            Burg burg = new Burg(cell, x(cell), y(cell));
            // The id equals the list position before adding, so pack.burgs.get(id) returns this
            // burg.
            burg.i = pack.burgs.size();
            burg.capital = capital ? 1 : 0;
            burg.feature = f[cell];
            // A suitability of 40 gives 5, doubled to 10 for a capital. The value is never below
            // 0.1 before doubling.
            burg.population = Math.max(suitability[cell] / 8, 0.1) * (capital ? 2 : 1);
            burg.type = "Generic";
            burg.title = nextName();
            // Only coastal land cells can become ports.
            if (t[cell] == 1) {
                // the largest water body next to the cell
                int haven = -1;
                long havenSize = 0;
                for (Number c : neighbours(cell)) {
                    int ci = c.intValue();
                    if (h[ci] >= 20) continue;
                    // The (Long) cast relies on markFeatures storing "cells" as a long.
                    long size = (Long) grid.features.get(f[ci]).get("cells");
                    if (size > havenSize) {
                        havenSize = size;
                        haven = ci;
                    }
                }
                // A port needs a water body of more than one cell. Capitals always take one; towns
                // only when chance(0.5) holds.
                if (haven != -1 && havenSize > 1 && (capital || MapGeometryUtils.chance(0.5))) {
                    burg.port = f[haven];
                    CGPoint_D edge = MapGeometryUtils.getEdgeMidpoint(cell, haven, pack);
                    // Moved halfway toward the midpoint of the edge it shares with the water cell,
                    // so the port sits at the shore.
                    burg.x = MapGeometryUtils.roundToDecimals((burg.x + edge.x) / 2, 2);
                    burg.y = MapGeometryUtils.roundToDecimals((burg.y + edge.y) / 2, 2);
                }
            }
            pack.burgs.add(burg);
            burgs.add(burg);
            pack.cells.burg.set(cell, (int) burg.i);
        }

        // ---------------- states ----------------

        /**
         * Each capital's state spreads over its land mass, cheapest cells first: the biome's cost
         * plus climbing, so that states meet along mountains and rough land.
         */
        private void growStates() {
            List<Number> biomeCost = DefaultBiomesSystem.cost();
            int[] state = new int[n];
            double[] cost = new double[n];
            Arrays.fill(cost, Double.POSITIVE_INFINITY);
            // A Dijkstra-style spread. Entries are {cell, cost, state}, with the lowest cost
            // polled first.
            java.util.PriorityQueue<double[]> queue = new java.util.PriorityQueue<>((a, b) -> Double.compare(a[1], b[1]));
            for (Burg burg : burgs) {
                if (burg.capital == 0) continue;
                // State ids are 1-based and equal list position plus one, which is why
                // states.get(s - 1) finds a state below.
                State s = new State(states.size() + 1, nextName());
                s.capital = burg.i;
                s.center = burg.cell;
                s.expansionism = MapGeometryUtils.roundToDecimals(MapGeometryUtils.randomValue() * 0.5 + 1, 1);
                states.add(s);
                state[(int) burg.cell] = (int) s.i;
                cost[(int) burg.cell] = 0;
                queue.add(new double[]{burg.cell, 0, s.i});
            }
            while (!queue.isEmpty()) {
                double[] next = queue.poll();
                int cell = (int) next[0];
                int s = (int) next[2];
                // A stale entry: the cell has since been reached more cheaply, possibly by another
                // state.
                if (next[1] > cost[cell]) continue;
                double expansionism = states.get(s - 1).expansionism;
                for (Number c : neighbours(cell)) {
                    int ci = c.intValue();
                    // Water is never entered, so a state stays on the land mass of its capital.
                    if (h[ci] < 20) continue;
                    // The biome cost, plus 10 per unit of climb, plus 200 above height 67. With
                    // biome cost 50, climbing from 30 to 34 costs 90.
                    double step = biomeCost.get(biome[ci]).doubleValue() + Math.max(h[ci] - h[cell], 0) * 10 + (h[ci] > 67 ? 200 : 0);
                    // The step is divided by the state's expansionism, so a state at 1.5 pays two
                    // thirds as much as one at 1.0.
                    double total = next[1] + step / expansionism;
                    // Only a strictly cheaper cost takes the cell, so on a tie the state that
                    // reached it first keeps it.
                    if (total < cost[ci]) {
                        cost[ci] = total;
                        state[ci] = s;
                        queue.add(new double[]{ci, total, s});
                    }
                }
            }
            // Land no capital can reach, and all water, keeps state 0.
            for (int i = 0; i < n; i++) pack.cells.state.set(i, state[i]);
            for (Burg burg : burgs) burg.state = state[(int) burg.cell];
            pack.states.addAll(states);
        }

        // ---------------- elements ----------------

        private List<MapElement> buildElements() {
            List<MapElement> elements = new ArrayList<>();

            // shallow water around the coasts, in two steps
            List<List<Object>> levels = new ArrayList<>();
            // Two shallow bands: cells within 2 rings of the coast, and cells within 4 rings, each
            // traced together with the land.
            for (int depth : new int[]{-2, -4}) {
                boolean[] inside = new boolean[n];
                // t != 0 is needed because far water has t = 0, which would otherwise pass t >=
                // depth and be counted as shallow.
                for (int i = 0; i < n; i++) inside[i] = h[i] >= 20 || (t[i] != 0 && t[i] >= depth);
                for (List<List<Number>> ring : traceRings(inside)) {
                    // Rings of fewer than 4 points are dropped. Each kept level is stored as
                    // [depth, ring].
                    if (ring.size() >= 4) levels.add(new ArrayList<>(Arrays.asList(depth, ring)));
                }
            }
            if (!levels.isEmpty()) {
                // All bands form one ocean element.
                elements.add(MapElement.initWithPoints(levels, "海域", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN));
            }

            // land masses; their inner rings are the lakes
            for (Map<String, Object> feature : grid.features) {
                if (!Boolean.TRUE.equals(feature.get("land"))) continue;
                // "i" was stored as a long in markFeatures.
                int id = ((Long) feature.get("i")).intValue();
                boolean[] inside = new boolean[n];
                for (int i = 0; i < n; i++) inside[i] = f[i] == id;
                List<List<List<Number>>> rings = traceRings(inside);
                // Sorted by point count, largest first. Ring 0 is taken as the outline, and the
                // others are named after the land with 湖 added.
                rings.sort((a, b) -> b.size() - a.size());
                // A name is drawn for every land feature, even one whose rings are all too small
                // to keep.
                String landName = nextName();
                for (int k = 0; k < rings.size(); k++) {
                    if (rings.get(k).size() < 3) continue;
                    String title = k == 0 ? landName : landName + "湖";
                    elements.add(MapElement.initWithPoints(rings.get(k), title, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND));
                }
            }

            for (State s : states) {
                boolean[] inside = new boolean[n];
                // A state can give several elements, one for each separate ring.
                for (int i = 0; i < n; i++) inside[i] = pack.cells.state.get(i).intValue() == s.i;
                for (List<List<Number>> ring : traceRings(inside)) {
                    if (ring.size() < 3) continue;
                    elements.add(MapElement.initWithPoints(ring, s.title, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES));
                }
            }

            for (List<Integer> course : rivers) {
                // Courses of fewer than 3 cells are skipped.
                if (course.size() < 3) continue;
                elements.add(MapElement.initWithPoints(riverOutline(course), nextName() + "河", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER));
            }

            // The route builders read burgs, states and cells from the pack filled above. Each
            // segment they return is a list of cell indices.
            addRoutes(elements, RouteBuilder.buildCapitalRoutes(pack), "国道", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES);
            addRoutes(elements, RouteBuilder.buildLandRoutes(pack), "城镇道", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES);
            addRoutes(elements, RouteBuilder.buildPortRoutes(pack, grid, width, height), "航线", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES);

            for (Burg burg : burgs) {
                MapElement.MAP_ELEMENT_TYPE type = burg.capital != 0 ? MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL : MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG;
                // Uses the burg's x and y after any port shift.
                elements.add(MapElement.initWithX(burg.x, burg.y, burg.title, type));
            }
            return elements;
        }

        /**
         * Each segment becomes a line through cell centres. The title carries a running number
         * that counts only kept segments: 国道1, 国道2, and so on.
         */
        private void addRoutes(List<MapElement> elements, List<List<Number>> segments, String title, MapElement.MAP_ELEMENT_TYPE type) {
            int k = 0;
            for (List<Number> segment : segments) {
                if (segment.size() < 2) continue;
                List<List<Number>> points = new ArrayList<>();
                for (Number cell : segment) {
                    int c = cell.intValue();
                    points.add(new ArrayList<>(Arrays.asList(x(c), y(c))));
                }
                k++;
                elements.add(MapElement.initWithPoints(points, title + k, type));
            }
        }

        /**
         * The two banks of the river's course, widening with the water it carries; the mouth
         * lies on the edge to the water it flows into.
         */
        private List<List<Number>> riverOutline(List<Integer> course) {
            List<double[]> line = new ArrayList<>();
            // Starts at 1, so the width ratio below never divides by zero.
            double maxFlux = 1;
            for (int c : course) maxFlux = Math.max(maxFlux, flux[c]);
            for (int k = 0; k < course.size(); k++) {
                int c = course.get(k);
                double px = x(c);
                double py = y(c);
                // At a water cell after the source, the point moves to the midpoint of the edge
                // from the previous cell, so the mouth touches the shore.
                if (h[c] < 20 && k > 0) {
                    CGPoint_D mouth = MapGeometryUtils.getEdgeMidpoint(course.get(k - 1), c, pack);
                    px = mouth.x;
                    py = mouth.y;
                }
                // The source has width 0, so the outline begins at a point. Other points get
                // spacing·(0.08 + 0.3·sqrt(flux/maxFlux)), using the upstream cell's flux at a
                // mouth. With spacing 10 and a quarter of the peak flux: 10·(0.08 + 0.15) = 2.3.
                double w = k == 0 ? 0 : spacing * (0.08 + 0.3 * Math.sqrt(flux[h[c] < 20 ? course.get(k - 1) : c] / maxFlux));
                line.add(new double[]{px, py, w});
            }
            List<List<Number>> left = new ArrayList<>();
            List<List<Number>> right = new ArrayList<>();
            for (int k = 0; k < line.size(); k++) {
                double[] prev = line.get(Math.max(k - 1, 0));
                double[] next = line.get(Math.min(k + 1, line.size() - 1));
                // The direction runs from the previous to the next point (the point itself at
                // either end). Its perpendicular (-dy, dx) is normalised, and the 0.0001 floor
                // keeps a repeated point from dividing by zero.
                double dx = next[0] - prev[0];
                double dy = next[1] - prev[1];
                double len = Math.max(Math.hypot(dx, dy), 0.0001);
                double nx = -dy / len;
                double ny = dx / len;
                double[] p = line.get(k);
                left.add(new ArrayList<>(Arrays.asList(MapGeometryUtils.roundToDecimals(p[0] + nx * p[2] / 2, 2), MapGeometryUtils.roundToDecimals(p[1] + ny * p[2] / 2, 2))));
                // The right bank is built in front, so it runs from mouth back to source, and left
                // plus right forms one loop.
                right.add(0, new ArrayList<>(Arrays.asList(MapGeometryUtils.roundToDecimals(p[0] - nx * p[2] / 2, 2), MapGeometryUtils.roundToDecimals(p[1] - ny * p[2] / 2, 2))));
            }
            // The last right point is dropped: it is the source, identical to the first left point
            // because the width there is 0.
            left.addAll(right.subList(0, right.size() - 1));
            return left;
        }

        /**
         * The closed outlines of a set of cells, as rings of Voronoi vertices. An edge between
         * two vertices is on the outline when exactly one of the two cells it divides is in the
         * set; points beyond the map's cells count as outside.
         */
        private List<List<List<Number>>> traceRings(boolean[] inside) {
            List<List<Number>> vc = grid.vertices.c;
            List<List<Number>> vv = grid.vertices.v;
            List<List<Number>> vp = grid.vertices.p;
            // Each undirected edge is walked once, keyed by edgeKey.
            java.util.Set<Long> usedEdges = new java.util.HashSet<>();
            List<List<List<Number>>> rings = new ArrayList<>();
            for (int a = 0; a < vc.size(); a++) {
                if (vc.get(a) == null) continue;
                for (Number bn : vv.get(a)) {
                    int b = bn.intValue();
                    // Negative neighbour ids are skipped, as are edges already taken by an earlier
                    // ring.
                    if (b < 0 || !isOutlineEdge(a, b, inside) || usedEdges.contains(edgeKey(a, b))) continue;
                    List<List<Number>> ring = new ArrayList<>();
                    int start = a;
                    int prev = a;
                    int cur = b;
                    usedEdges.add(edgeKey(a, b));
                    ring.add(vertexPoint(vp, a));
                    int guard = 0;
                    // Follows outline edges until back at the start. The guard caps the steps at
                    // the vertex count, and a dead end ends the ring open.
                    while (cur != start && guard++ < vc.size()) {
                        ring.add(vertexPoint(vp, cur));
                        int next = -1;
                        for (Number cn : vv.get(cur)) {
                            int c = cn.intValue();
                            // Never turns straight back along the edge it came from.
                            if (c < 0 || c == prev || usedEdges.contains(edgeKey(cur, c)) || !isOutlineEdge(cur, c, inside)) continue;
                            next = c;
                            break;
                        }
                        if (next == -1) break;
                        usedEdges.add(edgeKey(cur, next));
                        prev = cur;
                        cur = next;
                    }
                    // Open and short rings are kept too. Callers drop the small ones.
                    rings.add(ring);
                }
            }
            return rings;
        }

        private List<Number> vertexPoint(List<List<Number>> vp, int v) {
            return new ArrayList<>(Arrays.asList(vp.get(v).get(0).doubleValue(), vp.get(v).get(1).doubleValue()));
        }

        /**
         * The smaller index goes in the high 32 bits, so (3, 7) and (7, 3) both give 3 << 32 | 7.
         * Both indices are non-negative here.
         */
        private long edgeKey(int a, int b) {
            return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
        }

        /**
         * The edge between two vertices separates the two cells they share. It is on the outline
         * when exactly one of those cells is inside; c < n treats boundary points as outside.
         */
        private boolean isOutlineEdge(int a, int b, boolean[] inside) {
            List<Number> ca = grid.vertices.c.get(a);
            List<Number> cb = grid.vertices.c.get(b);
            if (ca == null || cb == null) return false;
            int shared = 0;
            int insideCount = 0;
            for (Number c1 : ca) {
                for (Number c2 : cb) {
                    if (c1.intValue() == c2.intValue()) {
                        shared++;
                        int c = c1.intValue();
                        if (c < n && inside[c]) insideCount++;
                    }
                }
            }
            return shared == 2 && insideCount == 1;
        }
    }

    // ------------------------------------------------ 显示 ------------------------------------------------

    private void showDisplaySetting() {
        dismissClickMenu();
        // The dialog gets the map row and the canvas itself, not copies of them.
        displaySettingPop = new PopMapDisplaySetting(bookMap, canvas);
        displaySettingPop.setListener(values -> onDisplaySettingChanged(values));
        displaySettingPop.show(getSupportFragmentManager(), null);
    }

    /**
     * [style] changes the display style; [style, bitmap] also replaces the drawn map image.
     */
    private void onDisplaySettingChanged(List<Object> values) {
        // values.get(0) is the new display style.
        option.displayStyle = (String) values.get(0);
        if (values.size() > 1 && values.get(1) instanceof Bitmap) {
            canvas.setMapDrawImage((Bitmap) values.get(1));
        }
        // Closed before the redraw, then the change is saved.
        displaySettingPop.dismiss();
        canvas.resetLayers();
        canvas.invalidateLayers();
        changed = true;
        saveMap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image pickers of the settings dialogs are started on this activity, so their
        // results are handed on to the dialog that is showing.
        if (genSettingPop != null && genSettingPop.isAdded()) {
            genSettingPop.onActivityResult(requestCode, resultCode, data);
        } else if (displaySettingPop != null && displaySettingPop.isAdded()) {
            displaySettingPop.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ------------------------------------------------ 地标/回收站 ------------------------------------------------

    private void showSelectElement() {
        dismissClickMenu();
        // Picking happens over the canvas's elements for this map row.
        selectElementPop = new PopMapSelectElement(canvas, bookMap);
        selectElementPop.setOnElementSelectedListener(element -> onElementPicked(element));
        selectElementPop.show(getSupportFragmentManager(), null);
    }

    /**
     * Moves the picked element to the view centre and opens its menu.
     */
    private void onElementPicked(MapElement element) {
        selectElementPop.dismiss();
        CGPoint center = element.centerPoint();
        // Pans by the offset from the element's screen position to the view centre. An element at
        // (100, 300) on a 1080 x 1920 view moves by (440, 660).
        CGPoint onScreen = canvas.mapToScreen(center);
        canvas.panBy(canvas.getWidth() / 2f - onScreen.x, canvas.getHeight() / 2f - onScreen.y);
        canvas.invalidateLayers();
        canvas.setHoverElement(element);
        showClickMenu(element, center);
    }

    private void showTrash() {
        dismissClickMenu();
        trashPop = new PopMapTrash(canvas);
        trashPop.show(getSupportFragmentManager(), null);
    }

    // ------------------------------------------------ 触摸 ------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    private boolean onCanvasTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts as a possible tap, and any earlier pinch is forgotten.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch. A third pointer leaves the state as it
                // is.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    // A pinch never ends as a tap.
                    moved = true;
                    lastDistance = pointerDistance(event);
                    startGesture();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float distance = pointerDistance(event);
                    // A zero distance would make the ratio meaningless or divide by zero, so that
                    // move only stores the distance.
                    if (lastDistance > 0 && distance > 0) {
                        // Zooms about the midpoint between the first two fingers.
                        canvas.zoomBy(distance / lastDistance, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastDistance = distance;
                    onViewMoved();
                } else if (!pinching) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // Small movements still count as a tap.
                    if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) < TOOLS.dip2px(this, 6)) {
                        break;
                    }
                    if (!moved) {
                        moved = true;
                        startGesture();
                    }
                    canvas.panBy(dx, dy);
                    lastX = event.getX();
                    lastY = event.getY();
                    onViewMoved();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap is handled only on ACTION_UP. A cancel without movement does nothing.
                if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onCanvasTap(event.getX(), event.getY());
                } else if (moved) {
                    endGesture();
                }
                pinching = false;
                break;
        }
        // Consumes every event so the canvas receives the whole gesture.
        return true;
    }

    private float pointerDistance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * While the view moves only the recorded picture is replayed; the zoom-dependent layers are
     * rebuilt when the gesture ends.
     */
    private void startGesture() {
        // The preview is shown as soon as movement begins.
        canvas.setSuspended(true);
        showPreview();
    }

    private void endGesture() {
        canvas.setSuspended(false);
        if (clickMenu != null) {
            clickMenu.show(false);
        }
        // The preview stays briefly after the gesture ends.
        hidePreviewLater();
    }

    private void onViewMoved() {
        // Redraws on each move, then updates the preview rectangle and the menu.
        canvas.drawAll();
        updatePreviewRect();
        if (clickMenu != null) {
            clickMenu.show(false);
        }
    }

    private void onCanvasTap(float x, float y) {
        // Converts the screen point to map coordinates before hit-testing.
        CGPoint mapPoint = canvas.toMapPoint(new CGPoint(x, y));
        MapElement element = canvas.hitTest(mapPoint);
        showClickMenu(element, mapPoint);
    }

    private void showClickMenu(MapElement element, CGPoint mapPoint) {
        // Built once and added to the menu layer, hidden. Later taps only rebind it.
        if (clickMenu == null) {
            clickMenu = new MapClickMenu(element, menuLayout, canvas, mapPoint, this);
            menuLayout.addView(clickMenu.menuRoot);
            clickMenu.menuRoot.setVisibility(View.GONE);
            clickMenu.setDragListener((index, dragBtn) -> onMenuButtonReleased(index, dragBtn));
            clickMenu.setModelListener(uuid -> showModelInfo(uuid));
        }
        // The menu gets the element found, if any, and the map point it belongs to.
        clickMenu.bind(element, mapPoint, false);
    }

    private void dismissClickMenu() {
        if (clickMenu != null) {
            clickMenu.dismiss();
            // Hover is cleared by a blank NONE element at (0, 0), not by null.
            canvas.setHoverElement(MapElement.initWithX(0, 0, "", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE));
        }
    }

    // ------------------------------------------------ 缩放 ------------------------------------------------

    /**
     * Holding a zoom button zooms step by step until it is released.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onZoomButtonTouch(MotionEvent event, float factor) {
        switch (event.getActionMasked()) {
            // Any earlier task is stopped first, so two steppers can never run together.
            case MotionEvent.ACTION_DOWN:
                stopZoomTask();
                zoomFactor = factor;
                startGesture();
                zoomTask = new UpdateTask(this);
                // Posted to run at once on the main-thread handler. UpdateTask is given this
                // activity.
                messageHandler.post(zoomTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopZoomTask();
                endGesture();
                break;
        }
        return true;
    }

    private void stopZoomTask() {
        if (zoomTask != null) {
            zoomTask.cancelled = true;
            // Removing the callbacks drops pending posts, and the cancelled flag covers a step
            // already underway.
            messageHandler.removeCallbacks(zoomTask);
            zoomTask = null;
        }
    }

    /**
     * One zoom step around the view centre.
     */
    void animateZoom() {
        // Zooms about the view centre, then redraws and updates the preview like a pan does.
        canvas.zoomBy(zoomFactor, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        onViewMoved();
    }

    // ------------------------------------------------ 预览 ------------------------------------------------

    private void refreshPreviewImage() {
        // The preview comes from the image saveMap stores. Without one, the previous image stays.
        Bitmap preview = ActivityMapList.loadPreviewBitmap(bookMap.getUuid());
        if (preview != null) {
            previewImageView.setImageBitmap(preview);
        }
    }

    private void showPreview() {
        // Cancels a pending hide so the preview stays up during a new gesture.
        messageHandler.removeCallbacks(hidePreviewTask);
        previewContent.setVisibility(View.VISIBLE);
        updatePreviewRect();
    }

    private final Runnable hidePreviewTask = () -> previewContent.setVisibility(View.GONE);

    private void hidePreviewLater() {
        messageHandler.removeCallbacks(hidePreviewTask);
        // Hides one second after the last gesture. A new gesture cancels this.
        messageHandler.postDelayed(hidePreviewTask, 1000);
    }

    /**
     * The rectangle shows the part of the map that is on screen, at the preview's scale.
     */
    private void updatePreviewRect() {
        // Skipped until the preview has been laid out, and for a zero map width.
        if (previewImageView.getWidth() == 0 || option.graphWidth == 0) {
            return;
        }
        // A 200 px preview of a 1000-unit map gives scale 0.2, so visible x 100..600 becomes a 100
        // px rectangle starting 20 px in.
        float scale = (float) previewImageView.getWidth() / option.graphWidth;
        CGPoint topLeft = canvas.toMapPoint(new CGPoint(0, 0));
        CGPoint bottomRight = canvas.toMapPoint(new CGPoint(canvas.getWidth(), canvas.getHeight()));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewRect.getLayoutParams();
        // At least 1 px, so the rectangle stays visible at any zoom.
        params.width = Math.max(1, (int) ((bottomRight.x - topLeft.x) * scale));
        params.height = Math.max(1, (int) ((bottomRight.y - topLeft.y) * scale));
        previewRect.setLayoutParams(params);
        previewRect.setX(previewImageView.getX() + topLeft.x * scale);
        previewRect.setY(previewImageView.getY() + topLeft.y * scale);
    }

    // ------------------------------------------------ 元素菜单 ------------------------------------------------

    /**
     * For an empty spot the buttons are the element types, and releasing one creates an element
     * of that type there. For an element they are 编辑 and 关联.
     */
    private void onMenuButtonReleased(int index, Button button) {
        // elementMode 0 is the empty-spot menu. Its entries are [type name, ordinal as text].
        if (clickMenu.elementMode == 0) {
            int typeOrdinal = Integer.parseInt(clickMenu.elementKeys.get(index).get(1));
            createElement(MapElement.MAP_ELEMENT_TYPE.values()[typeOrdinal], clickMenu.elementKeys.get(index).get(0), clickMenu.elementPoint);
        } else if (index == 0) {
            showEditMenu(button);
        } else {
            showBindMenu(button);
        }
    }

    /**
     * Points start around p: one for places, a line for roads, a narrow band for rivers and a ring
     * for lands and states, 40 dp across on screen; their handles then move them.
     */
    private void createElement(MapElement.MAP_ELEMENT_TYPE type, String typeName, CGPoint p) {
        // r is 20 dp converted to map units. At 60 px for 20 dp and zoom 2, r is 30 map units.
        float r = TOOLS.dip2px(this, 20) / canvas.getZoom();
        List<List<Number>> points = new ArrayList<>();
        switch (type) {
            case MAP_ELEMENT_TYPE_MARK:
            case MAP_ELEMENT_TYPE_CAPITAL:
            case MAP_ELEMENT_TYPE_BURG:
                points.add(new ArrayList<>(Arrays.asList((double) p.x, (double) p.y)));
                break;
            case MAP_ELEMENT_TYPE_CAPITAL_ROUTES:
            case MAP_ELEMENT_TYPE_BURG_ROUTES:
            case MAP_ELEMENT_TYPE_OCEAN_ROUTES:
                points.add(new ArrayList<>(Arrays.asList((double) (p.x - r), (double) p.y)));
                points.add(new ArrayList<>(Arrays.asList((double) p.x, (double) p.y)));
                points.add(new ArrayList<>(Arrays.asList((double) (p.x + r), (double) p.y)));
                break;
            case MAP_ELEMENT_TYPE_RIVER:
                // The river is a band 2r long and r/4 tall (±r/8).
                points.add(new ArrayList<>(Arrays.asList((double) (p.x - r), (double) (p.y - r / 8))));
                points.add(new ArrayList<>(Arrays.asList((double) (p.x + r), (double) (p.y - r / 8))));
                points.add(new ArrayList<>(Arrays.asList((double) (p.x + r), (double) (p.y + r / 8))));
                points.add(new ArrayList<>(Arrays.asList((double) (p.x - r), (double) (p.y + r / 8))));
                break;
            default:
                // The default shape is a hexagon of radius r around p.
                for (int i = 0; i < 6; i++) {
                    double angle = Math.PI * 2 * i / 6;
                    points.add(new ArrayList<>(Arrays.asList(p.x + r * Math.cos(angle), p.y + r * Math.sin(angle))));
                }
                break;
        }
        MapElement element = MapElement.initWithPoints(points, "", type);
        // The element is added and saved only once a non-empty name is confirmed.
        showRenameDialog("新建" + typeName, "", title -> {
            element.title = title;
            canvas.elements.add(element);
            onElementChanged(element);
            showClickMenu(element, p);
        });
    }

    private void showEditMenu(View anchor) {
        MapElement element = clickMenu.element;
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, anchor);
        builder.addMenuItem(new DroppyMenuItem("重命名"))
                .addMenuItem(new DroppyMenuItem("删除"))
                .setOnClick((v, id) -> {
                    // Ids follow the order items were added: 0 rename, 1 delete.
                    if (id == 0) {
                        showRenameDialog("重命名", element.title, title -> {
                            element.title = title;
                            onElementChanged(element);
                            // Rebinding shows the new title in the menu.
                            clickMenu.bind(element, clickMenu.elementPoint, true);
                        });
                    } else if (id == 1) {
                        deleteElement(element);
                    }
                });
        builder.build().show();
    }

    /**
     * The rename dialog stays open on an empty name.
     */
    private void showRenameDialog(String intro, String title, PopMapRenameElementView.RenameListener onNamed) {
        renamePop = new PopMapRenameElementView(option);
        Bundle args = new Bundle();
        args.putString("intro", intro);
        args.putString("title", title);
        renamePop.setArguments(args);
        renamePop.setListener(newTitle -> {
            // An empty name shows an error and returns without dismissing, so the dialog stays
            // open.
            if (TextUtils.isEmpty(newTitle)) {
                DataSyncManager.getInstance().showToast("请填写名称", DataSyncManager.TOAST_ERROR);
                return;
            }
            onNamed.onRename(newTitle);
            renamePop.dismiss();
        });
        renamePop.show(getSupportFragmentManager(), null);
    }

    /**
     * Deleted elements go to the trash, from where they can be restored.
     */
    private void deleteElement(MapElement element) {
        // The element stays in the list with its delete flag set, and is saved that way.
        element.isDel = 1;
        dismissClickMenu();
        onElementChanged(element);
        DataSyncManager.getInstance().showToast("已移至回收站", DataSyncManager.MSG_TYPE_SUCCESS);
    }

    private void showBindMenu(View anchor) {
        List<String> typeNames = Arrays.asList("设定", "文章", "分卷", "灵感");
        // The types are listed in the same order as the names, so the clicked id picks both.
        List<Integer> types = Arrays.asList(R.string.HT_TLTB02_Roles, R.string.HT_TLTB01_Articles, R.string.HT_TLTB04_BookVolumes, R.string.HT_TLTB03_Inspirations);
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, anchor);
        for (String name : typeNames) {
            builder.addMenuItem(new DroppyMenuItem(name));
        }
        builder.setOnClick((v, id) -> showSelectModel(getString(types.get(id))));
        builder.build().show();
    }

    private void showSelectModel(String selectType) {
        // The element and point are captured when the picker opens and used when it commits.
        MapElement element = clickMenu.element;
        CGPoint point = clickMenu.elementPoint;
        selectModelPop = new PopMapSelectModel();
        Bundle args = new Bundle();
        args.putString("selectType", selectType);
        args.putString("bookUUID", bookUuid);
        selectModelPop.setArguments(args);
        selectModelPop.setCommitListener(model -> {
            // Links the model by uuid. The element keeps only the uuid, not the model.
            element.addBasicModelUUID(model.getUuid());
            selectModelPop.dismiss();
            onElementChanged(element);
            clickMenu.bind(element, point, true);
            DataSyncManager.getInstance().showToast("已关联", DataSyncManager.MSG_TYPE_SUCCESS);
        });
        selectModelPop.show(getSupportFragmentManager(), null);
    }

    /**
     * A bound model's title and brief; a uuid that is not found (not synced yet or deleted) says
     * so.
     */
    private void showModelInfo(String uuid) {
        Object found = DataSyncManager.getInstance().findItemByUuid(uuid);
        // A single OK-style popup: the cancel button is hidden and the remaining button dismisses
        // it.
        modelInfoPopup = new ExportResultPopup(this, v -> modelInfoPopup.dismiss());
        modelInfoPopup.cancelBtn.setVisibility(View.GONE);
        if (found instanceof basicModel) {
            basicModel model = (basicModel) found;
            // The title is the model's Chinese type name and its title, joined by ┊.
            modelInfoPopup.setTitle(TOOLS.getModelCNName(model, 2) + " ┊ " + model.getTitle());
            modelInfoPopup.setMessage(TextUtils.isEmpty(model.getBrief()) ? "" : model.getBrief());
        } else {
            modelInfoPopup.setTitle("提示");
            modelInfoPopup.setMessage("未同步或已删除");
        }
        modelInfoPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Redraws the layers the element is drawn in and saves.
     */
    private void onElementChanged(MapElement element) {
        // State layers are cleared and rebuilt before the save.
        canvas.clearStateLayers();
        canvas.invalidateLayers();
        changed = true;
        saveMap();
    }

    // ------------------------------------------------ 保存 ------------------------------------------------

    /**
     * Writes the map into its row (inserting a new map the first time) and refreshes its preview
     * image. Nothing is written while there are no changes.
     */
    void saveMap() {
        if (!changed) {
            return;
        }
        // The image is written only in draw model and only when the canvas holds one.
        bookMap.setBase64Str(buildMapData(option, canvas.elements, option.isDrawModel != 0 && canvas.getMapDrawImage() != null ? canvas.getMapImageString() : null));
        if (isNewMap) {
            // The first save inserts the row, and isNewMap then switches every later save to
            // update.
            DataSyncManager.getInstance().addMap(bookMap, false);
            isNewMap = false;
        } else {
            DataSyncManager.getInstance().updateMap(bookMap, false);
        }
        // Cleared before the preview refresh, so a repeated call does nothing until the next edit.
        changed = false;
        canvas.savePreview(70, true);
        // Reloads the preview that savePreview just wrote.
        refreshPreviewImage();
        refreshSyncFlag();
    }

    private void refreshSyncFlag() {
        // Shown only for a stored row that still has unsynced changes.
        syncFlag.setVisibility(!isNewMap && bookMap.getIs_dirty() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        // A save request from elsewhere forces a save even without a local edit.
        if (event.getMessageId() == R.string.notify_map_save_request) {
            changed = true;
            canvas.clearStateLayers();
            canvas.invalidateLayers();
            saveMap();
        } else if (event.getMessageId() == R.string.notify_syncEnd) {
            // After a sync, the stored row's dirty flag and USN are copied in, so the row held
            // here matches the stored one.
            Object found = DataSyncManager.getInstance().findItemByUuid(bookMap.getUuid());
            if (found instanceof book_maps) {
                bookMap.setIs_dirty(((book_maps) found).getIs_dirty());
                bookMap.setUSN(((book_maps) found).getUSN());
            }
            refreshSyncFlag();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops any held zoom, then saves before leaving.
        stopZoomTask();
        saveMap();
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.fade_for_history_out);
        // The map list starts a sync when it hears that the map was saved; a new map that was
        // never generated has no row to sync.
        if (!isNewMap) {
            RxBus.getDefault().post(new MessageEvent(R.string.notify_map_exit_save_done, null));
        }
    }

    @Override
    public void onDestroy() {
        // Removes handler posts so that no zoom step or preview hide runs after destruction.
        stopZoomTask();
        messageHandler.removeCallbacks(hidePreviewTask);
        super.onDestroy();
    }
}
