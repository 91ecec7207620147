/*
 * Maps articles_backup objects to rows of the ARTICLES_BACKUP SQLite table and back, through the
 * hooks greenDAO's AbstractDao calls for inserts, updates, queries and key lookups. The Properties
 * ordinals tie everything together: each one is the column's position in createTable, its cursor
 * offset in readKey and readEntity, and one less than its bind index in bindValues. The TEXT uuid
 * column is the primary key, so keys come from the entity itself rather than from the SQLite row
 * id. createTable has to run before any statement touches the table.
 */
package zenrabex.greendao.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvivan.apk.model.articles_backup;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Entities are keyed by String because the primary key is the TEXT uuid column, not an integer row
 * id.
 */
public class articles_backupDao extends AbstractDao<articles_backup, String> {

    /**
     * createTable and dropTable write the quoted table name as a literal instead of using this
     * constant, so a rename has to change all three.
     */
    public static final String TABLENAME = "ARTICLES_BACKUP";

    /**
     * Properties of entity articles_backup.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal: it is the cursor offset read in readEntity and one
         * less than the bind index, so Version at 0 binds at 1 and Created_at at 5 binds at 6.
         */
        public final static Property Version = new Property(0, long.class, "version", false, "VERSION");
        /**
         * The true flag marks the primary key; readKey, getKey and hasKey all work from this
         * field.
         */
        public final static Property Uuid = new Property(1, String.class, "uuid", true, "UUID");
        public final static Property User_uuid = new Property(2, String.class, "user_uuid", false, "USER_UUID");
        public final static Property Article_uuid = new Property(3, String.class, "article_uuid", false, "ARTICLE_UUID");
        public final static Property Brief = new Property(4, String.class, "brief", false, "BRIEF");
        public final static Property Created_at = new Property(5, long.class, "created_at", false, "CREATED_AT");
        public final static Property Body = new Property(6, String.class, "body", false, "BODY");
    }


    public articles_backupDao(DaoConfig config) {
        super(config);
    }
    
    public articles_backupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals because rows are read by position;
        // VERSION and CREATED_AT are NOT NULL since they map to primitive longs, while the text
        // columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLES_BACKUP\" (" +
                "\"VERSION\" INTEGER NOT NULL ," + // 0: version
                "\"UUID\" TEXT PRIMARY KEY NOT NULL ," + // 1: uuid
                "\"USER_UUID\" TEXT," + // 2: user_uuid
                "\"ARTICLE_UUID\" TEXT," + // 3: article_uuid
                "\"BRIEF\" TEXT," + // 4: brief
                "\"CREATED_AT\" INTEGER NOT NULL ," + // 5: created_at
                "\"BODY\" TEXT);"); // 6: body
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLES_BACKUP\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement with the entity's fields in column order, using
     * parameter index = ordinal + 1.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, articles_backup entity) {
        // Null strings are skipped below, so clearing first is what leaves them NULL; without it a
        // reused statement would keep the previous entity's value in any skipped slot.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getVersion());
 
        // A null uuid leaves parameter 2 unbound and therefore NULL, which the NOT NULL primary
        // key rejects on insert.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(3, user_uuid);
        }
 
        String article_uuid = entity.getArticle_uuid();
        if (article_uuid != null) {
            stmt.bindString(4, article_uuid);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(5, brief);
        }
        // Primitive longs are bound unconditionally, so a created_at of 0 is stored as 0, not
        // NULL.
        stmt.bindLong(6, entity.getCreated_at());
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload but for the Android SQLiteStatement; a column
     * change has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, articles_backup entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getVersion());
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String user_uuid = entity.getUser_uuid();
        if (user_uuid != null) {
            stmt.bindString(3, user_uuid);
        }
 
        String article_uuid = entity.getArticle_uuid();
        if (article_uuid != null) {
            stmt.bindString(4, article_uuid);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(5, brief);
        }
        stmt.bindLong(6, entity.getCreated_at());
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column: with offset 0 the uuid is column 1, with offset 7 it is
        // column 8.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public articles_backup readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor's order, which matches the column order; isNull
        // turns NULL text into Java null.
        articles_backup entity = new articles_backup(
            cursor.getLong(offset + 0), // version
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // user_uuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // article_uuid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // brief
            cursor.getLong(offset + 5), // created_at
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // body
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, articles_backup entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets as the
        // constructing overload.
        entity.setVersion(cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUser_uuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArticle_uuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBrief(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreated_at(cursor.getLong(offset + 5));
        entity.setBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(articles_backup entity, long rowId) {
        // The key is the uuid the caller already set, so the rowId from the insert is not used.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(articles_backup entity) {
        // Gives null for a null entity instead of throwing; hasKey has no such check and needs a
        // non-null entity.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(articles_backup entity) {
        return entity.getUuid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates and refreshes against existing rows of this
        // table.
        return true;
    }
    
}
