/*
 * Extends Grid with lists of rivers, cultures, states, provinces and burgs. Only init creates
 * them, as empty ArrayLists, so an instance from the plain constructor holds null lists.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 打包——构成土地瓦片的分析模型
 */
public class Pack extends Grid{
    public List<Map> rivers;
    public List<Culture> cultures;
    public List<State> states;
    public List<Province> provinces;
    public List<Object> burgs;

    public static Pack init(){
        Pack pack = new Pack();
        // 初始化所有list
        pack.rivers = new ArrayList<>();
        pack.cultures = new ArrayList<>();
        pack.states = new ArrayList<>();
        pack.provinces = new ArrayList<>();
        pack.burgs = new ArrayList<>();
        return pack;
    }
}
