/*
 * Defines schema version 2 for a greenDAO database of twelve tables and provides the entry points
 * to it. Static helpers create or drop every table. An abstract open helper builds all tables when
 * the database file is first created. A development helper, on a version change, drops every table
 * and rebuilds it, so stored rows are lost. The constructor registers each DAO class with the base
 * master, which keeps one config per class, and newSession hands those configs to a DaoSession.
 * The usual path is open helper, writable database, DaoMaster, then newSession.
 */
package zenrabex.greendao.dao.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * Master of DAO (schema version 2): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helper and the base master. Raising it sends an existing database
     * file through onUpgrade, which for DevOpenHelper means dropping and recreating every table.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        articles_backupDao.createTable(db, ifNotExists);
        local_settingDao.createTable(db, ifNotExists);
        articlesDao.createTable(db, ifNotExists);
        book_detailsDao.createTable(db, ifNotExists);
        book_draft_rtsDao.createTable(db, ifNotExists);
        book_draftsDao.createTable(db, ifNotExists);
        book_mapsDao.createTable(db, ifNotExists);
        book_volumesDao.createTable(db, ifNotExists);
        inspirationsDao.createTable(db, ifNotExists);
        rolesDao.createTable(db, ifNotExists);
        word_historiesDao.createTable(db, ifNotExists);
        usersDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        articles_backupDao.dropTable(db, ifExists);
        local_settingDao.dropTable(db, ifExists);
        articlesDao.dropTable(db, ifExists);
        book_detailsDao.dropTable(db, ifExists);
        book_draft_rtsDao.dropTable(db, ifExists);
        book_draftsDao.dropTable(db, ifExists);
        book_mapsDao.dropTable(db, ifExists);
        book_volumesDao.dropTable(db, ifExists);
        inspirationsDao.dropTable(db, ifExists);
        rolesDao.dropTable(db, ifExists);
        word_historiesDao.dropTable(db, ifExists);
        usersDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here because onCreate runs only for a newly created database file,
            // where no table exists yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // The drop must come before onCreate, because onCreate creates tables without IF NOT
            // EXISTS and would fail on any table still present. Every stored row is lost by this
            // step.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Opens a writable database through DevOpenHelper, which creates the file or upgrades it by
     * drop-and-rebuild as needed, and returns a session with session-scoped identity caching.
     */
    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * registerDaoClass stores a DaoConfig per class in daoConfigMap. DaoSession looks each one up
     * by class, so a DAO missing here makes session creation fail.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(articles_backupDao.class);
        registerDaoClass(local_settingDao.class);
        registerDaoClass(articlesDao.class);
        registerDaoClass(book_detailsDao.class);
        registerDaoClass(book_draft_rtsDao.class);
        registerDaoClass(book_draftsDao.class);
        registerDaoClass(book_mapsDao.class);
        registerDaoClass(book_volumesDao.class);
        registerDaoClass(inspirationsDao.class);
        registerDaoClass(rolesDao.class);
        registerDaoClass(word_historiesDao.class);
        registerDaoClass(usersDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With session scope, entities loaded through the session are cached by key, so loading
        // the same row again returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
