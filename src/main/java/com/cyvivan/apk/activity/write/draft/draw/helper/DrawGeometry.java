package com.cyvivan.apk.activity.write.draft.draw.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers of the draft canvas: point-list geometry (bounds, paths, hit tests, angles), the
 * point and text packing used in book_drafts rows (polyline + Base64, GZIP + Base64), the
 * overlay-segment stamps for DraftGLFrontView, the saved view matrix, and the preview bitmaps
 * kept under dataDir + DraftToolSettings.previewCacheDir.
 *
 * <p>It names no class of the canvas itself (DraftElement, DraftSurfaceView, DraftToolSettings),
 * so DataSyncManager, which packs stroke data with it, compiles without the canvas: hit tests take
 * the element's points and the preview helpers take the capture scope as any enum.
 */
public class DrawGeometry {

    private static final String TAG = "DrawGeometry";
    /** Same folder as DraftToolSettings.previewCacheDir. */
    private static final String PREVIEW_CACHE_DIR = "/cache_draft_preview/";
    /** Decimal places kept for world coordinates in a packed point list. */
    private static final int POINT_PRECISION = 2;

    // ------------------------------------------------ bounds and paths ------------------------------------------------

    /** Smallest axis-aligned rect holding every point; an empty or null list gives an empty rect at 0,0. */
    public static RectF boundingRect(List<CGPoint> points) {
        if (points == null || points.isEmpty()) {
            return new RectF();
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (CGPoint p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new RectF(left, top, right, bottom);
    }

    /** Straight lines through the points in order, left open; callers close it when they need an outline. */
    public static Path pointsToPath(List<CGPoint> points) {
        Path path = new Path();
        if (points == null || points.isEmpty()) {
            return path;
        }
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        return path;
    }

    /**
     * The stroke line, rounded by {@code level} passes of corner cutting (each pass replaces every
     * inner corner by points at 1/4 and 3/4 of its two edges; the ends stay). Level 0 is the plain
     * polyline. A single point gives a zero-length line, which a round cap draws as a dot.
     */
    public static Path smoothCurvePath(List<CGPoint> points, int level) {
        Path path = new Path();
        if (points == null || points.isEmpty()) {
            return path;
        }
        if (points.size() == 1) {
            path.moveTo(points.get(0).x, points.get(0).y);
            path.lineTo(points.get(0).x, points.get(0).y);
            return path;
        }
        List<CGPoint> pts = points;
        for (int pass = 0; pass < level && pts.size() > 2; pass++) {
            List<CGPoint> next = new ArrayList<>(pts.size() * 2);
            next.add(pts.get(0));
            for (int i = 0; i < pts.size() - 1; i++) {
                CGPoint a = pts.get(i);
                CGPoint b = pts.get(i + 1);
                if (i > 0) {
                    next.add(new CGPoint(0.75f * a.x + 0.25f * b.x, 0.75f * a.y + 0.25f * b.y));
                }
                if (i < pts.size() - 2) {
                    next.add(new CGPoint(0.25f * a.x + 0.75f * b.x, 0.25f * a.y + 0.75f * b.y));
                }
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
        }
        return pointsToPath(pts);
    }

    /** Bounds of the path grown on every side by width, so a stroke of that width lies inside. */
    public static RectF expandedPathBounds(Path path, float width) {
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        rect.inset(-width, -width);
        return rect;
    }

    /** The integer rect that covers rect (edges rounded outwards). */
    public static Rect toRect(RectF rect) {
        Rect r = new Rect();
        rect.roundOut(r);
        return r;
    }

    /** Corners in the order top-left, top-right, bottom-right, bottom-left. */
    public static List<CGPoint> rectCornersToPoints(RectF rect) {
        List<CGPoint> points = new ArrayList<>();
        points.add(new CGPoint(rect.left, rect.top));
        points.add(new CGPoint(rect.right, rect.top));
        points.add(new CGPoint(rect.right, rect.bottom));
        points.add(new CGPoint(rect.left, rect.bottom));
        return points;
    }

    // ------------------------------------------------ angles ------------------------------------------------

    /**
     * Direction of point as seen from pivot, in degrees counter-clockwise from straight up on the
     * screen (y grows downwards): above is 0, left 90, below 180, right -90.
     */
    public static float vectorAngle(CGPoint point, CGPoint pivot) {
        double screenAngle = Math.toDegrees(Math.atan2(point.y - pivot.y, point.x - pivot.x));
        return (float) (-screenAngle - 90);
    }

    /** The point at distance from origin in direction angle (degrees clockwise from +x on the screen). */
    public static CGPoint offsetPointPolar(CGPoint origin, float distance, float angle) {
        double rad = Math.toRadians(angle);
        return new CGPoint((float) (origin.x + distance * Math.cos(rad)), (float) (origin.y + distance * Math.sin(rad)));
    }

    // ------------------------------------------------ hit tests ------------------------------------------------

    /** Even-odd ray test; a polygon of fewer than three points holds nothing. */
    public static boolean isPointInPolygon(List<CGPoint> polygon, CGPoint point) {
        if (polygon == null || polygon.size() < 3 || point == null) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            CGPoint a = polygon.get(i);
            CGPoint b = polygon.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Whether an element's line (its points) meets the closed polygon whose bounds are rect: one of
     * its points lies inside the polygon, or one of its segments crosses a polygon edge. A line
     * whose bounds miss rect never does.
     */
    public static boolean anyStrokeIntersects(List<CGPoint> points, RectF rect, List<CGPoint> polygon) {
        if (points == null || points.isEmpty() || polygon == null || polygon.size() < 2) {
            return false;
        }
        RectF bounds = boundingRect(points);
        if (!RectF.intersects(bounds, rect) && !rect.contains(bounds.left, bounds.top)) {
            return false;
        }
        for (CGPoint p : points) {
            if (rect.contains(p.x, p.y) && isPointInPolygon(polygon, p)) {
                return true;
            }
        }
        for (int i = 1; i < points.size(); i++) {
            CGPoint a = points.get(i - 1);
            CGPoint b = points.get(i);
            for (int k = 0, j = polygon.size() - 1; k < polygon.size(); j = k++) {
                if (segmentsCross(a, b, polygon.get(j), polygon.get(k))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentsCross(CGPoint p1, CGPoint p2, CGPoint q1, CGPoint q2) {
        float d1 = cross(q1, q2, p1);
        float d2 = cross(q1, q2, p2);
        float d3 = cross(p1, p2, q1);
        float d4 = cross(p1, p2, q2);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
    }

    private static float cross(CGPoint o, CGPoint a, CGPoint b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    // ------------------------------------------------ overlay segments ------------------------------------------------

    /**
     * Stamp positions (x, y pairs) from one screen point to the next for the pen overlay, spaced a
     * quarter of the width apart so round stamps of that width join into a line.
     */
    public static float[] penSegment(CGPoint from, CGPoint to, float width) {
        return stamps(from, to, Math.max(1f, width / 4f));
    }

    /** Stamp positions for the lasso line: a dotted line with dots three widths apart. */
    public static float[] selectorSegment(CGPoint from, CGPoint to, float width) {
        return stamps(from, to, Math.max(1f, width * 3f));
    }

    private static float[] stamps(CGPoint from, CGPoint to, float step) {
        float length = TOOLS.getDisFrom2Point(from, to);
        int n = (int) Math.floor(length / step) + 1;
        float[] xy = new float[(n + 1) * 2];
        for (int i = 0; i < n; i++) {
            float t = length == 0 ? 0 : i * step / length;
            xy[i * 2] = from.x + (to.x - from.x) * t;
            xy[i * 2 + 1] = from.y + (to.y - from.y) * t;
        }
        xy[n * 2] = to.x;
        xy[n * 2 + 1] = to.y;
        return xy;
    }

    // ------------------------------------------------ view matrix ------------------------------------------------

    /** The nine matrix values joined by ","; parseMatrix reads it back. */
    public static String matrixToString(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** A matrix from matrixToString's text, or null when the text does not hold nine numbers. */
    public static Matrix parseMatrix(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] parts = str.split(",");
        if (parts.length != 9) {
            return null;
        }
        float[] values = new float[9];
        try {
            for (int i = 0; i < 9; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /** True for a missing matrix, one holding NaN or infinity, or one that cannot be inverted. */
    public static boolean isInvalidMatrix(Matrix matrix) {
        if (matrix == null) {
            return true;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        for (float v : values) {
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                return true;
            }
        }
        return !matrix.invert(new Matrix());
    }

    // ------------------------------------------------ packing ------------------------------------------------

    /** Polyline text of the points (two decimals kept), Base64 so it can sit inside a JSON string. */
    public static String encodePointsToBase64(List<CGPoint> points) {
        if (points == null || points.isEmpty()) {
            return "";
        }
        String polyline = new PolylineCodec(POINT_PRECISION).encode(points);
        return Base64.encodeToString(polyline.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    /** The points packed by encodePointsToBase64, in a new modifiable list; empty text gives none. */
    public static List<CGPoint> decodePoints(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return new ArrayList<>();
        }
        String polyline = new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.US_ASCII);
        return new PolylineCodec(POINT_PRECISION).decode(polyline);
    }

    /** GZIP + Base64 of the text for sending (stroke_data, other_data, json_data); null and "" stay as they are. */
    public static String zipToBase64(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        return TOOLS.zipBase64Str(str);
    }

    /** Reverse of zipToBase64; null and "" stay as they are. */
    public static String unzipFromBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return base64;
        }
        return TOOLS.unzipBase64Str(base64);
    }

    /** Writes text (UTF-8) as the single entry of a new zip file at zipPath, named after the file. */
    public static void writeZipText(String text, String zipPath) {
        File file = new File(zipPath);
        String entryName = file.getName().replaceAll("\\.zip$", "") + ".json";
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        } catch (IOException e) {
            Log.e(TAG, "writeZipText " + zipPath, e);
            file.delete();
        }
    }

    // ------------------------------------------------ names ------------------------------------------------

    /** A new name that starts with base and differs from every earlier one: base + "_" + 8 random hex digits. */
    public static String nextUniqueName(String base) {
        return base + "_" + TOOLS.createNewUUID().replace("-", "").substring(0, 8);
    }

    // ------------------------------------------------ previews ------------------------------------------------

    /**
     * The plain-text preview that the rich-text page stores for a document (setting
     * "ysxz_draft_rt_preview_text::" + uuid, JSON {"text", "updatedAt"}); "" when there is none.
     */
    public static String loadDraftPreviewText(String rtUuid) {
        if (TextUtils.isEmpty(rtUuid)) {
            return "";
        }
        Object stored = DataSyncManager.getInstance().getSpValue("ysxz_draft_rt_preview_text::" + rtUuid, "");
        if (!(stored instanceof String) || TextUtils.isEmpty((String) stored)) {
            return "";
        }
        try {
            Map map = JSON.parseObject((String) stored, Map.class);
            Object text = map == null ? null : map.get("text");
            return text == null ? "" : text.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The preview file of a draft: dataDir + previewCacheDir + uuid + "_" + scope + extension; scope
     * is a DraftSurfaceView.CaptureScope (NOW_SCREEN: the last view, GLOBAL: the whole canvas).
     */
    private static File previewFile(String uuid, Enum<?> scope, Context context, Bitmap.CompressFormat format) {
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        String dir = context.getApplicationInfo().dataDir + PREVIEW_CACHE_DIR;
        return new File(dir, uuid + "_" + scope.name().toLowerCase() + ext);
    }

    /** The saved preview, or null when none was saved or it cannot be decoded. */
    public static Bitmap loadBitmap(String uuid, Enum<?> scope, Context context, Bitmap.CompressFormat format) {
        File file = previewFile(uuid, scope, context, format);
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        // Mutable, because the canvas draws later changes into a loaded global preview.
        return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Writes the preview (quality 90), replacing an earlier one of the same draft and scope. */
    public static void saveBitmap(String uuid, Enum<?> scope, Bitmap bitmap, Context context, Bitmap.CompressFormat format) {
        File file = previewFile(uuid, scope, context, format);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap " + file, e);
        }
    }
}
