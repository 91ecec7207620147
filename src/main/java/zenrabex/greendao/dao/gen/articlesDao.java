/*
 * Maps rows of the ARTICLES table to articles objects and back for greenDAO. Twenty columns are
 * declared once in Properties, and the same order is used everywhere else. That order governs the
 * CREATE TABLE statement, the 1-based parameter indexes in both bindValues methods (ordinal plus
 * one), and the 0-based cursor offsets in readKey and both readEntity methods. The key is the text
 * column UUID rather than SQLite's rowid, so an entity's own uuid is its key. Adding, removing or
 * reordering a column means changing all of these together.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.articles;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ARTICLES".
*/
public class articlesDao extends AbstractDao<articles, String> {

    /**
     * createTable and dropTable write the table name literally instead of reading this constant,
     * so a rename must change all three places.
     */
    public static final String TABLENAME = "ARTICLES";

    /**
     * Properties of entity articles.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds an ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal equals the column's cursor offset, and only Uuid (ordinal 11) is flagged as
         * the primary key. Queries name columns through these constants, for example
         * Properties.Book_uuid.eq(x) to filter by book.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Brief = new Property(2, String.class, "brief", false, "BRIEF");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        /**
         * long.class marks a primitive field. Its column is declared NOT NULL, it is always bound,
         * and it is read without a null check.
         */
        public final static Property Words = new Property(4, long.class, "words", false, "WORDS");
        public final static Property Mentions = new Property(5, String.class, "mentions", false, "MENTIONS");
        public final static Property Total_edit_time = new Property(6, long.class, "total_edit_time", false, "TOTAL_EDIT_TIME");
        public final static Property Is_on_time_line = new Property(7, long.class, "is_on_time_line", false, "IS_ON_TIME_LINE");
        public final static Property Time_model_str = new Property(8, String.class, "time_model_str", false, "TIME_MODEL_STR");
        public final static Property Parent_list = new Property(9, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(10, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        public final static Property Uuid = new Property(11, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(12, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(13, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(14, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(15, long.class, "modify_at", false, "MODIFY_AT");
        public final static Property USN = new Property(16, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(17, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(18, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(19, long.class, "is_dirty", false, "IS_DIRTY");
    }


    /**
     * Builds the DAO without a session. DaoSession uses the two-argument form below.
     */
    public articlesDao(DaoConfig config) {
        super(config);
    }
    
    public articlesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is applied to the BOOK_UUID index, so a second call with true leaves
        // both the table and the index in place without error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns. String fields stay nullable except UUID, which is
        // the TEXT primary key.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLES\" (" +
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"TITLE\" TEXT," + // 1: title
                "\"BRIEF\" TEXT," + // 2: brief
                "\"BODY\" TEXT," + // 3: body
                "\"WORDS\" INTEGER NOT NULL ," + // 4: words
                "\"MENTIONS\" TEXT," + // 5: mentions
                "\"TOTAL_EDIT_TIME\" INTEGER NOT NULL ," + // 6: total_edit_time
                "\"IS_ON_TIME_LINE\" INTEGER NOT NULL ," + // 7: is_on_time_line
                "\"TIME_MODEL_STR\" TEXT," + // 8: time_model_str
                "\"PARENT_LIST\" TEXT," + // 9: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 10: parent_list_data
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 11: uuid
                "\"USER_UUID\" TEXT," + // 12: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 13: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 14: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 15: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 16: USN
                "\"EDIT_DEVICE\" TEXT," + // 17: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 18: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 19: is_dirty
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ARTICLES_BOOK_UUID ON \"ARTICLES\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite removes the BOOK_UUID index together with its table, so no separate DROP INDEX is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLES\"";
        db.execSQL(sql);
    }

    /**
     * Binds the entity in column order, with parameter index equal to Property ordinal plus one;
     * uuid, ordinal 11, goes to index 12. clearBindings first resets every parameter to NULL, so a
     * null String is simply skipped and stored as NULL. Without that reset, a value bound for a
     * previous entity would remain in its slot.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, articles entity) {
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
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(4, body);
        }
        // Primitive values are always bound, so 0 is stored as 0 and never as NULL.
        stmt.bindLong(5, entity.getWords());
 
        String mentions = entity.getMentions();
        if (mentions != null) {
            stmt.bindString(6, mentions);
        }
        stmt.bindLong(7, entity.getTotal_edit_time());
        stmt.bindLong(8, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(9, time_model_str);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(10, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(11, parent_list_data);
        }
 
        // A null uuid leaves index 12 as NULL, which the NOT NULL primary key rejects. The uuid
        // therefore has to be set before insert.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(12, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(13, user_uuid);
        }
        stmt.bindLong(14, entity.getCreated_at());
        stmt.bindLong(15, entity.getUpdated_at());
        stmt.bindLong(16, entity.getModify_at());
        stmt.bindLong(17, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(18, editDevice);
        }
        stmt.bindLong(19, entity.getIs_delete());
        stmt.bindLong(20, entity.getIs_dirty());
    }

    /**
     * Does the same binding for the raw Android statement type. Its indexes and null handling must
     * stay identical to the DatabaseStatement version above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, articles entity) {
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
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(4, body);
        }
        stmt.bindLong(5, entity.getWords());
 
        String mentions = entity.getMentions();
        if (mentions != null) {
            stmt.bindString(6, mentions);
        }
        stmt.bindLong(7, entity.getTotal_edit_time());
        stmt.bindLong(8, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(9, time_model_str);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(10, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(11, parent_list_data);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(12, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(13, user_uuid);
        }
        stmt.bindLong(14, entity.getCreated_at());
        stmt.bindLong(15, entity.getUpdated_at());
        stmt.bindLong(16, entity.getModify_at());
        stmt.bindLong(17, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(18, editDevice);
        }
        stmt.bindLong(19, entity.getIs_delete());
        stmt.bindLong(20, entity.getIs_dirty());
    }

    /**
     * Returning true lets greenDAO's update calls run for this entity type.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, which is 0 for a plain
        // query on this table. UUID sits 11 columns past it, so an offset of 3 reads column 14.
        return cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
    }    

    @Override
    public articles readEntity(Cursor cursor, int offset) {
        // Builds a new object from one cursor row. String columns go through isNull so SQL NULL
        // becomes Java null, while NOT NULL integer columns are read directly with getLong. The
        // argument order must match the articles constructor, and swapping two Strings or two
        // longs would still compile.
        articles entity = new articles(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // brief
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // body
            cursor.getLong(offset + 4), // words
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mentions
            cursor.getLong(offset + 6), // total_edit_time
            cursor.getLong(offset + 7), // is_on_time_line
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // time_model_str
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // parent_list
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // parent_list_data
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // uuid
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // user_uuid
            cursor.getLong(offset + 13), // created_at
            cursor.getLong(offset + 14), // updated_at
            cursor.getLong(offset + 15), // modify_at
            cursor.getLong(offset + 16), // USN
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // editDevice
            cursor.getLong(offset + 18), // is_delete
            cursor.getLong(offset + 19) // is_dirty
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, articles entity, int offset) {
        // Overwrites an existing object in place instead of creating one, so references already
        // held to it see the reloaded values. It reads the same offsets as the constructor form
        // above.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBrief(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBody(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWords(cursor.getLong(offset + 4));
        entity.setMentions(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTotal_edit_time(cursor.getLong(offset + 6));
        entity.setIs_on_time_line(cursor.getLong(offset + 7));
        entity.setTime_model_str(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setParent_list(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setParent_list_data(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUuid(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUser_uuid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCreated_at(cursor.getLong(offset + 13));
        entity.setUpdated_at(cursor.getLong(offset + 14));
        entity.setModify_at(cursor.getLong(offset + 15));
        entity.setUSN(cursor.getLong(offset + 16));
        entity.setEditDevice(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setIs_delete(cursor.getLong(offset + 18));
        entity.setIs_dirty(cursor.getLong(offset + 19));
     }
    
    /**
     * The key is the entity's own uuid, so the SQLite rowId is ignored and nothing on the entity
     * changes after insert.
     */
    @Override
    protected final String updateKeyAfterInsert(articles entity, long rowId) {
        return entity.getUuid();
    }
    
    @Override
    public String getKey(articles entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    @Override   
    public boolean hasKey(articles entity) {
        // An entity counts as keyed only when its uuid is non-null.
        return entity.getUuid() != null;
    }
    
}
