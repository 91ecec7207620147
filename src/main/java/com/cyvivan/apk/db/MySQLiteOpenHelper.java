package com.cyvivan.apk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;

import java.util.HashSet;
import java.util.Set;

import zenrabex.greendao.dao.gen.DaoMaster;

/**
 * Open helper of the user's database. Unlike DaoMaster.DevOpenHelper, an upgrade keeps every row:
 * it only creates the tables that are missing and adds the columns that the DAOs know and the
 * stored tables lack.
 */
public class MySQLiteOpenHelper extends DaoMaster.OpenHelper {

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " keeping all rows");
        DaoMaster.createAllTables(db, true);
        for (AbstractDao<?, ?> dao : new DaoMaster(db).newSession().getAllDaos()) {
            Set<String> columns = existingColumns(db, dao.getTablename());
            for (Property property : dao.getProperties()) {
                if (!columns.contains(property.columnName.toUpperCase())) {
                    db.execSQL("ALTER TABLE \"" + dao.getTablename() + "\" ADD COLUMN \""
                            + property.columnName + "\" " + columnType(property.type));
                }
            }
        }
    }

    private static Set<String> existingColumns(Database db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toUpperCase());
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * The column types the DAOs create: text may hold NULL, a long is INTEGER NOT NULL (an added
     * one starts at 0 in the rows already stored).
     */
    private static String columnType(Class<?> type) {
        if (type == long.class) {
            return "INTEGER NOT NULL DEFAULT 0";
        }
        return "TEXT";
    }
}
