/*
 * Models one editable map element: a type, a list of [x, y] points, a title, a Base64 icon with a
 * lazily decoded bitmap cache, a joined string of linked model ids and a deletion flag. Elements
 * are built through initWithPoints or initWithX. setPoints converts Integer and Float coordinates
 * to Double before storing them, while initWithPoints keeps the list as given. centerPoint reads
 * the first point for most types, and getElementKey turns enum ordinals into strings, so the order
 * of the enum constants is part of that output.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.SerializedName;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapElement {
    /**
     * getElementKey refers to these constants by ordinal, so inserting or reordering them changes
     * its strings; MARK is 1, CAPITAL 3 and STATES 10.
     */
    public enum MAP_ELEMENT_TYPE {
        MAP_ELEMENT_TYPE_NONE,              //未知类型
        MAP_ELEMENT_TYPE_MARK,              //标记
        MAP_ELEMENT_TYPE_LAND,              //陆地 +2
        MAP_ELEMENT_TYPE_CAPITAL,           //首都 +1
        MAP_ELEMENT_TYPE_CAPITAL_ROUTES,    //首都航线 +1
        MAP_ELEMENT_TYPE_BURG,              //城镇 +1
        MAP_ELEMENT_TYPE_BURG_ROUTES,       //城镇航线 +1
        MAP_ELEMENT_TYPE_OCEAN,             //海洋 +2
        MAP_ELEMENT_TYPE_OCEAN_ROUTES,      //海洋航线 +1
        MAP_ELEMENT_TYPE_RIVER,             //河流 +1
        MAP_ELEMENT_TYPE_STATES,            //国家 +1
        MAP_ELEMENT_TYPE_ICON,              //独立图层 +1
        MAP_ELEMENT_TYPE_HEIGHT_MAP,        //独立图层 +1
    };

    @SerializedName("MAP_ELEMENT_TYPE")              public MAP_ELEMENT_TYPE         elementType;                                         //元素类型
    public List<List<Number>> points = new ArrayList<>();                   //点

    /**
     * No constructor or factory here sets this field, so it stays null until setFillColor is
     * called.
     */
    public String fillColor;                                            //描边颜色 当用于显示的时候为了方便用到的一个临时变量
    public String title = "";       //备注的名图标字符
    public String basicModelUUID = ""; //基础模型UUID
    public String imgStr = "";        //图标字符串 Base64编码
    /**
     * Excluded from Jackson serialisation; getIconImage rebuilds it from imgStr when it is null.
     */
    @JsonIgnore private Bitmap iconImage;   //封装的一个临时变量
    public long isDel;                //0正常 1已删除

    /**
     * Walks nested lists in place, turning each Integer or Float into the equal Double and leaving
     * Long, Double and other values alone; for example, [[1, 2.5f]] becomes [[1.0, 2.5]]. The
     * lists must support set, since an immutable list throws UnsupportedOperationException.
     */
    private void convertListNumber(List list) {
        for(int i = 0;i < list.size(); i++) {
            Object obj = list.get(i);
            if(obj instanceof List) {
                convertListNumber((List)obj);
                continue;
            } else if(obj instanceof Number) {
                if(obj instanceof Integer) {
                    list.set(i,new Integer(((Number)obj).intValue()).doubleValue());
                }
                if(obj instanceof Float) {
                    list.set(i,new Float(((Number)obj).floatValue()).doubleValue());
                }
            }
        }
    }

    /**
     * Builds new rows of five strings each: a display label, the type's ordinal, "1", a
     * one-character short label, and "" for the mark row or "none" for the rest. Rows follow this
     * listing order, not enum order, and NONE, ICON and HEIGHT_MAP have no row.
     */
    public static List<List<String>> getElementKey() {
        List<List<String>> retList = new ArrayList<>();
        ArrayList<String> tempList;

        tempList = new ArrayList<>(Arrays.asList("标记", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK.ordinal()),"1","标",""));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("国都", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL.ordinal()),"1","都","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("城镇", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG.ordinal()),"1","地","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("国道", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES.ordinal()),"1","路","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("城镇道", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES.ordinal()),"1","路","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("海域", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal()),"1","海","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("航线", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES.ordinal()),"1","航","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("河流", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER.ordinal()),"1","河","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("陆地", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal()),"1","陆","none"));
        retList.add(tempList);

        tempList = new ArrayList<>(Arrays.asList("国域", String.valueOf(MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal()),"1","国","none"));
        retList.add(tempList);

        return retList;
    }

    //初始化
    public static MapElement initWithPoints(List pts, String title, MAP_ELEMENT_TYPE type) {
        // Stores the given list as it is, without the Double conversion that setPoints applies;
        // isDel starts at 0 (not deleted).
        MapElement mapIcon = new MapElement();
        mapIcon.points = pts;
        mapIcon.title = title;
        mapIcon.elementType = type;
        mapIcon.isDel = 0;
        return mapIcon;
    }

    public static MapElement initWithX(double x, double y, String title, MAP_ELEMENT_TYPE type) {
        // Wraps one (x, y) pair as a resizable single-point list.
        ArrayList<Number> tmp = new ArrayList<>(Arrays.asList(x, y));
        List<List<Number>> pts = new ArrayList<>();
        pts.add(tmp);
        return MapElement.initWithPoints(pts, title, type);
    }

    public void addBasicModelUUID(String uuid) {
        // Normalises a null or empty id string to "" first, so that contains and split work on it.
        if(TextUtils.isEmpty(this.basicModelUUID)) {
            this.basicModelUUID = "";
        }

        // Presence is a substring test on the joined string, so an id contained in an existing one
        // is treated as already present and is not added.
        if(!this.basicModelUUID.contains(uuid)){
            List<String> retList = TOOLS.strSplitToList(this.basicModelUUID);
            retList.add(uuid);
            this.basicModelUUID = TOOLS.listSplitToStr(retList);
        }
    }
    /**
     * Stores both values without checking that they match; getIconImage decodes imgStr only when
     * the bitmap is null, so a bitmap stored here is returned as it is.
     */
    public void attachIcon(String img, Bitmap iconImg) {
        this.imgStr = img;
        this.iconImage = iconImg;
    }
    /**
     * Returns the first point as float x, y for NONE, MARK, LAND, CAPITAL, BURG, the three route
     * types, RIVER and STATES, and (0, 0) for OCEAN, ICON, HEIGHT_MAP or an empty point list.
     * elementType must be set, because switching on a null enum throws NullPointerException.
     */
    public CGPoint centerPoint() {
        if(this.points.size() == 0) {
            return new CGPoint(0 ,0);
        }
        CGPoint retPoint;
        List<Number> point;
        switch (this.elementType) {
            case MAP_ELEMENT_TYPE_NONE:
                //未知类型
            case MAP_ELEMENT_TYPE_MARK:
                //标记
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;

            case MAP_ELEMENT_TYPE_LAND:
                //陆地 +2
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;
            case MAP_ELEMENT_TYPE_CAPITAL:  //首都 +1
            case MAP_ELEMENT_TYPE_BURG:     //城镇 +1
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;
            case MAP_ELEMENT_TYPE_CAPITAL_ROUTES:   //首都航线 +1
            case MAP_ELEMENT_TYPE_BURG_ROUTES:      //城镇航线 +1
            case MAP_ELEMENT_TYPE_OCEAN_ROUTES:     //海洋航线 +1
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;
            case MAP_ELEMENT_TYPE_RIVER:    //河流 +1
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;
            case MAP_ELEMENT_TYPE_STATES:        //国家 +1
                point = this.points.get(0);
                retPoint = new CGPoint(point.get(0).floatValue() ,point.get(1).floatValue());
                break;
            case MAP_ELEMENT_TYPE_OCEAN:        //海洋 +2
            case MAP_ELEMENT_TYPE_ICON:         //独立图标图层 +1
            case MAP_ELEMENT_TYPE_HEIGHT_MAP:   //高度图图层 +1
            default:
                retPoint = new CGPoint(0 ,0);
                break;
        }
        return retPoint;
    }
    /**
     * Removes one exact match from the joined ids. The substring pre-check only decides whether to
     * split; if no split entry equals uuid, nothing changes. With duplicates the loop keeps the
     * last matching index, so only that occurrence is removed.
     */
    public void delBasicModelUUID(String uuid) {
        if(uuid == null) return;

        if(this.basicModelUUID == null) {
            this.basicModelUUID = "";
        }

        if(this.basicModelUUID.contains(uuid)) {
            int tmpIndex = -1;
            List<String> retList = TOOLS.strSplitToList(this.basicModelUUID);
            for (int i = 0; i < retList.size(); i++) {
                if(uuid.equals(retList.get(i))) {
                    tmpIndex = i;
                }
            }
            if(tmpIndex < 0) return;
            retList.remove(tmpIndex);

            this.basicModelUUID = TOOLS.listSplitToStr(retList);
        }
    }

    /** 删除图标
     */
    public void delIcon() {
        this.imgStr = "";
        this.iconImage = null;
    }

    public String getBasicModelUUID() {
        return basicModelUUID;
    }
    public MAP_ELEMENT_TYPE getElementType() {
        return elementType;
    }
    public String getFillColor() {
        return fillColor;
    }
    public Bitmap getIconImage() {
        // Decodes imgStr on first use and caches the bitmap; if decoding yields null, the next
        // call tries again.
        if(this.iconImage == null && !TextUtils.isEmpty(this.imgStr)) {
            byte[] bytes  = Base64.decode(this.imgStr, Base64.DEFAULT);
            this.iconImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return iconImage;
    }
    public String getImgStr() {
        return imgStr;
    }

    public long getIsDel() {
        return isDel;
    }

    public List<List<Number>> getPoints() {
        return points;
    }

    public String getTitle() {
        return title;
    }
    public boolean isBindBasicModel() {
        // Null and empty both count as not bound.
        if(TextUtils.isEmpty(basicModelUUID)) {
            return false;
        } else {
            return true;
        }
    }

    public Boolean isDeleted() {
        // Only exactly 1 counts as deleted; any other value, including 2, reads as not deleted.
        if(this.isDel == 1) {
            return true;
        } else {
            return false;
        }
    }
    public void setBasicModelUUID(String basicModelUUID) {
        this.basicModelUUID = basicModelUUID;
    }
    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public void setImgStr(String imgStr) {
        this.imgStr = imgStr;
    }

    public void setIsDel(long isDel) {
        this.isDel = isDel;
    }

    public void setPoints(List<List<Number>> points) {
        // Converts Integer and Float entries to Double inside the caller's own list before keeping
        // a reference to it.
        convertListNumber(points);
        this.points = points;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
