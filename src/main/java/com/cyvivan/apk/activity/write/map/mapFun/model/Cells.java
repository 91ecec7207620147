/*
 * Stores per-cell data as parallel lists, where index k in each list describes cell k; GridBuilder
 * fills v (surrounding triangles), c (neighbour cells) and b (border flag). A plain new Cells()
 * leaves every field null, so instances are built through initAllVar.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cyvivan.apk.activity.write.map.mapFun.quadTree.QuadTree;

import java.util.ArrayList;
import java.util.List;

public class Cells {
    public List<List<Number>> p;
    public List<Number> g;
    public List<Number> area;
    public List<Number> haven;
    public List<Number> harbor;
    public List<Number> fl;
    public List<Number> r;
    public List<List<Number>> c;
    public List<Number> conf;
    public List<Number> s;
    public List<Number> culture;
    public List<Number> burg;
    public List<Number> crossroad;
    public List<Number> state;
    public List<Number> province;
    public List<List<Number>> v;
    public List<Number> b;
    public List<Number> road;
    public List<Number> h;
    public List<Number> i;
    public List<Number> f;
    public List<Number> t;
    public List<Number> temp;
    public List<Number> prec;
    public List<Number> pop;
    public List<Number> biome;
    /**
     * Left out of Jackson serialisation and not created by initAllVar, so it stays null until
     * assigned.
     */
    @JsonIgnore
    public QuadTree q;

    /**
     * Gives every list field its own empty ArrayList, so callers can add or set entries without
     * null checks.
     */
    public static Cells initAllVar() {
        Cells var = new Cells();
        var.b = new ArrayList<>();
        var.v = new ArrayList<>();
        var.c = new ArrayList<>();
        var.i = new ArrayList<>();
        var.h = new ArrayList<>();
        var.f = new ArrayList<>();
        var.t = new ArrayList<>();
        var.temp = new ArrayList<>();
        var.prec = new ArrayList<>();
        var.p = new ArrayList<>();
        var.g = new ArrayList<>();
        var.area = new ArrayList<>();
        var.haven = new ArrayList<>();
        var.harbor = new ArrayList<>();
        var.fl = new ArrayList<>();
        var.r = new ArrayList<>();
        var.conf = new ArrayList<>();
        var.biome = new ArrayList<>();
        var.s = new ArrayList<>();
        var.pop = new ArrayList<>();
        var.culture = new ArrayList<>();
        var.burg = new ArrayList<>();
        var.road = new ArrayList<>();
        var.crossroad = new ArrayList<>();
        var.state = new ArrayList<>();
        var.province = new ArrayList<>();
        return var;
    }
}
