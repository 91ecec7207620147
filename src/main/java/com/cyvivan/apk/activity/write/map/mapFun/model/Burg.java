/*
 * Holds one settlement: the constructor sets only its cell index and x/y position, leaving other
 * numbers at zero, strings null, lock and removed false, and the inherited points list empty.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

public class Burg extends MapElement{
    public long i;
    public long cell;
    public double x;
    public double y;
    public long culture;
    public double population;
    public String type;
    public long feature;
    public long state;
    public long port;
    public long capital;
    public Boolean lock = false;
    public Boolean removed = false;

    public Burg(long cell ,double x ,double y) {
        this.cell = cell;
        this.x = x;
        this.y = y;
    }
}
