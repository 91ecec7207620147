/*
 * Serializable timing and styling data for one timeline node: start and end times with their
 * display texts, shape corner and area, colors, and links to earlier and later events. The links
 * are stored as comma-joined uuid strings. The add methods append to these strings; the remove
 * methods split them with TOOLS, drop one entry and join the rest back. An empty color string
 * means no custom color, which the has methods report.
 */
package com.cyvivan.apk.model;

import android.text.TextUtils;

import com.cyvivan.apk.utils.TOOLS;

import java.io.Serializable;
import java.util.List;

public class SLTimeModel implements Serializable {
    private long timeStart = 0L;//开始时间
    private long timeEnd = 0L;//结束时间
    private String timeStartStr = "";//用户选择时间段的文字
    private String timeEndStr = "";//用户选择时间段的文字
    private long outline_graphics_side;//图形边角,只取 -1、0、1
    /**
     * Starts at 1 rather than 0; setArea stores any value without checking it.
     */
    private long area = 1;//图形面积

    /**
     * Comma-joined uuids; an empty string means no linked events.
     */
    private String prevEventStr = "";//前置事件
    private String nextEventStr = "";//后续事件

    /**
     * Starts as null while backgroundColor starts empty; the has methods treat both as no custom
     * color.
     */
    private String outLine_titleColor; //图形和标题颜色,空则无自定义颜色
    private String backgroundColor = ""; //背景颜色,空则无自定义颜色
    private String textColor;

    public SLTimeModel() {

    }

    //添加 一个 后置事件UUID
    public void addNextEventUUID(String uuid) {
        // An empty or null list takes the uuid alone, so no leading comma is written. Otherwise
        // the uuid is appended after a comma, e.g. "a" then "b" gives "a,b".
        if (TextUtils.isEmpty(this.nextEventStr)) {
            this.nextEventStr = uuid;
        } else {
            // The duplicate check is a substring match on the whole string, so a uuid found inside
            // any existing entry is not added again.
            if (this.nextEventStr.contains(uuid)) {
                return;
            }
            this.nextEventStr = nextEventStr + "," + uuid;
        }
    }

    //添加 一个 前置事件UUID
    public void addPrevEventUUID(String uuid) {
        if (TextUtils.isEmpty(this.prevEventStr)) {
            this.prevEventStr = uuid;
        } else {
            if (this.prevEventStr.contains(uuid)) {
                return;
            }
            this.prevEventStr = prevEventStr + "," + uuid;
        }
    }

    public long getArea() {
        return area;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getNextEventStr(){
        return nextEventStr;
    }

    public long getOutline_graphics_side() {
        return outline_graphics_side;
    }

    public String getOutLine_titleColor() {
        return outLine_titleColor;
    }

    public String getPrevEventStr(){
        return prevEventStr;
    }

    public String getTextColor(){
        return textColor;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public String getTimeEndStr() {
        return timeEndStr;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public String getTimeStartStr() {
        return timeStartStr;
    }

    public boolean hasCustomBGColor() {
        return !(TextUtils.isEmpty(this.backgroundColor));
    }

    public boolean hasCustomOutline_titleColor() {
        return !(TextUtils.isEmpty(this.outLine_titleColor));
    }

    //移除一个后置事件UUID
    public void removeNextEventUUID(String uuid) {
        // Returns early when the list is empty or the uuid appears nowhere in it, so TOOLS is
        // called only when there may be something to remove.
        if (TextUtils.isEmpty(this.nextEventStr)) {
            return;
        }
        if (!TextUtils.isEmpty(this.nextEventStr)) {
            if(!this.nextEventStr.contains(uuid)) {
                return;
            }
        }
        List<String> aStrArr = TOOLS.strSplitToList(this.nextEventStr);
        // List.remove(Object) drops only the first equal entry; an entry that merely contains the
        // uuid stays.
        aStrArr.remove(uuid);
        this.nextEventStr = TOOLS.listSplitToStr(aStrArr);
    }

    //移除一个前置事件UUID
    public void removePrevEventUUID(String uuid) {

        if (TextUtils.isEmpty(this.prevEventStr)) {
            return;
        }
        if (!TextUtils.isEmpty(this.prevEventStr)) {
            if(!this.prevEventStr.contains(uuid)) {
                return;
            }
        }
        List<String> aStrArr = TOOLS.strSplitToList(this.prevEventStr);
            aStrArr.remove(uuid);
        this.prevEventStr =  TOOLS.listSplitToStr(aStrArr);
    }

    public void setArea(long area) {
        this.area = area;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setNextEventStr(String nextEventStr) {
        this.nextEventStr = nextEventStr;
    }

    public void setOutLine_titleColor(String outLine_titleColor) {
        this.outLine_titleColor = outLine_titleColor;
    }

    // 只接受 -1 和 1,其他值一律存为 0
    public void setOutline_graphics_side(long side){
        this.outline_graphics_side = side != -1L && side != 1L ? 0L : side;
    }

    public void setPrevEventStr(String prevEventStr) {
        this.prevEventStr = prevEventStr;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setTimeEndStr(String timeEndStr) {
        this.timeEndStr = timeEndStr;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public void setTimeStartStr(String timeStartStr) {
        this.timeStartStr = timeStartStr;
    }
}
