/*
 * Maps local_setting objects to the three-column LOCAL_SETTING table for greenDAO: a text UUID
 * key, a nullable JSON_DATA_STR text column and an UPDATED_AT long. The base AbstractDao drives
 * these hooks. createTable and dropTable manage the schema, bindValues writes an entity into
 * statement parameters, and readKey and readEntity rebuild objects from cursor rows. Every method
 * depends on the same column order fixed by the Properties ordinals, with UUID first.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.local_setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "LOCAL_SETTING".
*/
public class local_settingDao extends AbstractDao<local_setting, String> {

    public static final String TABLENAME = "LOCAL_SETTING";

    /**
     * Properties of entity local_setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * UUID has ordinal 0 and is the primary key, so readKey reads offset + 0 and bindValues
         * binds it at parameter 1.
         */
        public final static Property UUID = new Property(0, String.class, "UUID", true, "UUID");
        public final static Property JsonDataStr = new Property(1, String.class, "JsonDataStr", false, "JSON_DATA_STR");
        public final static Property Updated_at = new Property(2, long.class, "updated_at", false, "UPDATED_AT");
    };


    public local_settingDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public local_settingDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets schema setup run against a database that already has the table
        // without failing; unlike INSPIRATIONS, this table gets no index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only UUID and UPDATED_AT are NOT NULL; JSON_DATA_STR may hold NULL, which readEntity
        // turns into a null string.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_SETTING\" (" + //
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 0: UUID
                "\"JSON_DATA_STR\" TEXT," + // 1: JsonDataStr
                "\"UPDATED_AT\" INTEGER NOT NULL );"); // 2: updated_at
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_SETTING\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, local_setting entity) {
        // Clearing first matters because a null UUID or JsonDataStr is left unbound; without the
        // clear, the statement would keep the previous entity's value for that parameter.
        stmt.clearBindings();
 
        String UUID = entity.getUUID();
        if (UUID != null) {
            stmt.bindString(1, UUID);
        }
 
        String JsonDataStr = entity.getJsonDataStr();
        if (JsonDataStr != null) {
            stmt.bindString(2, JsonDataStr);
        }
        // updated_at is a primitive long, bound every time into its NOT NULL column.
        stmt.bindLong(3, entity.getUpdated_at());
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement; keep both in step
     * whenever columns change.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, local_setting entity) {
        stmt.clearBindings();
 
        String UUID = entity.getUUID();
        if (UUID != null) {
            stmt.bindString(1, UUID);
        }
 
        String JsonDataStr = entity.getJsonDataStr();
        if (JsonDataStr != null) {
            stmt.bindString(2, JsonDataStr);
        }
        stmt.bindLong(3, entity.getUpdated_at());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public local_setting readEntity(Cursor cursor, int offset) {
        local_setting entity = new local_setting( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // UUID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // JsonDataStr
            cursor.getLong(offset + 2) // updated_at
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, local_setting entity, int offset) {
        entity.setUUID(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setJsonDataStr(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUpdated_at(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(local_setting entity, long rowId) {
        // The String key is the UUID itself, so the SQLite rowId produced by the insert is not
        // used.
        return entity.getUUID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(local_setting entity) {
        if(entity != null) {
            return entity.getUUID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(local_setting entity) {
        // Returns false when UUID is null; unlike getKey, this needs a non-null entity.
        return entity.getUUID() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
