/*
 * Turns a segment into a rectangle of a given total width. The segment is lengthened by half the
 * width at each end, then offset sideways by half the width on both sides, and the four corners
 * are returned. createLineRectangle changes the caller's start and end points through setXY before
 * buildCorners reads them.
 */
package app.geometry;

import com.cyvivan.apk.utils.CGPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineThickener {



    /**
     * 给出一个直径长度，在一根线段的两侧精确扩展，计算出个矩形
     * @param lineThickness 宽度, 总的宽度
     */
    public static List<CGPoint> createLineRectangle(CGPoint startPoint, CGPoint endPoint, float lineThickness) {
        //计算线段向量及其缩放到宽度一半的向量
        CGPoint vector = new CGPoint(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
        // Scales the direction vector to length lineThickness/2; start (0,0), end (10,0) and width
        // 4 give r=0.2 and a shift of (2,0), so the ends become (-2,0) and (12,0). Coincident
        // endpoints give a non-finite r and NaN coordinates.
        float r = (float) (lineThickness / 2 / Math.sqrt(vector.x * vector.x + vector.y * vector.y));
        CGPoint vectorUnit = new CGPoint(vector.x * r, vector.y * r);

        // 向量均向外侧移动
        endPoint.setXY(endPoint.x + vectorUnit.x, endPoint.y + vectorUnit.y);
        startPoint.setXY(startPoint.x - vectorUnit.x, startPoint.y - vectorUnit.y);

        return buildCorners(startPoint, endPoint, lineThickness);

    }

    private static List<CGPoint> buildCorners(CGPoint startPoint, CGPoint endPoint, float lineThickness) {
        // 求出长度为宽度一半的法向量
        CGPoint vector = new CGPoint(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
        float r = (float) (lineThickness / 2 / Math.sqrt(vector.x * vector.x + vector.y * vector.y));
        // (vy, -vx) is perpendicular to the segment; continuing the example, the vector is (14,0)
        // and r=2/14, so the normal is (0,-2).
        CGPoint vectorUnitNormal = new CGPoint(vector.y * r, -vector.x * r);

        // 延法方向平移到4端点
        CGPoint topLeftPoint = new CGPoint(startPoint.x - vectorUnitNormal.x, startPoint.y - vectorUnitNormal.y);
        // In the example the corners come out as (-2,2), (-2,-2), (12,-2) and (12,2).
        CGPoint bottomLeftPoint = new CGPoint(startPoint.x + vectorUnitNormal.x, startPoint.y + vectorUnitNormal.y);
        CGPoint bottomRightPoint = new CGPoint(endPoint.x + vectorUnitNormal.x, endPoint.y + vectorUnitNormal.y);
        CGPoint topRightPoint = new CGPoint(endPoint.x - vectorUnitNormal.x, endPoint.y - vectorUnitNormal.y);
        // 顺时针存储4个点
        //Arrays.asList 后如果直接修改会抛出 UnsupportedOperateException 错误
        //必须加ArrayList 转换
        List<CGPoint> pointArr = new ArrayList<>(
                Arrays.asList(topLeftPoint, bottomLeftPoint, bottomRightPoint, topRightPoint));
        return pointArr;
    }
}
