/*
 * Maps book_volumes objects to and from rows of an 18-column SQLite table through greenDAO's
 * AbstractDao, with the text uuid as the primary key. createTable and dropTable manage the table
 * and its index. The two bindValues methods write an entity's fields into statement parameters 1
 * to 18, and readKey and the two readEntity methods read them back from a cursor at offset plus
 * column position. The order of columns in Properties, the CREATE TABLE text, the binding and the
 * reading is one shared layout, so adding or moving a field means changing all four together.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.book_volumes;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps book_volumes rows to the BOOK_VOLUMES table, keyed by the text uuid at position 9; BOOK_UUID
 * is indexed like the other per-book tables.
 */
public class book_volumesDao extends AbstractDao<book_volumes, String> {

    /**
     * Table name as it appears, quoted, in the CREATE, INDEX and DROP statements below; changing
     * one without the others would point them at different tables.
     */
    public static final String TABLENAME = "BOOK_VOLUMES";

    /**
     * Properties of entity book_volumes.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its column position: the bind index is ordinal + 1 and the
         * cursor index is offset + ordinal, so book_uuid binds at 1 and is read at offset + 0.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Brief = new Property(2, String.class, "brief", false, "BRIEF");
        public final static Property Articles_order = new Property(3, String.class, "articles_order", false, "ARTICLES_ORDER");
        /**
         * The long.class properties are the INTEGER NOT NULL columns; they are always bound and
         * read with getLong without a null check.
         */
        public final static Property Volume_index = new Property(4, long.class, "volume_index", false, "VOLUME_INDEX");
        public final static Property Parent_list = new Property(5, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(6, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        public final static Property Is_on_time_line = new Property(7, long.class, "is_on_time_line", false, "IS_ON_TIME_LINE");
        public final static Property Time_model_str = new Property(8, String.class, "time_model_str", false, "TIME_MODEL_STR");
        /**
         * Uuid is the only Property marked as primary key, and it is a String, which makes String
         * the DAO's key type.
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


    public book_volumesDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session to AbstractDao along with the config; the one-argument constructor above
     * omits it.
     */
    public book_volumesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on both the CREATE TABLE and CREATE INDEX statements, so with
        // ifNotExists true, calling this again on an existing schema creates nothing and raises no
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_VOLUMES\" (" + //
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"TITLE\" TEXT," + // 1: title
                "\"BRIEF\" TEXT," + // 2: brief
                "\"ARTICLES_ORDER\" TEXT," + // 3: articles_order
                "\"VOLUME_INDEX\" INTEGER NOT NULL ," + // 4: volume_index
                "\"PARENT_LIST\" TEXT," + // 5: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 6: parent_list_data
                "\"IS_ON_TIME_LINE\" INTEGER NOT NULL ," + // 7: is_on_time_line
                "\"TIME_MODEL_STR\" TEXT," + // 8: time_model_str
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
        db.execSQL("CREATE INDEX " + constraint + "IDX_BOOK_VOLUMES_BOOK_UUID ON \"BOOK_VOLUMES\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Only the table is dropped by name; SQLite removes IDX_BOOK_VOLUMES_BOOK_UUID together
        // with its table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_VOLUMES\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, book_volumes entity) {
        // Statements are reused across entities, and null strings below are skipped rather than
        // bound, so without this clear a skipped slot would keep the previous entity's value;
        // after clearing, an unbound slot is written as NULL.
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
 
        String articles_order = entity.getArticles_order();
        if (articles_order != null) {
            stmt.bindString(4, articles_order);
        }
        // Primitive fields have no null case, so they are bound unconditionally at their fixed
        // positions (5, 8, 12 to 15, 17, 18).
        stmt.bindLong(5, entity.getVolume_index());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(6, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(7, parent_list_data);
        }
        stmt.bindLong(8, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(9, time_model_str);
        }
 
        // A null uuid leaves parameter 10 unbound, i.e. NULL, which the PRIMARY KEY NOT NULL
        // column makes SQLite reject on insert.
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
        // Parameter 18 is the last; the count matches the 18 columns of createTable.
        stmt.bindLong(18, entity.getIs_dirty());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, book_volumes entity) {
        // Same binding as the DatabaseStatement overload, written against Android's
        // SQLiteStatement; both must stay identical in order and null handling.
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
 
        String articles_order = entity.getArticles_order();
        if (articles_order != null) {
            stmt.bindString(4, articles_order);
        }
        stmt.bindLong(5, entity.getVolume_index());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(6, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(7, parent_list_data);
        }
        stmt.bindLong(8, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(9, time_model_str);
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

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column; offset lets this work when this table's columns start partway
        // through a wider cursor, e.g. offset 5 reads uuid from index 14.
        return cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public book_volumes readEntity(Cursor cursor, int offset) {
        // Arguments are passed positionally to the book_volumes constructor in column order 0 to
        // 17, so that constructor's parameter order must match this list exactly; text columns
        // become null when NULL.
        book_volumes entity = new book_volumes( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // brief
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // articles_order
            cursor.getLong(offset + 4), // volume_index
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // parent_list
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // parent_list_data
            cursor.getLong(offset + 7), // is_on_time_line
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // time_model_str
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
    public void readEntity(Cursor cursor, book_volumes entity, int offset) {
        // Refreshes an existing instance in place instead of allocating one, reading the same
        // positions as the constructor form above.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBrief(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArticles_order(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVolume_index(cursor.getLong(offset + 4));
        entity.setParent_list(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setParent_list_data(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIs_on_time_line(cursor.getLong(offset + 7));
        entity.setTime_model_str(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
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
    protected final String updateKeyAfterInsert(book_volumes entity, long rowId) {
        // Because the key is the entity's own text uuid, SQLite's numeric rowId is ignored and the
        // uuid set before insert is returned as the key.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(book_volumes entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(book_volumes entity) {
        // True only when the uuid is set; an entity with a null uuid counts as having no key.
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that rows of this entity may be updated and
        // refreshed in place.
        return true;
    }
    
}
