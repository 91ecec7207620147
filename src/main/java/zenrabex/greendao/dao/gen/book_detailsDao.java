/*
 * Maps book_details objects to rows of the BOOK_DETAILS SQLite table and back, through the hooks
 * greenDAO's AbstractDao calls when it writes rows, reads query results and resolves keys. The
 * Properties ordinals link the pieces: an ordinal is the column's position in createTable and its
 * cursor offset in readKey and readEntity, and ordinal + 1 is its parameter index in bindValues.
 * The primary key is the TEXT uuid column, which sits at ordinal 9 in the middle of the row rather
 * than first, so every key path reads offset + 9 or binds index 10. Twelve text columns may hold
 * NULL, while the eight long fields are INTEGER NOT NULL and always written. createTable has to
 * run before anything else uses the table.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.book_details;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Entities are keyed by String because the primary key is the TEXT uuid column, not the SQLite row
 * id.
 */
public class book_detailsDao extends AbstractDao<book_details, String> {

    /**
     * createTable and dropTable repeat the table name as a quoted literal, so a rename must change
     * both of them and this constant.
     */
    public static final String TABLENAME = "BOOK_DETAILS";

    /**
     * Properties of entity book_details.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal used as cursor offset; bind indices are one higher, so
         * Title at 0 binds at 1 and Is_dirty at 17 binds at 18.
         */
        public final static Property Title = new Property(0, String.class, "title", false, "TITLE");
        public final static Property Brief = new Property(1, String.class, "brief", false, "BRIEF");
        /**
         * Primitive long fields such as this one map to INTEGER NOT NULL columns and are never
         * left unbound.
         */
        public final static Property Words = new Property(2, long.class, "words", false, "WORDS");
        public final static Property Article_order = new Property(3, String.class, "article_order", false, "ARTICLE_ORDER");
        public final static Property Role_relationship = new Property(4, String.class, "role_relationship", false, "ROLE_RELATIONSHIP");
        public final static Property Role_1st_order = new Property(5, String.class, "role_1st_order", false, "ROLE_1ST_ORDER");
        public final static Property Book_index = new Property(6, long.class, "book_index", false, "BOOK_INDEX");
        public final static Property Book_setting = new Property(7, String.class, "book_setting", false, "BOOK_SETTING");
        public final static Property Img_cover = new Property(8, String.class, "img_cover", false, "IMG_COVER");
        /**
         * The only Property with the primary-key flag set; its ordinal 9 is the offset readKey
         * uses.
         */
        public final static Property Uuid = new Property(9, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(10, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(11, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(12, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(13, long.class, "modify_at", false, "MODIFY_AT");
        /**
         * The Java property name and the column name are both USN, and the entity accessors are
         * getUSN and setUSN.
         */
        public final static Property USN = new Property(14, long.class, "USN", false, "USN");
        /**
         * The camelCase Java name editDevice is stored in the column EDIT_DEVICE.
         */
        public final static Property EditDevice = new Property(15, String.class, "editDevice", false, "EDIT_DEVICE");
        /**
         * is_delete and is_dirty are plain longs, stored and read back as whatever long value the
         * entity holds.
         */
        public final static Property Is_delete = new Property(16, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(17, long.class, "is_dirty", false, "IS_DIRTY");
    }


    public book_detailsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Both constructors pass their arguments straight to AbstractDao; this one also supplies the
     * DaoSession the DAO belongs to.
     */
    public book_detailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS, so calling it when the
        // table exists is a no-op instead of an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The eighteen columns must stay in Properties ordinal order because readEntity reads by
        // position; adding a column means adding it here, in both bindValues overloads, in both
        // readEntity overloads and in Properties, with matching numbers.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_DETAILS\" (" +
                "\"TITLE\" TEXT," + // 0: title
                "\"BRIEF\" TEXT," + // 1: brief
                "\"WORDS\" INTEGER NOT NULL ," + // 2: words
                "\"ARTICLE_ORDER\" TEXT," + // 3: article_order
                "\"ROLE_RELATIONSHIP\" TEXT," + // 4: role_relationship
                "\"ROLE_1ST_ORDER\" TEXT," + // 5: role_1st_order
                "\"BOOK_INDEX\" INTEGER NOT NULL ," + // 6: book_index
                "\"BOOK_SETTING\" TEXT," + // 7: book_setting
                "\"IMG_COVER\" TEXT," + // 8: img_cover
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 9: uuid
                "\"USER_UUID\" TEXT," + // 10: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 11: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 12: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 13: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 14: USN
                "\"EDIT_DEVICE\" TEXT," + // 15: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 16: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 17: is_dirty
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of raising an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_DETAILS\"";
        db.execSQL(sql);
    }

    /**
     * Binds the entity's eighteen fields to a statement prepared for this table, at parameter
     * index ordinal + 1.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, book_details entity) {
        // Text fields that are null are skipped rather than bound, so clearing first is what makes
        // them NULL; otherwise a reused statement would keep values from the previous entity.
        stmt.clearBindings();
 
        // Each text field follows the same pattern: bind only when non-null, leaving a null
        // field's slot NULL.
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(1, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(2, brief);
        }
        // Longs go in unconditionally, so a words count of 0 is written as 0.
        stmt.bindLong(3, entity.getWords());
 
        String article_order = entity.getArticle_order();
        if (article_order != null) {
            stmt.bindString(4, article_order);
        }
 
        String role_relationship = entity.getRole_relationship();
        if (role_relationship != null) {
            stmt.bindString(5, role_relationship);
        }
 
        String role_1st_order = entity.getRole_1st_order();
        if (role_1st_order != null) {
            stmt.bindString(6, role_1st_order);
        }
        stmt.bindLong(7, entity.getBook_index());
 
        String book_setting = entity.getBook_setting();
        if (book_setting != null) {
            stmt.bindString(8, book_setting);
        }
 
        String img_cover = entity.getImg_cover();
        if (img_cover != null) {
            stmt.bindString(9, img_cover);
        }
 
        // The uuid binds at 10 because its ordinal is 9; if it is null the slot stays NULL and the
        // NOT NULL primary key rejects the insert.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(10, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(11, user_uuid);
        }
        // created_at, updated_at, modify_at and USN occupy consecutive slots 12 to 15, matching
        // ordinals 11 to 14.
        stmt.bindLong(12, entity.getCreated_at());
        stmt.bindLong(13, entity.getUpdated_at());
        stmt.bindLong(14, entity.getModify_at());
        stmt.bindLong(15, entity.getUSN());
 
        // editDevice at ordinal 15 is the last text column and binds at 16.
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(16, editDevice);
        }
        // The final two slots, 17 and 18, take is_delete and is_dirty.
        stmt.bindLong(17, entity.getIs_delete());
        stmt.bindLong(18, entity.getIs_dirty());
    }

    /**
     * Same binding as the DatabaseStatement overload but on an Android SQLiteStatement; the two
     * must be kept identical index by index.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, book_details entity) {
        stmt.clearBindings();
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(1, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(2, brief);
        }
        stmt.bindLong(3, entity.getWords());
 
        String article_order = entity.getArticle_order();
        if (article_order != null) {
            stmt.bindString(4, article_order);
        }
 
        String role_relationship = entity.getRole_relationship();
        if (role_relationship != null) {
            stmt.bindString(5, role_relationship);
        }
 
        String role_1st_order = entity.getRole_1st_order();
        if (role_1st_order != null) {
            stmt.bindString(6, role_1st_order);
        }
        stmt.bindLong(7, entity.getBook_index());
 
        String book_setting = entity.getBook_setting();
        if (book_setting != null) {
            stmt.bindString(8, book_setting);
        }
 
        String img_cover = entity.getImg_cover();
        if (img_cover != null) {
            stmt.bindString(9, img_cover);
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
        // Reads just the key: with offset 0 that is column 9, and if this entity's columns start
        // at offset 5 in a wider row it is column 14.
        return cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public book_details readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one row; arguments are in constructor order, which equals
        // column order, and isNull turns NULL text into Java null while longs are read directly.
        book_details entity = new book_details(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // title
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // brief
            cursor.getLong(offset + 2), // words
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // article_order
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // role_relationship
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // role_1st_order
            cursor.getLong(offset + 6), // book_index
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // book_setting
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // img_cover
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
    public void readEntity(Cursor cursor, book_details entity, int offset) {
        // Refreshes an existing instance in place, setting every field from the same offsets as
        // the constructing overload.
        entity.setTitle(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBrief(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWords(cursor.getLong(offset + 2));
        entity.setArticle_order(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRole_relationship(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRole_1st_order(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBook_index(cursor.getLong(offset + 6));
        entity.setBook_setting(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImg_cover(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // The key field is overwritten too, so after a refresh the instance carries whatever uuid
        // the row holds.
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
    protected final String updateKeyAfterInsert(book_details entity, long rowId) {
        // The uuid is supplied by the caller before insert, so the rowId SQLite returns plays no
        // part in the key.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(book_details entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(book_details entity) {
        // Needs a non-null entity; an entity whose uuid is null counts as having no key.
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true allows greenDAO to update and refresh book_details rows after they are inserted.
        return true;
    }
    
}
