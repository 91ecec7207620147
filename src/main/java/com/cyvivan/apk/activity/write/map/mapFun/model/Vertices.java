/*
 * Holds three lists of number lists named c, p and v. initAllVar creates them empty, while the
 * plain constructor leaves all three null.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 打包的vertices
 */
public class Vertices {
    public List<List<Number>> c;
    public List<List<Number>> p;
    public List<List<Number>> v;

    public static Vertices initAllVar() {
        Vertices vertices = new Vertices();
        // 初始化所有list
        vertices.p = new ArrayList<>();
        vertices.v = new ArrayList<>();
        vertices.c = new ArrayList<>();

        return vertices;
    }
}
