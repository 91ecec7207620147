/*
 * Places a linked data model on the draft canvas as a four-corner quad drawn with a rendered card
 * image. The corners and parentUuid are stored in the model's parent data under shellUuid through
 * DataSyncManager: toPropertyMap encodes them and the first constructor decodes them. The second
 * constructor creates a new element, centres it and normalizes its size to the zoom, then saves
 * it. Corner changes go through transform or shift, which save the corners and call refresh to
 * rebuild the cached bounds, path, card bitmap and draw matrix that the getters return.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadtree.BoundsRect;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.map.ActivityMapList;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelDraftElement implements DraftElement {

    /**
     * Key for this element's corners in the model's parent data; the creating constructor derives
     * a fresh unique one from the shell's uuid.
     */
    private final String shellUuid;
    @NonNull
    private final DraftItem shell;
    private Context context;
    public Path path;
    public Bitmap cacheBitmap;
    public Matrix cacheMatrix;
    private String parentUuid;
    private basicModel model;
    /**
     * Cached bounding box of points; getRect and getCenter trust it, so it is only correct while
     * refresh runs after each corner change.
     */
    private RectF boundsRect;
    private BoundsRect boundsCache;
    /**
     * Four corners in order, with edge 0→1 along the top; that edge sets both the rotation and the
     * drawn width.
     */
    private List<CGPoint> points;
    public int mode = 0;
    public boolean dirty = false;

    public ModelDraftElement(Context context,
                             String shellUuid,
                             @NonNull DraftItem shell,
                             basicModel mdl) {
        this.context = context;
        this.shellUuid = shellUuid;
        this.shell = shell;
        this.model = mdl;
        // Corners are decoded only when the stored pack is non-empty; otherwise points stays
        // unset.
        Map<String, String> map = DataSyncManager.getInstance().getParentDataMap(mdl, getShellUuid());
        String pointPack = map.get(DraftItem.KEY_POINTS);
        if (!TextUtils.isEmpty(pointPack)) {
            this.points = DrawGeometry.decodePoints(pointPack);
        }

        this.parentUuid = map.get(DraftItem.KEY_COLOR);

        refresh();
    }

    public ModelDraftElement(Context context,
                             DraftItem shell,
                             basicModel mdl,
                             String parentUuid,
                             CGPoint center,
                             Matrix prev,
                             float scalePan) {
        this.context = context;
        // A fresh key keeps the new element from overwriting another element's stored data in the
        // same shell.
        this.shellUuid = DrawGeometry.nextUniqueName(shell.getUuid());
        this.shell = shell;
        this.model = mdl;
        this.parentUuid = parentUuid;
        this.points = buildPoints(center, scalePan);
        this.cacheBitmap = null;
        this.cacheMatrix = null;
        // buildPoints puts center at corner 0, so shifting by minus half the size centres the
        // square on it. With size 100 and center (0,0), the corners move from (0,0)…(100,100) to
        // (-50,-50)…(50,50).
        float halfSize = -ModelDraftElement.getShellSize(scalePan) / 2;
        shift(halfSize, halfSize);
        // Scale the new element against the current zoom of the canvas
        float[] values = new float[9];
        prev.getValues(values);
        // values[0] is prev's scale-x entry. At canvas zoom 2 the factor is 20/2 = 10, and an
        // identity matrix gives 20. If transform rejects the result, the corners keep their
        // unscaled square.
        float normalizedScale = 20.0f / values[0];
        Matrix m = new Matrix();
        m.postScale(normalizedScale, normalizedScale, center.x, center.y);
        transform(m, scalePan);
        // Saved again so the stored corners match the final state even when transform returned
        // early without saving.
        DataSyncManager.getInstance().setParentData(mdl, getShellUuid(), toPropertyMap(), false);
        refresh();
    }

    private List<CGPoint> buildPoints(CGPoint center, float scalePan) {
        float shellSize = ModelDraftElement.getShellSize(scalePan);
        CGPoint origin = new CGPoint(center.x, center.y);
        // Arrays.asList gives a fixed-size list: corners can be moved in place with setXY but
        // never added or removed.
        return Arrays.asList(
                origin,
                new CGPoint(origin.x + shellSize, origin.y),
                new CGPoint(origin.x + shellSize, origin.y + shellSize),
                new CGPoint(origin.x, origin.y + shellSize)
        );
    }

    private Bitmap renderBitmap() {
        // Cards are shared per model uuid through the activity's preview cache; a cached card is
        // returned as it is, without re-rendering.
        Bitmap bitmap = Activity_draft.getCachedPreview(model.getUuid());
        if (bitmap != null) {
            return bitmap;
        }
        View cutDraftItem = LayoutInflater.from(context).inflate(R.layout.w_draft_draft_model_view, null, false);
        TextView titleTv = cutDraftItem.findViewById(R.id.draft_child_model_title);
        TextView mdlBriefTv = cutDraftItem.findViewById(R.id.draft_child_model_brief);
        ImageView headImgIv = cutDraftItem.findViewById(R.id.draft_child_model_head_image);
        headImgIv.setVisibility(View.GONE);
        TextView changedTv = cutDraftItem.findViewById(R.id.draft_child_model_sync_tv);
        // The card is never attached to a window, so it is measured and laid out here at exactly
        // 250 dp square to give it a size to draw at.
        int spec = TOOLS.dip2px(context, 250);
        int widthSizeSpec = View.MeasureSpec.makeMeasureSpec(spec, View.MeasureSpec.EXACTLY);
        int heightSizeSpec = View.MeasureSpec.makeMeasureSpec(spec, View.MeasureSpec.EXACTLY);
        cutDraftItem.measure(widthSizeSpec, heightSizeSpec);
        cutDraftItem.layout(0, 0, cutDraftItem.getMeasuredWidth(), cutDraftItem.getMeasuredHeight());
        // Draft records get a fixed one-character label, and other models get the type name from
        // getModelCNName; either label is joined to the title by a separator.
        titleTv.setText((model instanceof book_draft_rts ? "档" : TOOLS.getModelCNName(model, 1)) + "┊" + model.getTitle());

        String content;
        if (model instanceof book_draft_rts) {
            content = DrawGeometry.loadDraftPreviewText(model.getUuid());
        } else {
            content = model.getBrief();
        }
        // An empty brief is replaced by placeholder text at alpha 0.18, so it reads as absent.
        if (TextUtils.isEmpty(content)) {
            mdlBriefTv.setAlpha(0.18f);
            content = "暂无简介…";
        } else {
            mdlBriefTv.setAlpha(0.8f);
        }
        mdlBriefTv.setText(content);
        if (model.getIs_dirty() == 1) {
            changedTv.setVisibility(View.VISIBLE);
            changedTv.setAlpha(0.87f);
        } else {
            changedTv.setVisibility(View.GONE);
        }

        if (model instanceof roles) {
            Bitmap headImgBmp = Activity_outline.loadPreviewBitmap(model.getUuid());
            // Role cards show an image when a local preview exists or the head image value
            // contains "http"; when only the URL is present, the placeholder image is used.
            Boolean hasURL = !TextUtils.isEmpty(((roles) model).getHead_img()) && ((roles) model).getHead_img().contains("http");
            if (headImgBmp != null || hasURL) {
                if (headImgBmp == null) {
                    headImgBmp = Activity_draft.loadPlaceholderPreview();
                }
                headImgIv.setVisibility(View.VISIBLE);
                headImgIv.setImageBitmap(headImgBmp);
                titleTv.setAlpha(1.0f);
                titleTv.setTextColor(context.getColor(R.color.TEXT));
                titleTv.setTextSize(10f);
                mdlBriefTv.setLines(1);
                // Showing the image changes the card's layout, so the card is measured and laid
                // out again; without this it would be drawn with the image-less layout.
                cutDraftItem.measure(widthSizeSpec, heightSizeSpec);
                cutDraftItem.layout(0, 0, cutDraftItem.getMeasuredWidth(), cutDraftItem.getMeasuredHeight());
            }
        } else if (model instanceof book_maps) {
            Bitmap firstOrDefault = ActivityMapList.loadPreviewBitmap(model.getUuid());
            if (firstOrDefault == null) {
                firstOrDefault = Activity_draft.loadPlaceholderPreview();
            }
            headImgIv.setVisibility(View.VISIBLE);
            headImgIv.setImageBitmap(firstOrDefault);
            titleTv.setAlpha(1.0f);
            titleTv.setTextColor(context.getColor(R.color.TEXT));
            titleTv.setTextSize(10f);
            mdlBriefTv.setLines(1);
            cutDraftItem.measure(widthSizeSpec, heightSizeSpec);
            cutDraftItem.layout(0, 0, cutDraftItem.getMeasuredWidth(), cutDraftItem.getMeasuredHeight());
        }

        Bitmap cacheBitmap = Bitmap.createBitmap(cutDraftItem.getWidth(), cutDraftItem.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cacheBitmap);
        cutDraftItem.draw(canvas);
        Paint paint = new Paint();
        float dash = TOOLS.dip2px(context, 1f);
        paint.setStrokeWidth(dash);
        paint.setColor(context.getColor(R.color.BTNBG));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(137);
        // Dashed outline, 1 dp wide, with 3 dp dashes and 2 dp gaps at alpha 137 of 255, drawn
        // around the card's edge.
        paint.setPathEffect(new DashPathEffect(new float[]{dash * 3, dash * 2}, 0));
        canvas.drawRect(new Rect(0,0,cutDraftItem.getWidth(),cutDraftItem.getHeight()), paint);
        Activity_draft.previewBitmapCache.put(model.getUuid(), cacheBitmap);
        return cacheBitmap;
    }

    private Matrix computeMatrix(Bitmap bm) {
        CGPoint pos = getPoints().get(0);
        CGPoint rightTop = getPoints().get(1);
        double dx = rightTop.x - pos.x;
        // The angle is negated here and again in postRotate, so the net rotation equals the atan2
        // angle of edge 0→1.
        float rotation = -(float) Math.toDegrees(Math.atan2(rightTop.y - pos.y, dx));
        Matrix matrix = new Matrix();
        matrix.postRotate(-rotation);
        matrix.postTranslate(pos.x, pos.y);
        // widthScale times f equals the edge length over the bitmap width, so the card spans edge
        // 0→1. For example, an unrotated quad 500 wide with a 750 px card gives 500/750, then
        // 500/500 = 1. For a rotated quad the bounding width exceeds the edge, and an f below 1
        // corrects for that.
        float widthScale = getRect().width() / bm.getWidth();
        matrix.postScale(widthScale, widthScale, pos.x, pos.y);
        float f = TOOLS.getDisFrom2Point(pos, rightTop) / getRect().width();
        matrix.postScale(f, f, pos.x, pos.y);
        return matrix;
    }

    public static float getShellSize(float scalePan) {
        return DraftItem.toWorldSize(scalePan);
    }

    public static float getMaxWidth() {
        // Upper limit, in canvas units, on an element's bounding width; transform checks against
        // it.
        return 50000;
    }

    @Override
    public List<CGPoint> getPoints() {
        return points;
    }

    @Override
    public void transform(Matrix matrix, float scalePan) {
        // The matrix is applied to copies first, so the size check can reject it without touching
        // the real corners.
        List<CGPoint> cps = new ArrayList<>();
        for (CGPoint p : points) {
            cps.add(p.copy());
        }
        for (CGPoint p : cps) {
            float[] xy = new float[]{p.x, p.y};
            matrix.mapPoints(xy);
            p.setXY(xy[0], xy[1]);
        }
        float width = DrawGeometry.boundingRect(cps).width();
        // With a shell size of 100, a width of 85 is rejected and 91 passes; 50,005 passes and
        // 50,011 is rejected. A rejected call leaves the corners, the stored data and the caches
        // unchanged.
        if (width + 10f < ModelDraftElement.getShellSize(scalePan)) {
            DataSyncManager.getInstance().showToast(TOOLS.strShowLimit(getTitle(), 5, "") + " 过小", DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        } else if (width - ModelDraftElement.getMaxWidth() > 10f) {
            DataSyncManager.getInstance().showToast(TOOLS.strShowLimit(getTitle(), 5, "") + " 过大", DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        }

        for (CGPoint p : points) {
            float[] xy = new float[]{p.x, p.y};
            matrix.mapPoints(xy);
            p.setXY(xy[0], xy[1]);
        }
        DataSyncManager.getInstance().setParentData(model, getShellUuid(), toPropertyMap(), false);
        refresh();
    }

    @Override
    public void shift(float xPan, float yPan) {
        // Moves every corner with no size check, unlike transform.
        for (CGPoint p : points) {
            p.setXY(p.x + xPan, p.y + yPan);
        }
        DataSyncManager.getInstance().setParentData(getModel(), getShellUuid(), toPropertyMap(), false);
        refresh();
    }

    @Override
    public CGPoint getCenter() {
        if (boundsRect == null) {
            boundsRect = getRect();
        }
        return new CGPoint(boundsRect.centerX(), boundsRect.centerY());
    }

    @Override
    public DraftItem getShell() {
        return shell;
    }

    @Override
    public RectF getRect() {
        // Returns the cached box without recomputing it, so changes made directly to the corners
        // through getPoints show up only after refresh.
        if (boundsRect != null) {
            return boundsRect;
        }
        boundsRect = DrawGeometry.boundingRect(points);
        return boundsRect;
    }

    @Override
    public BoundsRect getBounds() {
        if (this.boundsCache != null) {
            return boundsCache;
        }
        if (this.boundsRect == null) {
            this.boundsRect = getRect();
        }
        // BoundsRect takes left, top, width and height, not right and bottom.
        this.boundsCache = new BoundsRect(boundsRect.left, boundsRect.top, boundsRect.width(), boundsRect.height());
        return this.boundsCache;
    }

    @Override
    public String getTitle() {
        return model.getTitle();
    }

    @Override
    public void setTitle(String title) {
        // The title always follows the linked model
    }

    @Override
    public void refresh() {
        // The order matters: computeMatrix needs both the new bitmap and the bounds rebuilt above.
        boundsRect = DrawGeometry.boundingRect(points);
        boundsCache = new BoundsRect(boundsRect.left, boundsRect.top, boundsRect.width(), boundsRect.height());
        this.path = DrawGeometry.pointsToPath(points);
        this.path.close();
        this.cacheBitmap = renderBitmap();
        this.cacheMatrix = computeMatrix(cacheBitmap);
        dirty = false;
    }

    @Override
    public ModelDraftElement withShell(DraftItem shell) {
        // The copy goes through the creating constructor with an identity matrix and scalePan 0.
        // That gives it a new key and saves a square under it; the copy's corners are then
        // overwritten with this element's corners.
        ModelDraftElement dup = new ModelDraftElement(context, shell, model, parentUuid, getCenter(), new Matrix(), 0);
        for (int i = 0; i < getPoints().size(); i++) {
            CGPoint p = getPoints().get(i);
            dup.getPoints().get(i).setXY(p.x, p.y);
        }
        // The copied corners were set directly, so refresh must rebuild the copy's bounds, path,
        // card and matrix.
        dup.refresh();
        return dup;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public Map<String, String> toPropertyMap() {
        Map<String, String> map = new HashMap<>();
        // Inverse of the loading constructor: the corners go under KEY_POINTS as Base64 and
        // parentUuid goes under KEY_COLOR.
        String points = DrawGeometry.encodePointsToBase64(this.points);
        map.put(DraftItem.KEY_POINTS, points);
        map.put(DraftItem.KEY_COLOR, parentUuid);
        return map;
    }

    public basicModel getModel() {
        return model;
    }

    public void setModel(basicModel model) {
        this.model = model;
    }

    public String getShellUuid() {
        return shellUuid;
    }

    public float getRotation() {
        CGPoint pos = getPoints().get(0); // 0 1 右上
        CGPoint rightTop = getPoints().get(1); // 0 1 右上
        double dx = rightTop.x - pos.x;
        // Same angle as in computeMatrix, negated. Corners (0,0) and (0,10) give atan2(10, 0) =
        // 90°, which is returned as -90.
        float rotation = -(float) Math.toDegrees(Math.atan2(rightTop.y - pos.y, dx));
        return rotation;
    }
}
