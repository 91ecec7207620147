/*
 * Fits a least-squares line to a point list in two directions: y as a function of x, and x as a
 * function of y. isStraightLine takes the bounding rectangle of the points and intersects the
 * fitted line with its left and right edges and with its top and bottom edges. It keeps whichever
 * pair of crossings lies farther apart as a reference segment. It then checks every point's
 * distance to that segment against one threshold. All fitting happens in the constructor; the
 * other methods only read the four coefficients.
 */
package app.geometry;

import android.graphics.RectF;
import android.util.Log;

import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineFitter {
    private List<CGPoint> points;
    /**
     * Coefficients of x = xIntercept + xSlope * y, used by xFromY.
     */
    private float xSlope, xIntercept;
    /**
     * Coefficients of y = yIntercept + ySlope * x, used by yFromX.
     */
    private float ySlope, yIntercept;

    /**
     * 采用最小二乘法拟合
     */
    public LineFitter(List<CGPoint> points){

        this.points = points;

        float sumY = 0;
        float sumX = 0;
        float sumXX = 0;
        float sumYY = 0;
        float sumXY = 0;

        int size = this.points.size();


        for (int i = 0; i < size; i++) {
            sumX += this.points.get(i).x;
            sumY += this.points.get(i).y;
            sumXY += this.points.get(i).x * this.points.get(i).y;
            sumXX += this.points.get(i).x * this.points.get(i).x;
            sumYY += this.points.get(i).y * this.points.get(i).y;
        }

        // An empty list divides 0 by 0 here, which makes every coefficient NaN.
        float xbar = sumX / size;
        float ybar = sumY / size;

        // Regression of y on x; for (0,0), (1,1), (2,2) the sums are sumXY=5 and sumXX=5 and both
        // means are 1, so ySlope=(5-3)/(5-3)=1 and yIntercept=0.
        ySlope = (sumXY - size * xbar * ybar) / (sumXX - size * xbar * xbar);
        yIntercept = ybar - ySlope * xbar;

        // Regression of x on y, with the same numerator but a y-spread denominator; when all
        // points share one coordinate, the matching numerator and denominator can both be zero,
        // which gives a NaN slope.
        xSlope = (sumXY - size * xbar * ybar) / (sumYY - size * ybar * ybar);
        xIntercept = xbar - xSlope * ybar;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 计算一个点到线段p1p2的距离
     */
    private double pointToSegmentDistance(CGPoint p1, CGPoint p2, CGPoint point) {
        //2个端点之间的距离
        final double a = distance(p1.x, p1.y, p2.x, p2.y);
        //点与端点1的距离
        final double b = distance(p1.x, p1.y, point.x, point.y);
        //点与端点2的距离
        final double c = distance(p2.x, p2.y, point.x, point.y);

        final double d;
        // Exact floating-point equality, so a point only slightly off the segment falls through to
        // the later cases.
        if (c + b == a) {
            //点在线段上
            d = 0;

            //说明p1p2位置相同?
        } else if (a <= 0.000001) {
            // Endpoints this close count as one point, so the distance is just the distance to p1.
            d = b;

            //该点在端点1之外
        } else if (c * c >= a * a + b * b) {
            // c² ≥ a² + b² means the angle at p1 is right or obtuse, so the nearest point of the
            // segment is p1 itself.
            d = b;

            //该点在端点2之外
        } else if (b * b >= a * a + c * c) {
            // Mirror case: the angle at p2 is right or obtuse, so the nearest point is p2.
            d = c;
        } else {
            // 半周长 Heron（海伦）公式 先根据三角形的三边之长即可求出三角形的面积
            // 点到直线的距离即三角形的高: 面积x2/底边 = 高
            final double p = (a + b + c) / 2;
            // For p1=(0,0), p2=(4,0) and point (2,3): a=4 and b=c≈3.606, so p≈5.606,
            // s=√(5.606·1.606·2·2)≈6, and d=12/4=3.
            final double s = Math.sqrt(p * (p - a) * (p - b) * (p - c));
            d =  s * 2 / a;
        }
        return d;
    }

    /**
     * 拟合直线与矩形左右2条边的交点
     */
    public CGPoint[] leftRightEdges(RectF rectRegion){

        // The y values come from the fitted line, so they can lie outside the rectangle or be NaN.
        float xLeft = rectRegion.left;
        float xRight = rectRegion.right;
        CGPoint leftPoint = new CGPoint(xLeft, yFromX(xLeft));
        CGPoint rightPoint = new CGPoint(xRight, yFromX(xRight));
        return new CGPoint[]{leftPoint, rightPoint};
    }

    public CGPoint[] topBottomEdges(RectF rectRegion){

        float yTop = rectRegion.top;
        float yBottom = rectRegion.bottom;
        CGPoint topPoint = new CGPoint(xFromY(yTop), yTop);
        CGPoint bottomPoint = new CGPoint(xFromY(yBottom), yBottom);
        return new CGPoint[]{topPoint, bottomPoint};
    }

    /**
     * 判断一条线段是否接近直线
     * @param value 判断阈值
     */
    public Boolean isStraightLine(float value){

        List<CGPoint> pxRectEdge = new ArrayList<>();
        RectF pointsRectangle = DrawGeometry.boundingRect(this.points);

        CGPoint[] leftRightPoints = this.leftRightEdges(pointsRectangle);
        // Length of the fitted line between the rectangle's left and right edges; it is NaN when
        // ySlope is NaN.
        float lineLength = TOOLS.getDisFrom2Point(leftRightPoints[0], leftRightPoints[1]);
        CGPoint[] topBottomPoints = this.topBottomEdges(pointsRectangle);
        // A NaN length counts as too small, so a set that is small or NaN in both directions is
        // treated as a point and returns false.
        float selectedHeight = TOOLS.getDisFrom2Point(topBottomPoints[0], topBottomPoints[1]);
        // 选中的区域大小判断
        if((Float.isNaN(lineLength) || lineLength < value)
                && (Float.isNaN(selectedHeight) || selectedHeight < value)){
            Log.d("sketchlog","包围提示------------ << 所选元素为过小,视作一个点!>> ");
            return false;
        }else{
            pxRectEdge = Arrays.asList(topBottomPoints);
            // Uses the top and bottom crossings by default and switches to the left and right ones
            // when the height is NaN or shorter; a NaN lineLength fails the comparison and keeps
            // the top and bottom pair.
            if(Float.isNaN(selectedHeight) || lineLength > selectedHeight){
                pxRectEdge = Arrays.asList(leftRightPoints);
            }
        }
        Boolean straightLine = true;

        CGPoint p1 = pxRectEdge.get(0);
        CGPoint p2 = pxRectEdge.get(1);

        for(CGPoint singleP:points){
            double tempValue = this.pointToSegmentDistance(p1, p2, singleP);
            // 任意一个点到线段的距离大于阈值，就不是直线
            if(tempValue > value) {
                straightLine = false;
                break;
            }

        }

        if(straightLine){
            Log.d("sketchlog","包围提示------------ 所选元素为直线,返回直直线包围");
        }else{
            Log.d("sketchlog","包围提示------------ 非直线");
        }
        return straightLine;
    }


    /***
     *按照x的值，返回y的值
     */
    public float yFromX(float x){
        return yIntercept + ySlope * x;
    }

    /***
     *按照y的值，返回x的值
     */
    public float xFromY(float y){
        return xIntercept + xSlope * y;
    }
}
