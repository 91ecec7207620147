/*
 * Maps book_maps entities to rows of the BOOK_MAPS SQLite table through greenDAO's AbstractDao,
 * keyed by the String uuid. createTable creates the table with an ascending index on BOOK_UUID,
 * and dropTable removes them. For inserts and updates greenDAO calls bindValues, which binds
 * parameters 1 to 16 in column order. For queries it calls readEntity or readKey with a cursor
 * offset, and the 16 columns are read from offset+0 to offset+15. The ordinals in Properties, the
 * column list in createTable, the bind indexes and the cursor positions all follow one order, so a
 * schema change must update every one of them.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.book_maps;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BOOK_MAPS".
*/
public class book_mapsDao extends AbstractDao<book_maps, String> {

    /**
     * Name of the table; createTable and dropTable spell it out in their SQL instead of using this
     * constant, so all three must agree.
     */
    public static final String TABLENAME = "BOOK_MAPS";

    /**
     * Properties of entity book_maps.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 of 16; the ordinal is the cursor position after offset and the bind index
         * minus one, e.g. Brief is ordinal 2, read at offset+2 and bound at index 3.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Brief = new Property(2, String.class, "brief", false, "BRIEF");
        /**
         * Stored as a plain TEXT column; the string is written and read unchanged, with no
         * encoding or decoding in this class.
         */
        public final static Property Base64Str = new Property(3, String.class, "base64Str", false, "BASE64_STR");
        /**
         * Primitive long, so the column is NOT NULL and the value is always bound, with 0 when the
         * entity never set it.
         */
        public final static Property Map_index = new Property(4, long.class, "map_index", false, "MAP_INDEX");
        public final static Property Parent_list = new Property(5, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(6, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        /**
         * The only property marked as primary key; the table declares UUID TEXT PRIMARY KEY NOT
         * NULL and getKey and readKey return this value.
         */
        public final static Property Uuid = new Property(7, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(8, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(9, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(10, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(11, long.class, "modify_at", false, "MODIFY_AT");
        public final static Property USN = new Property(12, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(13, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(14, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(15, long.class, "is_dirty", false, "IS_DIRTY");
    }

    public book_mapsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the config-only form but also hands the session to AbstractDao.
     */
    public book_mapsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Applied to both the table and the index statement, so ifNotExists true makes the whole
        // method repeatable on an existing database, while false makes it fail if either object
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_MAPS\" (" +
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"TITLE\" TEXT," + // 1: title
                "\"BRIEF\" TEXT," + // 2: brief
                "\"BASE64_STR\" TEXT," + // 3: base64Str
                "\"MAP_INDEX\" INTEGER NOT NULL ," + // 4: map_index
                "\"PARENT_LIST\" TEXT," + // 5: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 6: parent_list_data
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 7: uuid
                "\"USER_UUID\" TEXT," + // 8: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 9: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 10: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 11: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 12: USN
                "\"EDIT_DEVICE\" TEXT," + // 13: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 14: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 15: is_dirty
        // Index on BOOK_UUID so that the maps of one book can be found without a full table scan;
        // it is created after the table it depends on.
        db.execSQL("CREATE INDEX " + constraint + "IDX_BOOK_MAPS_BOOK_UUID ON \"BOOK_MAPS\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table in SQLite also drops IDX_BOOK_MAPS_BOOK_UUID, so no separate DROP
        // INDEX is issued.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_MAPS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, book_maps entity) {
        // Clearing first matters because greenDAO reuses statements: a null text field is skipped
        // below, and without the clear its parameter would keep the value bound for the previous
        // entity.
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(3, brief);
        }
 
        String base64Str = entity.getBase64Str();
        if (base64Str != null) {
            stmt.bindString(4, base64Str);
        }
        // Long fields are primitives and are bound without a null check, matching their NOT NULL
        // columns.
        stmt.bindLong(5, entity.getMap_index());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(6, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(7, parent_list_data);
        }
 
        // The uuid key goes to index 8 in column order; if it is null the parameter stays NULL and
        // the NOT NULL constraint on UUID refuses the row.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(8, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(9, user_uuid);
        }
        stmt.bindLong(10, entity.getCreated_at());
        stmt.bindLong(11, entity.getUpdated_at());
        stmt.bindLong(12, entity.getModify_at());
        stmt.bindLong(13, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(14, editDevice);
        }
        stmt.bindLong(15, entity.getIs_delete());
        stmt.bindLong(16, entity.getIs_dirty());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, book_maps entity) {
        // Same binding sequence as the DatabaseStatement overload, for the raw Android
        // SQLiteStatement; keep both overloads in step.
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(3, brief);
        }
 
        String base64Str = entity.getBase64Str();
        if (base64Str != null) {
            stmt.bindString(4, base64Str);
        }
        stmt.bindLong(5, entity.getMap_index());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(6, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(7, parent_list_data);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(8, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(9, user_uuid);
        }
        stmt.bindLong(10, entity.getCreated_at());
        stmt.bindLong(11, entity.getUpdated_at());
        stmt.bindLong(12, entity.getModify_at());
        stmt.bindLong(13, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(14, editDevice);
        }
        stmt.bindLong(15, entity.getIs_delete());
        stmt.bindLong(16, entity.getIs_dirty());
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO's update methods be used on book_maps entities.
        return true;
    }
    
    @Override
    public String getKey(book_maps entity) {
        // Returns the uuid string, or null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(book_maps entity) {
        // Dereferences the entity directly, so callers must pass a non-null entity.
        return entity.getUuid() != null;
    }

    @Override
    protected final String updateKeyAfterInsert(book_maps entity, long rowId) {
        // The rowId from SQLite is not used because the key is the caller-set uuid text, so the
        // key stays as it was before insert.
        return entity.getUuid();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // UUID is column 7: with offset 0 this reads column 7, and with the entity starting at
        // offset 16 in a joined cursor it reads column 23.
        return cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
    }
    
    @Override
    public book_maps readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity from 16 consecutive columns starting at offset, turning SQL NULL
        // text into Java null via isNull and reading the NOT NULL long columns directly.
        book_maps entity = new book_maps(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // brief
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // base64Str
            cursor.getLong(offset + 4), // map_index
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // parent_list
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // parent_list_data
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // uuid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // user_uuid
            cursor.getLong(offset + 9), // created_at
            cursor.getLong(offset + 10), // updated_at
            cursor.getLong(offset + 11), // modify_at
            cursor.getLong(offset + 12), // USN
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // editDevice
            cursor.getLong(offset + 14), // is_delete
            cursor.getLong(offset + 15) // is_dirty
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, book_maps entity, int offset) {
        // Refreshes an existing entity in place from the same column positions as the constructor
        // form, replacing every field including the uuid key.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBrief(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBase64Str(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMap_index(cursor.getLong(offset + 4));
        entity.setParent_list(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setParent_list_data(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUser_uuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreated_at(cursor.getLong(offset + 9));
        entity.setUpdated_at(cursor.getLong(offset + 10));
        entity.setModify_at(cursor.getLong(offset + 11));
        entity.setUSN(cursor.getLong(offset + 12));
        entity.setEditDevice(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setIs_delete(cursor.getLong(offset + 14));
        entity.setIs_dirty(cursor.getLong(offset + 15));
     }
    
}
