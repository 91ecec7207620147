/*
 * Plain record for one state. The constructor stores the id and title and gives each other list,
 * each string field and the coa map an empty value. Provinces and neighbors stay null, and the
 * numeric fields stay 0.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国家模型
 */
public class State {
    public long i;
    public List<Map> campaigns;// 过往战役
    public double expansionism;// 扩张得分
    public long capital;       // 首都城镇id
    public String type;        // 类型
    public long center;        // center cell
    public String title;       // 名称
    public long culture;       // 主文化
    public List provinces;     // 旗下省份列表
    public String fullName, formName;
    public String color;
    public List<String> diplomacy;
    public Map coa;            // 纹章
    public List<Number> pole;  // [num, num]
    public long cells;         // 格子数
    public double area;        // 面积
    public double urban;       // 城镇人口
    public double rural;       // 乡村人口
    public long burgs;         // 城镇数
    public boolean removed;
    /**
     * Typed as Object, so readers must cast it to whatever form the code stores.
     */
    public Object neighbors;


    public State(long id, String title) {
        i = id;
        this.title = title;
        campaigns = new ArrayList<>();
        coa = new HashMap();
        color = "";
        diplomacy = new ArrayList<>();
        type = "";
        formName = "";
        fullName = "";
        pole = new ArrayList<>();
    }
}
