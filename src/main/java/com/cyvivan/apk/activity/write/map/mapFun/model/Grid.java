/*
 * Holds the generated grid: boundary and point lists, features as string-keyed maps, counts and
 * spacing, plus the Cells and Vertices tables. The constructor starts everything empty or zero and
 * builds both tables through initAllVar, so their lists are non-null.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Grid {
    public List<List<Number>> boundary;
    public List<List<Number>> points ;
    public List<Map<String, Object>> features;
    public long cellsX; // no of cells on X axis
    public long cellsY; // no of cells on Y axis
    public long pointsN; // no of cells
    public double spacing;
    public Cells cells;
    public Vertices vertices;

    public Grid() {
        this.boundary = new ArrayList<>();
        this.points = new ArrayList<>();
        this.features = new ArrayList<>();
        this.cellsX = 0;
        this.cellsY = 0;
        this.pointsN = 0;
        this.spacing = 0;
        this.cells = Cells.initAllVar();
        this.vertices = Vertices.initAllVar();
    }
}
