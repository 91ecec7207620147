/*
 * Maps the inspirations entity to the INSPIRATIONS SQLite table for greenDAO. createTable and
 * dropTable manage the schema, the bindValues overloads copy an entity's seventeen fields into
 * statement parameters for insert or update, and readKey and readEntity turn cursor rows back into
 * objects. The base AbstractDao calls these hooks, and they all rely on one shared column order:
 * the Properties ordinals, the CREATE TABLE column list, the bind positions and the cursor offsets
 * must agree. The text uuid column, ordinal 8, is the primary key, so keys are strings and the
 * SQLite row id is never used as the identity.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.inspirations;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "INSPIRATIONS".
*/
public class inspirationsDao extends AbstractDao<inspirations, String> {

    /**
     * The table name is also written literally into the SQL strings below, so changing this
     * constant alone would not change the table those statements create.
     */
    public static final String TABLENAME = "INSPIRATIONS";

    /**
     * Properties of entity inspirations.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, property name, primary-key flag and column
         * name; the ordinal equals the column's position in CREATE TABLE and its cursor offset in
         * readEntity, and is one less than its bind parameter index.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Brief = new Property(1, String.class, "brief", false, "BRIEF");
        /**
         * Flags and timestamps like this one are primitive long fields stored in NOT NULL INTEGER
         * columns, so they need no null handling when bound or read.
         */
        public final static Property Is_on_time_line = new Property(2, long.class, "is_on_time_line", false, "IS_ON_TIME_LINE");
        public final static Property Time_model_str = new Property(3, String.class, "time_model_str", false, "TIME_MODEL_STR");
        public final static Property Is_top = new Property(4, long.class, "is_top", false, "IS_TOP");
        public final static Property Parent_uuid = new Property(5, String.class, "parent_uuid", false, "PARENT_UUID");
        public final static Property Parent_list = new Property(6, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(7, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        /**
         * This is the only property flagged as primary key; with ordinal 8, readKey reads cursor
         * column offset + 8 and bindValues binds it as parameter 9.
         */
        public final static Property Uuid = new Property(8, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(9, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(10, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(11, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(12, long.class, "modify_at", false, "MODIFY_AT");
        public final static Property USN = new Property(13, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(14, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(15, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(16, long.class, "is_dirty", false, "IS_DIRTY");
    };


    public inspirationsDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public inspirationsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix goes into both CREATE TABLE and CREATE INDEX, so with ifNotExists true,
        // running this on a database that already has them does nothing instead of raising an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals given in the trailing comments. Among
        // the text columns only UUID is NOT NULL, while every long column is NOT NULL to match its
        // primitive field. The index on BOOK_UUID lets queries that filter or sort by that column
        // use the index instead of scanning the table.
        db.execSQL("CREATE TABLE " + constraint + "\"INSPIRATIONS\" (" + //
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"BRIEF\" TEXT," + // 1: brief
                "\"IS_ON_TIME_LINE\" INTEGER NOT NULL ," + // 2: is_on_time_line
                "\"TIME_MODEL_STR\" TEXT," + // 3: time_model_str
                "\"IS_TOP\" INTEGER NOT NULL ," + // 4: is_top
                "\"PARENT_UUID\" TEXT," + // 5: parent_uuid
                "\"PARENT_LIST\" TEXT," + // 6: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 7: parent_list_data
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 8: uuid
                "\"USER_UUID\" TEXT," + // 9: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 10: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 11: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 12: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 13: USN
                "\"EDIT_DEVICE\" TEXT," + // 14: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 15: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 16: is_dirty
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_INSPIRATIONS_BOOK_UUID ON \"INSPIRATIONS\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INSPIRATIONS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, inspirations entity) {
        // A compiled statement can be bound again for each entity, and a null text field is simply
        // left unbound; clearing first makes that parameter NULL instead of the previous entity's
        // value.
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            // Parameter indexes are 1-based, so ordinal 0 binds at 1; likewise uuid, ordinal 8,
            // binds at 9.
            stmt.bindString(1, book_uuid);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(2, brief);
        }
        // Primitive longs are always bound because their columns are NOT NULL; a zero value is
        // stored as 0, never as NULL.
        stmt.bindLong(3, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(4, time_model_str);
        }
        stmt.bindLong(5, entity.getIs_top());
 
        String parent_uuid = entity.getParent_uuid();
        if (parent_uuid != null) {
            stmt.bindString(6, parent_uuid);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(7, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(8, parent_list_data);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            // A null uuid stays unbound and therefore NULL, which the NOT NULL primary key column
            // rejects, so an entity needs its uuid set before it is inserted.
            stmt.bindString(9, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(10, user_uuid);
        }
        stmt.bindLong(11, entity.getCreated_at());
        stmt.bindLong(12, entity.getUpdated_at());
        stmt.bindLong(13, entity.getModify_at());
        stmt.bindLong(14, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(15, editDevice);
        }
        stmt.bindLong(16, entity.getIs_delete());
        stmt.bindLong(17, entity.getIs_dirty());
    }

    /**
     * This overload makes the same bindings against Android's raw SQLiteStatement. The base class
     * calls whichever overload matches its statement type, so when a column changes, both must
     * keep identical indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, inspirations entity) {
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(2, brief);
        }
        stmt.bindLong(3, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(4, time_model_str);
        }
        stmt.bindLong(5, entity.getIs_top());
 
        String parent_uuid = entity.getParent_uuid();
        if (parent_uuid != null) {
            stmt.bindString(6, parent_uuid);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(7, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(8, parent_list_data);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(9, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(10, user_uuid);
        }
        stmt.bindLong(11, entity.getCreated_at());
        stmt.bindLong(12, entity.getUpdated_at());
        stmt.bindLong(13, entity.getModify_at());
        stmt.bindLong(14, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(15, editDevice);
        }
        stmt.bindLong(16, entity.getIs_delete());
        stmt.bindLong(17, entity.getIs_dirty());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read at offset + 8 because uuid has ordinal 8; offset is where this entity's
        // columns begin in the row, for example 0 for a plain query on this table.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }    

    /** @inheritdoc */
    @Override
    public inspirations readEntity(Cursor cursor, int offset) {
        // Builds the object through the all-fields constructor, whose argument order must follow
        // the ordinals. Text columns are checked with isNull so SQL NULL becomes Java null; long
        // columns skip the check because the schema forbids NULL there.
        inspirations entity = new inspirations( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // brief
            cursor.getLong(offset + 2), // is_on_time_line
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // time_model_str
            cursor.getLong(offset + 4), // is_top
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // parent_uuid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // parent_list
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // parent_list_data
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // uuid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // user_uuid
            cursor.getLong(offset + 10), // created_at
            cursor.getLong(offset + 11), // updated_at
            cursor.getLong(offset + 12), // modify_at
            cursor.getLong(offset + 13), // USN
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // editDevice
            cursor.getLong(offset + 15), // is_delete
            cursor.getLong(offset + 16) // is_dirty
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, inspirations entity, int offset) {
        // Refreshes an existing instance in place using the same offsets as the constructor path,
        // overwriting every field, including with nulls.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBrief(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIs_on_time_line(cursor.getLong(offset + 2));
        entity.setTime_model_str(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIs_top(cursor.getLong(offset + 4));
        entity.setParent_uuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setParent_list(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParent_list_data(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUser_uuid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreated_at(cursor.getLong(offset + 10));
        entity.setUpdated_at(cursor.getLong(offset + 11));
        entity.setModify_at(cursor.getLong(offset + 12));
        entity.setUSN(cursor.getLong(offset + 13));
        entity.setEditDevice(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIs_delete(cursor.getLong(offset + 15));
        entity.setIs_dirty(cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(inspirations entity, long rowId) {
        // The key is the entity's own uuid, so the rowId SQLite assigns on insert is ignored and
        // the entity is left unchanged.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(inspirations entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(inspirations entity) {
        // Unlike getKey, this dereferences the entity directly, so it needs a non-null argument; a
        // null uuid means the entity has no key yet.
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Declares the entity updateable to the base class; the three-argument readEntity above is
        // what writes fresh column values into an existing instance.
        return true;
    }
    
}
