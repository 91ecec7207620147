/*
 * Holds every user-chosen setting for one generated map and is Serializable, except the Activity,
 * which is transient. The Activity constructor fills in defaults: a random seed, the first entry
 * of each choice table, and a drawing size from calculateMapSize. The static tables take a style
 * argument of "key" or "name" and return parallel arrays. displayStyleDataDic turns the stored
 * display-style key into its palette map.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.cyvivan.apk.activity.write.generator.NameGenerator;
import com.cyvivan.apk.activity.write.map.MapCanvasView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置的所有相关参数
 */
public class MapOption implements Serializable {
    public String seed;               // 地图种子码
    public long cellsDesired;         // 期望的格子数
    public long statesCount;          // 国家数
    public long burgsCount;           // 城镇数
    public String displayStyle;       // 地图风格
    public String templateStyle;       // 地图模版风格
    public long genNameStyle;         // 生成名称风格
    public long isDrawModel;          // 是否启动绘制模式
    public long graphWidth;           // 计算后图片绘制宽度
    public long graphHeight;          // 计算后图片绘制高度
    public String mapSizeStyle;        // 设置的地图尺寸风格
    /**
     * Transient, so it is null after deserialization and in objects made with the no-argument
     * constructor, while calculateMapSize dereferences it.
     */
    private transient Activity activity;

    public MapOption() {
    }

    public MapOption(Activity activity) {
        // Must be set before calculateMapSize runs below, because that method reads the screen
        // metrics through it.
        this.activity = activity;
        // 随机生成7位数字seed
        String seed = "";
        // Builds seven random decimal digits as text, so leading zeros survive, e.g. "0395172".
        for (int i = 0; i < 7; i++) {
            seed += String.valueOf((int) (Math.random() * 10));
        }
        this.seed = seed;
        this.cellsDesired = 2000;
        // The first size key is "fit", so new maps start at the screen's own proportions.
        calculateMapSize(mapSize("key")[0]);
        this.displayStyle = ((String[]) displayStyle("key"))[0];
        this.templateStyle = "continents";
        // The key array holds enum ordinals as strings, so the first one is parsed back into a
        // number here.
        this.genNameStyle = Integer.parseInt(genNameStyle("key")[0]);
        this.isDrawModel = 0;
        this.statesCount = 5;
        this.burgsCount = 300;
    }

    /**
     * 获取展示数据格式
     */
    public static String[] dataSetting(String style) {
        // The key and name arrays line up by index. Any other style returns null, and a null style
        // throws NullPointerException.
        if (style.equals("key")) {
            return new String[]{"statesCount", "burgsCount", "zero"};
        } else if (style.equals("name")) {
            return new String[]{"国家数", "城镇数", "空白地图"};
        }
        return null;
    }

    /**
     * 获取地图风格
     */
    public static Object displayStyle(String style) {
        // Returns a String[] for "key" or "name" and a Map for "data", hence the Object return
        // type that callers must cast. Each "data" call builds fresh maps.
        if (style.equals("key")) {
            return new String[]{"default", "ancient", "clean", "night"};
        } else if (style.equals("name")) {
            return new String[]{"默认", "现代", "简约", "黑夜"};
        } else if (style.equals("data")) {
            // Maps each display-style key to its palette: hex colour strings for background,
            // borders, roads and river, a Float under state_bg_alpha, and a String[] of state fill
            // colours whose length differs by style (12, 12, 26, 9).
            Map DisplayStyleData = new HashMap();
            Map defaultStyle = new HashMap();
            defaultStyle.put("backgroundColor", "#cabfa2");
            defaultStyle.put("land_border", "#848484");
            defaultStyle.put("main_road", "#6a6a6a");
            defaultStyle.put("burg_road", "#6b7281");
            defaultStyle.put("sea_road", "#FFFFFF");
            defaultStyle.put("river", "#b0a68c");
            defaultStyle.put("state_bg_alpha", 0.54f);
            String[] colors = {"#e0ddc1", "#d9dbc0", "#c1bcb4", "#bfbdb4", "#ced3c1", "#d2c9bc", "#cccdbd", "#d7ceb9", "#ded9c9", "#d4d5be", "#d5c6be", "#d5ccbe"};
            defaultStyle.put("state_bg_color", colors);
            DisplayStyleData.put("default", defaultStyle);

            Map ancientStyle = new HashMap();
            ancientStyle.put("backgroundColor", "#708ab7");
            ancientStyle.put("land_border", "#697a92");
            ancientStyle.put("main_road", "#c37546");
            ancientStyle.put("burg_road", "#6b7281");
            ancientStyle.put("sea_road", "#F6F6F6");
            ancientStyle.put("river", "#71a6b1");
            ancientStyle.put("state_bg_alpha", 0.28f);
            colors = new String[]{"#dababf", "#fb8072", "#80b1d3", "#fdb462", "#b3de69", "#fccde5", "#c6b9c1", "#bc80bd", "#ccebc5", "#ebe5d7", "#e3dace", "#eb8de7"};
            ancientStyle.put("state_bg_color", colors);
            DisplayStyleData.put("ancient", ancientStyle);

            Map cleanStyle = new HashMap();
            cleanStyle.put("backgroundColor", "#F5F5F6");
            cleanStyle.put("land_border", "#e5e5e5");
            cleanStyle.put("main_road", "#9fadc3");
            cleanStyle.put("burg_road", "#6b7281");
            cleanStyle.put("sea_road", "#dcdcdc");
            cleanStyle.put("river", "#cfccbf");
            cleanStyle.put("state_bg_alpha", 0.1f);
            colors = new String[]{"#FF9966", "#FFFFCC", "#99CC99", "#FF9900", "#FFFFCC", "#336699", "#CCCC33", "#FFFF99", "#CC9933", "#996600", "#FFCC33", "#FFFFCC", "#CC9933", "#336666", "#FF9900", "#FFFF00", "#0099CC", "#99CC33", "#FF9900", "#FFCC00", "#FF9933", "#99CC33", "#CC6699", "#FF9933", "#FFFF00", "#3366CC"};
            cleanStyle.put("state_bg_color", colors);
            DisplayStyleData.put("clean", cleanStyle);

            Map nightStyle = new HashMap();
            nightStyle.put("backgroundColor", "#121212");
            nightStyle.put("land_border", "#848484");
            nightStyle.put("main_road", "#3f3f3f");
            nightStyle.put("burg_road", "#6b7281");
            nightStyle.put("sea_road", "#bdbdbd");
            nightStyle.put("river", "#525252");
            nightStyle.put("state_bg_alpha", 0.8f);
            colors = new String[]{"#4e4e4e", "#605f5f", "#696969", "#747474", "#7b7b7b", "#8f8f8f", "#a3a3a3", "#bdbdbd", "#d7d7d7"};
            nightStyle.put("state_bg_color", colors);
            DisplayStyleData.put("night", nightStyle);

            return DisplayStyleData;
        }
        return null;
    }

    /**
     * 获取名称生成风格
     */
    public static String[] genNameStyle(String style) {
        if (style.equals("key")) {
            // Each key is the string form of a NameGenerator.GeneratorType ordinal, paired by
            // index with the labels below.
            return new String[]{String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_ANCIENT.ordinal()), String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERN.ordinal()), String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_ANCIENTMARK.ordinal()), String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERNMARK.ordinal()), String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_FANTASY.ordinal()), String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_BLANK.ordinal())};
        } else if (style.equals("name")) {
            return new String[]{"古代", "现代", "古代地标", "现代地标", "西方奇幻", "无地名"};
        }
        return null;
    }

    /**
     * 获取地图尺寸风格
     */
    public static String[] mapSize(String style) {
        // These keys are the values calculateMapSize recognises, and the names line up with them
        // by index.
        if (style.equals("key")) {
            return new String[]{"fit", "1_1", "4_3", "16_9", "21_9"};
        } else if (style.equals("name")) {
            return new String[]{"自适配", "正方形", "4:3", "16:9", "21:9"};
        }
        return null;
    }

    /**
     * Stores the size key and derives graphWidth and graphHeight in three steps: shape the screen
     * size to the chosen aspect, divide both sides by the screen-to-preview width ratio, then
     * rescale so the longer side equals MapCanvasView.minWidth. It works only when activity is
     * set.
     */
    public void calculateMapSize(String style) {
        this.mapSizeStyle = style;
        DisplayMetrics metric = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenH = metric.heightPixels;
        int screenWid = metric.widthPixels;
        if (mapSizeStyle.equals("1_1")) {
            // A square uses the longer screen side for both dimensions.
            graphWidth = Math.max(screenWid, screenH);
            graphHeight = graphWidth;
        } else if (mapSizeStyle.equals("4_3")) {
            // The wide ratios keep the screen height and widen it with long integer math, e.g. a
            // 2340 px tall screen gives 3120 at 4:3 and 4160 at 16:9.
            graphHeight = screenH;
            graphWidth = graphHeight * 4 / 3;
        } else if (mapSizeStyle.equals("16_9")) {
            graphHeight = screenH;
            graphWidth = graphHeight * 16 / 9;
        } else if (mapSizeStyle.equals("21_9")) {
            graphHeight = screenH;
            graphWidth = graphHeight * 21 / 9;
        } else {
            // Covers "fit" and any unrecognised key by using the raw screen size.
            graphWidth = screenWid;
            graphHeight = screenH;
        }
        // Both sides are divided by the same ratio, so their proportion is kept while they are
        // scaled toward the preview's size.
        float ratio = screenWid / MapCanvasView.getPreviewSize(activity);
        graphWidth = (long) (graphWidth / ratio);
        graphHeight = (long) (graphHeight / ratio);
        // 较长的一边固定为minWidth，另一边按比例缩放
        int minWidth = MapCanvasView.minWidth;
        int w, h;
        // On a tie the else branch runs and both sides become minWidth. For a 16:9 shape the width
        // becomes minWidth and the height minWidth*9/16, truncated.
        if (graphWidth > graphHeight) {
            w = minWidth;
            h = (int) (w * graphHeight / graphWidth);
        } else {
            h = minWidth;
            w = (int) (h * graphWidth / graphHeight);
        }
        graphWidth = (long) w;
        graphHeight = (long) h;
    }

    public Map<String, Object> displayStyleDataDic() {
        // Looks up the palette for the current displayStyle key and returns null if that key is
        // not one of the four styles, since HashMap.get gives null for a missing key.
        return (Map<String, Object>) ((Map) MapOption.displayStyle("data")).get(displayStyle);
    }

    public long getBurgsCount() {
        return burgsCount;
    }

    public long getCellsDesired() {
        return cellsDesired;
    }

    public long getGraphHeight() {
        return graphHeight;
    }

    public long getGraphWidth() {
        return graphWidth;
    }

    public long getIsDrawModel() {
        return isDrawModel;
    }

    public String getMapSizeStyle() {
        return mapSizeStyle;
    }

    public String getSeed() {
        return seed;
    }

    public long getStatesCount() {
        return statesCount;
    }

    public String getTemplateStyle() {
        return templateStyle;
    }

    /**
     * Instance overload that returns the stored ordinal, separate from the static table method of
     * the same name.
     */
    public long genNameStyle() {
        return genNameStyle;
    }

    /**
     * Returns the stored key, not the static table.
     */
    public String displayStyle() {
        return displayStyle;
    }

    public void setBurgsCount(long burgs_max) {
        this.burgsCount = burgs_max;
    }

    public void setCellsDesired(long cellsDesired) {
        this.cellsDesired = cellsDesired;
    }

    public void setDisplayStyle(String style) {
        this.displayStyle = style;
    }

    public void setGenNameStyle(long style_type) {
        this.genNameStyle = style_type;
    }

    public void setGraphHeight(long graphHeight) {
        // Overrides the value calculateMapSize derived; nothing recomputes it afterwards.
        this.graphHeight = graphHeight;
    }

    public void setGraphWidth(long graphWidth) {
        this.graphWidth = graphWidth;
    }

    public void setIsDrawModel(long draw_model_status) {
        this.isDrawModel = draw_model_status;
    }

    public void setMapSizeStyle(String style) {
        // Stores only the key: graphWidth and graphHeight keep their old values until
        // calculateMapSize is called.
        this.mapSizeStyle = style;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setStatesCount(long states_max) {
        this.statesCount = states_max;
    }

    public void setTemplateStyle(String style) {
        this.templateStyle = style;
    }

}
