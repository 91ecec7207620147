/*
 * Maps book_draft_rts objects to and from the SQLite table BOOK_DRAFT_RTS through greenDAO's
 * AbstractDao, keyed by the uuid string. Properties lists each column with its ordinal.
 * createTable and dropTable manage the schema. The two bindValues overloads write an entity into
 * an insert or update statement, and the two readEntity methods build or refill an entity from a
 * cursor row. One column order ties it all together: the CREATE TABLE order, the Property
 * ordinals, the bind positions (ordinal + 1) and the cursor offsets (offset + ordinal). Changing
 * any one of them without the others misplaces values.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.book_draft_rts;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "BOOK_DRAFT_RTS".
*/
public class book_draft_rtsDao extends AbstractDao<book_draft_rts, String> {

    /**
     * The same name is written out literally in the createTable, index and dropTable SQL, so
     * renaming the table means editing those strings as well.
     */
    public static final String TABLENAME = "BOOK_DRAFT_RTS";

    /**
     * Properties of entity book_draft_rts.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. It is the cursor offset used in readEntity and
         * is one less than the bind position. For example, Book_uuid at ordinal 0 is bound at 1
         * and read at offset + 0.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property Json_data = new Property(3, String.class, "json_data", false, "JSON_DATA");
        /**
         * Every long property matches an INTEGER NOT NULL column, so these values are bound and
         * read without null checks, unlike the String ones.
         */
        public final static Property Draft_index = new Property(4, long.class, "draft_index", false, "DRAFT_INDEX");
        public final static Property Total_size_bytes = new Property(5, long.class, "total_size_bytes", false, "TOTAL_SIZE_BYTES");
        public final static Property Words = new Property(6, long.class, "words", false, "WORDS");
        public final static Property Parent_list = new Property(7, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(8, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        /**
         * Only Uuid carries true for the primary-key flag. Its ordinal 9 is the index readKey
         * reads and 10 is where bindValues puts it.
         */
        public final static Property Uuid = new Property(9, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(10, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(11, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(12, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(13, long.class, "modify_at", false, "MODIFY_AT");
        public final static Property USN = new Property(14, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(15, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(16, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(17, long.class, "is_dirty", false, "IS_DIRTY");
    }


    /**
     * Builds the DAO with table metadata only, without a DaoSession.
     */
    public book_draft_rtsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the owning session to AbstractDao along with the table configuration.
     */
    public book_draft_rtsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on both the table and the index statement, so a call with
        // ifNotExists true can be repeated on an existing schema without an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the ordinals in Properties. UUID is the TEXT primary key, and
        // the long columns are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_DRAFT_RTS\" (" + //
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"TITLE\" TEXT," + // 1: title
                "\"CATEGORY\" TEXT," + // 2: category
                "\"JSON_DATA\" TEXT," + // 3: json_data
                "\"DRAFT_INDEX\" INTEGER NOT NULL ," + // 4: draft_index
                "\"TOTAL_SIZE_BYTES\" INTEGER NOT NULL ," + // 5: total_size_bytes
                "\"WORDS\" INTEGER NOT NULL ," + // 6: words
                "\"PARENT_LIST\" TEXT," + // 7: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 8: parent_list_data
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 9: uuid
                "\"USER_UUID\" TEXT," + // 10: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 11: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 12: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 13: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 14: USN
                "\"EDIT_DEVICE\" TEXT," + // 15: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 16: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 17: is_dirty
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_BOOK_DRAFT_RTS_BOOK_UUID ON \"BOOK_DRAFT_RTS\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Only the table is named. SQLite removes IDX_BOOK_DRAFT_RTS_BOOK_UUID together with the
        // table it belongs to.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_DRAFT_RTS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, book_draft_rts entity) {
        // The statement may still hold values from a previous entity. Clearing first makes every
        // skipped null String parameter NULL instead of a stale value.
        stmt.clearBindings();
 
        // A null String is left unbound, so it is stored as SQL NULL. A non-null title such as
        // "Chapter" binds at position 2, which is ordinal 1 + 1.
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }
 
        String json_data = entity.getJson_data();
        if (json_data != null) {
            stmt.bindString(4, json_data);
        }
        // Primitive longs can't be null, so they are always bound. That satisfies the NOT NULL
        // constraint on these columns.
        stmt.bindLong(5, entity.getDraft_index());
        stmt.bindLong(6, entity.getTotal_size_bytes());
        stmt.bindLong(7, entity.getWords());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(8, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(9, parent_list_data);
        }
 
        // A null uuid leaves parameter 10 NULL, and the UUID column is PRIMARY KEY NOT NULL, so
        // SQLite rejects that insert with a constraint error.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(10, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(11, user_uuid);
        }
        // Positions 12 to 15 are ordinals 11 to 14 plus one. A value like created_at = 1000 lands
        // at 12 and is later read from offset + 11.
        stmt.bindLong(12, entity.getCreated_at());
        stmt.bindLong(13, entity.getUpdated_at());
        stmt.bindLong(14, entity.getModify_at());
        stmt.bindLong(15, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(16, editDevice);
        }
        stmt.bindLong(17, entity.getIs_delete());
        stmt.bindLong(18, entity.getIs_dirty());
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement. The two must keep
     * identical positions and null handling or rows written through different paths would differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, book_draft_rts entity) {
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }
 
        String json_data = entity.getJson_data();
        if (json_data != null) {
            stmt.bindString(4, json_data);
        }
        stmt.bindLong(5, entity.getDraft_index());
        stmt.bindLong(6, entity.getTotal_size_bytes());
        stmt.bindLong(7, entity.getWords());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(8, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(9, parent_list_data);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(10, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(11, user_uuid);
        }
        stmt.bindLong(12, entity.getCreated_at());
        stmt.bindLong(13, entity.getUpdated_at());
        stmt.bindLong(14, entity.getModify_at());
        stmt.bindLong(15, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(16, editDevice);
        }
        stmt.bindLong(17, entity.getIs_delete());
        stmt.bindLong(18, entity.getIs_dirty());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at ordinal 9 and returns null for SQL NULL, without building a
        // whole entity.
        return cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public book_draft_rts readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a wider row. With offset 3,
        // title comes from cursor column 4. Each String column is tested with isNull so SQL NULL
        // becomes Java null, and the NOT NULL longs are read directly.
        book_draft_rts entity = new book_draft_rts( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // json_data
            cursor.getLong(offset + 4), // draft_index
            cursor.getLong(offset + 5), // total_size_bytes
            cursor.getLong(offset + 6), // words
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // parent_list
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // parent_list_data
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uuid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // user_uuid
            cursor.getLong(offset + 11), // created_at
            cursor.getLong(offset + 12), // updated_at
            cursor.getLong(offset + 13), // modify_at
            cursor.getLong(offset + 14), // USN
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // editDevice
            cursor.getLong(offset + 16), // is_delete
            cursor.getLong(offset + 17) // is_dirty
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, book_draft_rts entity, int offset) {
        // Overwrites every field of an existing instance from the same offsets as the constructor
        // path. Fields not present in the row aren't preserved, since all eighteen columns are
        // set.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setJson_data(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // These setters take primitive longs with no null test, relying on the NOT NULL columns.
        entity.setDraft_index(cursor.getLong(offset + 4));
        entity.setTotal_size_bytes(cursor.getLong(offset + 5));
        entity.setWords(cursor.getLong(offset + 6));
        entity.setParent_list(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setParent_list_data(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUuid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUser_uuid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreated_at(cursor.getLong(offset + 11));
        entity.setUpdated_at(cursor.getLong(offset + 12));
        entity.setModify_at(cursor.getLong(offset + 13));
        entity.setUSN(cursor.getLong(offset + 14));
        entity.setEditDevice(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setIs_delete(cursor.getLong(offset + 16));
        entity.setIs_dirty(cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(book_draft_rts entity, long rowId) {
        // The key is the caller-supplied uuid, not the SQLite rowId. An entity therefore needs its
        // uuid set before insert, and rowId is ignored.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(book_draft_rts entity) {
        // A null entity yields a null key instead of an exception, so callers can pass an
        // unresolved reference safely here.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(book_draft_rts entity) {
        // Unlike getKey, this dereferences entity directly, so the argument must be non-null. Only
        // a non-null uuid counts as having a key.
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that fields of this entity type can be set after construction, as the
        // setter-based readEntity does.
        return true;
    }
    
}
