/*
 * Models a link between two items and converts it to and from org.json. toJson writes a full link,
 * or only the id, nodeOnly and points when nodeOnly is set. fromJson reads every key and uses
 * toBoolean so that flags stored as booleans, numbers or strings all load. parseList and
 * listToJson handle whole JSON arrays. The factories build links with fresh random ids, or
 * node-only records whose id comes from the source id.
 */
package com.cyvivan.apk.activity.write.relationship;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Relationship {
    public static final String ID_KEY = "id";
    public static final String SOURCE_ID_KEY = "sourceUUID";
    public static final String TARGET_ID_KEY = "targetUUID";
    public static final String TITLE_KEY = "title";
    public static final String BRIEF_KEY = "brief";
    public static final String POINTS_KEY = "points";
    public static final String DIS_ARROW_KEY = "disArrow";
    public static final String NODE_ONLY_KEY = "nodeOnly";

    /**
     * Empty strings are the defaults, and toJson and create turn null strings into empty ones.
     */
    public String id = "";
    public String sourceId = "";
    public String targetId = "";
    public String title = "";
    public String brief = "";
    public JSONArray points = null;
    public boolean disArrow = false;
    public boolean nodeOnly = false;

    /**
     * sourceId is not written by this method.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // A missing id gets a fresh one on every call, and the field itself is not updated.
            // Two calls on an id-less link therefore give different ids.
            object.put(ID_KEY, TextUtils.isEmpty(id) ? newId() : id);
            // Node-only records stop here, leaving out target, title, brief and disArrow.
            if (nodeOnly) {
                object.put(NODE_ONLY_KEY, true);
                if (points != null) {
                    object.put(POINTS_KEY, points);
                }
                return object;
            }
            object.put(TARGET_ID_KEY, targetId == null ? "" : targetId);
            object.put(TITLE_KEY, title == null ? "" : title);
            object.put(BRIEF_KEY, brief == null ? "" : brief);
            if (points != null) {
                object.put(POINTS_KEY, points);
            }
            if (disArrow) {
                // The flag is written as 1 and only when set. toBoolean reads it back as true.
                object.put(DIS_ARROW_KEY, 1);
            }
        } catch (Exception ignored) {
        }
        // If a put fails, the object keeps the keys written so far.
        return object;
    }

    /**
     * The result is a one-element JSON array, not a bare object.
     */
    public String toJsonString() {
        List<Relationship> list = new ArrayList<>();
        list.add(this);
        return listToJson(list);
    }

    /**
     * Missing keys fall back to empty strings, null points and false flags.
     */
    public static Relationship fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        Relationship relationship = new Relationship();
        relationship.id = object.optString(ID_KEY, "");
        relationship.sourceId = object.optString(SOURCE_ID_KEY, "");
        relationship.targetId = object.optString(TARGET_ID_KEY, "");
        relationship.title = object.optString(TITLE_KEY, "");
        relationship.brief = object.optString(BRIEF_KEY, "");
        relationship.points = object.optJSONArray(POINTS_KEY);
        relationship.disArrow = toBoolean(object.opt(DIS_ARROW_KEY));
        relationship.nodeOnly = toBoolean(object.opt(NODE_ONLY_KEY));
        return relationship;
    }

    /**
     * Empty input or malformed JSON gives an empty list. Array elements that are not objects are
     * skipped.
     */
    public static List<Relationship> parseList(String jsonString) {
        ArrayList<Relationship> result = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString)) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                Relationship relationship = fromJson(array.optJSONObject(i));
                if (relationship != null) {
                    result.add(relationship);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * A null list gives an empty array, and null elements are skipped.
     */
    public static String listToJson(List<Relationship> relationships) {
        JSONArray array = new JSONArray();
        if (relationships != null) {
            for (Relationship relationship : relationships) {
                if (relationship != null) {
                    array.put(relationship.toJson());
                }
            }
        }
        return array.toString();
    }

    /**
     * sourceId stays empty, and null arguments become empty strings.
     */
    public static Relationship create(String targetId, String title, String brief, boolean disArrow) {
        Relationship relationship = new Relationship();
        relationship.id = newId();
        relationship.targetId = targetId == null ? "" : targetId;
        relationship.title = title == null ? "" : title;
        relationship.brief = brief == null ? "" : brief;
        relationship.disArrow = disArrow;
        return relationship;
    }

    /**
     * The same source always yields the same id. For example, source "a1" gives "node-a1".
     */
    public static Relationship createNodeOnly(String sourceId, JSONArray points) {
        Relationship relationship = new Relationship();
        relationship.id = "node-" + (sourceId == null ? "" : sourceId);
        relationship.nodeOnly = true;
        relationship.points = points;
        return relationship;
    }

    public static String newId() {
        return "rel-" + UUID.randomUUID().toString();
    }

    /**
     * Example: 2 and " Yes " give true. "0", "no" and 0.5 give false, because intValue truncates
     * 0.5 to 0.
     */
    public static boolean toBoolean(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
        }
        return false;
    }
}
