/*
 * Derives lake attributes on the features of a Pack, which are untyped maps read and written by
 * string key. markClosedLakes gives each lake a shoreline (through computeShoreline when it has
 * none), a surface height just under its lowest shore cell and a closed flag found by flood fill.
 * computeLakeOutflow then reads those keys to add flux, temp and evaporation, and for open lakes
 * picks the lowest shore cell as outCell, returning a per-cell list of lake ids at outlet cells.
 * normalizeLakes strips working keys, rounds height and keeps only inlets and an outlet that match
 * river ids.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import com.cyvivan.apk.activity.write.map.mapFun.model.Cells;
import com.cyvivan.apk.activity.write.map.mapFun.model.Grid;
import com.cyvivan.apk.activity.write.map.mapFun.model.Pack;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class LakeProcessor {
    /**
     * An existing inlets list is rebuilt from scratch, and a lake with no inlets key still ends up
     * with an empty list.
     */
    public static void normalizeLakes(Pack pack) {
        for (Map feature : pack.features) {
            if (feature.containsKey("type") && feature.get("type").equals("lake")) {
                feature.remove("river");
                feature.remove("enteringFlux");
                feature.remove("outCell");
                feature.remove("closed");
                // height must already be a Double here, as markClosedLakes stores it, or the cast
                // fails.
                feature.put("height", MapGeometryUtils.roundToDecimals((Double) feature.get("height"), 3));

                List inlets = new ArrayList();
                if (feature.containsKey("inlets")) {
                    for (Number i : (List<Number>) feature.get("inlets")) {
                        int int_i = i.intValue();
                        // An inlet id is added once per river whose i matches, so duplicate river
                        // ids would repeat it.
                        for (Map river : pack.rivers) {
                            if (((Long) river.get("i")).longValue() == int_i) {
                                inlets.add(int_i);
                            }

                        }
                    }
                }

                feature.put("inlets", inlets);

                List outlets = new ArrayList();
                // An outlet of 0 counts as no outlet. outlets only serves as a found flag and is
                // never stored, so a matched outlet keeps its value.
                if (feature.containsKey("outlet") && (Integer) feature.get("outlet") != 0) {
                    for (Map riverAlt : pack.rivers) {
                        if (((Long) riverAlt.get("i")).longValue() == (Integer) feature.get("outlet")) {
                            outlets.add(((Long) riverAlt.get("i")).intValue());
                        }
                    }
                }

                if (outlets.size() == 0) {
                    feature.remove("outlet");
                }
            }
        }
    }

    /**
     * Collects the cells touching the feature's vertices whose height is at least 20. A cell
     * sharing several vertices is added only once. Entries are Long
     * because computeLakeOutflow casts outCell back to Long.
     */
    public static void computeShoreline(Map feature, Pack pack) {
        List shoreline = new ArrayList();
        if (feature.containsKey("vertices")) {
            for (Number v : (List<Number>) feature.get("vertices")) {
                int int_v = v.intValue();
                for (Number t : pack.vertices.c.get(int_v)) {
                    int int_t = t.intValue();
                    // Cells below 20 are left out; markClosedLakes uses the same cutoff when it
                    // looks for neighbouring water bodies.
                    if (pack.cells.h.get(int_t).longValue() >= 20L && !shoreline.contains((long) int_t)) {
                        shoreline.add((long) int_t);
                    }
                }
            }
        }
        feature.put("shoreline", shoreline);
    }

    /**
     * Needs every non-empty feature to have a type key, and heights indexed by cell id. Earlier
     * flux, inlets, outlet, height and closed are dropped so each lake is recomputed, while an
     * existing shoreline is reused.
     */
    public static void markClosedLakes(List<Number> heights, Pack pack) {
        final Cells cells = pack.cells;
        for (Map feature : pack.features) {
            if (feature.size() == 0 || !feature.get("type").equals("lake")) {
                continue;
            }

            feature.remove("flux");
            feature.remove("inlets");
            feature.remove("outlet");
            feature.remove("height");
            feature.remove("closed");

            if (!feature.containsKey("shoreline")) {
                LakeProcessor.computeShoreline(feature, pack);
            }

            List shoreline = (List) feature.get("shoreline");
            // Sorts the shoreline in place by ascending height, so index 0 is the lowest shore
            // cell; an empty shoreline makes the get(0) below throw.
            Collections.sort(shoreline, new Comparator<Number>() {
                @Override
                public int compare(final Number o1, final Number o2) {
                    return Double.valueOf(heights.get(o1.intValue()).doubleValue())
                            .compareTo(Double.valueOf(heights.get(o2.intValue()).doubleValue()));
                }
            });
            feature.put("shoreline", shoreline);
            int start = ((Number) shoreline.get(0)).intValue();
            // The height is used as is before subtracting, so 23.7 gives 23.6. The result is boxed
            // as a Double, which later casts rely on.
            feature.put("height", heights.get(start).doubleValue() - 0.1);

            // flood-fill the neighbours below the threshold to see whether the lake drains elsewhere
            Boolean isClosed = true;
            // Only cells below the lake surface plus 20 are explored: a lake at 23.6 gives a limit
            // of 43.6, so a neighbour truncated to 43 is explored and one at 44 is skipped.
            double maxCanvasHeight = (Double) feature.get("height") + 20;
            List queue = new ArrayList();
            queue.add(start);
            List<Number> checkedCells = MapGeometryUtils.createFilledListAlt(cells.c.size(), 0);
            checkedCells.set(start, 1);

            // Depth-first: the last queued cell is taken each time. The break below only leaves
            // the neighbour loop; the isClosed test here then ends the search.
            while (isClosed && queue.size() != 0) {
                int q = ((Number) TOOLS.lastObject(queue)).intValue();
                queue.remove(queue.size() - 1);
                for (Number n_ : cells.c.get(q)) {
                    int n = n_.intValue();
                    if (checkedCells.get(n).longValue() != 0L) {
                        continue;
                    }
                    if (heights.get(n).longValue() >= maxCanvasHeight) {
                        continue;
                    }
                    // reaching the ocean or a lower water body means the lake is not closed
                    if (heights.get(n).longValue() < 20L) {
                        // cells.f holds each cell's index into pack.features. The lake drains if
                        // that feature is ocean or a water body lower than this lake.
                        Map f = pack.features.get(cells.f.get(n).intValue());
                        if (f != null) {
                            if ((f.containsKey("type") && f.get("type").equals("ocean")) ||
                                    (f.containsKey("height") && (Double) feature.get("height") > (Double) f.get("height"))) {
                                isClosed = false;
                                break;
                            }
                        }
                    }
                    // mark cell as visited
                    checkedCells.set(n, 1);
                    queue.add(n);
                }
            }
            feature.put("closed", isClosed);
        }
    }

    /**
     * Reads shoreline, height and closed, so markClosedLakes must run first; cells, firstCell and
     * i must also be set. Returns one slot per cell, 0 except at each open lake's outlet cell,
     * which holds that lake's i.
     */
    public static List<Number> computeLakeOutflow(List<Number> heights, Pack pack, Grid grid) {
        final Cells cells = pack.cells;
        List<Number> features = MapGeometryUtils.createFilledListAlt(cells.i.size(), 0);
        for (Map feature : pack.features) {
            if (feature.size() == 0 || !feature.get("type").equals("lake")) {
                continue;
            }

            long flux = 0;
            // cells.g maps a pack cell to its grid cell; flux sums the precipitation behind each
            // shoreline cell, each value truncated to a whole number.
            for (Number cell : (List<Number>) feature.get("shoreline")) {
                int int_cell = cell.intValue();
                flux += grid.cells.prec.get(cells.g.get(int_cell).intValue()).longValue();
            }
            feature.put("flux", flux);

            List totalTemp = new ArrayList();
            for (Number cell : (List<Number>) feature.get("shoreline")) {
                int int_cell = cell.intValue();
                totalTemp.add((Number) grid.cells.temp.get(cells.g.get(int_cell).intValue()));
            }

            // Lakes of under 6 cells take the temperature behind firstCell; larger ones use the
            // shoreline mean rounded to one decimal.
            feature.put("temp", ((Long) feature.get("cells")) < 6 ? grid.cells.temp.get(cells.g.get((Integer) feature.get("firstCell")).intValue()) : Double.valueOf(MapGeometryUtils.roundToDecimals(MapGeometryUtils.average(totalTemp), 1)));
            // Example: height 20 gives altitude 2^1.8 ≈ 3.48; with temp 10 and 10 cells, ((10 +
            // 0.021) × 14 + 75) / 70 × 10 ≈ 30.8 before roundToInt.
            double altitude = Math.pow((Double) feature.get("height") - 18, 1.8);
            feature.put("evaporation", MapGeometryUtils.roundToInt((((Double) feature.get("temp") + altitude * 0.006)
                    * 700.0 / 50.0 + 75.0) / (80.0 - (Double) feature.get("temp")) * ((Long) feature.get("cells")).longValue()));

            // Closed lakes keep flux, temp and evaporation but get no outCell.
            if ((Boolean) feature.get("closed")) {
                continue;
            }

            double minHeight = heights.get(((Number) ((List) feature.get("shoreline")).get(0)).intValue()).doubleValue();
            int outCell = 0;
            // Strict < keeps the earliest of equally low cells; if heights is the list
            // markClosedLakes sorted by, the result stays at index 0.
            for (int i = 1; i < ((List) feature.get("shoreline")).size(); i++) {
                double height = heights.get(((Number) ((List) feature.get("shoreline")).get(i)).intValue()).doubleValue();
                if (height < minHeight) {
                    minHeight = height;
                    outCell = i;
                }
            }

            feature.put("outCell", ((List) feature.get("shoreline")).get(outCell));
            // outCell and i must be Long for these casts.
            features.set(((Long) feature.get("outCell")).intValue(), ((Long) feature.get("i")).intValue());
        }

        return features;
    }
}
