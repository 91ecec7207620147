/*
 * Computes the convex hull of a point list by gift wrapping. The static convexHull removes
 * duplicate points first. The constructor then picks the lowest point as the start and records it.
 * computeHull repeatedly asks findNextIndex for the point whose direction from the current point
 * has the smallest pseudo-angle not below the previous edge's angle, and appends it. The walk
 * stops when findNextIndex returns the start index. lastAngle carries the sweep direction from one
 * findNextIndex call to the next, so the wrap only turns one way, and the returned points are new
 * CGPoint objects.
 */
package app.geometry;

import android.util.Log;

import com.cyvivan.apk.utils.CGPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ConvexHull {
    /**
     * Input points; convexHull passes a list without duplicates, and indexes in hullIndices refer
     * to this list.
     */
    private List<CGPoint> points;
    /**
     * Parallel to hull: the same hull vertices in walk order, stored as indexes into points.
     */
    private List<Integer> hullIndices;
    private List<CGPoint> hull;
    /**
     * Start index; computeHull stops as soon as findNextIndex returns this value again.
     */
    private int currentIndex;

    /**
     * 检查主线和点之间的角度，在4象限的x，y轴上
     * 相当于利用正切函数的几何意义来对2条线的角度大小进行比较
     * 也就是Math.atan(y/x)
     * 得到一个0-4的数值，是一个近似角度，但是比较快
     */
    private double lastAngle = 0;

    /**
     * Exclusive upper bound of pseudoAngle, used as the initial best angle so that any direction
     * qualifies.
     */
    private static final int ANGLE_LIMIT = 4;

    public ConvexHull() {}

    public ConvexHull(List<CGPoint> list){
        this.hull = new LinkedList<>();
        this.hullIndices = new LinkedList<>();
        this.points = list;
        // An empty list leaves index 0, and points.get(0) in addToHull then throws.
        this.currentIndex = findLowestIndex(list);
        addToHull(currentIndex);
    }

    private void addToHull(int pointIndex){
        this.hullIndices.add(pointIndex);
        this.hull.add(points.get(pointIndex));
    }

    /**
     * 去重后计算凸包
     */
    public static List<CGPoint> convexHull(List<CGPoint> list) {

        // distinct() compares with CGPoint's equals, so only points equal by that method are
        // merged.
        List<CGPoint> processed = list.stream().distinct().collect(Collectors.toList());
        ConvexHull convexHull = new ConvexHull(processed);
        return convexHull.computeHull();
    }

    /***
     * 查找y坐标最小的点，如果y坐标相同，则取x
     */
    private int findLowestIndex(List<CGPoint> points){
        int index = 0;
        for (int i = 1; i < points.size(); i++){
            // Lowest y wins, and ties go to the smaller x; for (3,1), (1,1), (2,5) the start is
            // (1,1).
            if(points.get(i).getY() < points.get(index).getY()
                    || (points.get(i).getY() == points.get(index).getY()
                    && points.get(i).getX() < points.get(index).getX())){
                index = i;
            }
        }
        return index;
    }

    /***
    * 为当前索引的点查找下一个点的索引
    **/
    private int findNextIndex(int currentIndex){
        // With a single point every i is skipped, so maxIndex stays 0, which equals the start, and
        // computeHull stops after one vertex.
        double angle = ANGLE_LIMIT;
        int maxIndex = 0;
        for(int i = 0; i < points.size(); i++){
            if(i == currentIndex){continue;}
            double rx = points.get(i).getX() - points.get(currentIndex).getX();
            double ry = points.get(i).getY() - points.get(currentIndex).getY();
            if(rx == 0 && ry == 0){ continue;}
            double newAngle = pseudoAngle(rx, ry);
            // A candidate must not turn back past the previous edge's angle and must beat the best
            // angle found so far; the first point in a direction wins unless a tie below replaces
            // it.
            if(newAngle >= lastAngle && newAngle < angle){
                maxIndex =  i;
                angle = newAngle;
            // 如果2点的方位重合，则取2点中距离原点更远的那个
            }else if(newAngle == angle && (Math.abs(points.get(i).getX() - points.get(currentIndex).getX())
                    > Math.abs(points.get(maxIndex).getX() - points.get(currentIndex).getX())
                    || Math.abs(points.get(i).getY() - points.get(currentIndex).getY()) > Math.abs(points.get(maxIndex).getY() - points.get(currentIndex).getY()))){
                maxIndex = i;
            }
        }
        // Saved so the next call only accepts directions at or beyond this edge.
        lastAngle = angle;
        return maxIndex;
    }

    /**
     * 伪象限转换的角度是无重复及排序的，方位顺时针
     * **/
    private double pseudoAngle(double x, double y){

        // Maps a nonzero vector to [0,4) in a way that rises steadily with its direction angle
        // from +x toward +y, with one unit per quadrant; (1,1) gives 0.5, (-1,1) gives 1.5,
        // (-1,-1) gives 2 + (-1)/(-2) = 2.5, and (1,-1) gives 3.5.
        if(x > 0 && y >= 0){
            return y / (x + y); //0~1
        }else if(x <= 0 && y > 0){
            return 1 + (Math.abs(x) / (Math.abs(x) + y)); //1~2
        }else if(x < 0 && y <= 0){
            return 2 + (y / (x + y)); //2~3
        }else if(x >= 0 && y < 0){
            return 3 + (x / (Math.abs(y) + x));//3~4
        }else{
            Log.e("sketchlog", "坐标有重复");
            throw new Error("坐标有重复" + x + y);
        }
    }

    /**
     * 返回凸包上各点的副本
     */
    private List<CGPoint> copyHull(){
        Iterator<CGPoint> it = hull.iterator();
        List<CGPoint> result = new ArrayList<>();
        while (it.hasNext()){
            CGPoint point = it.next();
            result.add(new CGPoint(point.getX(), point.getY()));
        }
        return result;
    }

    public List<CGPoint> computeHull(){
        int nextIndex = currentIndex;
        while (true){
            nextIndex = findNextIndex(nextIndex);
            if(nextIndex != currentIndex){
                addToHull(nextIndex);
            }else{
                break;
            }
        }
        // Returns copies, so callers cannot change the points held in hull.
        return copyHull();
    }
}
