/*
 * Builds road and sea routes between burgs on a cell map and records them in the cells' road
 * weights. Three builders pick burgs from pack.burgs: capitals sharing a feature, ports on the
 * same water feature, and burgs on each land mass. Each builder runs findLandPath or findSeaPath,
 * which return a list of predecessor cells indexed by cell id, and passes that list to
 * buildRouteSegments. buildRouteSegments walks the list, cuts it into cell-id segments and raises
 * cells.road and cells.crossroad. Both searches read cells.road as a discount and, when connected
 * is true, as a stopping point, so routes built earlier change the routes built after them.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import com.cyvivan.apk.activity.write.map.mapFun.model.Burg;
import com.cyvivan.apk.activity.write.map.mapFun.model.Cells;
import com.cyvivan.apk.activity.write.map.mapFun.model.DefaultBiomesSystem;
import com.cyvivan.apk.activity.write.map.mapFun.model.Grid;
import com.cyvivan.apk.activity.write.map.mapFun.model.Pack;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Holds only static methods; all shared state is in the Pack and Grid arguments, mostly
 * pack.cells.road and pack.cells.crossroad.
 */
public class RouteBuilder {

    /**
     * Joins a port on water feature i to the map edge nearest it, appending the sea-path segments
     * to res.
     */
    public static void addPortSeaRoute(long i, Burg burg, Cells cells, Pack pack, Grid grid, long graphWidth, long graphHeight, List<List<Number>> res) {
        double x = burg.x;
        double y = burg.y;
        double cell = burg.cell;

        // Candidate edge points are the burg's row at the left and right edges and its column at
        // the top and bottom edges.
        List<List<Number>> dist2 = new ArrayList<>(Arrays.asList(
                Arrays.asList(0, y),
                Arrays.asList(x, 0),
                Arrays.asList(graphWidth, y),
                Arrays.asList(x, graphHeight)
        ));
        // Manhattan distance to each candidate reduces to x, y, graphWidth - x and graphHeight -
        // y. For a burg at (30, 70) on a 100 by 100 map these are 30, 70, 70, 30. The stable sort
        // keeps (0, 70) first on the tie.
        Collections.sort(dist2, new Comparator<List<Number>>() {
            @Override
            public int compare(List<Number> o1, List<Number> o2) {
                CGPoint_D point1f = new CGPoint_D(o1.get(0).doubleValue(), o1.get(1).doubleValue());
                CGPoint_D point2f = new CGPoint_D(o2.get(0).doubleValue(), o2.get(1).doubleValue());
                return ((Double)manhattanDistance(point1f, x, y)).compareTo(manhattanDistance(point2f, x, y));
            }
        });
        List<Number> closest = dist2.get(0);
        // The chosen edge point is mapped to a pack cell through MapGeometryUtils.getGridValue,
        // and the result is cast to Integer.
        int closestCell = (Integer) MapGeometryUtils.getGridValue(closest.get(0).doubleValue(), closest.get(1).doubleValue(), Double.NaN, pack);
        List<Number> closestCell_feature = cells.f;
        // The route is added only if that edge cell lies in feature i and is below height 20, the
        // same cut-off findSeaPath uses for passable cells.
        if (closestCell_feature.get(closestCell).longValue() != i || cells.h.get(closestCell).doubleValue() >= 20) {
            return;
        }

        long from = closestCell;
        long to = (long) cell;
        // The search runs from the edge cell towards the burg's cell. With connected set, it may
        // end early at any road cell other than the edge cell.
        List<Object> seaPathRet = findSeaPath(from, to, Boolean.TRUE, pack, grid);
        List<Number> path = (List<Number>) seaPathRet.get(0);
        int lastCell = ((Number)seaPathRet.get(1)).intValue();
        int routed = ((Number)seaPathRet.get(2)).intValue();
        // A routed flag of 0 means the queue emptied without reaching the burg or a road, so
        // nothing is added.
        if (routed == 0) return;

        List<List<Number>> segments = buildRouteSegments(from, lastCell, "ocean", path, pack);
        for (List<Number> segment : segments) {
            res.add(segment);
        }
    }

    public static double manhattanDistance(CGPoint_D p, double x, double y) {
        return Math.abs(p.x - x) + Math.abs(p.y - y);
    }

    /**
     * Cost-ordered search over land cells from start. It returns a predecessor list indexed by
     * cell id and an end cell. When connected is true, it ends at the first dequeued cell with a
     * road, including start itself. If the queue empties, exit is returned even though it was not
     * reached.
     */
    public static List<Object> findLandPath(long start, long exit, Boolean connected, Pack pack) {
        Cells cells = pack.cells;
        // Queue entries are maps holding the cell id "e" and the cost so far "p". The comparator
        // orders them by "p".
        SortedList npath = new SortedList();
        npath.comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                double p1 = ((java.lang.Double)((Map)o1).get("p")).doubleValue();
                double p2 = ((java.lang.Double)((Map)o2).get("p")).doubleValue();
                if (p1 == p2) {
                    return SortedList.EQUAL;
                }
                if (p1 < p2) {
                    return SortedList.LESS;
                }
                return SortedList.GREATER;
            }
        };
        List<Double> cost = new ArrayList<>();
        List<Object> from = new ArrayList<>();
        npath.add(new HashMap<String, Object>() {{
            put("e", (int) start);
            put("p", 0D);
        }});

        while (npath.size() != 0) {
            Map hhh = (Map) npath.poll();
            int q = (int) hhh.get("e");
            double p = ((java.lang.Double)hhh.get("p")).doubleValue();

            // Unlike findSeaPath, this check does not exclude start. A start cell that already has
            // a road returns at once with an empty predecessor list.
            if (connected && cells.road.get(q).longValue() != 0) return new ArrayList<>(Arrays.asList(from, q));
            for (Number r : cells.c.get(q)) {
                int rr = r.intValue();

                // Cells below height 20 cannot be crossed on land.
                if (cells.h.get(rr).doubleValue() < 20) continue;

                double stateChange;
                List<Number> state = cells.state;
                // Stepping into a different state costs an extra 400, but only when a non-empty
                // state list exists.
                if (state != null && state.size() != 0 && cells.state.get(rr).longValue() != cells.state.get(q).longValue()) stateChange = 400;
                else stateChange = 0;

                long habitability = ((Number) DefaultBiomesSystem.habitability().get(cells.biome.get(rr).intValue())).longValue();

                // Biomes with zero habitability cannot be crossed. For the others, 100 minus
                // habitability, floored at 0, is added to the cost.
                if (habitability == 0) continue;

                long habitability2;
                if (habitability != 0) habitability2 = Math.max(100 - habitability, 0);
                else habitability2 = 400;

                // Every unit of height difference costs 10. Cells higher than 80 also add their
                // own height.
                double heightChange = Math.abs(cells.h.get(rr).doubleValue() - cells.h.get(q).doubleValue()) * 10;

                double heightRise = cells.h.get(rr).doubleValue() > 80 ? cells.h.get(rr).doubleValue() : 0;

                // Example: the neighbour has height 85, the current cell 80, the same state and
                // habitability 40. The cost is 10 + 0 + 60 + 50 + 85 = 205. A road or burg on the
                // neighbour cuts this to about 68.3.
                double distanceCost = 10 + stateChange + habitability2 + heightChange + heightRise;
                if (cells.road.get(rr).longValue() != 0 || cells.burg.get(rr).longValue() != 0) distanceCost /= 3;

                double totalCost = p + distanceCost;

                // A neighbour that already has both a predecessor and a cost is skipped, unless
                // its stored predecessor is cell 0 and the new cost is lower.
                if (rr < from.size() && rr < cost.size()) {
                    Boolean fromMissing = from.get(rr) == null;
                    Boolean costMissing = cost.get(rr) == null;
                    if (fromMissing || costMissing || ((Number)from.get(rr)).doubleValue() == 0 && totalCost < ((Number)cost.get(rr)).doubleValue()) {

                    } else continue;
                }

                // set(rr, ...) below relies on padList having made index rr available.
                if (from.size() <= rr) MapGeometryUtils.padList(rr, from);
                from.set(rr, q);
                long exittt = rr;
                // The exit is accepted the first time it appears as a neighbour, so the chain ends
                // at whichever cell reached it first.
                if (exittt == exit) return Arrays.asList(from, exit);
                if (cost.size() <= rr) MapGeometryUtils.padList(exittt, cost);
                cost.set(rr, totalCost);
                npath.add(new HashMap<String, Object>() {{
                    put("e", rr);
                    put("p", totalCost);
                }});
            }
        }
        return Arrays.asList(from, exit);
    }

    /**
     * Cost-ordered search over water cells. It returns [predecessors, end cell, 1] on success or
     * [predecessors, exit, 0] when the queue empties. The end cell is either exit or, with
     * connected set, the first road cell other than start.
     */
    public static List<Object> findSeaPath(long start, long exit, Boolean connected, Pack pack, Grid grid) {
        Cells cells = pack.cells;
        // Temperatures are stored per grid cell and read through cells.g, which maps a pack cell
        // to its grid cell.
        List<Number> temp = grid.cells.temp;
        // The standard PriorityQueue polls the entry with the lowest accumulated cost "p" first.
        PriorityQueue npath = new PriorityQueue(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                double p1 = ((java.lang.Double)((Map)o1).get("p")).doubleValue();
                double p2 = ((java.lang.Double)((Map)o2).get("p")).doubleValue();
                return ((Double)p1).compareTo(p2);
            }
        });
        List<Double> cost = new ArrayList<>();
        List<Object> from = new ArrayList<>();
        npath.add(new HashMap<String, Object>() {{
            put("e", (int) start);
            put("p", 0D);
        }});

        while (npath.size() != 0) {
            Map hhh = (Map) npath.poll();
            int q = (int) hhh.get("e");
            double p = ((java.lang.Double)hhh.get("p")).doubleValue();

            if (connected && q != start && cells.road.get(q).longValue() != 0) return new ArrayList<>(Arrays.asList(from, q, 1));
            for (Number r : cells.c.get(q)) {
                int rr = r.intValue();
                long exitt = rr;
                // The exit is tested before the height and temperature filters, so a land cell
                // such as a port's own cell can be the target.
                if (exitt == exit) {
                    if (from.size() <= rr) MapGeometryUtils.padList(exitt, from);
                    from.set(rr, q);
                    return new ArrayList<>(Arrays.asList(from, exit, 1));
                }

                if (cells.h.get(rr).doubleValue() >= 20) continue;
                // Water whose grid temperature is -5 or lower cannot be crossed.
                if (temp.get(cells.g.get(rr).intValue()).longValue() <= -5) continue;

                double distanceCost;
                // The base step cost is the squared distance between the cell points, with x at
                // index 0 and y at index 1.
                distanceCost = Math.pow(cells.p.get(rr).get(1).doubleValue() -  cells.p.get(q).get(1).doubleValue(),2) + Math.pow(cells.p.get(rr).get(0).doubleValue() - cells.p.get(q).get(0).doubleValue(),2);
                // Example: a step 3 across and 4 down gives 25. On a road it becomes 13.5; off a
                // road it becomes 26 when t is nonzero and 125 when t is zero.
                if (cells.road.get(rr).longValue() != 0) {
                    distanceCost /= 2;
                    distanceCost += 1;
                } else {
                    distanceCost += cells.t.get(rr).longValue() != 0 ? 1 : 100;
                }
                double totalCost = p + distanceCost;
                if (from.size() <= rr) MapGeometryUtils.padList(exitt, from);
                if (cost.size() <= rr) MapGeometryUtils.padList(exitt, cost);
                // A cell already reached is re-queued only if its stored predecessor is cell 0 and
                // the new cost is lower.
                if (from.get(rr) != null) {
                    if ((((Number)from.get(rr)).doubleValue() == 0 && totalCost < ((Number)cost.get(rr)).doubleValue())) {

                    } else continue;
                }

                from.set(rr, q);
                cost.set(rr, totalCost);
                npath.add(new HashMap<String, Object>() {{
                    put("e", rr);
                    put("p", totalCost);
                }});
            }
        }

        return new ArrayList<>(Arrays.asList(from, exit, 0));
    }

    /**
     * Connects every pair of capitals on the same feature with "main" land routes, then raises
     * each cell's suitability by half its road weight.
     */
    public static List<List<Number>> buildCapitalRoutes(Pack pack) {
        Cells cells = pack.cells;

        // Non-Burg entries and the burg with i equal to 0 are left out.
        List<Burg> tmpBurgs = new ArrayList<Burg>();
        for (Object o : pack.burgs) {
            if (o instanceof Burg) {
                Burg t = (Burg) o;
                if (t.i != 0) {
                    tmpBurgs.add(t);
                }
            }
        }

        List<Burg> capitals = new ArrayList<Burg>();
        for (Burg t :tmpBurgs) {
            if (t.capital != 0) {
                capitals.add(t);
            }
        }
        List<Burg> capitalsByPopulation = TOOLS.mutableCopy(capitals);
        // Capitals are visited from least to most populous.
        Collections.sort(capitalsByPopulation, new Comparator<Burg>() {
            @Override
            public int compare(Burg burg1, Burg burg2) {
                return ((Double)burg1.population).compareTo(burg2.population);
            }
        });


        // With fewer than two capitals, nothing is routed and suitability is left unchanged.
        if (capitalsByPopulation.size() < 2) return new ArrayList<>();

        List<List<Number>> res = new ArrayList<>();
        for (Burg b1 : capitalsByPopulation) {
            List<Burg> featureCapitals = new ArrayList<Burg>();
            for (Burg t : capitals) {
                if (t.feature == b1.feature && t != b1) {
                    featureCapitals.add(t);
                }
            }
            // Each pair is met twice, once from each end. When the second search starts on a cell
            // the first route already marked, findLandPath returns its start at once and
            // buildRouteSegments adds no segment.
            for (Burg b2 : featureCapitals) {
                List<Object> landPathRet = findLandPath(b1.cell, b2.cell, Boolean.TRUE, pack);
                List<Number> path = (List<Number>) landPathRet.get(0);
                long lastCell = ((Number)landPathRet.get(1)).longValue();

                // "main" routes add 5 rather than 1 to each cell's road weight.
                List<List<Number>> segments = buildRouteSegments(b1.cell, lastCell, "main", path, pack);
                for (List<Number> segment : segments) {
                    res.add(segment);
                }
            }
        }

        for (Number t : cells.i) {
            int i = t.intValue();
            List<Number> suitability = cells.s;
            // The sum is a long plus a float, so the stored value becomes a Float. Example:
            // suitability 7 with road 10 becomes 12.0.
            suitability.set(i, suitability.get(i).longValue() + cells.road.get(i).longValue() / 2.0f);
        }
        return res;
    }

    /**
     * Groups ports by the water feature id held in burg.port. It links each group to the map edge
     * when the feature touches the border and links ports of the same group to each other by sea.
     */
    public static List<List<Number>> buildPortRoutes(Pack pack, Grid grid, long graphWidth, long graphHeight) {
        Cells cells = pack.cells;
        List<Object> burgs = pack.burgs;
        List<Map<String, Object>> features = pack.features;

        List<Burg> tmpBurgs = new ArrayList<Burg>();
        for (Object o : burgs) {
            if (!(o instanceof Burg)) continue;
            Burg t = (Burg) o;
            if (t.port > 0 && !t.removed) {
                tmpBurgs.add(t);
            }
        }
        if (tmpBurgs.size() == 0) return new ArrayList<>();

        List<Burg> portBurgs = new ArrayList<Burg>();
        for (Burg t :tmpBurgs) {
            if (t.port != 0) {
                portBurgs.add(t);
            }
        }
        Set<Burg> ports = new HashSet<Burg>(portBurgs);
        List<List<Number>> res = new ArrayList<>();
        List<Object> routed = new ArrayList<>();

        // Feature indices are used directly as port values, so the feature list is assumed to be
        // indexed by id.
        for (int f = 0; f < features.size(); f++) {
            List<Burg> featurePorts = new ArrayList<>();
            for (Burg t :portBurgs) {
                if (t.port == f) {
                    featurePorts.add(t);
                }
            }
            if (featurePorts.size() == 0) {
                continue;
            }

            // Only the first port of a border feature gets the edge route.
            if ((boolean)features.get(f).get("border")) addPortSeaRoute(f, featurePorts.get(0), cells, pack, grid, graphWidth, graphHeight, res);

            for (int i = 0; i < featurePorts.size(); i++) {
                int from = (int) featurePorts.get(i).cell;
                if (routed.size() <= from) MapGeometryUtils.padList(from, routed);
                if (routed.get(from) != null && ((java.lang.Number)routed.get(from)).longValue() != 0) continue; //continue if port is already routed
                for (int k = i + 1; k < featurePorts.size(); k++) {
                    int exit = (int) featurePorts.get(k).cell;
                    if (routed.size() <= exit) MapGeometryUtils.padList(exit, routed);
                    if (routed.get(from) != null && routed.get(exit) != null) continue; //continue if port pair is already routed
                    // The search runs from the later port towards the earlier one. Because
                    // connected is set, it may stop at an existing sea road instead.
                    List<Object> seaPathRet = findSeaPath((long) exit, (long) from, Boolean.TRUE, pack, grid);
                    List<Number> path = (List<Number>) seaPathRet.get(0);
                    long lastCell = ((Number)seaPathRet.get(1)).longValue();
                    long routedRet = ((Number)seaPathRet.get(2)).longValue();
                    if (routedRet == 0) continue;

                    List<List<Number>> segments = buildRouteSegments(exit, lastCell, "ocean", path, pack);
                    for (List<Number> segment : segments) {
                        res.add(segment);
                    }
                    // Both ports are marked once one sea route succeeds. Later pairs starting from
                    // this port are then skipped at the check above.
                    routed.set(from, 1);
                    routed.set(exit, 1);
                }
            }
        }
        return res;
    }

    /**
     * For each land feature, connects the first burg to its nearest neighbour. It then links every
     * later burg that has no road yet to the nearest existing road, using "small" routes.
     */
    public static List<List<Number>> buildLandRoutes(Pack pack) {
        Cells cells = pack.cells;

        // Every Burg entry is kept here, including removed ones and the one with i equal to 0.
        List<Burg> tmpBurgs = new ArrayList<Burg>();
        for (Object o : pack.burgs) {
            if (o instanceof Burg) {
                tmpBurgs.add((Burg) o);
            }
        }

        if (tmpBurgs.size() < 2) return new ArrayList<>();

        List<List<Number>> res = new ArrayList<>();
        List<Map> landMassess = new ArrayList<>();
        for (Map<String, Object> t : pack.features) {
            if (t.containsKey("land") && (boolean)t.get("land")) {
                landMassess.add(t);
            }
        }

        for (Map landMass : landMassess) {
            List<Burg> landBurgs = new ArrayList<>();
            for (Burg t : tmpBurgs) {
                // The feature's "i" value must be a Long, or this cast fails.
                if (t.feature == ((Long)landMass.get("i")).longValue()) {
                    landBurgs.add(t);
                }
            }

            if (landBurgs.size() < 2) continue;

            for (int k = 0; k < landBurgs.size(); k++) {
                Burg from = landBurgs.get(k);
                List<List<Number>> segments = new ArrayList<>();
                if (k == 0) {
                    long distanceFnc = Long.MAX_VALUE;
                    int closest = 0;
                    for (int i = 1; i < landBurgs.size(); i++) {
                        // Distances are compared squared and stored truncated to long. Example:
                        // burgs 3 and 4 apart give 25.
                        double distance1 = Math.pow(landBurgs.get(i).y - from.y,2) + Math.pow(landBurgs.get(i).x - from.x,2);
                        if (distance1 < distanceFnc) {
                            distanceFnc = (long) distance1;
                            closest = i;
                        }
                    }
                    int closestCell = (int) landBurgs.get(closest).cell;
                    // If the nearest burg already sits on a road, the first burg gets no route
                    // here.
                    if (cells.road.get(closestCell).longValue() != 0) continue;

                    List<Object> landPathRet = findLandPath(from.cell, (long) closestCell,Boolean.TRUE, pack);
                    List<Number> path = (List<Number>) landPathRet.get(0);
                    long lastCell = ((Number)landPathRet.get(1)).longValue();

                    segments = buildRouteSegments(from.cell, lastCell, "small", path, pack);
                } else {
                    if (cells.road.get((int) from.cell).longValue() != 0) continue; // already connected

                    // Target cell 0 is used as the exit, so in practice the search runs until it
                    // reaches any cell with a road.
                    List<Object> landPathRet = findLandPath(from.cell, (long) 0,Boolean.TRUE, pack);
                    List<Number> path = (List<Number>) landPathRet.get(0);
                    long lastCell = ((Number)landPathRet.get(1)).longValue();
                    // An end cell of 0 with no predecessor recorded at the front of the list is
                    // treated as no path found.
                    if (lastCell == 0 && (path.size() == 0 || path.get(0) == null)) continue; // cannot find path

                    segments = buildRouteSegments(from.cell, lastCell, "small", path, pack);
                }

                if (segments.size() != 0) {
                    res.addAll(segments);
                }
            }
        }

        return res;
    }

    // Walks the "from" links back from the exit cell towards the start cell, splitting the way into segments at existing roads.
    public static List<List<Number>> buildRouteSegments(long start, long exit, String routeType, List<Number> from, Pack pack) {
        // Cells are read and updated in place, so the road and crossroad changes are visible to
        // later searches.
        Cells cells = pack.cells;

        List<List<Number>> res = new ArrayList<>();
        List<Number> segment = new ArrayList<>();
        int current = (int) exit;
        long increment;
        // Each visited cell's road weight rises by 5 for "main" routes and by 1 for all others.
        if (routeType.equals("main")) increment = 5;
        else increment = 1;
        // Ocean routes always start a segment at exit. Other routes start one only when exit has
        // no road yet. Cell 0 and out-of-range ids are not added.
        if (current > 0 && current < cells.road.size() && (routeType.equals("ocean") || cells.road.get(current).longValue() == 0)) segment.add(exit);
        // A new road cell receives the increment here, before the walk starts.
        if (current < cells.road.size() && cells.road.get(current).longValue() == 0) cells.road.set(current, increment);
        int prev = current;

        // The walk follows at most 1000 predecessor links.
        for (long o = 0; o < 1000; o++) {
            // A missing predecessor ends the walk; this also happens at once when the predecessor
            // list is empty.
            if (current >= from.size() || from.get(current) == null) break;
            current = from.get(current).intValue();
            // Reaching a cell that already has a road closes the current segment at that cell.
            // Road and crossroad are raised at the segment's first cell unless it is exit, and at
            // the closing cell unless it is start.
            if (cells.road.get(current).longValue() != 0) {
                if (segment.size() != 0) { // create new segment
                    segment.add(current);
                    res.add(segment);
                    if (segment.get(0).longValue() != exit) {
                        cells.road.set(segment.get(0).intValue(), cells.road.get(segment.get(0).intValue()).longValue() + increment);
                        cells.crossroad.set(segment.get(0).intValue(), cells.crossroad.get(segment.get(0).intValue()).longValue() + increment);
                    }
                    if (current != start) {
                        cells.road.set(current, cells.road.get(current).longValue() + increment);
                        cells.crossroad.set(current, cells.crossroad.get(current).longValue() + increment);
                    }
                }
                segment = new ArrayList<Number>();
                // The road cell is kept in prev so the next segment begins from it.
                prev = current;
            } else {
                if (prev != 0) segment.add(prev);
                segment.add(current);
                prev = 0;
            }

            // Every cell reached, including a junction just raised above, gets the increment once
            // more. For example, a "small" junction with road 1 ends at 3.
            cells.road.set(current, cells.road.get(current).longValue() + increment);
            if (current == start) break;
        }

        // A trailing segment is kept only if it holds at least two cells.
        if (segment.size() > 1) res.add(segment);
        return res;
    }

}
