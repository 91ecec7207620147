/*
 * Static helpers for map generation, with no shared state. They cover number statistics, random
 * draws, colour and string formatting, lookups of cells and vertices in a Pack, jittered grid
 * points, and polygon clipping. Every random helper draws from Math.random through randomValue and
 * checks isFixedRandom, which here always returns false, so the fixed 0.25 branches never run.
 * Clipping flows from clipToRect to clipPolygon, which calls regionCode to classify points and
 * clipEdgeIntersection to find where an edge crosses the box.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.graphics.Color;
import android.util.Log;

import com.cyvivan.apk.activity.write.map.mapFun.model.Cells;
import com.cyvivan.apk.activity.write.map.mapFun.model.Grid;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.Pack;
import com.cyvivan.apk.activity.write.map.mapFun.model.Vertices;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MapGeometryUtils {

    /**
     * Scans once and keeps the first index whose value is strictly lower, so ties return the
     * earliest element. An empty list, or one holding only NaN, leaves minIndex at -1 and list.get
     * throws IndexOutOfBoundsException.
     */
    public static Number findMinElement(List<Number> list) {
        double min = Double.POSITIVE_INFINITY;
        int minIndex = -1;
        double current;
        for (int i = 0; i < list.size(); i++) {
            current = list.get(i).doubleValue();
            if (current < min) {
                min = current;
                minIndex = i;
            }
        }
        return list.get(minIndex);
    }

    /**
     * Works like findMinElement with a strict greater-than, so the first of several equal maxima
     * is returned, and an empty list leaves maxIndex at -1 and throws.
     */
    public static Number findMaxElement(List<Number> list) {
        double max = Double.NEGATIVE_INFINITY;
        int maxIndex = -1;
        double current;
        for (int i = 0; i < list.size(); i++) {
            current = list.get(i).doubleValue();
            if (current > max) {
                max = current;
                maxIndex = i;
            }
        }
        return list.get(maxIndex);
    }

    /**
     * Same scan as findMinElement: the earliest of equal minima wins and an empty list throws.
     */
    public static Number findMinElementCopy(List<Number> list) {
        double min = Double.POSITIVE_INFINITY;
        int minIndex = -1;
        double current;
        for (int i = 0; i < list.size(); i++) {
            current = list.get(i).doubleValue();
            if (current < min) {
                min = current;
                minIndex = i;
            }
        }
        return list.get(minIndex);
    }

    /**
     * The power is 10^0 = 1, so this is Math.round(i) returned as a double, with halves rounded
     * up: 2.5 gives 3.0 and -2.5 gives -2.0.
     */
    public static double roundToInt(double i) {
        double power = Math.pow(10.0, 0.0);
        return Math.round(i * power) / power;
    }

    /**
     * Scales by 10^p, rounds and scales back: roundToDecimals(3.14159, 2) computes round(314.159)
     * = 314, then 314 / 100 = 3.14.
     */
    public static double roundToDecimals(double i, long p) {
        double power = Math.pow(10.0, p);
        return Math.round(i * power) / power;
    }

    /**
     * Any parse failure, including a null argument, falls into the catch and yields 0.0.
     */
    public static double parseDoubleOrZero(String number) {
        try {
            return Double.parseDouble(number);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Always false, so every caller takes its Math.random branch.
     */
    public static boolean isFixedRandom() {
        return false;
    }

    public static double randomValue() {
        return Math.random();
    }

    public static double nextRandom() {
        return randomValue();
    }

    /**
     * Delegates with min 0, so an integer max gives 0..max inclusive.
     */
    public static long randomIntUpTo(double max) {
        return randomIntInRange(0, max);
    }

    /**
     * Both bounds are inclusive: for min 2 and max 5, randomValue() * 4 + 2 lies in [2, 6), and
     * floor gives 2, 3, 4 or 5.
     */
    public static int randomIntInRange(double min, double max) {
        int result = 0;
        if (isFixedRandom()) {
            result = (int) Math.floor(min + 0.25 * (max - min + 1));
        } else {
            result = (int) Math.floor(randomValue() * (max - min + 1) + min);
        }
        return result;
    }

    /**
     * Raises a uniform draw to the power exp before scaling, so exp above 1 skews results toward
     * min. With min 0, max 100, exp 2 and a draw of 0.5, the result is round(100 * 0.25) = 25.
     */
    public static long randomExponentialStep(long min, long max, long exp) {
        if (isFixedRandom()) {
            return Math.round(min + (max - min) * Math.pow(0.25, (double) exp));
        }
        return Math.round(min + (max - min) * Math.pow(randomValue(), (double) exp));
    }

    /**
     * Values at or above 1 and at or below 0 return without drawing, so only probabilities
     * strictly between them consume a random number.
     */
    public static boolean chance(double chance) {
        if (chance >= 1) {
            return true;
        } else if (chance <= 0) {
            return false;
        } else {
            return isFixedRandom() ? 0.25 < chance : randomValue() < chance;
        }
    }

    /**
     * Keeps only red, green and blue, dropping alpha, and prints each as two lowercase hex digits
     * after "0x": red 10, green 255, blue 0 gives "0x0aff00".
     */
    public static String toHexColor(int x) {
        StringBuffer stringBuffer = new StringBuffer();
        String red = Integer.toHexString(Color.red(x));
        String green = Integer.toHexString(Color.green(x));
        String blue = Integer.toHexString(Color.blue(x));
        // Integer.toHexString gives one digit for values below 16, so a zero is prefixed to keep
        // each channel two characters wide.
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;
        stringBuffer.append("0x");
        stringBuffer.append(red);
        stringBuffer.append(green);
        stringBuffer.append(blue);
        return stringBuffer.toString();
    }

    public static int parseColor(String x, float opacity) {
        return Color.parseColor(x);
    }

    /**
     * Builds an opaque random colour with a new Random on each call; toHexColor then discards the
     * alpha of 255.
     */
    public static String randomHexColor() {
        Random random = new Random();
        int x = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        return toHexColor(x);
    }

    public static String getAbbreviation(String name, List<String> ignore) {
        if (ignore == null) {
            ignore = new ArrayList<>();
        }
        return "\u5f00\u53d1\u7528\u7f29\u5199";
    }

    public static double clampPercent(double v) {
        return Math.max(Math.min(v, 100.0), 0.0);
    }


    /**
     * Divides by the list size, so an empty list gives 0.0 / 0, which is NaN.
     */
    public static double average(List<Number> values) {
        double sum = 0;
        int n = values.size();

        for (int i = 0; i < values.size(); i++) {
            sum += values.get(i).doubleValue();
        }

        return sum / n;
    }

    /**
     * Sorts the caller's list in place by float value before picking the middle, so the caller
     * sees its list reordered.
     */
    public static double median(List<Number> values) {
        Collections.sort(values, new Comparator<Number>() {
            @Override
            public int compare(Number left, Number right) {
                return Float.valueOf(((Number) left).floatValue()).compareTo(Float.valueOf(((Number) right).floatValue()));
            }
        });
        // An even size averages the two middle entries: [3, 1, 4, 2] sorts to 1, 2, 3, 4, giving
        // (2 + 3) / 2 = 2.5. An odd size returns the single middle entry.
        return values.size() % 2 == 0 ? (((Number) values.get(values.size() / 2 - 1)).doubleValue() + ((Number) values.get(values.size() / 2)).doubleValue()) / 2.0D : ((Number) values.get(values.size() / 2)).doubleValue();
    }

    /**
     * Midpoint of the edge shared by a cell and its neighbour: the two vertices
     * of the cell that also touch the neighbour.
     */
    public static CGPoint_D getEdgeMidpoint(long cellIndex, long neighborIndex, Pack pack) {
        Cells cells = pack.cells;
        Vertices vertices = pack.vertices;
        List<Number> shared = new ArrayList<>();
        // cells.v lists the vertex indices of each cell, and vertices.c lists the cells around
        // each vertex. A vertex is shared when the neighbour appears in its cell list.
        for (Number vertex : cells.v.get((int) cellIndex)) {
            int vertexIndex = vertex.intValue();
            boolean touchesNeighbor = false;
            for (Number adjacentCell : vertices.c.get(vertexIndex)) {
                if (adjacentCell.longValue() == neighborIndex) {
                    touchesNeighbor = true;
                    break;
                }
            }
            if (touchesNeighbor) {
                shared.add(Integer.valueOf(vertexIndex));
            }
        }
        // At least two shared vertices are required, or get(1) throws. Only the first two are
        // used, and their [x, y] entries in vertices.p are averaged.
        double x1 = vertices.p.get(shared.get(0).intValue()).get(0).doubleValue();
        double y1 = vertices.p.get(shared.get(0).intValue()).get(1).doubleValue();
        double x2 = vertices.p.get(shared.get(1).intValue()).get(0).doubleValue();
        double y2 = vertices.p.get(shared.get(1).intValue()).get(1).doubleValue();
        return new CGPoint_D((x1 + x2) / 2.0, (y1 + y2) / 2.0);
    }

    /**
     * Resolves each vertex index of the cell to its coordinate list in vertices.p. The returned
     * entries are those same lists, so changing one changes the Pack.
     */
    public static List<List<Number>> getCellVertices(int cellIndex, Pack pack) {
        Cells cells = pack.cells;
        Vertices vertices = pack.vertices;
        List<List<Number>> points = new ArrayList<>();
        for (Number vertexIndex : cells.v.get(cellIndex)) {
            List<Number> point = vertices.p.get(vertexIndex.intValue());
            points.add(point);
        }
        return points;
    }

    /**
     * A cell counts as high when its height in cells.h is 20 or more.
     */
    public static Boolean isHighCell(int i, Pack pack) {
        Double height = pack.cells.h.get(i).doubleValue();
        return height >= 20;
    }

    /**
     * Tries int, then float, then double parsing, and returns false as soon as one succeeds. It
     * returns true only when all three fail.
     */
    public static boolean isNonNumeric(String num) {
        boolean flag = true;

        try {
            Integer.parseInt(num);
            flag = false;
        } catch (Exception ex) {
            flag = true;
        }

        if (flag) {
            try {
                Float.parseFloat(num);
                flag = false;
            } catch (Exception ex) {
                flag = true;
            }
        }

        if (flag) {
            try {
                Double.parseDouble(num);
                flag = false;
            } catch (Exception ex) {
                flag = true;
            }
        }

        return flag;
    }


    /**
     * A numeric string is rounded probabilistically. Any other string is read as a "min-max" range
     * and resolved to a random integer within it.
     */
    public static int parseNumberOrRange(String string) {
        boolean nonNumber = isNonNumeric(string);
        if (nonNumber == false) {
            int base = 0;
            float decimal = 0;
            try {
                base = (int) Math.floor(Float.parseFloat(string));
            } catch (Exception e) {
            }
            try {
                decimal = Float.parseFloat(string);
            } catch (Exception e) {
            }
            // Rounds up with a probability equal to the fractional part: "2.3" gives base 2, then
            // chance(0.3) adds 1 about 30% of the time.
            base += TOOLS.b2i(chance(decimal - base));
            return base;
        }
        int a = 1;
        // A leading "-" sets a = -1. For "-3-5", the sign is stripped to give "3-5", which splits
        // into 3 and 5, so the draw lies in -3..5.
        String s = string.substring(0, 1);
        if (s.equals("-")){
            a = -1;
        }
        // drop a leading sign so the range splits on the separator only
        if (isNonNumeric(s)) {
            string = string.substring(1);
        }

        String[] array = null;
        if (string.contains("-")) {
            array = string.split("-");
        }
        if (array == null) {
            Log.d("hantu", "Cannot parse the number. Check the format %@" + string);
            return 0;
        }
        // Only the first two pieces are read. Each must parse as an int, otherwise
        // NumberFormatException propagates.
        int min = Integer.parseInt(array[0]);
        int max = Integer.parseInt(array[1]);
        int a1 = a * min;
        int range = randomIntInRange(a1, max);
        // A negative draw is logged and replaced by 0, so a signed range such as -3..5 returns 0
        // whenever the draw falls below zero.
        if (range < 0) {
            Log.d("hantu", "Cannot parse the number. Check the format %@" + string);
            return 0;
        }
        return range;
    }


    /**
     * Flattens the point lists into one comma-separated string with no grouping: [[1, 2], [3, 4]]
     * becomes "1,2,3,4".
     */
    public static String joinPointList(List<List<Number>> array){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            List<Number> item = array.get(i);
            for (int j = 0; j < item.size(); j++) {
                builder.append(item.get(j));
                if (j < item.size() - 1) {
                    builder.append(',');
                }
            }
            if (i < array.size() - 1) {
                builder.append(',');
            }
        }
        Log.d("hantu", builder.toString());
        return builder.toString();
    }

    /**
     * Joins the numbers with commas and no trailing separator, and logs the result before
     * returning it.
     */
    public static String joinNumberList(List<Number> array){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            builder.append(array.get(i));
            if (i < array.size() - 1) {
                builder.append(",");
            }
        }
        Log.d("hantu", builder.toString());
        return builder.toString();
    }

    /**
     * Emits multiples of step starting at start * step and stops at the first one that is at least
     * end: start 1, end 10, step 3 gives 3, 6, 9.
     */
    public static List<Number> createSequence(long start, long end, long step) {
        List<Number> result = new ArrayList<>();
        long i = start;
        while (true) {
            long v = i * step;
            if (v >= end) {
                break;
            }
            result.add(v);
            i++;
        }
        return result;
    }

    /**
     * Returns the Integers 0 through length - 1. A length of zero or less gives an empty list.
     */
    public static List<Number> createIndexList(long length) {
        List<Number> array = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            array.add(i);
        }
        return array;
    }

    /**
     * Every slot holds the same value reference.
     */
    public static List<Number> createFilledList(long length, Number value) {
        List<Number> array = new ArrayList<>();
        for (long index = 0; index < length; index++) {
            array.add(value);
        }
        return array;
    }

    public static List<Number> createFilledListCopy(long length, Number value) {
        List<Number> array = new ArrayList<>();
        for (long index = 0; index < length; index++) {
            array.add(value);
        }
        return array;
    }

    public static List<Number> createFilledListAlt(long length, Number value) {
        List<Number> array = new ArrayList<>();
        for (long index = 0; index < length; index++) {
            array.add(value);
        }
        return array;
    }

    /**
     * Marks each element key whose third column parses to a non-zero int, keyed by the second
     * column. A non-integer third column throws NumberFormatException.
     */
    public static Map getElementKeyMap() {
        Map map = new HashMap();
        List<List<String>> elementKey = MapElement.getElementKey();
        for (List<String> item: elementKey){
            int start = Integer.parseInt(item.get(2));
            if (start != 0){
                map.put(item.get(1), "YES");
            }
        }
        return map;
    }




    public static double sumNonZero(List<Number> list, Object x) {
        long length = list.size();
        double sum = 0;
        if (x == null) {
            for (int i = 0; i < length; i++) {
                Double r = list.get(i).doubleValue();
                if (r != 0) {
                    sum += r;
                }
            }
        } else {
            // with a non-null argument nothing is summed
            for (int i = 0; i < length; i++) {
            }
        }
        return sum;
    }

    /**
     * The twelve fixed colours come first. Lengths above twelve append random hex colours, which
     * use the "0x" form instead of "#".
     */
    public static List<String> getPalette(int length) {
        List<String> d3Scheme = new ArrayList<>(Arrays.asList("#dababf", "#fb8072", "#80b1d3", "#fdb462", "#b3de69", "#fccde5", "#c6b9c1", "#bc80bd", "#ccebc5", "#ffed6f", "#8dd3c7", "#eb8de7"));
        if (length > 12) {
            for (long i = 0; i < length - 12; i++) {
                d3Scheme.add(randomHexColor());
            }
            return d3Scheme;
        } else {
            // subList returns a view backed by the freshly built list. A negative length, or any
            // length while it is not above twelve, must fit within 0..12 or subList throws.
            return d3Scheme.subList(0, length);
        }
    }

    /**
     * The value named gridX is the row, taken from y, and gridY is the column, taken from x. Both
     * are clamped to the last index. With spacing 10, cellsX 5, cellsY 4 and the point (23, 37),
     * the row is min(3.7, 3) = 3, the column floors to 2, and the index is 3 * 5 + 2 = 17.
     */
    public static int cellIndexAt(int x, int y, Grid grid) {
        double gridX = Math.floor(Math.min(y / grid.spacing, grid.cellsY - 1L));
        long cellsX = grid.cellsX;
        double gridY = Math.floor(Math.min(x / grid.spacing, cellsX - 1L));
        return (int) (gridX * cellsX + gridY);
    }
    /**
     * Lays points at the centres of spacing-sized squares, starting at spacing / 2, and moves each
     * by a random offset of up to 0.9 of that radius on both axes.
     */
    public static List<List<Number>> buildGridPoints(long width, long height, double spacing) {
        List<List<Number>> points = new ArrayList<>();
        double radius = spacing / 2.0;
        // Keeping the jitter below the full radius keeps each point inside its own square, so
        // neighbouring points never swap places. With spacing 10, the offsets stay within ±4.5 of
        // centres 5, 15, 25 and so on.
        float jittered = (float) (0.9 * radius);
        double y = radius;
        while (y < height) {
            for (double x = radius; x < width; x += spacing) {
                // Coordinates are rounded to two decimals and capped at width and height. The
                // lower side cannot go below zero, since radius minus 0.9 of the radius is still
                // positive.
                double xj = Math.min(roundToDecimals(x + jitter(jittered), 2), width);
                double yj = Math.min(roundToDecimals(jitter(jittered) + y, 2), height);
                points.add(new ArrayList(Arrays.asList(new Double[]{xj, yj})));
            }
            y += spacing;
        }
        return points;
    }

    /**
     * Places points on a frame one spacing outside the area. The offset is -spacing rounded, so
     * the top row sits at y = offset and the bottom row at height - offset, with the left and
     * right columns placed the same way.
     */
    public static List<List<Number>> buildGridEdges(long width, long height, double spacing) {
        double offset = roundToInt(-1 * spacing);
        // The count is half the frame length in spacing units, minus one. For width 100 and
        // spacing 10, offset -10 gives ceil(120 / 20) - 1 = 5 points per side.
        double numberX = (long) (Math.ceil((width - 2 * offset) / (spacing * 2)) - 1.0);
        double numberY = (long) (Math.ceil((height - 2 * offset) / (spacing * 2)) - 1.0);
        List<List<Number>> borderPoints = new ArrayList<>();
        for (double i = 0.5; i < numberX; i++) {
            // Starting i at 0.5 centres each point in its slot. In the example above, px =
            // ceil(-10 + 24i) gives 2, 26, 50, 74 and 98.
            long px = (long) Math.ceil(offset + ((i * (width - offset * 2)) / numberX));
            borderPoints.add(new ArrayList<Number>(Arrays.asList(new Number[]{px, offset})));
            borderPoints.add(new ArrayList<Number>(Arrays.asList(new Number[]{px, height - offset * 2 + offset})));
        }
        for (double i = 0.5; i < numberY; i++) {
            long py = (long) Math.ceil(offset + ((i * (height - offset * 2)) / numberY));
            borderPoints.add(new ArrayList<Number>(Arrays.asList(new Number[]{offset, py})));
            borderPoints.add(new ArrayList<Number>(Arrays.asList(new Number[]{width - offset * 2 + offset, py})));
        }
        return borderPoints;
    }

    /**
     * Returns a uniform value in [-jitter, jitter).
     */
    public static double jitter(double jitter) {
        return randomValue() * 2 * jitter - jitter;
    }

    /**
     * The box is [minX, minY, maxX, maxY]. Bit 1 means left of minX, 2 right of maxX, 4 below minY
     * and 8 above maxY. A point inside the box gives 0.
     */
    public static long regionCode(List<Number> p, List<Number> box) {
        long outcode = 0;
        if (p.get(0).doubleValue() < box.get(0).intValue()) {
            outcode |= 1;
        } else if (p.get(0).doubleValue() > box.get(2).intValue()) {
            outcode |= 2;
        }
        if (p.get(1).doubleValue() < box.get(1).longValue()) {
            outcode |= 4;
        } else if (p.get(1).doubleValue() > box.get(3).longValue()) {
            outcode |= 8;
        }
        return outcode;
    }

    /**
     * Clips against one box side per pass, in bit order 1, 2, 4, 8. Each pass feeds its output
     * polygon into the next.
     */
    public static List<List<Number>> clipPolygon(List<List<Number>> points, List<Number> box) {
        long edge = 1;
        Boolean prevInside = null;
        List<List<Number>> result = null;
        while (edge <= 8) {
            result = new ArrayList<>();
            // Starting with the last vertex as the previous point closes the ring, so the edge
            // from the last vertex back to the first is also tested.
            List<Number> p = points.get(points.size() - 1);
            prevInside = (regionCode(p, box) & edge) == 0;
            for (int i = 0; i < points.size(); i++) {
                List<Number> q = points.get(i);
                boolean inside = (regionCode(q, box) & edge) == 0;
                // A change of side between p and q means the edge crosses this boundary, so the
                // crossing point is emitted before q; q is added too if it lies inside.
                if (inside != prevInside) {
                    result.add(clipEdgeIntersection(p, q, edge, box));
                }
                if (inside) {
                    result.add(q);
                }
                p = q;
                prevInside = inside;
            }
            // When every vertex falls outside one side, the empty result is returned at once and
            // the later sides are skipped.
            if (result.size() == 0) {
                break;
            }
            points = result;
            edge = edge * 2;
        }
        return result;
    }

    /**
     * Interpolates along p to q up to the boundary line selected by edge. For the right side at
     * maxX 10, p (0, 0) and q (20, 10) give y = 0 + 10 * (10 - 0) / 20 = 5, so the point is (10,
     * 5).
     */
    public static List<Number> clipEdgeIntersection(List<Number> p, List<Number> q, long edge, List<Number> box) {
        List<Number> pos = null;
        if ((edge & 8) != 0) {
            double x = p.get(0).doubleValue() + (q.get(0).doubleValue() - p.get(0).doubleValue()) * (box.get(3).doubleValue() - p.get(1).doubleValue()) / (q.get(1).doubleValue() - p.get(1).doubleValue());
            pos = Arrays.asList(new Number[]{x, box.get(3).doubleValue()});

        } else if ((edge & 4) != 0) {
            double x = p.get(0).doubleValue() + (q.get(0).doubleValue() - p.get(0).doubleValue()) * (box.get(1).doubleValue() - p.get(1).doubleValue()) / (q.get(1).doubleValue() - p.get(1).doubleValue());
            pos = Arrays.asList(new Number[]{x, box.get(1).doubleValue()});

        } else if ((edge & 2) != 0) {
            double y = p.get(1).doubleValue() + (q.get(1).doubleValue() - p.get(1).doubleValue()) * (box.get(2).doubleValue() - p.get(0).doubleValue()) / (q.get(0).doubleValue() - p.get(0).doubleValue());
            pos = Arrays.asList(new Number[]{box.get(2).doubleValue(), y});
        } else if ((edge & 1) != 0) {
            double y = p.get(1).doubleValue() + (q.get(1).doubleValue() - p.get(1).doubleValue()) * (box.get(0).doubleValue() - p.get(0).doubleValue()) / (q.get(0).doubleValue() - p.get(0).doubleValue());
            pos = Arrays.asList(new Number[]{box.get(0).doubleValue(), y});
        } else {
            // clipPolygon only passes edges 1, 2, 4 and 8, so it never reaches this branch.
            pos = Arrays.asList(new Number[]{0, 0});
        }
        return  TOOLS.mutableCopy(pos);
    }

    /**
     * Returns null rather than throwing when the list is empty.
     */
    public static <T> T lastElement(List<T> list) {
        if (list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    public static List<List<Number>> getDefaultPoints() {
        return CurvePoints.buildPoints();
    }

    /**
     * Clips to the rectangle from (0, 0) to (width, height).
     */
    public static List<List<Number>> clipToRect(List<List<Number>> polygon, long spacing, long width, long height) {
        List<Number> box = Arrays.asList(new Number[]{0, 0, width, height});
        return clipPolygon(polygon, box);
    }

    /**
     * Pads with nulls until the list has length + 1 entries, so that index length can be set. A
     * list of size 1 with length 3 gains three nulls.
     */
    public static void padList(long length, List list) {
        while (list.size() < length + 1) {
            list.add(null);
        }
    }

    /**
     * A NaN bound falls back to a default: min 0, max 300 and 0 decimals. With all three NaN, a
     * provided 412.37 becomes 300.0; with min 0, max 300 and decimals 1, a provided 12.34 becomes
     * 12.3.
     */
    public static double clampAndRound(double size, double cellsDesired, double min, double max, double decimals, ValueProviders.Provider provider) {
        double v;
        if (Double.isNaN(min)) {
            v = 0.0;
        } else {
            v = min;
        }
        double m;
        if (Double.isNaN(max)) {
            m = 300.0;
        } else {
            m = max;
        }
        double dec;
        if (Double.isNaN(decimals)) {
            dec = 0.0;
        } else {
            dec = decimals;
        }
        return roundToDecimals(Math.max(Math.min(provider.provide(), m), v), (long) dec);
    }

    public static Number getGridValue(double x, double y, double t, Pack pack) {
        double d = x;
        double e = y;
        double f = t;
        // A NaN radius becomes infinity, so findNearest searches without a distance limit.
        double n = Double.isNaN(f) ? Double.POSITIVE_INFINITY : f;
        List<Number> t1 = pack.cells.q.findNearest(d, e, n);
        // When a match is found, its entry at index 2 is returned. When findNearest returns null,
        // the result is 0.
        if (t1 != null) {
            return t1.get(2);
        } else {
            return 0;
        }
    }

    /**
     * Maps k to its position between a and b, clamped to [0, 1]: with a 10 and b 20, k 15 gives
     * 0.5 and k 25 gives 1.0.
     */
    public static double clampedInterpolation(double k, double a, double b) {
        return Math.min(Math.max((k - a) / (b - a), 0.0), 1.0);
    }
}
