package com.cyvivan.apk.db;

import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenrabex.greendao.dao.gen.DaoSession;

/**
 * Query results kept under a key until the synced tables change. The sync triggers count every
 * insert, update and delete of those tables in db_info.last_update_flag; an entry is valid while
 * that counter still has the value it had when the entry was stored. Without db_info (triggers
 * not created) no entry is ever valid.
 */
public class ObjectCache {

    private static final long NO_COUNTER = -1L;

    private final DaoSession daoSession;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> versions = new HashMap<>();

    public ObjectCache(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public synchronized boolean isCacheValid(String key) {
        Long version = versions.get(key);
        if (version == null || version == NO_COUNTER) {
            return false;
        }
        return version == currentVersion();
    }

    /** A cached list is handed out as a copy, so a caller that sorts or reverses it leaves the entry as stored. */
    public synchronized Object getCached(String key) {
        return copyOf(values.get(key));
    }

    /**
     * Stores the value and returns it (a list as a copy), so a query can be cached and returned in one step.
     */
    public synchronized Object putCached(Object value, String key) {
        values.put(key, value);
        versions.put(key, currentVersion());
        return copyOf(value);
    }

    private static Object copyOf(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }

    public synchronized void clear() {
        values.clear();
        versions.clear();
    }

    private long currentVersion() {
        Cursor cursor;
        try {
            cursor = daoSession.getDatabase().rawQuery("SELECT last_update_flag FROM db_info WHERE ID = 1", null);
        } catch (SQLException e) {
            return NO_COUNTER;
        }
        try {
            // The row appears with the first counted change; until then the counter is 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }
}
