/*
 * Builds cell and vertex adjacency from a Delaunay triangulation in halfedge form, where halfedge
 * e lies in triangle e/3 and _triangles[e] is the point it starts from. The constructor visits
 * every halfedge once. The first time a point below pointCount is reached, it walks the ring of
 * halfedges around that point and records the point's surrounding triangles, its in-range
 * neighbours and a border flag. The first time a triangle is reached, it records the triangle's
 * circumcentre, adjacent triangles and corner points. Results go into cells lists indexed by point
 * and vertices lists indexed by triangle, which setAt grows on demand.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import com.cyvivan.apk.activity.write.map.mapFun.model.Cells;
import com.cyvivan.apk.activity.write.map.mapFun.model.Delaunator;
import com.cyvivan.apk.activity.write.map.mapFun.model.Vertices;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridBuilder {
    public Delaunator delaunator;
    public List<List<Number>> points;
    public long pointCount;
    public Cells cells;
    public Vertices vertices;

    public GridBuilder(Delaunator delaunator, List<List<Number>> points, long pointCount) {
        this.delaunator = delaunator;
        this.points = points;
        this.pointCount = pointCount;
        this.cells = Cells.initAllVar();
        this.vertices = Vertices.initAllVar();

        for(long e = 0; e < this.delaunator._triangles.size(); e++) {
            // p is the point at the far end of halfedge e, which is the start of the next halfedge
            // in the same triangle; points at or above pointCount get no cell.
            int p = (int) this.delaunator._triangles.get(this.nextHalfedge(e)).longValue();
            if(p < this.pointCount && !this.hasValueAt(cells.c, p)) {
                List<Number> edges = this.collectEdgeRing(e);
                // The triangle index of each ring halfedge becomes one entry of cells.v[p]; each
                // slot of this list is overwritten by index.
                List<Number> varr1 = MapGeometryUtils.createFilledListAlt(edges.size(), 0);
                for(int i = 0; i < edges.size(); i++) {
                    long l1 = edges.get(i).longValue();
                    int r = this.triangleOf(l1);
                    varr1.set(i, (long) r);
                }

                this.setAt(p, this.cells.v, varr1);
                List<Number> l = MapGeometryUtils.createFilledListAlt(edges.size(), 0);
                for(int li = 0; li < edges.size(); li++) {
                    // The start point of each ring halfedge is a neighbour of p.
                    int nn = (int) edges.get(li).longValue();
                    long out = this.delaunator._triangles.get(nn).longValue();
                    l.set(li, out);
                }
                List<Number> varr2 = new ArrayList<Number>();
                for(int i = 0; i < l.size(); i++) {
                    if (l.get(i).longValue() < this.pointCount) {
                        varr2.add(l.get(i));
                    }
                }

                this.setAt(p, this.cells.c, varr2);
                int border = 0;
                // The cell is flagged as border (1) when any neighbour was dropped for being at or
                // above pointCount; for example, a ring of 6 halfedges that keeps 5 neighbours
                // gives 1.
                if(edges.size() > this.cells.c.get(p).size()) {
                    border = 1;
                }
                this.setAt(p, this.cells.b, Integer.valueOf(border));
            }
            int t = this.triangleOf(e);
            // Each triangle is reached through three halfedges, so this null check keeps the
            // circumcentre and adjacency from being computed more than once.
            if(!this.hasValueAt(this.vertices.p, t)) {
                List<Number> point = this.triangleCircumcenter((long) t);
                this.setAt(t, this.vertices.p, point);
                List<Number> verarr3 = this.adjacentTriangles((long) t);
                this.setAt(t, this.vertices.v, verarr3);
                List<Number> verarr4 = this.triangleSites((long) t);
                this.setAt(t, this.vertices.c, verarr4);
            }
        }
    }

    /**
     * Computes the circumcentre of three points with the determinant formula, rounding each
     * coordinate down to a whole value. Example: (0,0), (2,0) and (0,2) give D = 8 and centre
     * (1,1). Collinear points make D zero, so the result is infinite or NaN.
     */
    private List<Number> circumcenter(List<Number> a, List<Number> b, List<Number> c) {
        double ax = a.get(0).doubleValue();
        double ay = a.get(1).doubleValue();
        CGPoint_D aaa = new CGPoint_D(ax, ay);
        double bx = b.get(0).doubleValue();
        double by = b.get(1).doubleValue();
        CGPoint_D bbb = new CGPoint_D(bx, by);
        double cx = c.get(0).doubleValue();
        double cy = c.get(1).doubleValue();
        CGPoint_D ccc = new CGPoint_D(cx, cy);
        double ad = aaa.x * aaa.x + aaa.y * aaa.y;
        double bd = bbb.x * bbb.x + bbb.y * bbb.y;
        double cd = ccc.x * ccc.x + ccc.y * ccc.y;
        double D = 2.0 * (aaa.x * (bbb.y - ccc.y) + bbb.x * (ccc.y - aaa.y) + ccc.x * (aaa.y - bbb.y));
        Double[] retArr= new Double[2];
        retArr[0] = (Double) Math.floor(1.0/D * (ad * (bbb.y - ccc.y) + bd * (ccc.y - aaa.y) + cd * (aaa.y - bbb.y)));
        retArr[1] = (Double) Math.floor(1.0/D * (ad * (ccc.x - bbb.x) + bd * (aaa.x - ccc.x) + cd * (bbb.x - aaa.x)));
        List ret = Arrays.asList(retArr);
        return new ArrayList<>(ret);
    }

    /**
     * Walks around the end point of start by jumping to the twin of the next halfedge. It stops at
     * a hull edge with no twin (-1), on returning to start, or after 20 halfedges.
     */
    private List<Number> collectEdgeRing(long start) {
        List<Number> result = new ArrayList<Number>();
        long e = start;
        do {
            result.add(e);
            int next =this.nextHalfedge(e);
            e = delaunator._halfedges.get(next).longValue();
        } while(e != -1 && e != start && result.size() < 20);
        return result;
    }

    private List<Number> triangleEdges(long r) {
        List<Number> edges = new ArrayList<>();
        edges.add(3L * r);
        edges.add(3L * r + 1);
        edges.add(3L * r + 2);
        return edges;
    }

    /**
     * An index past the end and a null slot both count as not yet set.
     */
    private Boolean hasValueAt(List arr, int index) {
        if (index >= arr.size()) {
            return false;
        }
        if (arr.get(index) == null) {
            return false;
        }
        return true;
    }

    private int nextHalfedge(long edge) {
        long retLong;
        if (edge % 3L == 2L) {
            retLong = edge - 2L;
        } else {
            retLong = edge + 1L;
        }
        return (int)retLong;
    }

    private void setAt(int index, List arr, Object value) {
        // Pads with nulls so that index becomes valid: with size 3 and index 5 it adds three
        // nulls, giving size 6 before the set.
        long t = index - arr.size() + 1;
        if (index >= arr.size()) {
        for(long i = 0; i < t; i++) {
            arr.add(null);
        }
    }

        arr.set(index, value);
    }
    
    /**
     * Returns the point indices at the three corners of triangle r, read from halfedges 3r, 3r+1
     * and 3r+2.
     */
    private List<Number> triangleSites(long r) {
        List edgers = TOOLS.mutableCopy(this.triangleEdges(r));
        List<Number> tmp = new ArrayList<>();
        for(int i = 0; i < edgers.size(); i++) {
            tmp.add(this.delaunator._triangles.get(((Number) edgers.get(i)).intValue()).longValue());
        }
        return tmp;
    }

    private long prevHalfedge(long e) {
        if (e % 3L == 0L) {
            return e + 2L;
        }
        return e - 1L;
    }

    private List<Number> triangleCircumcenter(long r) {
        List<Number> sites = this.triangleSites(r);
        List<List<Number>> llN = new ArrayList<>();
        for(int i = 0; i < sites.size(); i++) {
            llN.add(this.points.get(sites.get(i).intValue()));
        }
        return this.circumcenter(llN.get(0), llN.get(1), llN.get(2));
    }

    /**
     * Returns an integer triangle index; halfedge -1 maps to -1 because the float quotient is
     * floored.
     */
    private int triangleOf(long edge) {
        return (int) Math.floor(edge / 3.0F);
    }

    /**
     * For each side of triangle r, finds the triangle across it through the twin halfedge; a hull
     * side with no twin (-1) yields -1.
     */
    private List<Number> adjacentTriangles(long r) {
        List<Number> adjacent = new ArrayList<Number>();
        List<Number> edgers = triangleEdges(r);
        for(int i = 0; i < edgers.size(); i++) {
            int e = edgers.get(i).intValue();
            int t = this.triangleOf(this.delaunator._halfedges.get(e).intValue());
            adjacent.add(t);
        }
        return adjacent;
    }
}
