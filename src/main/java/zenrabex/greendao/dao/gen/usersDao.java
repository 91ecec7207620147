/*
 * Converts users entities to and from rows of the USERS table for greenDAO, whose AbstractDao
 * calls these overrides during inserts, updates and queries. createTable and dropTable run the
 * DDL. On write, the base class hands a prepared statement to a bindValues overload, which fills
 * parameters 1 to 15 in Properties order. On read, readEntity and readKey take columns from a
 * cursor starting at a caller-given offset. The Properties ordinals, the column order in
 * createTable, the bind positions and the cursor offsets are kept in step by hand, so adding or
 * moving a field means editing all of them.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.users;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps the signed-in users row to the USERS table. The key is the numeric id (column _id), which an
 * insert takes from the entity and then sets to the row id.
 */
public class usersDao extends AbstractDao<users, Long> {

    /**
     * The same name appears as quoted literals in createTable and dropTable, which do not use this
     * constant, so a rename must change all three places.
     */
    public static final String TABLENAME = "USERS";

    /**
     * Properties of entity users.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is both the cursor offset and one less than the bind position, the
         * last is the column name, and true marks _id as the primary key.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Email = new Property(3, String.class, "email", false, "EMAIL");
        public final static Property Created_at = new Property(4, String.class, "created_at", false, "CREATED_AT");
        public final static Property Iconurl = new Property(5, String.class, "iconurl", false, "ICONURL");
        public final static Property Updated_at = new Property(6, String.class, "updated_at", false, "UPDATED_AT");
        public final static Property Phone = new Property(7, String.class, "phone", false, "PHONE");
        public final static Property Token = new Property(8, String.class, "token", false, "TOKEN");
        /**
         * The fields from here through ordinal 13 are primitive longs. That is why their columns
         * are INTEGER NOT NULL and why bindValues always binds them instead of skipping nulls.
         */
        public final static Property IsNewRegister = new Property(9, long.class, "isNewRegister", false, "IS_NEW_REGISTER");
        public final static Property IsFirstSync = new Property(10, long.class, "isFirstSync", false, "IS_FIRST_SYNC");
        public final static Property LastUSN = new Property(11, long.class, "lastUSN", false, "LAST_USN");
        public final static Property Vip = new Property(12, long.class, "vip", false, "VIP");
        public final static Property Vip_forever = new Property(13, long.class, "vip_forever", false, "VIP_FOREVER");
        public final static Property Vip_last = new Property(14, String.class, "vip_last", false, "VIP_LAST");
    }


    public usersDao(DaoConfig config) {
        super(config);
    }
    
    public usersDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has USERS does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the Properties ordinals, because readEntity reads by
        // position rather than by name.
        db.execSQL("CREATE TABLE " + constraint + "\"USERS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"NAME\" TEXT," + // 2: name
                "\"EMAIL\" TEXT," + // 3: email
                "\"CREATED_AT\" TEXT," + // 4: created_at
                "\"ICONURL\" TEXT," + // 5: iconurl
                "\"UPDATED_AT\" TEXT," + // 6: updated_at
                "\"PHONE\" TEXT," + // 7: phone
                "\"TOKEN\" TEXT," + // 8: token
                "\"IS_NEW_REGISTER\" INTEGER NOT NULL ," + // 9: isNewRegister
                "\"IS_FIRST_SYNC\" INTEGER NOT NULL ," + // 10: isFirstSync
                "\"LAST_USN\" INTEGER NOT NULL ," + // 11: lastUSN
                "\"VIP\" INTEGER NOT NULL ," + // 12: vip
                "\"VIP_FOREVER\" INTEGER NOT NULL ," + // 13: vip_forever
                "\"VIP_LAST\" TEXT );"); // 14: vip_last
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is absent makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USERS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, users entity) {
        // Clearing first matters because a prepared statement can be reused: a null string below
        // is skipped, and only a cleared parameter reads as NULL instead of the previous entity's
        // value.
        stmt.clearBindings();
        // The id is a primitive long, so it is always bound. Because _id is declared INTEGER
        // PRIMARY KEY, SQLite stores this value as the row id rather than choosing one.
        stmt.bindLong(1, entity.getId());
 
        // Each nullable string is bound only when present. Leaving the parameter unbound stores
        // NULL, which readEntity turns back into null.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(4, email);
        }
 
        String created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindString(5, created_at);
        }
 
        String iconurl = entity.getIconurl();
        if (iconurl != null) {
            stmt.bindString(6, iconurl);
        }
 
        String updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindString(7, updated_at);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(9, token);
        }
        // Bind positions are ordinal plus one: isNewRegister has ordinal 9 and goes to parameter
        // 10.
        stmt.bindLong(10, entity.getIsNewRegister());
        stmt.bindLong(11, entity.getIsFirstSync());
        stmt.bindLong(12, entity.getLastUSN());
        stmt.bindLong(13, entity.getVip());
        stmt.bindLong(14, entity.getVip_forever());
 
        String vip_last = entity.getVip_last();
        if (vip_last != null) {
            stmt.bindString(15, vip_last);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, users entity) {
        // This does the same binding as the DatabaseStatement overload, for when the base class
        // works with a plain Android SQLiteStatement, so keep the two in step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(4, email);
        }
 
        String created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindString(5, created_at);
        }
 
        String iconurl = entity.getIconurl();
        if (iconurl != null) {
            stmt.bindString(6, iconurl);
        }
 
        String updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindString(7, updated_at);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(9, token);
        }
        stmt.bindLong(10, entity.getIsNewRegister());
        stmt.bindLong(11, entity.getIsFirstSync());
        stmt.bindLong(12, entity.getLastUSN());
        stmt.bindLong(13, entity.getVip());
        stmt.bindLong(14, entity.getVip_forever());
 
        String vip_last = entity.getVip_last();
        if (vip_last != null) {
            stmt.bindString(15, vip_last);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first entity column. The offset lets the entity's columns start later in
        // a wider cursor, for example at 3 after three columns of a joined table.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public users readEntity(Cursor cursor, int offset) {
        // Builds a new users through its all-fields constructor in ordinal order. Each string
        // column is checked with isNull so SQL NULL becomes Java null, while long columns are read
        // directly because they are NOT NULL.
        users entity = new users( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // email
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // created_at
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // iconurl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // updated_at
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // token
            cursor.getLong(offset + 9), // isNewRegister
            cursor.getLong(offset + 10), // isFirstSync
            cursor.getLong(offset + 11), // lastUSN
            cursor.getLong(offset + 12), // vip
            cursor.getLong(offset + 13), // vip_forever
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // vip_last
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, users entity, int offset) {
        // Overwrites every field of an existing instance from the same cursor positions as the
        // constructor form, so the two readEntity methods must change together.
        entity.setId(cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreated_at(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIconurl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUpdated_at(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setToken(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIsNewRegister(cursor.getLong(offset + 9));
        entity.setIsFirstSync(cursor.getLong(offset + 10));
        entity.setLastUSN(cursor.getLong(offset + 11));
        entity.setVip(cursor.getLong(offset + 12));
        entity.setVip_forever(cursor.getLong(offset + 13));
        entity.setVip_last(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(users entity, long rowId) {
        // Because _id is bound explicitly, rowId here equals the id that was bound, and storing it
        // keeps the entity in step with its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(users entity) {
        if(entity != null) {
            // Boxes the primitive id; a null entity yields a null key instead of an exception.
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(users entity) {
        // Throws for every entity, because the id is primitive and so has no absent-key state to
        // report.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
