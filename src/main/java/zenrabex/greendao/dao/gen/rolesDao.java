/*
 * Maps the roles entity to and from the SQLite table ROLES through greenDAO's AbstractDao, with
 * the text column UUID as its key. Properties gives each column an ordinal, and that ordinal ties
 * everything together: createTable declares the columns in ordinal order, bindValues writes
 * ordinal n into statement slot n + 1, and readEntity and readKey read ordinal n at cursor
 * position offset + n. Because the same ordering is hard-coded in each of these places, adding,
 * removing or reordering a column means changing Properties, createTable, both bindValues methods,
 * both readEntity methods and readKey together.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.sync.roles;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ROLES".
 */
public class rolesDao extends AbstractDao<roles, String> {

    /**
     * Table name used by the DDL below; the same literal is also written into the CREATE, INDEX
     * and DROP statements, so renaming needs all of them changed.
     */
    public static final String TABLENAME = "ROLES";

    /**
     * Properties of entity roles.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, entity field name, primary-key flag and
         * column name; the ordinal must equal the column's position in createTable and in
         * readEntity.
         */
        public final static Property Book_uuid = new Property(0, String.class, "book_uuid", false, "BOOK_UUID");
        public final static Property Parent_uuid = new Property(1, String.class, "parent_uuid", false, "PARENT_UUID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Brief = new Property(3, String.class, "brief", false, "BRIEF");
        /**
         * Fields typed long.class are Java primitives, which is why their columns are INTEGER NOT
         * NULL and why bindValues binds them without a null check.
         */
        public final static Property Mentions = new Property(4, long.class, "mentions", false, "MENTIONS");
        public final static Property Role_order = new Property(5, String.class, "role_order", false, "ROLE_ORDER");
        public final static Property Head_img = new Property(6, String.class, "head_img", false, "HEAD_IMG");
        public final static Property Is_staged = new Property(7, long.class, "is_staged", false, "IS_STAGED");
        public final static Property Role_staged_order = new Property(8, String.class, "role_staged_order", false, "ROLE_STAGED_ORDER");
        public final static Property Is_brief_show = new Property(9, long.class, "is_brief_show", false, "IS_BRIEF_SHOW");
        public final static Property Is_expand = new Property(10, long.class, "is_expand", false, "IS_EXPAND");
        public final static Property Is_on_time_line = new Property(11, long.class, "is_on_time_line", false, "IS_ON_TIME_LINE");
        public final static Property Time_model_str = new Property(12, String.class, "time_model_str", false, "TIME_MODEL_STR");
        public final static Property Parent_list = new Property(13, String.class, "parent_list", false, "PARENT_LIST");
        public final static Property Parent_list_data = new Property(14, String.class, "parent_list_data", false, "PARENT_LIST_DATA");
        public final static Property Role_relationship = new Property(15, String.class, "role_relationship", false, "ROLE_RELATIONSHIP");
        /**
         * The only Property with the primary-key flag set to true; ordinal 16 is the position
         * readKey reads.
         */
        public final static Property Uuid = new Property(16, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(17, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Created_at = new Property(18, long.class, "created_at", false, "CREATED_AT");
        public final static Property Updated_at = new Property(19, long.class, "updated_at", false, "UPDATED_AT");
        public final static Property Modify_at = new Property(20, long.class, "modify_at", false, "MODIFY_AT");
        /**
         * Column names are the field names upper-cased, with camelCase split by an underscore:
         * editDevice becomes EDIT_DEVICE, while USN is kept unchanged.
         */
        public final static Property USN = new Property(21, long.class, "USN", false, "USN");
        public final static Property EditDevice = new Property(22, String.class, "editDevice", false, "EDIT_DEVICE");
        public final static Property Is_delete = new Property(23, long.class, "is_delete", false, "IS_DELETE");
        public final static Property Is_dirty = new Property(24, long.class, "is_dirty", false, "IS_DIRTY");
    }


    /**
     * Builds a DAO without a session; the config supplies the table metadata and statements that
     * AbstractDao uses.
     */
    public rolesDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the single-argument form but also attaches the DaoSession, which AbstractDao keeps
     * for session-level access.
     */
    public rolesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is applied to both the table and the index, so with ifNotExists set to
        // true the whole method can run again on an existing database without failing on either
        // statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the cursor positions that readEntity relies on: for example,
        // UUID is the seventeenth column, so it is read at offset + 16.
        db.execSQL("CREATE TABLE " + constraint + "\"ROLES\" (" + //
                "\"BOOK_UUID\" TEXT," + // 0: book_uuid
                "\"PARENT_UUID\" TEXT," + // 1: parent_uuid
                "\"TITLE\" TEXT," + // 2: title
                "\"BRIEF\" TEXT," + // 3: brief
                "\"MENTIONS\" INTEGER NOT NULL ," + // 4: mentions
                "\"ROLE_ORDER\" TEXT," + // 5: role_order
                "\"HEAD_IMG\" TEXT," + // 6: head_img
                "\"IS_STAGED\" INTEGER NOT NULL ," + // 7: is_staged
                "\"ROLE_STAGED_ORDER\" TEXT," + // 8: role_staged_order
                "\"IS_BRIEF_SHOW\" INTEGER NOT NULL ," + // 9: is_brief_show
                "\"IS_EXPAND\" INTEGER NOT NULL ," + // 10: is_expand
                "\"IS_ON_TIME_LINE\" INTEGER NOT NULL ," + // 11: is_on_time_line
                "\"TIME_MODEL_STR\" TEXT," + // 12: time_model_str
                "\"PARENT_LIST\" TEXT," + // 13: parent_list
                "\"PARENT_LIST_DATA\" TEXT," + // 14: parent_list_data
                "\"ROLE_RELATIONSHIP\" TEXT," + // 15: role_relationship
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 16: uuid
                "\"USER_UUID\" TEXT," + // 17: user_uuid
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 18: created_at
                "\"UPDATED_AT\" INTEGER NOT NULL ," + // 19: updated_at
                "\"MODIFY_AT\" INTEGER NOT NULL ," + // 20: modify_at
                "\"USN\" INTEGER NOT NULL ," + // 21: USN
                "\"EDIT_DEVICE\" TEXT," + // 22: editDevice
                "\"IS_DELETE\" INTEGER NOT NULL ," + // 23: is_delete
                "\"IS_DIRTY\" INTEGER NOT NULL );"); // 24: is_dirty
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ROLES_BOOK_UUID ON \"ROLES\"" +
                " (\"BOOK_UUID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails if the table is missing; in SQLite, dropping the
        // table also removes the IDX_ROLES_BOOK_UUID index created above.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROLES\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, roles entity) {
        // The statement is compiled once and reused for many rows, and null strings below are
        // skipped rather than bound. Clearing first resets every slot to NULL, so a skipped field
        // is stored as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            // Slots are 1-based, so ordinal 0 (book_uuid) goes to slot 1, and every later field
            // uses its ordinal plus one.
            stmt.bindString(1, book_uuid);
        }
 
        String parent_uuid = entity.getParent_uuid();
        if (parent_uuid != null) {
            stmt.bindString(2, parent_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(4, brief);
        }
        // The primitive getters cannot return null, so these values are always bound, which
        // matches the NOT NULL INTEGER columns.
        stmt.bindLong(5, entity.getMentions());
 
        String role_order = entity.getRole_order();
        if (role_order != null) {
            stmt.bindString(6, role_order);
        }
 
        String head_img = entity.getHead_img();
        if (head_img != null) {
            stmt.bindString(7, head_img);
        }
        stmt.bindLong(8, entity.getIs_staged());
 
        String role_staged_order = entity.getRole_staged_order();
        if (role_staged_order != null) {
            stmt.bindString(9, role_staged_order);
        }
        stmt.bindLong(10, entity.getIs_brief_show());
        stmt.bindLong(11, entity.getIs_expand());
        stmt.bindLong(12, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(13, time_model_str);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(14, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(15, parent_list_data);
        }
 
        String role_relationship = entity.getRole_relationship();
        if (role_relationship != null) {
            stmt.bindString(16, role_relationship);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            // A null uuid leaves slot 17 as NULL, which the PRIMARY KEY NOT NULL column does not
            // accept on insert, so the entity needs a uuid before it is saved.
            stmt.bindString(17, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(18, user_uuid);
        }
        stmt.bindLong(19, entity.getCreated_at());
        stmt.bindLong(20, entity.getUpdated_at());
        stmt.bindLong(21, entity.getModify_at());
        stmt.bindLong(22, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(23, editDevice);
        }
        stmt.bindLong(24, entity.getIs_delete());
        // Slot 25 is the last one, matching the 25 columns in createTable (ordinals 0 to 24).
        stmt.bindLong(25, entity.getIs_dirty());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, roles entity) {
        // Mirror of the DatabaseStatement version for the Android SQLiteStatement type; the two
        // must bind identical slots in identical order, or rows written through one path would
        // differ from rows written through the other.
        stmt.clearBindings();
 
        String book_uuid = entity.getBook_uuid();
        if (book_uuid != null) {
            stmt.bindString(1, book_uuid);
        }
 
        String parent_uuid = entity.getParent_uuid();
        if (parent_uuid != null) {
            stmt.bindString(2, parent_uuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(4, brief);
        }
        stmt.bindLong(5, entity.getMentions());
 
        String role_order = entity.getRole_order();
        if (role_order != null) {
            stmt.bindString(6, role_order);
        }
 
        String head_img = entity.getHead_img();
        if (head_img != null) {
            stmt.bindString(7, head_img);
        }
        stmt.bindLong(8, entity.getIs_staged());
 
        String role_staged_order = entity.getRole_staged_order();
        if (role_staged_order != null) {
            stmt.bindString(9, role_staged_order);
        }
        stmt.bindLong(10, entity.getIs_brief_show());
        stmt.bindLong(11, entity.getIs_expand());
        stmt.bindLong(12, entity.getIs_on_time_line());
 
        String time_model_str = entity.getTime_model_str();
        if (time_model_str != null) {
            stmt.bindString(13, time_model_str);
        }
 
        String parent_list = entity.getParent_list();
        if (parent_list != null) {
            stmt.bindString(14, parent_list);
        }
 
        String parent_list_data = entity.getParent_list_data();
        if (parent_list_data != null) {
            stmt.bindString(15, parent_list_data);
        }
 
        String role_relationship = entity.getRole_relationship();
        if (role_relationship != null) {
            stmt.bindString(16, role_relationship);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(17, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(18, user_uuid);
        }
        stmt.bindLong(19, entity.getCreated_at());
        stmt.bindLong(20, entity.getUpdated_at());
        stmt.bindLong(21, entity.getModify_at());
        stmt.bindLong(22, entity.getUSN());
 
        String editDevice = entity.getEditDevice();
        if (editDevice != null) {
            stmt.bindString(23, editDevice);
        }
        stmt.bindLong(24, entity.getIs_delete());
        stmt.bindLong(25, entity.getIs_dirty());
    }
    
    @Override
    public String getKey(roles entity) {
        // A null entity yields a null key instead of throwing an exception.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(roles entity) {
        // Unlike getKey, this reads entity directly, so it expects a non-null entity; it reports
        // true only once a uuid has been assigned.
        return entity.getUuid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update rows and to refresh an existing instance
        // through the three-argument readEntity.
        return true;
    }
    
    @Override
    public roles readEntity(Cursor cursor, int offset) {
        // Arguments are passed positionally, so their order must match the roles constructor's
        // parameter order. The offset lets this table's columns start partway through a wider
        // cursor: with offset 25, for example, uuid would be read from position 41.
        roles entity = new roles( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // book_uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // parent_uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // brief
            cursor.getLong(offset + 4), // mentions
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // role_order
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // head_img
            cursor.getLong(offset + 7), // is_staged
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // role_staged_order
            cursor.getLong(offset + 9), // is_brief_show
            cursor.getLong(offset + 10), // is_expand
            cursor.getLong(offset + 11), // is_on_time_line
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // time_model_str
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // parent_list
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // parent_list_data
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // role_relationship
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // uuid
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // user_uuid
            cursor.getLong(offset + 18), // created_at
            cursor.getLong(offset + 19), // updated_at
            cursor.getLong(offset + 20), // modify_at
            cursor.getLong(offset + 21), // USN
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // editDevice
            cursor.getLong(offset + 23), // is_delete
            cursor.getLong(offset + 24) // is_dirty
        );
        // Nullable text columns come back as null when the cursor value is NULL, while the INTEGER
        // columns are read directly with getLong.
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, roles entity, int offset) {
        // Overwrites every field of an existing instance from the cursor instead of allocating a
        // new one; it uses the same offsets as the constructor path above.
        entity.setBook_uuid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParent_uuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBrief(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMentions(cursor.getLong(offset + 4));
        entity.setRole_order(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHead_img(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIs_staged(cursor.getLong(offset + 7));
        entity.setRole_staged_order(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIs_brief_show(cursor.getLong(offset + 9));
        entity.setIs_expand(cursor.getLong(offset + 10));
        entity.setIs_on_time_line(cursor.getLong(offset + 11));
        entity.setTime_model_str(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setParent_list(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setParent_list_data(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRole_relationship(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // The key field is overwritten too, so refreshing an entity from a row with a different
        // UUID changes the instance's identity.
        entity.setUuid(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setUser_uuid(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setCreated_at(cursor.getLong(offset + 18));
        entity.setUpdated_at(cursor.getLong(offset + 19));
        entity.setModify_at(cursor.getLong(offset + 20));
        entity.setUSN(cursor.getLong(offset + 21));
        entity.setEditDevice(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setIs_delete(cursor.getLong(offset + 23));
        entity.setIs_dirty(cursor.getLong(offset + 24));
     }
    
    @Override
     protected final String updateKeyAfterInsert(roles entity, long rowId) {
        // The key is the application-supplied UUID text rather than the SQLite rowid, so rowId is
        // ignored and the entity's existing uuid is returned unchanged.
        return entity.getUuid();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 16, the Uuid ordinal, without building the whole
        // entity.
        return cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16);
    }
    

}
