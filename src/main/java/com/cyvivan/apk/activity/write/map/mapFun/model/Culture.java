/*
 * Holds one culture record. The five-argument constructor stores name, base, odd and sort and sets
 * the other text fields to empty strings, while the no-argument constructor leaves them null.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

public class Culture {
    public long i;
    public String name;
    public long base;
    public double odd;
    public String sort;
    public String color;
    public long origin;
    public String type;
    public String code;
    public double expansionism;
    public String shield;
    public long center;
    public long removed;

    /**
     * Replaces a NaN odd with 0 and keeps that change before returning it.
     */
    private double getOdd() {
        if (Double.isNaN(this.odd)) {
            this.odd = 0;
        }
        return this.odd;
    }

    public Culture(String name, long base, double odd, String sort, String noNamePrefix){
        this.name = name;
        this.base = base;
        this.odd = odd;
        this.sort = sort;

        this.type = "";
        this.color = "";
        this.code = "";
        this.shield = "";
    }

    public Culture(){};
}
