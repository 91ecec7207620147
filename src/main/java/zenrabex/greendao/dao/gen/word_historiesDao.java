/*
 * Converts word_histories entities to and from rows of the WORD_HISTORIES table for greenDAO, in
 * the same shape as usersDao but with a text key. The uuid field is third in column order and is
 * the primary key, so it sits at cursor offset 2 and bind parameter 3. Strings are bound only when
 * non-null and read back through isNull checks, while the six long fields are always bound and
 * stored in NOT NULL columns. The Properties ordinals, the CREATE TABLE column order, the bind
 * positions and the cursor offsets must all be changed together.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.word_histories;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps word_histories rows (one per day, keyed by date_key) to the WORD_HISTORIES table, keyed by the
 * text uuid at position 2.
 */
public class word_historiesDao extends AbstractDao<word_histories, String> {

    public static final String TABLENAME = "WORD_HISTORIES";

    /**
     * Properties of entity word_histories.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals give the cursor positions, and the bind positions minus one. Only Uuid, at
         * ordinal 2, is marked as the primary key, even though it is not the first column.
         */
        public final static Property Date_list = new Property(0, String.class, "date_list", false, "DATE_LIST");
        public final static Property Date_key = new Property(1, String.class, "date_key", false, "DATE_KEY");
        public final static Property Uuid = new Property(2, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(3, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(4, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(5, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(6, long.class, "modify_at", false, "MODIFY_AT");
        public final static Property USN = new Property(7, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(8, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(9, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(10, long.class, "is_dirty", false, "IS_DIRTY");
    }


    public word_historiesDao(DaoConfig config) {
        super(config);
    }
    
    public word_historiesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; otherwise creating the table a
        // second time fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WORD_HISTORIES\" (" + //
                "\"DATE_LIST\" TEXT," + // 0: date_list
                "\"DATE_KEY\" TEXT," + // 1: date_key
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 2: uuid
                "\"USER_UUID\" TEXT," + // 3: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 4: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 5: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 6: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 7: USN
                "\"EDIT_DEVICE\" TEXT," + // 8: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 9: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 10: is_dirty
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is true, IF EXISTS is added, so dropping an absent table does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORD_HISTORIES\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, word_histories entity) {
        // Cleared so that any string skipped below as null is stored as NULL, not as a value left
        // over from a previous bind on the same statement.
        stmt.clearBindings();
 
        String date_list = entity.getDate_list();
        if (date_list != null) {
            stmt.bindString(1, date_list);
        }
 
        String date_key = entity.getDate_key();
        if (date_key != null) {
            stmt.bindString(2, date_key);
        }
 
        // The key goes to parameter 3 because uuid has ordinal 2.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(4, user_uuid);
        }
        // The long fields are primitives and are always bound, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getCreated_at());
        stmt.bindLong(6, entity.getUpdated_at());
        stmt.bindLong(7, entity.getModify_at());
        stmt.bindLong(8, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(9, editDevice);
        }
        stmt.bindLong(10, entity.getIs_delete());
        stmt.bindLong(11, entity.getIs_dirty());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, word_histories entity) {
        // Mirrors the DatabaseStatement overload for a plain SQLiteStatement; both must bind the
        // same positions.
        stmt.clearBindings();
 
        String date_list = entity.getDate_list();
        if (date_list != null) {
            stmt.bindString(1, date_list);
        }
 
        String date_key = entity.getDate_key();
        if (date_key != null) {
            stmt.bindString(2, date_key);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(4, user_uuid);
        }
        stmt.bindLong(5, entity.getCreated_at());
        stmt.bindLong(6, entity.getUpdated_at());
        stmt.bindLong(7, entity.getModify_at());
        stmt.bindLong(8, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(9, editDevice);
        }
        stmt.bindLong(10, entity.getIs_delete());
        stmt.bindLong(11, entity.getIs_dirty());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the uuid at offset plus 2, so with offset 5 in a joined cursor that is column 7. A
        // NULL there gives a null key.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }    

    /** @inheritdoc */
    @Override
    public word_histories readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the ordinals. String columns pass through isNull so NULL
        // becomes null, and long columns are read as they are.
        word_histories entity = new word_histories( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // date_list
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date_key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_uuid
            cursor.getLong(offset + 4), // created_at
            cursor.getLong(offset + 5), // updated_at
            cursor.getLong(offset + 6), // modify_at
            cursor.getLong(offset + 7), // USN
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // editDevice
            cursor.getLong(offset + 9), // is_delete
            cursor.getLong(offset + 10) // is_dirty
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, word_histories entity, int offset) {
        // Refills an existing instance from the same positions as the constructor form above.
        entity.setDate_list(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDate_key(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_uuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreated_at(cursor.getLong(offset + 4));
        entity.setUpdated_at(cursor.getLong(offset + 5));
        entity.setModify_at(cursor.getLong(offset + 6));
        entity.setUSN(cursor.getLong(offset + 7));
        entity.setEditDevice(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIs_delete(cursor.getLong(offset + 9));
        entity.setIs_dirty(cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(word_histories entity, long rowId) {
        // The row id is ignored: the key is the uuid the entity already carries, which the insert
        // stored unchanged.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(word_histories entity) {
        if(entity != null) {
            // A null entity gives a null key; otherwise this returns the uuid, which may itself be
            // null.
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(word_histories entity) {
        // Reports a key whenever uuid is non-null. Unlike getKey, this dereferences entity, so it
        // must not be passed null.
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
