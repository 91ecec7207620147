/*
 * Keeps the drawing tools' settings in static fields that the whole app reads and writes directly.
 * load fills a subset of them from a locally stored JSON string through DataSyncManager, and save
 * writes that same subset of nine keys back. Fields outside that subset are in-memory defaults
 * that reset on every start. load has to run before customPenColorList is used, because that field
 * stays null until then.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

import android.content.Context;
import android.text.TextUtils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.db.DataSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftToolSettings {


    // 笔触平滑等级
    public static int strokeSmoothLevel = 3;
    // 使用手指绘制
    public static Boolean isUseFingerDraw = false;
    // 自动保存间隔
    public static long autoSaveInterval = 3L;
    /**
     * Not among the keys that load and save handle, so its value is never persisted.
     */
    public static Boolean isPalmRejectEnabled = false;
    // 自定义画笔颜色
    public static List<String> customPenColorList;
    // 上次使用工具
    public static int lastUseTool = Activity_draft.ToolMode.PEN.ordinal();
    public static float[] strokeWidthFactors = {0.4f, 0.6f, 0.8f, 1.00f};
    // 渲染等级
    public static int renderLevelIndex = 2;
    // 双击操作
    public static long doubleAction = 0;
    // 自动保存笔记开关
    public static Boolean isAutoSaveEnabled = true;
    // 背景网格
    public static Boolean isShowGridBG = false;


    // 默认文本大小
    public static int defaultTextSize = 38;


    // 默认背景颜色
    public static String defaultBackgroundColor = "#FFFFFF";
    // 草稿预览图路径
    public static String previewCacheDir = "/cache_draft_preview/";
    // 草稿图片最大宽度
    public static int previewMaxWidth = 500;
    // 草稿 zip 缓存路径
    public static String zipCacheDir = "/cache_draft_zip/";


    // 画笔默认颜色
    public static String defaultPenColor = "#212121";
    public static int defaultPenSizeMin = 20;
    // 橡皮默认大小
    public static int defaultEraserSize = 20;

    public static int defaultGridSpacing = 1;




    // UI 控制
    public static int penSize = 3;
    // 默认画笔宽度
    public static float defaultPenWidth = 20;
    // 荧光笔默认画笔宽度
    public static float defaultHighlightWidth = 6;
    // 几何形状的默认画笔宽度
    public static float defaultShapeStrokeWidth = 2;
    // 几何形状的默认填充颜色
    public static String defaultFillColor = "#FA6443";
    // 文字按钮等的默认颜色
    public static String defaultAccentColor = "#FA6443";
    public static int defaultMarkerSize = 35;


    /**
     * Builds a new array on every call, so a caller can change its copy without affecting other
     * callers.
     */
    public static String[] presetPenColors() {
        String[] strings = {
                "#212121", //纯黑
                "#EF1112", //正红
                "#F79647", //橙黄
                "#176318", //墨绿
                "#01B0F1", //淡蓝
                "#0053B9", //记事蓝
                "#714900", //褐黄
                "#BFBFBF", // 淡灰
                "#FA6443", // 墨橙
                "#FFC000", // 荧光橘黄
                "#7EB445", // 草豆绿
                "#87DADA", // 青碧
                "#0084E3", // 日辐射蓝
                "#C3D79C", // 淡黄绿
        };
        return strings;
    }


    public static void load(Context context) {
        String newJsonStr = DataSyncManager.getInstance().getLocalSettingJson(context.getString(R.string.HT_APPSetting_draft_tool_setting));
        // With no stored JSON, every field keeps its current value.
        if (TextUtils.isEmpty(newJsonStr)) {
            return;
        }
        Map map = com.alibaba.fastjson.JSON.parseObject(newJsonStr, Map.class);
        if (map == null || map.isEmpty()) {
            return;
        }
        if (map.containsKey("strokeSmoothLevel")) {
            // Each cast unboxes the parsed value and throws ClassCastException if the stored value
            // has another type. fastjson parses small whole numbers as Integer, which is what the
            // int casts expect.
            strokeSmoothLevel = (int) map.get("strokeSmoothLevel");
        }
        if (map.containsKey("isUseFingerDraw")) {
            isUseFingerDraw = (Boolean) map.get("isUseFingerDraw");
        }
        if (map.containsKey("autoSaveInterval")) {
            // Saved as a long but read through an int cast. This works while the stored number
            // fits in an int, because fastjson then returns an Integer.
            autoSaveInterval = (int) map.get("autoSaveInterval");
        }
        if (map.containsKey("renderLevelIndex")) {
            renderLevelIndex = (int) map.get("renderLevelIndex");
        }
        if (map.containsKey("doubleAction")) {
            doubleAction = (int) map.get("doubleAction");
        }
        if (map.containsKey("isShowGridBG")) {
            isShowGridBG = (Boolean) map.get("isShowGridBG");
        }
        if (map.containsKey("penSize")) {
            penSize = (int) map.get("penSize");
        }
        // The list is assigned as fastjson parsed it, without copying or checking element types.
        if (map.containsKey("customPenColorList")) {
            customPenColorList = (List<String>) map.get("customPenColorList");
        } else {
            customPenColorList = new ArrayList<>();
        }
        if (map.containsKey("lastUseTool")) {
            lastUseTool = (int) map.get("lastUseTool");
        }
    }

    /**
     * Writes the same nine keys that load reads, so a save followed by a load restores all of
     * them.
     */
    public static void save(Context context) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("strokeSmoothLevel", strokeSmoothLevel);
        settings.put("isUseFingerDraw", isUseFingerDraw);
        settings.put("autoSaveInterval", autoSaveInterval);
        settings.put("renderLevelIndex", renderLevelIndex);
        settings.put("doubleAction", doubleAction);
        settings.put("isShowGridBG", isShowGridBG);
        settings.put("customPenColorList", customPenColorList);
        settings.put("lastUseTool", lastUseTool);
        settings.put("penSize", penSize);
        // 序列化为 json
        String newJsonStr = com.alibaba.fastjson.JSON.toJSONString(settings);
        // 保存
        DataSyncManager.getInstance().setLocalSettingJson(context.getString(R.string.HT_APPSetting_draft_tool_setting), newJsonStr);
    }
}
