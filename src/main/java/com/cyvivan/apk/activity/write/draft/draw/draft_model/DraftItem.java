/*
 * Wraps one stored book_drafts record as a node on the draft canvas. The constructor parses marks
 * and, for the top-level item, strokes from the record. It then loads child drafts recursively,
 * adds pins for linked models, loads a thumbnail and calls refresh. The four frame points in
 * points hold the node's placement. Every change to them through placeAt, shift or transform ends
 * in refresh, which rebuilds the bounds, the quadtree rectangle, the outline path, the rendered
 * shell bitmap and the matrix that maps that bitmap onto the frame. save writes strokes and marks
 * back into the record. For a child it also stores the frame points in the parent link.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;
import com.kw.rxbus.RxBus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import app.quadtree.BoundsRect;
import event.MessageEvent;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DraftItem implements DraftElement {

    /**
     * Backing record shared with storage; the constructor stores the passed object itself, so
     * clones made by withShell write into the same record.
     */
    private final book_drafts draft;
    /**
     * Key in the parent-link map under which the frame points are stored as an encoded string;
     * loadChild reads it and buildPointsMap writes it.
     */
    public static String KEY_POINTS = "points";
    /**
     * Key inside the other_data JSON object whose value is itself a JSON string of nested lists,
     * one list per mark shape.
     */
    public static String KEY_MARK_LIST = "markList";
    public static String KEY_COLOR = "color";
    private Context context;
    //笔画作用域
    public @Nullable List<DraftStroke> strokes;
    //子节点以及节点集
    public List<DraftElement> elements;
    //shell对象
    public Map<String, DraftItem> children;
    /**
     * Null for a top-level item; set by loadChild, setParent and withShell clones, and copied by
     * the copy constructor.
     */
    private @Nullable DraftItem parent;
    /**
     * Frame corners in world coordinates. They stay empty for an item built by the main
     * constructor until placeAt or loadChild fills them. computeTransform treats the first two as
     * the top edge, and getCorners in the rotated case needs at least four.
     */
    private List<CGPoint> points;
    /**
     * Cached bounding rectangle of points; it goes stale after any direct change to points until
     * refresh recomputes it.
     */
    private RectF bounds;
    public Bitmap thumbnail;//缩略图

    //外框轮廓路径点集
    public Path outlinePath;
    /**
     * Cleared by every refresh.
     */
    public boolean dirty = false;
    /**
     * Quadtree form of bounds as left, top, width, height; rebuilt in refresh and lazily built by
     * getBounds.
     */
    private BoundsRect cachedBounds;//四叉树真正使用的
    /**
     * Recreated by every refresh, which recycles the previous bitmap, so a reference kept from
     * before refresh points to a recycled bitmap.
     */
    public Bitmap previewBitmap;
    /**
     * Maps previewBitmap onto the frame; getRotation and getScale read it, so they need refresh to
     * have run first.
     */
    public Matrix transform;

    //viewTree辅助类初始化
    public DraftItem(Context context, book_drafts _draft, float SurfaceScale, boolean isFirstObject, @NonNull Set<String> loadChildOnce) {
        this.context=context;
        this.parent = null;
        this.points = new ArrayList<>();
        this.draft = _draft;

        //加载笔划
        RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "读取笔划,请稍等…"));
        // An empty record gets an empty, non-null stroke list so drawing can start at once.
        // Non-empty data on a non-first object leaves strokes null.
        if (TextUtils.isEmpty(_draft.getStroke_data())) {
            Matrix matrix = new Matrix();
            matrix.postScale(SurfaceScale, SurfaceScale);
            strokes = new ArrayList<>();
        } else if (isFirstObject) {
            this.loadStrokes();
        }

        //加载记号对象,读取作用域
        elements = new ArrayList<>();
        String other_data = _draft.getOther_data();
        if (!TextUtils.isEmpty(other_data)) {
            // other_data is a JSON object; only its markList entry is used here.
            Map OtherMapObj = JSON.parseObject(other_data, Map.class);
            if (OtherMapObj != null && OtherMapObj.containsKey(KEY_MARK_LIST) && !TextUtils.isEmpty((String) OtherMapObj.get(KEY_MARK_LIST))) {
                // 1. 将 KEY_MARK_LIST 对应的字符串解析为 List（外层列表）
                List outerList = JSON.parseObject(
                        (String) OtherMapObj.get(KEY_MARK_LIST),
                        List.class
                );
                if (outerList != null) {
                    // Each inner list becomes one DraftShape owned by this item; entries that are
                    // not lists are skipped silently.
                    for (Object pointObj : outerList) {
                        if (pointObj instanceof List) {
                            elements.add(DraftShape.fromList(this,(List<Object>) pointObj));
                        }
                    }
                }
            }
        }

        //6.加载子画布，图钉对象
        RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "读取子画布…"));
        children = new HashMap<>();
        //取全部子节点
        List<basicModel> childList = DataSyncManager.getInstance().getAllChildList(this.draft.getUuid(), _draft.getBook_uuid());
        for (basicModel child : childList) {
            Set<String> parentUUIDs = TOOLS.strListToSet(child.getParent_list());
            if (child instanceof book_drafts) {
                for (String pUuid : parentUUIDs) {
                    // An entry matches when it contains this draft's uuid as a substring, and the
                    // whole entry is passed on as the bind key. A child already in loadChildOnce
                    // is never loaded again, even if several entries match.
                    if (
                            pUuid.contains(this.draft.getUuid())
                                    && !loadChildOnce.contains(child.getUuid())
                    ) {
                        // Recording the uuid before recursing matters because the child's own
                        // constructor sees the same set. A cycle such as A under B under A
                        // therefore stops instead of recursing forever.
                        loadChildOnce.add(child.getUuid());
                        loadChild(pUuid, (book_drafts) child, SurfaceScale, loadChildOnce);
                    }
                }
            } else if (child instanceof articles
                    || child instanceof roles
                    || child instanceof inspirations
                    || child instanceof book_volumes
                    || child instanceof book_maps
                    || child instanceof book_draft_rts
            ) {
                // One pin is added per matching parent entry, so a model linked to this draft
                // through two entries shows two pins.
                for (String pUuid : parentUUIDs) {
                    ModelDraftElement pin;
                    if (pUuid.contains(this.draft.getUuid())) {
                        pin = new ModelDraftElement(context, pUuid, this, child);
                        elements.add(pin);
                    }
                }
            }
        }

        //7.加载缩略图
        this.thumbnail = DrawGeometry.loadBitmap(this.draft.getUuid(), DraftSurfaceView.CaptureScope.GLOBAL,context, Bitmap.CompressFormat.PNG);

        //8.刷新外框、预览图与变换
        RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "绘制中…"));
        // Must come after children and elements are built, because the rendered shell shows the
        // child count.
        refresh();
    }

    /**
     * 加载子画布
     *
     * @param pUUid          子节点的BindParent
     * @param _draft         子画布
     * @param loadedChildren 递归时的唯一保护锁
     */
    private void loadChild(String pUUid,
                           book_drafts _draft,
                           float surfaceScale,
                           Set<String> loadedChildren) {

        // The child is built with isFirstObject false, so its strokes stay unparsed. Its own
        // constructor already ran refresh with empty points, which gives an identity transform.
        DraftItem draftItem = new DraftItem(context, _draft, surfaceScale, false, loadedChildren);
        Map parentDataKV = DataSyncManager.getInstance().getParentDataMap(_draft, pUUid);
        String pointStr = (String) parentDataKV.get(KEY_POINTS);
        if (!TextUtils.isEmpty(pointStr) && !TextUtils.isEmpty(pointStr)) {
            // Without stored points the child keeps an empty frame; with them, the refresh below
            // recomputes bounds and the transform for the real placement.
            draftItem.points = DrawGeometry.decodePoints(pointStr);
        }
        draftItem.parent = this;
        draftItem.refresh();
        // Keyed by the child's uuid, so a second load of the same uuid would replace the earlier
        // entry.
        children.put(draftItem.getUuid(), draftItem);
    }

    /**
     * 草稿数据打包为zip文件，并输出压缩率日志
     * @param jsonStr
     * @param _context
     */
    private void exportZip(String jsonStr, Context _context) {
        // mkdir creates only the last directory level, so the path above it must already exist.
        String downDir = _context.getApplicationInfo().dataDir + DraftToolSettings.previewCacheDir;
        File file = new File(downDir);
        if (!file.isDirectory()) {
            file.mkdir();
        }
        String zipFilePath = downDir + this.draft.getUuid() + ".zip";
        DrawGeometry.writeZipText(jsonStr, zipFilePath);

        //测试节点
        String test = jsonStr;
        // The logged ratio is compressed size divided by source size. For example, 1000 source
        // bytes and a 250-byte zip log 25%. Because the division is in float, zero source bytes
        // give Infinity or NaN rather than an exception.
        long srcSize = test.getBytes().length;
        long dstSize = new File(zipFilePath).length();
        byte[] zipByte = TOOLS.zipString((test));
        String base64ZipStr = Base64.encodeToString(zipByte, Base64.NO_WRAP);
        String srcByteSize = TOOLS.fileSize(srcSize);
        String dstByteSize = TOOLS.fileSize(dstSize);
        Log.w("hantu", "测试请注释:压缩 " + srcByteSize + " → " + dstByteSize + " 压缩率:" + (float) (dstSize * 1.0f / srcSize * 100.f) + "%"
        +"\n压缩成zipBase64Str传输大小为: "+TOOLS.fileSize(base64ZipStr.getBytes().length)+" 压缩率:" + (float) ((base64ZipStr.getBytes().length) * 1.0f / srcSize * 100.f) + "%"
        );
    }

    /* 以c为左上角，生成边长为世界尺寸的正方形四点 */
    private static List<CGPoint> makeSquarePoints(CGPoint c, float screenSize) {
        // The points run top-left, top-right, bottom-right, bottom-left with y pointing down.
        // Arrays.asList returns a fixed-size list, so a frame set from this supports setXY on its
        // points but not add, remove or clear.
        float ws = toWorldSize(screenSize);
        CGPoint a = new CGPoint(c.x, c.y);
        CGPoint b = new CGPoint(a.x + ws, a.y);
        CGPoint cT = new CGPoint(a.x + ws, a.y + ws);
        CGPoint dT = new CGPoint(a.x, a.y + ws);
        return Arrays.asList(a, b, cT, dT);
    }

    /**
     * 直接绘制Shell
     *
     * @return
     */
    private Bitmap renderShell() {
        // Inflated without a parent and then measured as an exact previewMaxWidth square, so the
        // bitmap below always has that width and height.
        View shell = LayoutInflater.from(this.context).inflate(R.layout.w_draft_draft_shell_view, null, false);
        TextView shell_textView_draft_child_title = (TextView) shell.findViewById(R.id.draft_child_shell_title);
        TextView shell_textView_draft_child_brief = (TextView) shell.findViewById(R.id.draft_child_shell_brief);
        ImageView shell_image_draft_child_preview_image = (ImageView) shell.findViewById(R.id.draft_child_shell_preview_image);
        TextView shell_image_draft_child_sync_tv = (TextView) shell.findViewById(R.id.draft_child_shell_sync_tv);
        LinearLayout shell_draft_text_view_sync_bg = (LinearLayout) shell.findViewById(R.id.draft_text_view_content_syncBG);

//        容器大小
        int containerW = DraftToolSettings.previewMaxWidth;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                containerW, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                containerW, View.MeasureSpec.EXACTLY);
        // This first layout happens before the texts are set; the second measure and layout below
        // size the view to the filled-in content.
        shell.measure(widthMeasureSpec, heightMeasureSpec);
        shell.layout(0, 0, shell.getMeasuredWidth(), shell.getMeasuredHeight());

        shell_textView_draft_child_title.setText(
                TOOLS.getModelCNName(this.draft, 1) + "┊" + this.draft.getTitle()
        );
        // Shows the byte size of the raw stroke data, 0 when it is null, followed by the number of
        // loaded child drafts.
        shell_textView_draft_child_brief.setText(
                        TOOLS.fileSize(draft.getStroke_data() == null ? 0 : draft.getStroke_data().getBytes().length)
                                + " "
                                + children.size()
                                + "子稿"
        );

        // An is_dirty value of 1 shows the sync badge and its background; any other value hides
        // both.
        if (this.draft.getIs_dirty() == 1) {
            shell_image_draft_child_sync_tv.setVisibility(View.VISIBLE);
            shell_draft_text_view_sync_bg.setVisibility(View.VISIBLE);
            shell_image_draft_child_sync_tv.setAlpha(0.87F);
        } else {
            shell_draft_text_view_sync_bg.setVisibility(View.GONE);
            shell_image_draft_child_sync_tv.setVisibility(View.GONE);
        }

        if (this.thumbnail != null) {
            shell_image_draft_child_preview_image.setImageBitmap(
                    this.thumbnail
            );
        } else {
            shell_image_draft_child_preview_image.setImageBitmap(
                    Activity_draft.loadPlaceholderPreview()
            );
        }

        //内容设置后重新测量布局
        shell.measure(widthMeasureSpec, heightMeasureSpec);
        shell.layout(0, 0, shell.getMeasuredWidth(), shell.getMeasuredHeight());


//        必须新建Bitmap
        Bitmap bitmap = Bitmap.createBitmap(shell.getWidth(), shell.getHeight(), Bitmap.Config.RGB_565);
//        测量绘制
        Canvas canvas = new Canvas(bitmap);
        shell.draw(canvas);

        //        绘制虚线方框
        Paint mPaint = new Paint();
        // Dashes are 3 border widths long with gaps of 2. At 2 px per dp the border is 2 px wide,
        // with 6 px dashes and 4 px gaps. Alpha 137 of 255 is about 54% opacity.
        float borderWidthF = TOOLS.dip2px(this.context, 1.0F);
        mPaint.setStrokeWidth((float) borderWidthF);
        mPaint.setColor(this.context.getColor(R.color.BTNBG));// 虚线框的颜色
        mPaint.setAntiAlias(true);    // 设置抗锯齿
        mPaint.setFilterBitmap(true); // 过滤
        mPaint.setStyle(Paint.Style.STROKE);    // 只描边，不填充
        mPaint.setAlpha(137);    // 半透明
        mPaint.setPathEffect(new DashPathEffect(new float[]{borderWidthF * 3, borderWidthF * 2}, 0));
        canvas.drawRect(new Rect(0, 0, shell.getWidth(), shell.getHeight()), mPaint);
        return bitmap;
    }

    private Matrix computeTransform(Bitmap bitmap) {
        //记录由伸展描点计算的transform
        if (this.getPoints().isEmpty()) {
            return new Matrix();
        }
        CGPoint c0 = this.getPoints().get(0);
        CGPoint c1 = this.getPoints().get(1);
        // atan2 returns radians, which are then converted to degrees for postRotate.
        double angleDeg = Math.atan2(c1.y - c0.y, c1.x - c0.x);
        float angle = (float) Math.toDegrees(angleDeg);

        Matrix m = new Matrix();
        m.postRotate(angle);
        m.postTranslate(c0.x, c0.y);
        float srcW = bitmap.getWidth();

        // The two scale steps multiply to edge length over bitmap width. For example, a 400 px
        // bitmap with a 2000-unit top edge ends at scale 5. When the frame is unrotated, the box
        // width equals the edge length and the second factor is 1. Both scales pivot on c0, so the
        // rotated top-left corner stays on the frame's first point.
        RectF boundBox=this.getRect();
        float sbmW=boundBox.width();
        float sx = sbmW / srcW;

        m.postScale(sx, sx, c0.x, c0.y);

        float srcWidth = TOOLS.getDisFrom2Point(c0, c1);

        float widthFinal = srcWidth / sbmW;
        m.postScale(widthFinal, widthFinal, c0.x, c0.y);
        return m;
    }

    /**
     * 按DraftSurfaceView的缩放比例转换为世界坐标尺寸;
     *
     * @param screenSize 画布坐标系的近似值
     * @return 真实的大小
     */
    public static float toWorldSize(float screenSize) {
        // Equals screenSize × 1000 × MIN_SCALE, so the same screen size always gives the same
        // world size, whatever the current zoom.
        return screenSize * 100000.0F * (DraftSurfaceView.MIN_SCALE / 100.0F);
    }

    public static float maxSize(){
        // Upper limit on frame width, enforced by placeAt and by transform's rejection check.
        return 10000.0F;// 世界坐标下的最大尺寸
    }

    //放置到指定点，并按当前画布缩放设定大小
    public void placeAt(CGPoint point, Matrix matrix, float screenSize) {
        float ws = toWorldSize(screenSize);
        // The square starts with its top-left corner at the pointer, and the half-size shift then
        // centres it on the pointer.
        this.points = makeSquarePoints(point, screenSize);//位置重置为指针点
        this.shift(-ws / 2, -ws / 2);//中心对点
        //缩放 矩阵 ↓
        float[] values = new float[9];
        matrix.getValues(values);
        // The scale is 20 divided by the view's x scale. A view scale of 0.5 gives 40, and if ws ×
        // 40 exceeds 10000 it is capped to 10000 / ws. With a view scale of 40 the factor is 0.5;
        // transform then rejects it for any ws above 6, and the unscaled square stays.
        float _scale = 20 / values[Matrix.MSCALE_X];

//        限制最大尺寸
        if (ws * _scale > maxSize()) {
            _scale = maxSize() / ws;
        }
        Matrix _matrix = new Matrix();
        // Scaling about the pointer keeps the already-centred square centred there.
        _matrix.postScale(_scale, _scale, point.x, point.y);
        this.transform(_matrix, screenSize);
        this.refresh();
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean isStrokeEmpty() {
        // Returns true when the record has no stroke data or the strokes are already parsed. It
        // returns false only when data exists but is still unparsed, as for children loaded with
        // isFirstObject false.
        return TextUtils.isEmpty(this.draft.getStroke_data()) || this.strokes != null;
    }

    /**
     * 将笔划与记号序列化写回草稿<p/>
     * 有父草稿时更新父节点数据，否则保存草稿
     */
    public void save() {
        Date now = new Date(System.currentTimeMillis());
        // When strokes were never parsed, the stored stroke_data is left as it is, so saving an
        // unloaded child keeps its strokes.
        if (strokes != null) {
            String sData = DraftStroke.serializeAll(strokes);
            this.draft.setStroke_data(sData);
        }
        Map<String, String> dataMap = new HashMap<>();//other 字段 数据
        List<DraftShape> resultList = new ArrayList<>();
        // Only DraftShape marks are written; pins are rebuilt at load time from the linked models'
        // parent lists.
        for (DraftElement element : this.elements) {
            if (element instanceof DraftShape) {
                resultList.add((DraftShape) element);
            }
        }
        String drawMarks = DraftShape.serializeAll(resultList);
        dataMap.put(DraftItem.KEY_MARK_LIST, drawMarks);
        // other_data is replaced by a map holding only markList, so any other keys it held before
        // are dropped.
        String other = JSON.toJSONString(dataMap);
        this.draft.setOther_data(other);
        // A child saves through the parent link with its current frame points; a top-level item
        // saves the record itself.
        if (parent != null) {
            DataSyncManager.getInstance().setParentData(
                    this.getDraft(),
                    this.parent.getUuid(),
                    buildPointsMap(),
                    false
            );
        } else {
            DataSyncManager.getInstance().updateDirtyModel(this.getDraft(), false);
        }
    }

    public void setDraftTitle(String _title) {
        this.draft.setTitle(_title);
    }

    /**
     * 从父草稿移除
     */
    public void detachFromParent() {
        // 1. 确保当前草稿存在父草稿
        if (parent == null) {
            return;
        }
        // Removes the stored link first and then clears the field; the frame points and the
        // parent's children map are left untouched.
        DataSyncManager.getInstance().removeParent(this.draft, parent.getUuid(), false);
        parent = null;
    }

    //1.公共接口
    @Override
    public List<CGPoint> getPoints() {
        return points;
    }

    @Override
    public void transform(Matrix matrix, float screenSize) {
        // The matrix is tried on copies first, so a rejected transform leaves points and all
        // cached state exactly as they were.
        List<CGPoint> newPoint = new ArrayList<>();
        for (CGPoint p : points) {
            newPoint.add(p.copy());
        }
        for (CGPoint p : newPoint) {
            float[] pt = {p.x, p.y};
            matrix.mapPoints(pt);
            p.setXY(pt[0], pt[1]);
        }
        RectF bound = DrawGeometry.boundingRect(newPoint);
        // Only the width is checked, with a tolerance of 3 units. With ws equal to 500, a result
        // 496 wide is rejected because 499 < 500. A width of 10003 passes and 10004 is rejected.
        if (bound.width() + 3 < toWorldSize(screenSize)) {
            String sizeShort = TOOLS.strShowLimit(this.getTitle(), 5, "");
            DataSyncManager.getInstance().showToast(sizeShort + " 过小", DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        } else if (bound.width() - maxSize() > 3) {
            String sizeBig = TOOLS.strShowLimit(this.getTitle(), 5, "");
            DataSyncManager.getInstance().showToast(sizeBig + " 过大", DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        }
        // Once the copies pass the checks, the same matrix is applied in place to the real points.
        for (CGPoint p : points) {
            float[] pt = {p.x, p.y};
            matrix.mapPoints(pt);
            p.setXY(pt[0], pt[1]);
        }
        this.refresh();
    }

    @Override
    public void shift(float dx, float dy) {
        // Moves the points in place and rebuilds every derived value through refresh.
        for (CGPoint p : this.getPoints()) {
            p.setXY(p.x + dx, p.y + dy);
        }
        refresh();
    }

    @Override
    public CGPoint getCenter() {
        // Returns the centre of the axis-aligned bounding box, which matches the frame's own
        // centre only while the frame is a rectangle or parallelogram.
        if (bounds == null) {
            bounds = getRect();
        }
        return new CGPoint(bounds.centerX(), bounds.centerY());
    }

    @Override
    public DraftItem getShell() {
        // 返回父草稿
        return this.parent;
    }

    @Override
    public RectF getRect() {
        // Served from cache; it is correct only as long as every change to points has been
        // followed by refresh.
        if (bounds != null) return bounds;
        return bounds = DrawGeometry.boundingRect(points);
    }

    @Override
    public BoundsRect getBounds() {
        if (cachedBounds != null) {
            return cachedBounds;
        }
        if (bounds == null) {
            bounds = getRect();
        }
        return cachedBounds = new BoundsRect(
                bounds.left,
                bounds.top,
                bounds.width(),
                bounds.height()
        );
    }

    @Override
    public String getTitle() {
        return draft.getTitle();
    }

    @Override
    public void setTitle(String title) {
        // Does nothing; the record's title is changed through setDraftTitle instead.
        return;
    }

    @Override
    public void refresh() {
        // The order matters: bounds must be fresh before computeTransform reads getRect, and the
        // new preview must exist before its width is used.
        bounds = DrawGeometry.boundingRect(points);// 更新包围矩形
        cachedBounds = new BoundsRect(
                bounds.left,
                bounds.top,
                bounds.width(),
                bounds.height()
        );
        outlinePath = DrawGeometry.pointsToPath(points);
        outlinePath.close();
        if (this.previewBitmap != null) {
            // The old bitmap is recycled before the new one is rendered, so its memory is released
            // at once.
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }
        this.previewBitmap = renderShell();
        this.transform = computeTransform(previewBitmap);
        dirty = false;
        return;
    }

    //拓展方法,公共
    public void setParent(DraftItem newParent) {
        // A null argument is ignored. Otherwise the link is stored with the current frame points,
        // but the new parent's children map is not updated here.
        if (newParent == null) return;
        this.parent = newParent;
        DataSyncManager.getInstance().setParentData(this.draft, this.parent.getUuid(), buildPointsMap(), false);
    }

    //拓展方法,公共
    @Override
    public DraftItem withShell(DraftItem parent) {
        // 1. 检测是否把自己设为 parent
        if (parent.equals(this)) {
            Log.e("hantu", "禁止把自己作为父类");
            throw new IllegalStateException("禁止把自己作为父类");
        }

        // 克隆自己
        DraftItem selfClone = new DraftItem(context, this.getDraft(), 0, false, new HashSet<>());
        selfClone.parent = parent;
        selfClone.getPoints().clear();
        for (int i = 0; i < this.getPoints().size(); i++) {
            selfClone.getPoints().add(
                    new CGPoint(
                            this.getPoints().get(i).x,
                            this.getPoints().get(i).y)
            );
        }
        selfClone.refresh();
        return selfClone;
    }

    public void loadStrokes() {//读取stroke data生成笔划
        // Replaces any existing stroke list with a newly parsed one; the DraftStroke objects it
        // creates are owned by this item.
        List<Object> strokesData = JSON.parseObject(this.draft.getStroke_data(), List.class);
        this.strokes = new ArrayList<>();
        DraftStroke.loadAll(this, strokesData, this.strokes);
    }

    public String getUuid() {
        return this.draft.getUuid();
    }

    public String getBookUuid() {
        return this.draft.getBook_uuid();
    }

    public Map<String, String> buildPointsMap() {
        Map<String, String> map = new HashMap<>();
        // Encodes the frame under KEY_POINTS, the same key loadChild reads back with decodePoints.
        String pointsStr = DrawGeometry.encodePointsToBase64(this.points);
        map.put(DraftItem.KEY_POINTS, pointsStr);
        return map;
    }

    public long getDraftIndex() {
        return this.draft.getDraft_index();
    }

    public book_drafts getDraft() {
        return this.draft;
    }

    //获取各角坐标
    public List<CGPoint> getCorners() {
        // getRotation rounds to whole degrees, so a tilt under half a degree takes this branch and
        // returns the box corners top-left, top-right, bottom-right, bottom-left.
        if (this.getRotation() == 0) {//无旋转直接返，避免.min()>最小点运算
            RectF detectRect = this.getRect();
            List<CGPoint> list = new ArrayList<>();
            list.add(new CGPoint(detectRect.left, detectRect.top));
            list.add(new CGPoint(detectRect.right, detectRect.top));
            list.add(new CGPoint(detectRect.right, detectRect.bottom));
            list.add(new CGPoint(detectRect.left, detectRect.bottom));
            return list;
        } else {//起始点有旋转情况，遍历获取
            // Seeding from points 0 to 3 needs at least four points. The result holds copies of
            // the leftmost, topmost, rightmost and bottommost points, in that order, and two of
            // them can be the same point.
            CGPoint minX = this.getPoints().get(0);
            CGPoint minY = this.getPoints().get(1);
            CGPoint maxX = this.getPoints().get(2);
            CGPoint maxY = this.getPoints().get(3);
            for (CGPoint p : points) {
                if (p.x < minX.x) minX = p;
                if (p.y < minY.y) minY = p;
                if (p.x > maxX.x) maxX = p;
                if (p.y > maxY.y) maxY = p;
            }
            List<CGPoint> list = new ArrayList<>();
            list.add(minX.copy());
            list.add(minY.copy());
            list.add(maxX.copy());
            list.add(maxY.copy());
            return list;
        }
    }

    //getRotation
    public float getRotation() {
        float[] matrixArr = new float[9];
        this.transform.getValues(matrixArr);
        float sx = matrixArr[Matrix.MSCALE_X];
        float kx = matrixArr[Matrix.MSKEW_X];
        // For a matrix that rotates by θ with scale s, MSCALE_X is s·cosθ and MSKEW_X is −s·sinθ.
        // The result is therefore −θ rounded to whole degrees; a top edge at 30° returns −30.
        double radian = Math.atan2(kx, sx);
        double degree = Math.toDegrees(radian);
        return (float) Math.round(degree);
    }

    /** 到该草稿的缩放量，1等于原大小 */
    public float getScale() {
        float[] v = new float[9];
        transform.getValues(v);
        float sx = v[Matrix.MSCALE_X], ky = v[Matrix.MSKEW_Y];
        // With a uniform scale s and rotation θ, sx is s·cosθ and ky is s·sinθ. For example, s = 5
        // at 30° gives 4.33 and 2.5, and the root is 5.
        return (float) Math.sqrt(sx * sx + ky * ky);   // 等比假设
    }

    /**
     * 是否为子草稿
     *
     * @return
     */
    public boolean isChild() {
        // Same test as hasParent.
        return this.parent != null;
    }

    /**
     * 草稿副本
     *
     * @param copy
     * @param context
     */
    public DraftItem(DraftItem copy, Context context) {
        this.context = context;
        // The copy is a new record in the same book. Its title gets a suffix, and it takes the raw
        // stroke data whether or not strokes were parsed.
        book_drafts newDraft = book_drafts.initWithBook_uuid(copy.getBookUuid());
        newDraft.setTitle(copy.draft.getTitle() + "(克隆)");
        this.draft = newDraft;
        // Parsed strokes are re-owned by the copy through withShell; when the source strokes are
        // null, the copy's stay null too.
        if (copy.strokes != null) {
            this.strokes = new ArrayList<>();
            for (DraftStroke stroke : copy.strokes) {
                this.strokes.add(stroke.withShell(this));
            }
        }
        this.draft.setStroke_data(copy.draft.getStroke_data());
        this.parent = copy.parent;
        // Child drafts are not copied, and only DraftShape marks are; pins are dropped. The copy's
        // other_data is left as initWithBook_uuid set it until save runs.
        this.children = new HashMap<>();
        this.elements = new ArrayList<>();
        for (DraftElement element : copy.elements) {
            if (element instanceof DraftShape) {
                this.elements.add(((DraftShape) element).withShell(this));
            }
        }
        this.points = new ArrayList<>();
        for (CGPoint point : copy.getPoints()) {
            this.points.add(point.copy());
        }
        if (copy.thumbnail != null) {
            // Copied into a mutable ARGB_8888 bitmap, so recycling the source thumbnail does not
            // affect the copy.
            this.thumbnail = copy.thumbnail.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The new record is inserted before any parent link is stored, and the link then points
        // the copy at the source's parent.
        DataSyncManager.getInstance().insertAndSync(this.draft, false);
        if (this.parent != null) {
            DataSyncManager.getInstance().setParentData(
                    this.draft, this.parent.getUuid(),
                    buildPointsMap(),
                    false);
        }
        this.refresh();
    }
}
