/*
 * One writing-statistics sample and its compact JSON form. modelsFromMentions reads an object with
 * k "ws", v 2, a base time b and a point array p, and turns each eight-element point into a model
 * via fromJSONPoint. toJSONPoint writes the reverse array and leaves the outer object to the
 * caller. netWords, speedPerHour and averageSpeedPerHour derive rates from the counters.
 */
package com.cyvivan.apk.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 写作统计数据点,以 {"k":"ws","v":2,"b":基准时间,"p":[[...],...]} 的 JSON 形式读写
 */
public class WritingStatsModel implements Serializable {

     public long pointID;
     public long timestamp;
     public long totalWords;
     public long insertWords;
     public long deleteWords;
     public long pasteWords;
     public long activeSeconds;
     public long sessionID;

     /**
      * Inserted minus deleted minus pasted words; the result can go negative.
      */
     public long netWords() {
         return insertWords - deleteWords - pasteWords;
     }

     public long speedPerHour() {
        if (this.activeSeconds > 0&& netWords()>0 ) {
           // Words per hour from net words over active seconds, e.g. 500 net words in 1800 s gives
           // 1000.
           return Math.round((double) netWords() / activeSeconds * 3600.0);
        } else {
            return 0L;
        }
     }

     public static long averageSpeedPerHour(List<WritingStatsModel> modes) {
        long totalWords = 0L;
        long activeSeconds = 0L;
        for (WritingStatsModel a : modes) {
            totalWords += a.netWords();
            activeSeconds += a.activeSeconds;
        }
        // Sums net words and seconds over all points before dividing, so the rate is weighted by
        // time. An empty list or a non-positive total gives 0.
        if (totalWords > 0 && activeSeconds > 0) {
            return Math.round((double) totalWords / activeSeconds * 3600.0);
        } else {
            return 0L;
        }
     }

    public static WritingStatsModel fromJSONPoint(JSONArray point, long baseTimestamp) {
        if (point == null || point.length() < 8 || baseTimestamp <= 0) {
            return null;
        }
        WritingStatsModel model = new WritingStatsModel();
        model.pointID = point.optLong(0);
        // Field 1 is an offset in minutes, so the timestamp is in seconds like the base. optLong
        // yields 0 for a missing or non-numeric entry.
        model.timestamp = baseTimestamp + point.optLong(1) * 60L;
        model.totalWords = point.optLong(2);
        model.insertWords = point.optLong(3);
        model.deleteWords = point.optLong(4);
        model.pasteWords = point.optLong(5);
        model.activeSeconds = point.optLong(6);
        model.sessionID = point.optLong(7);
        return model;
    }

    public static List<WritingStatsModel> modelsFromMentions(String mentionsStr) {
        List<WritingStatsModel> models = new ArrayList<>();
        if (TextUtils.isEmpty(mentionsStr)) {
            return models;
        }
        try {
            JSONObject mention = new JSONObject(mentionsStr);
            // Any other kind or version gives an empty list, and malformed JSON lands in the catch
            // with nothing collected.
            if (!"ws".equals(mention.optString("k")) || mention.optLong("v") != 2) {
                return models;
            }
            long baseTimestamp = mention.optLong("b");
            JSONArray points = mention.optJSONArray("p");
            if (baseTimestamp <= 0 || points == null) {
                return models;
            }
            for (int i = 0; i < points.length(); i++) {
                WritingStatsModel model = fromJSONPoint(points.optJSONArray(i), baseTimestamp);
                if (model != null) {
                    models.add(model);
                }
            }
        } catch (Exception ignored) {
        }
        return models;
    }

    public JSONArray toJSONPoint(long baseTimestamp) {
        JSONArray point = new JSONArray();
        point.put(pointID);
        // The offset is rounded to whole minutes, e.g. 90 s after the base is written as 2 and
        // read back as 120 s.
        point.put(Math.round((timestamp - baseTimestamp) / 60.0));
        point.put(totalWords);
        point.put(insertWords);
        point.put(deleteWords);
        point.put(pasteWords);
        point.put(activeSeconds);
        point.put(sessionID);
        return point;
    }
}
