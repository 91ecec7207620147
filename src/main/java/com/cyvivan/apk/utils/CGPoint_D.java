/*
 * Holds a mutable pair of double coordinates set by the constructor.
 */
package com.cyvivan.apk.utils;

public class CGPoint_D {
    public double x;
    public double y;
    public CGPoint_D(double c_x,double c_y){
        this.x=c_x;
        this.y=c_y;
    }
}
