/*
 * Maps book_drafts entities to rows of the BOOK_DRAFTS SQLite table through greenDAO's
 * AbstractDao, using the String uuid as the key. createTable builds the table and an ascending
 * index on BOOK_UUID, and dropTable removes them. On writes the framework calls bindValues, which
 * fills parameters 1 to 17 in column order. On reads it calls readEntity or readKey with a cursor
 * offset, and the same 17 columns are read at offset+0 to offset+16. The Properties ordinals, the
 * column order in createTable, the bind indexes (ordinal plus one) and the cursor offsets must
 * stay in step, so adding or moving a column means editing all four places together.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.book_drafts;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BOOK_DRAFTS".
*/
public class book_draftsDao extends AbstractDao<book_drafts, String> {

    /**
     * Table name matching the quoted name in the SQL of createTable and dropTable; those
     * statements write the name out rather than use this constant, so a rename has to touch all
     * three.
     */
    public static final String TABLENAME = "BOOK_DRAFTS";

    /**
     * Properties of entity book_drafts.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 of 17; each ordinal is both the cursor position relative to offset and one
         * less than the bind index, e.g. Title is ordinal 1, read at offset+1 and bound at index
         * 2.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property Stroke_data = new Property(3, String.class, "stroke_data", false, "STROKE_DATA");
        public final static Property Other_data = new Property(4, String.class, "other_data", false, "OTHER_DATA");
        /**
         * A long type means the entity holds a primitive, so the column is declared NOT NULL and
         * bindValues binds it without a null check.
         */
        public final static Property Draft_index = new Property(5, long.class, "draft_index", false, "DRAFT_INDEX");
        public final static Property Parent_list = new Property(6, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(7, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        /**
         * The only property with the primary-key flag set; its value is the key returned by getKey
         * and readKey, and the table declares UUID as TEXT PRIMARY KEY NOT NULL.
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
    }

    public book_draftsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the single-argument form but also passes the session to AbstractDao.
     */
    public book_draftsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes into both CREATE TABLE and CREATE INDEX, so with ifNotExists true a
        // rerun on an existing schema succeeds for both, while with false either statement fails
        // if its object already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_DRAFTS\" (" +
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"TITLE\" TEXT," + // 1: title
                "\"CATEGORY\" TEXT," + // 2: category
                "\"STROKE_DATA\" TEXT," + // 3: stroke_data
                "\"OTHER_DATA\" TEXT," + // 4: other_data
                "\"DRAFT_INDEX\" INTEGER NOT NULL ," + // 5: draft_index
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
        // Index on BOOK_UUID so that fetching all drafts of one book need not scan the whole
        // table; it must come after the table it refers to.
        db.execSQL("CREATE INDEX " + constraint + "IDX_BOOK_DRAFTS_BOOK_UUID ON \"BOOK_DRAFTS\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite removes a table's indexes together with the table, so the BOOK_UUID index needs
        // no statement of its own here.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_DRAFTS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, book_drafts entity) {
        // greenDAO reuses compiled statements, so earlier values are cleared first; a null String
        // field is then skipped and its parameter stays NULL instead of keeping the previous
        // entity's value.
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
 
        String stroke_data = entity.getStroke_data();
        if (stroke_data != null) {
            stmt.bindString(4, stroke_data);
        }
 
        String other_data = entity.getOther_data();
        if (other_data != null) {
            stmt.bindString(5, other_data);
        }
        // Primitive long fields cannot be null, so they are bound unconditionally, matching the
        // NOT NULL columns.
        stmt.bindLong(6, entity.getDraft_index());
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(7, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(8, parent_list_data);
        }
 
        // The primary key is bound at index 9 like any other column; when it is null the parameter
        // stays NULL and the NOT NULL constraint on UUID rejects the row.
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

    @Override
    protected final void bindValues(SQLiteStatement stmt, book_drafts entity) {
        // Identical bindings to the DatabaseStatement overload, used on the plain Android
        // SQLiteStatement path; both overloads must change together when columns change.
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
 
        String stroke_data = entity.getStroke_data();
        if (stroke_data != null) {
            stmt.bindString(4, stroke_data);
        }
 
        String other_data = entity.getOther_data();
        if (other_data != null) {
            stmt.bindString(5, other_data);
        }
        stmt.bindLong(6, entity.getDraft_index());
 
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

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO's update methods to be used on this entity type.
        return true;
    }
    
    @Override
    public String getKey(book_drafts entity) {
        if(entity != null) {
            // The key is the uuid string; a null entity gives a null key rather than an exception.
            return entity.getUuid();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(book_drafts entity) {
        // Calls entity.getUuid() directly, so the entity passed in must not be null.
        return entity.getUuid() != null;
    }

    @Override
    protected final String updateKeyAfterInsert(book_drafts entity, long rowId) {
        // The SQLite rowId is ignored because the key is the text uuid set on the entity before
        // insert, not a generated row number, so the key is unchanged after insert.
        return entity.getUuid();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // UUID is column 8, so with offset 0 this reads column 8, and when the entity starts at
        // offset 17 in a joined cursor it reads column 25.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }
    
    @Override
    public book_drafts readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 17 consecutive columns starting at offset; text columns pass
        // through isNull so SQL NULL becomes Java null, while long columns are read directly
        // because they are declared NOT NULL.
        book_drafts entity = new book_drafts(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stroke_data
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // other_data
            cursor.getLong(offset + 5), // draft_index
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
     
    @Override
    public void readEntity(Cursor cursor, book_drafts entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same column positions
        // as the constructor form, so a caller's object can be refreshed without creating a new
        // one.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStroke_data(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOther_data(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDraft_index(cursor.getLong(offset + 5));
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
    
}
