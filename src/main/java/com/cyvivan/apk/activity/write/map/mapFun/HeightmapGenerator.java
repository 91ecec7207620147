/*
 * Builds a height for every grid cell by running the step lines of one template in order over a
 * shared heights array, then rounding them into grid.cells.h. generate picks the template, creates
 * a generator whose falloff exponents depend on grid.pointsN, and hands each step, split on
 * spaces, to runStep, which calls the matching tool method. Every tool reads and rewrites the same
 * array in place, so step order shapes the result: later Multiply, Smooth or Mask steps act on
 * what earlier hills and ranges built. Start points and spread factors come from MapGeometryUtils
 * random helpers, and neighbours and positions from grid.cells.c and grid.points.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import com.cyvivan.apk.activity.write.map.mapFun.model.Grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Heights of the grid cells, 0 to 100 with land from 20, built by the steps of a template. Each
 * step line is "tool count height x-range y-range": Hill and Pit raise or sink a blob, Range and
 * Trough a ridge or valley, Strait cuts water across the map ("vertical"/"horizontal" in place of
 * the height), Add and Multiply change the heights in a height range ("land", "all" or "a-b"),
 * Smooth averages with the neighbours and Mask lowers the heights towards the map edge. Counts and
 * heights may be ranges ("5-6") or fractions ("1.5" is one, or two with chance 0.5); x and y ranges
 * are percentages of the map size.
 */
public class HeightmapGenerator {

    /**
     * Maps a template key to a step array whose element 0 is the display name and whose other
     * elements are step lines; the LinkedHashMap keeps insertion order, so getTemplateKeys lists
     * continents first.
     */
    private static final Map<String, String[]> TEMPLATES = new LinkedHashMap<>();

    static {
        // In the first line one hill of height 80 to 85 starts between 60% and 80% of the width
        // and 40% and 60% of the height; the later Multiply 0.6 land maps a land height of 70 to
        // (70 - 20) * 0.6 + 20 = 50.
        TEMPLATES.put("continents", new String[]{"大陆",
                "Hill 1 80-85 60-80 40-60",
                "Hill 1 80-85 20-30 40-60",
                "Hill 6-7 15-30 25-75 15-85",
                "Multiply 0.6 land 0 0",
                "Hill 8-10 5-10 15-85 20-80",
                "Range 1-2 30-60 5-15 25-75",
                "Range 1-2 30-60 80-95 25-75",
                "Strait 2 vertical 0 0",
                "Smooth 3 0 0 0",
                "Trough 3-4 15-20 15-85 20-80",
                "Pit 3-4 10-20 15-85 20-80",
                "Mask 4 0 0 0"});
        TEMPLATES.put("volcano", new String[]{"火山岛",
                "Hill 1 90-100 44-56 40-60",
                "Multiply 0.8 50-100 0 0",
                "Range 1.5 30-55 45-55 40-60",
                "Smooth 3 0 0 0",
                "Hill 1.5 35-45 25-30 20-75",
                "Hill 1 35-55 75-80 25-75",
                "Hill 0.5 20-25 10-15 20-25",
                "Mask 3 0 0 0"});
        TEMPLATES.put("highIsland", new String[]{"高岛",
                "Hill 1 90-100 65-75 47-53",
                "Add 7 all 0 0",
                "Hill 5-6 20-30 25-55 45-55",
                "Range 1 40-50 45-55 45-55",
                "Multiply 0.8 land 0 0",
                "Mask 3 0 0 0",
                "Smooth 2 0 0 0",
                "Trough 2-3 20-30 20-30 20-30",
                "Trough 2-3 20-30 60-80 70-80",
                "Hill 1.5 13-16 15-20 20-75",
                "Range 1.5 30-40 15-85 30-40",
                "Pit 3-5 10-30 15-85 20-80"});
        TEMPLATES.put("lowIsland", new String[]{"低岛",
                "Hill 1 90-99 60-80 45-55",
                "Hill 1-2 20-30 10-30 10-90",
                "Smooth 2 0 0 0",
                "Hill 6-7 25-35 20-70 30-70",
                "Range 1 40-50 45-55 45-55",
                "Trough 2-3 20-30 15-85 20-30",
                "Trough 2-3 20-30 15-85 70-80",
                "Pit 5-7 15-25 15-85 20-80",
                "Multiply 0.4 20-100 0 0",
                "Mask 4 0 0 0"});
        // Add 11 all lifts every height, water included, by 11 before the ranges and hills are
        // laid on top.
        TEMPLATES.put("archipelago", new String[]{"群岛",
                "Add 11 all 0 0",
                "Range 2-3 40-60 20-80 20-80",
                "Hill 5 15-20 10-90 30-70",
                "Hill 2 10-15 10-30 20-80",
                "Hill 2 10-15 60-90 20-80",
                "Smooth 3 0 0 0",
                "Trough 10 20-30 5-95 5-95",
                "Strait 2 vertical 0 0",
                "Strait 2 horizontal 0 0"});
        TEMPLATES.put("atoll", new String[]{"环礁",
                "Hill 1 75-80 50-60 45-55",
                "Hill 1.5 30-50 25-75 30-70",
                "Hill 0.5 30-50 25-35 30-70",
                "Smooth 1 0 0 0",
                "Multiply 0.2 25-100 0 0",
                "Hill 0.5 10-20 50-55 48-52"});
        // Mask -2 weighs heights by a factor that is 0 at the centre and 1 at the edge, so a
        // centre height of 60 becomes (60 + 0) / 2 = 30 while heights on the border stay as they
        // are.
        TEMPLATES.put("mediterranean", new String[]{"内海",
                "Range 4-6 30-80 0-100 0-10",
                "Range 4-6 30-80 0-100 90-100",
                "Hill 6-8 30-50 10-90 0-5",
                "Hill 6-8 30-50 10-90 95-100",
                "Multiply 0.9 land 0 0",
                "Mask -2 0 0 0",
                "Smooth 1 0 0 0",
                "Hill 2-3 30-70 0-5 20-80",
                "Hill 2-3 30-70 95-100 20-80",
                "Trough 3-6 40-50 0-100 0-10",
                "Trough 3-6 40-50 0-100 90-100"});
        TEMPLATES.put("peninsula", new String[]{"半岛",
                "Range 2-3 20-35 40-50 0-15",
                "Add 5 all 0 0",
                "Hill 1 90-100 10-90 0-5",
                "Add 13 all 0 0",
                "Hill 3-4 3-5 5-95 80-100",
                "Hill 1-2 3-5 5-95 40-60",
                "Trough 5-6 10-25 5-95 5-95",
                "Smooth 3 0 0 0"});
        TEMPLATES.put("pangea", new String[]{"盘古大陆",
                "Hill 1-2 25-40 15-50 0-10",
                "Hill 1-2 5-40 50-85 0-10",
                "Hill 1-2 25-40 50-85 90-100",
                "Hill 1-2 5-40 15-50 90-100",
                "Hill 8-12 20-40 20-80 48-52",
                "Smooth 2 0 0 0",
                "Multiply 0.7 land 0 0",
                "Trough 3-4 25-35 5-95 10-20",
                "Trough 3-4 25-35 5-95 80-90",
                "Range 5-6 30-40 10-90 35-65"});
        // Invert 0.25 x mirrors the whole map left to right with chance 0.25.
        TEMPLATES.put("isthmus", new String[]{"地峡",
                "Hill 5-10 15-30 0-30 0-20",
                "Hill 5-10 15-30 10-50 20-40",
                "Hill 5-10 15-30 30-70 40-60",
                "Hill 5-10 15-30 50-90 60-80",
                "Hill 5-10 15-30 70-100 80-100",
                "Smooth 2 0 0 0",
                "Trough 4-8 15-30 0-30 0-20",
                "Trough 4-8 15-30 30-70 40-60",
                "Trough 4-8 15-30 70-100 80-100",
                "Invert 0.25 x 0 0"});
        TEMPLATES.put("shattered", new String[]{"碎陆",
                "Hill 8 35-40 15-85 30-70",
                "Trough 10-20 40-50 5-95 5-95",
                "Range 5-7 30-40 10-90 20-80",
                "Pit 12-20 30-40 15-85 20-80"});
    }

    /**
     * Returns a fresh list, so changes to it do not touch the template map.
     */
    public static List<String> getTemplateKeys() {
        return new ArrayList<>(TEMPLATES.keySet());
    }

    /**
     * The display name of a template; an unknown key is returned as it is.
     */
    public static String getTemplateName(String key) {
        String[] template = TEMPLATES.get(key);
        // Element 0 of every template array is its display name.
        return template == null ? key : template[0];
    }

    private final Grid grid;
    /**
     * Working height per grid point, indexed like grid.points; lim keeps every stored value a
     * whole number from 0 to 100, and all start at 0, below the land level of 20.
     */
    private final double[] heights;
    private final double graphWidth;
    private final double graphHeight;
    /**
     * Exponents that shrink a blob's height (blobPower) and a range's height (linePower) from one
     * ring to the next; the closer to 1, the farther a feature spreads.
     */
    private final double blobPower;
    private final double linePower;

    private HeightmapGenerator(Grid grid, double graphWidth, double graphHeight) {
        this.grid = grid;
        this.graphWidth = graphWidth;
        this.graphHeight = graphHeight;
        this.heights = new double[grid.points.size()];
        // blobs and lines fade slower on finer grids, so features keep their size on the map
        long cells = grid.pointsN;
        // For example a hill of 80 drops to about 59 on the next ring with 0.93 but only to about
        // 73 with 0.98; a grid of 1500 cells takes 0.95 and 0.77.
        if (cells <= 1000) {
            blobPower = 0.93;
            linePower = 0.75;
        } else if (cells <= 2000) {
            blobPower = 0.95;
            linePower = 0.77;
        } else if (cells <= 5000) {
            blobPower = 0.97;
            linePower = 0.8;
        } else {
            blobPower = 0.98;
            linePower = 0.81;
        }
    }

    /**
     * Runs the template (continents for an unknown key) on the grid and stores the heights in
     * grid.cells.h, one whole number per cell.
     */
    public static List<Number> generate(Grid grid, String templateKey, double graphWidth, double graphHeight) {
        // A key missing from the map, null included, falls back to continents.
        String[] template = TEMPLATES.containsKey(templateKey) ? TEMPLATES.get(templateKey) : TEMPLATES.get("continents");
        HeightmapGenerator generator = new HeightmapGenerator(grid, graphWidth, graphHeight);
        // Index 0 is the display name, so the steps start at 1.
        for (int i = 1; i < template.length; i++) {
            // Each step line must hold at least five space-separated fields, since runStep reads
            // fields 0 to 4.
            generator.runStep(template[i].split(" "));
        }
        List<Number> h = new ArrayList<>(generator.heights.length);
        for (double v : generator.heights) {
            // lim already clamps to 0-100 and floors, so the round only turns the double into an
            // Integer.
            h.add((int) Math.round(lim(v)));
        }
        // The same list is stored on the grid and returned, so a later edit through either
        // reference is seen through both.
        grid.cells.h = h;
        return h;
    }

    private void runStep(String[] step) {
        // The fields are tool, count or amount, height or range or direction, x range and y range;
        // tools that need fewer still expect placeholders such as "0".
        String tool = step[0];
        String a2 = step[1];
        String a3 = step[2];
        String a4 = step[3];
        String a5 = step[4];
        switch (tool) {
            case "Hill":
                addHill(a2, a3, a4, a5, false);
                break;
            case "Pit":
                addHill(a2, a3, a4, a5, true);
                break;
            case "Range":
                addRange(a2, a3, a4, a5, false);
                break;
            case "Trough":
                addRange(a2, a3, a4, a5, true);
                break;
            case "Strait":
                // The strait width may itself be a range or a fraction, parsed the same way as a
                // count.
                addStrait(MapGeometryUtils.parseNumberOrRange(a2), a3);
                break;
            case "Add":
                // Add passes its amount with a multiplier of 1 and Multiply its factor with an
                // addend of 0, which is how modify tells the two apart.
                modify(a3, Double.parseDouble(a2), 1);
                break;
            case "Multiply":
                modify(a3, 0, Double.parseDouble(a2));
                break;
            case "Smooth":
                smooth(Double.parseDouble(a2));
                break;
            case "Mask":
                mask(Double.parseDouble(a2));
                break;
            case "Invert":
                invert(Double.parseDouble(a2), a3);
                break;
            // An unknown tool name leaves the heights unchanged.
            default:
                break;
        }
    }

    /**
     * Heights are whole numbers from 0 to 100; every change is cut down to a whole number, which
     * is also what ends the spreading of a blob.
     */
    private static double lim(double v) {
        // For example 100.7 gives 100, -3 gives 0 and 57.9 gives 57.
        return Math.floor(Math.max(Math.min(v, 100), 0));
    }

    private List<Number> neighbours(int i) {
        // The neighbour indices of cell i as stored in grid.cells.c.
        return grid.cells.c.get(i);
    }

    /**
     * A whole number between the percentages of length, e.g. "60-80" of 1000 gives 600 to 800.
     */
    private static double pointInRange(String range, double length) {
        // A single value without a dash is used as both ends of the range.
        String[] parts = range.split("-");
        double min = MapGeometryUtils.parseDoubleOrZero(parts[0]) / 100;
        double max = parts.length > 1 ? MapGeometryUtils.parseDoubleOrZero(parts[1]) / 100 : min;
        return MapGeometryUtils.randomIntInRange(min * length, max * length);
    }

    private int cellAt(double x, double y) {
        // Coordinates are capped one short of the map size, so a point at 100% of the width still
        // maps to a cell; the casts drop the fraction.
        return MapGeometryUtils.cellIndexAt((int) Math.min(x, graphWidth - 1), (int) Math.min(y, graphHeight - 1), grid);
    }

    /**
     * Raises (or for a pit lowers) a blob that spreads from a start cell to its neighbours, each
     * ring at blobPower of the one inside it.
     */
    private void addHill(String countStr, String heightStr, String rangeX, String rangeY, boolean pit) {
        int count = MapGeometryUtils.parseNumberOrRange(countStr);
        for (int n = 0; n < count; n++) {
            // Each blob gets a fresh change array and draws its own height, so blobs of one step
            // can differ in size.
            double[] change = new double[heights.length];
            double h = lim(MapGeometryUtils.parseNumberOrRange(heightStr));
            int start;
            int limit = 0;
            // a hill is not started where it would peak above 90; a pit only starts on land
            do {
                // After 50 tries the last cell drawn is used anyway; for a hill, a start at 75
                // with h of 20 would give 95 and be drawn again.
                start = cellAt(pointInRange(rangeX, graphWidth), pointInRange(rangeY, graphHeight));
                limit++;
            } while (limit < 50 && (pit ? heights[start] < 20 : heights[start] + h > 90));

            // A pit is applied directly while it spreads breadth-first; its start cell is marked
            // used but not lowered, so the drop begins at its neighbours.
            if (pit) {
                boolean[] used = new boolean[heights.length];
                List<Integer> queue = new ArrayList<>();
                queue.add(start);
                used[start] = true;
                while (!queue.isEmpty()) {
                    int q = queue.remove(0);
                    // The depth shrinks once per cell taken from the queue rather than once per
                    // ring, e.g. 15 becomes 15^0.93, about 12.4, times 0.9 to 1.1, so about 11 to
                    // 14.
                    h = Math.pow(h, blobPower) * (MapGeometryUtils.randomValue() * 0.2 + 0.9);
                    // Once the depth falls below 1 the whole pit ends, even with cells still
                    // queued.
                    if (h < 1) break;
                    for (Number c : neighbours(q)) {
                        int ci = c.intValue();
                        if (used[ci]) continue;
                        heights[ci] = lim(heights[ci] - h * (MapGeometryUtils.randomValue() * 0.2 + 0.9));
                        used[ci] = true;
                        queue.add(ci);
                    }
                }
            } else {
                // For a hill, change[] collects the raise per cell and 0 marks a cell not yet
                // reached, so a neighbour whose raise floored to 0 can be reached again from
                // another side.
                change[start] = h;
                List<Integer> queue = new ArrayList<>();
                queue.add(start);
                while (!queue.isEmpty()) {
                    // Taking from the front makes the queue first-in first-out, so cells are
                    // handled ring by ring outward from the start.
                    int q = queue.remove(0);
                    for (Number c : neighbours(q)) {
                        int ci = c.intValue();
                        if (change[ci] != 0) continue;
                        // With blobPower 0.93 a start of 80 gives a neighbour floor(58.9 * 0.9 to
                        // 1.1), that is 53 to 64.
                        change[ci] = Math.floor(Math.pow(change[q], blobPower) * (MapGeometryUtils.randomValue() * 0.2 + 0.9));
                        // Only raises above 1 spread further, which is what ends the blob.
                        if (change[ci] > 1) queue.add(ci);
                    }
                }
                // The raises are added once after the spread, so the blob's shape comes only from
                // change[] and not from the heights it lands on.
                for (int i = 0; i < heights.length; i++) {
                    heights[i] = lim(heights[i] + change[i]);
                }
            }
        }
    }

    /**
     * A ridge (or for a trough a valley) along a wandering path between two points at least an
     * eighth of the map width apart; the sides fall off by linePower per ring.
     */
    private void addRange(String countStr, String heightStr, String rangeX, String rangeY, boolean trough) {
        int count = MapGeometryUtils.parseNumberOrRange(countStr);
        for (int n = 0; n < count; n++) {
            double h = lim(MapGeometryUtils.parseNumberOrRange(heightStr));
            double startX = pointInRange(rangeX, graphWidth);
            double startY = pointInRange(rangeY, graphHeight);
            double endX = 0;
            double endY = 0;
            double dist = 0;
            int limit = 0;
            // The end point lies in the middle 80% of the width and 70% of the height and, as x
            // plus y distance, between an eighth and a third of the width from the start; with a
            // width of 1200 that is 150 to 400. After 50 tries the last pick is kept.
            do {
                endX = MapGeometryUtils.randomValue() * graphWidth * 0.8 + graphWidth * 0.1;
                endY = MapGeometryUtils.randomValue() * graphHeight * 0.7 + graphHeight * 0.15;
                dist = Math.abs(endY - startY) + Math.abs(endX - startX);
                limit++;
            } while ((dist < graphWidth / 8 || dist > graphWidth / 3) && limit < 50);

            int start = cellAt(startX, startY);
            int end = cellAt(endX, endY);
            // pathBetween may stop short of the end cell, so the ridge runs only as far as the
            // path got.
            List<Integer> range = pathBetween(start, end);

            // The path cells are ring one and each later ring is the unvisited neighbours of the
            // one before; used keeps a cell from being changed twice.
            boolean[] used = new boolean[heights.length];
            for (int c : range) used[c] = true;
            List<Integer> queue = new ArrayList<>(range);
            int ring = 0;
            while (!queue.isEmpty()) {
                List<Integer> frontier = new ArrayList<>(queue);
                queue.clear();
                ring++;
                for (int i : frontier) {
                    // Every cell of a ring gets h scaled by a random factor from 0.85 to 1.15.
                    double change = h * (MapGeometryUtils.randomValue() * 0.3 + 0.85);
                    heights[i] = lim(trough ? heights[i] - change : heights[i] + change);
                }
                // With h of 40 and linePower 0.8 the rings get about 40, 18.1, 9.1, 4.9 and 2.5;
                // the next value, 1.1, is below 2 and ends the loop with ring at 5.
                h = Math.pow(h, linePower) - 1;
                if (h < 2) break;
                for (int f : frontier) {
                    for (Number c : neighbours(f)) {
                        int ci = c.intValue();
                        if (used[ci]) continue;
                        used[ci] = true;
                        queue.add(ci);
                    }
                }
            }
            // every sixth cell of the ridge sends a spur downhill (uphill for a trough)
            for (int d = 0; d < range.size(); d++) {
                int cur = range.get(d);
                if (d % 6 != 0) continue;
                // A spur takes at most as many steps as rings were applied, and ends early when no
                // neighbour is strictly lower (higher for a trough) than the current cell.
                for (int l = 0; l < ring; l++) {
                    int next = cur;
                    for (Number c : neighbours(cur)) {
                        int ci = c.intValue();
                        if (trough ? heights[ci] > heights[next] : heights[ci] < heights[next]) next = ci;
                    }
                    if (next == cur) break;
                    // For a ridge the next cell moves two thirds of the way to the current height,
                    // e.g. 60 and 30 give (120 + 30) / 3 = 50; for a trough only one third, e.g.
                    // 10 and 40 give (10 + 80) / 3 = 30.
                    heights[next] = lim(trough ? (heights[cur] + heights[next] * 2) / 3 : (heights[cur] * 2 + heights[next]) / 3);
                    cur = next;
                }
            }
        }
    }

    /**
     * Steps from cell to cell towards the end cell, taking the neighbour closest to it (now and
     * then a random one) so that the path wanders.
     */
    private List<Integer> pathBetween(int start, int end) {
        List<Integer> path = new ArrayList<>();
        path.add(start);
        // used keeps the path from returning to a cell it has already taken.
        boolean[] used = new boolean[heights.length];
        used[start] = true;
        int cur = start;
        double ex = grid.points.get(end).get(0).doubleValue();
        double ey = grid.points.get(end).get(1).doubleValue();
        // The size cap at the number of cells bounds the walk even when the end is never reached.
        while (cur != end && path.size() < heights.length) {
            double min = Double.POSITIVE_INFINITY;
            int next = -1;
            for (Number c : neighbours(cur)) {
                int ci = c.intValue();
                if (used[ci]) continue;
                double dx = grid.points.get(ci).get(0).doubleValue() - ex;
                double dy = grid.points.get(ci).get(1).doubleValue() - ey;
                // Squared distances are enough here, since only their order decides.
                double diff = dx * dx + dy * dy;
                // About 15% of the time a neighbour's distance is halved, which can let a farther
                // cell win and makes the path wander.
                if (MapGeometryUtils.randomValue() > 0.85) diff = diff / 2;
                if (diff < min) {
                    min = diff;
                    next = ci;
                }
            }
            // When every neighbour is already on the path the walk stops and the path ends short
            // of end.
            if (next == -1) break;
            used[next] = true;
            path.add(next);
            cur = next;
        }
        // The path always starts with start and, when it was reached, ends with end.
        return path;
    }

    /**
     * Cuts a band of water of the given width (in rings of cells) across the map, from the top
     * edge to the bottom ("vertical") or from the left edge to the right.
     */
    private void addStrait(int width, String direction) {
        // The width is capped at a third of grid.cellsX, e.g. 40 columns allow at most 13 rings.
        width = Math.min(width, (int) (grid.cellsX / 3));
        boolean vert = direction.equals("vertical");
        // A vertical strait starts 5 units below the top edge at an x between 30% and 70% of the
        // width; a horizontal one starts 5 units in from the left at a y in that middle band.
        double startX = vert ? Math.floor(MapGeometryUtils.randomValue() * graphWidth * 0.4 + graphWidth * 0.3) : 5;
        double startY = vert ? 5 : Math.floor(MapGeometryUtils.randomValue() * graphHeight * 0.4 + graphHeight * 0.3);
        // The far end lies roughly across from the start: with a width of 1000 and startX 400,
        // endX is 1000 - 400 - 100 plus up to 200, so 500 to 700.
        double endX = vert ? Math.floor(graphWidth - startX - graphWidth * 0.1 + MapGeometryUtils.randomValue() * graphWidth * 0.2) : graphWidth - 5;
        double endY = vert ? graphHeight - 5 : Math.floor(graphHeight - startY - graphHeight * 0.1 + MapGeometryUtils.randomValue() * graphHeight * 0.2);

        List<Integer> range = pathBetween(cellAt(startX, startY), cellAt(endX, endY));
        boolean[] used = new boolean[heights.length];
        // Ring one is every neighbour of the path cells, path cells included where they border
        // each other; each later ring is the unvisited neighbours of the one before.
        List<Integer> query = new ArrayList<>(range);
        // The exponent falls from 0.9 by 0.1/width per ring, e.g. width 2 gives 0.9 and then 0.85,
        // so a height of 50 becomes 33 in the first ring but 27 in the second.
        double step = 0.1 / Math.max(width, 1);
        for (int w = 0; w < Math.max(width, 1); w++) {
            double exp = 0.9 - step * w;
            List<Integer> next = new ArrayList<>();
            for (int r : query) {
                for (Number c : neighbours(r)) {
                    int ci = c.intValue();
                    if (used[ci]) continue;
                    used[ci] = true;
                    next.add(ci);
                    // A height of 20 becomes floor(20^0.9) = 14, turning coast into water, while 0
                    // and 1 stay as they are.
                    heights[ci] = Math.floor(Math.pow(heights[ci], exp));
                    if (heights[ci] > 100) heights[ci] = 5;
                }
            }
            query = next;
        }
    }

    /**
     * Changes the heights that lie in the range: "land" is 20-100, "all" 0-100. Multiplying land
     * keeps the coast at 20.
     */
    private void modify(String range, double add, double mult) {
        // Both ends of the range are inclusive.
        double min;
        double max;
        if (range.equals("land")) {
            min = 20;
            max = 100;
        } else if (range.equals("all")) {
            min = 0;
            max = 100;
        } else {
            // An "a-b" range needs both parts as numbers, e.g. "50-100".
            String[] parts = range.split("-");
            min = Double.parseDouble(parts[0]);
            max = Double.parseDouble(parts[1]);
        }
        // Any range starting at 20 counts as land, so lowIsland's "20-100" is handled like "land".
        boolean isLand = min == 20;
        for (int i = 0; i < heights.length; i++) {
            double h = heights[i];
            if (h < min || h > max) continue;
            // On land an addition cannot take a height below 20, so a negative Add cannot turn
            // land into water.
            if (add != 0) h = isLand ? Math.max(h + add, 20) : h + add;
            // Land is scaled above the coast: with 0.4, a height of 70 becomes (70 - 20) * 0.4 +
            // 20 = 40; outside land, Multiply 0.8 50-100 takes 90 to 72.
            if (mult != 1) h = isLand ? (h - 20) * mult + 20 : h * mult;
            heights[i] = lim(h);
        }
    }

    private void smooth(double fr) {
        // Results go to a separate array so every mean uses the heights from before this pass; fr
        // 1 takes the plain mean of a cell and its neighbours.
        double[] result = new double[heights.length];
        for (int i = 0; i < heights.length; i++) {
            double sum = heights[i];
            int n = 1;
            for (Number c : neighbours(i)) {
                sum += heights[c.intValue()];
                n++;
            }
            double mean = sum / n;
            // A larger fr keeps more of the old height, e.g. fr 3, height 60 and mean 30 give (60
            // * 2 + 30) / 3 = 50.
            result[i] = lim(fr == 1 ? mean : (heights[i] * (fr - 1) + mean) / fr);
        }
        System.arraycopy(result, 0, heights, 0, heights.length);
    }

    /**
     * Lowers the heights towards the map edge (a negative power raises them there instead); a
     * larger power changes them less.
     */
    private void mask(double power) {
        // A power of 0 is treated as 1, which applies the full factor.
        double fr = power != 0 ? Math.abs(power) : 1;
        for (int i = 0; i < heights.length; i++) {
            double x = grid.points.get(i).get(0).doubleValue();
            double y = grid.points.get(i).get(1).doubleValue();
            double nx = 2 * x / graphWidth - 1;
            double ny = 2 * y / graphHeight - 1;
            // The factor is 1 at the centre and 0 on the border, e.g. a point at a quarter of the
            // width on the middle row gives (1 - 0.25) * 1 = 0.75.
            double distance = (1 - nx * nx) * (1 - ny * ny);
            if (power < 0) distance = 1 - distance;
            double masked = heights[i] * distance;
            // fr blends old and masked heights: with Mask 4 a border height of 40 becomes (40 * 3
            // + 0) / 4 = 30, and a centre height stays as it is.
            heights[i] = lim((heights[i] * (fr - 1) + masked) / fr);
        }
    }

    /**
     * With the given chance, mirrors the heights along "x", "y" or "both" axes.
     */
    private void invert(double count, String axes) {
        // chance(count) decides whether the whole step runs at all.
        if (!MapGeometryUtils.chance(count)) return;
        // Anything other than "y" mirrors x and anything other than "x" mirrors y, so "both"
        // mirrors both axes.
        boolean invertX = !axes.equals("y");
        boolean invertY = !axes.equals("x");
        double[] inverted = new double[heights.length];
        for (int i = 0; i < heights.length; i++) {
            double x = grid.points.get(i).get(0).doubleValue();
            double y = grid.points.get(i).get(1).doubleValue();
            double ix = invertX ? graphWidth - 1 - x : x;
            double iy = invertY ? graphHeight - 1 - y : y;
            // Each cell takes the height found at its mirrored position, read from the unchanged
            // heights; Math.max keeps that position on the map.
            inverted[i] = heights[cellAt(Math.max(ix, 0), Math.max(iy, 0))];
        }
        System.arraycopy(inverted, 0, heights, 0, heights.length);
    }
}
