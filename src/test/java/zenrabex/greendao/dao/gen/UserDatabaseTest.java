/*
 * Opens an encrypted user database through MySQLiteOpenHelper and greenDAO. It checks that the
 * generated DAOs store rows that the app's query shapes find again. Values are read back after
 * daoSession.clear(), so they come from the database and not from the session's cached entities. A
 * second test copies the bundled encrypted material database out of assets and attaches it as aDB
 * under the same key. It then queries that database through HappySQL on the raw SQLCipher handle.
 */
package zenrabex.greendao.dao.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cyvivan.apk.activity.write.generator.model.gen_place;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.db.MySQLiteOpenHelper;
import com.cyvivan.apk.model.material.material_idioms;
import com.cyvivan.apk.model.material.material_tags;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.HappySQL;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    private Context context;
    private DaoSession daoSession;

    /** Opens the user database as DataSyncManager.syncUserDatabase does. */
    @Before
    public void openUserDatabase() {
        context = RuntimeEnvironment.getApplication();
        MySQLiteOpenHelper encry = new MySQLiteOpenHelper(context, "u1_Encrypted.sqlite", null);
        // The key is DB_KEY written twice; the ATTACH below gives the material database the same
        // doubled key.
        Database encryDb = encry.getEncryptedWritableDb(DataSyncManager.DB_KEY + DataSyncManager.DB_KEY);
        daoSession = new DaoMaster(encryDb).newSession();
    }

    @Test
    public void newDaosStoreRowsThatTheirCallersQueriesFindAgain() {
        // volume() takes dirty, deleted, index, on-timeline and parent list in that order. v1 is
        // dirty, has index 1 and parent p1. v2 is on the timeline. v3 is on the timeline but
        // deleted. v4 belongs to another book.
        daoSession.insert(volume("v1", "b1", 1, 0, 1, 0, ",p1,"));
        daoSession.insert(volume("v2", "b1", 0, 0, 0, 1, ""));
        daoSession.insert(volume("v3", "b1", 0, 1, 0, 1, ""));
        daoSession.insert(volume("v4", "b2", 0, 0, 0, 0, ""));
        book_volumesDao volumes = daoSession.getBook_volumesDao();

        // v3 is dropped as deleted and v4 as another book; v2 (index 0) sorts before v1 (index 1).
        assertEquals(List.of("v2", "v1"), uuids(volumes.queryBuilder()
                .where(book_volumesDao.Properties.Is_delete.eq(0))
                .where(book_volumesDao.Properties.Book_uuid.eq("b1"))
                .orderAsc(book_volumesDao.Properties.Volume_index)
                .orderAsc(book_volumesDao.Properties.Created_at).build().list()));
        // Only v1 was inserted dirty.
        assertEquals(List.of("v1"), uuids(volumes.queryBuilder().where(book_volumesDao.Properties.Is_dirty.eq(1)).build().list()));
        // v3 is on the timeline too but deleted, leaving only v2.
        assertEquals(List.of("v2"), uuids(volumes.queryBuilder()
                .where(book_volumesDao.Properties.Is_on_time_line.eq(1))
                .where(book_volumesDao.Properties.Book_uuid.eq("b1"))
                .where(book_volumesDao.Properties.Is_delete.eq(0)).list()));
        // Parent lists carry leading and trailing commas so LIKE matches whole ids, e.g. ",p1,"
        // matches '%,p1,%' while ",p10," would not.
        assertEquals(List.of("v1"), uuids(volumes.queryBuilder().where(book_volumesDao.Properties.Parent_list.like("%,p1,%")).list()));
        // Drops cached entities so the next read builds a new object from the row.
        daoSession.clear();
        book_volumes read = volumes.queryBuilder().where(book_volumesDao.Properties.Uuid.eq("v1")).limit(1).unique();
        assertEquals("title v1", read.getTitle());
        // volume() builds articles_order as uuid + ",a2".
        assertEquals("v1,a2", read.getArticles_order());
        assertEquals(1, read.getVolume_index());
        assertEquals("tm", read.getTime_model_str());

        daoSession.insert(new word_histories("[{\"w\":3}]", "2024-01-02", "h1", "u1", 1, 1, 1, 0, "dev", 0, 1));
        daoSession.insert(new word_histories("[]", "2024-03-05", "h2", "u1", 2, 2, 2, 0, "dev", 0, 1));
        word_historiesDao histories = daoSession.getWord_historiesDao();
        List<String> dateKeys = new ArrayList<>();
        // yyyy-MM-dd keys sort as text in date order, so descending puts 2024-03-05 first.
        for (word_histories h : histories.queryBuilder().orderDesc(word_historiesDao.Properties.Date_key).list()) {
            dateKeys.add(h.getDate_key());
        }
        assertEquals(List.of("2024-03-05", "2024-01-02"), dateKeys);
        daoSession.clear();
        assertEquals("[{\"w\":3}]", histories.queryBuilder().where(word_historiesDao.Properties.Uuid.eq("h1")).limit(1).unique().getDate_list());

        users user = new users(7, "u1", "name", "a@b.c", "2024-01-01", "", "2024-01-01", "", "token", 0, 1, 0, 0, 0, "");
        daoSession.getUsersDao().insert(user);
        users login = daoSession.getUsersDao().queryBuilder().limit(1).unique();
        login.setIsFirstSync(0L);
        login.setLastUSN(42L);
        // update writes the changed fields back by primary key; after clear the reread must show 0
        // and 42.
        daoSession.update(login);
        daoSession.clear();
        users again = daoSession.getUsersDao().queryBuilder().limit(1).unique();
        assertEquals(7, again.getId());
        assertEquals("u1", again.getUuid());
        assertEquals(0, again.getIsFirstSync());
        assertEquals(42, again.getLastUSN());
    }

    /** Copies and attaches the bundled material database as DataSyncManager.initMaterialDatabase does. */
    @Test
    public void bundledMaterialDatabaseAnswersThroughTheAttachedADB() throws IOException {
        File file = context.getDatabasePath("material_db_encrypted.sqlite");
        file.getParentFile().mkdirs();
        // Copies the asset in 1 KB chunks; read returns -1 at the end, which stops the loop.
        try (InputStream in = context.getAssets().open("material_db_encrypted.sqlite"); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        // Rebuilt from dataDir as the app builds it; it names the copied file when getDatabasePath
        // resolves under dataDir/databases.
        String path = context.getApplicationInfo().dataDir + "/databases/material_db_encrypted.sqlite";
        // The path is bound as an argument, while the key is written into the SQL text.
        daoSession.getDatabase().execSQL("ATTACH DATABASE ? AS aDB KEY '" + DataSyncManager.DB_KEY + DataSyncManager.DB_KEY + "'", new String[]{path});
        // HappySQL works on the SQLCipher database itself, so the raw handle is unwrapped and
        // cast.
        SQLiteDatabase database = (SQLiteDatabase) daoSession.getDatabase().getRawDatabase();

        // The two steps of DataSyncManager.searchMaterialTags: tags by name, then materials by tag.
        List<material_tags> tags = HappySQL.sql2VOList(database, "SELECT * FROM aDB.material_tags where tags like '%勤奋%' ", material_tags.class);
        assertEquals(1, tags.size());
        // The link table is named without the aDB. prefix; SQLite searches main and then attached
        // databases for an unqualified name.
        List<material_idioms> idioms = HappySQL.sql2VOList(database, "SELECT * FROM aDB.material_idioms where my_id IN(SELECT material_id FROM material_tag2material_idioms where tags_id = " + tags.get(0).my_id + " )", material_idioms.class);
        assertEquals(1, idioms.size());
        // tags_id is a comma list; wrapping both sides in commas tests whole-id membership, e.g.
        // ",3,12," contains ",12," but not ",1,".
        assertTrue(("," + idioms.get(0).tags_id + ",").contains("," + tags.get(0).my_id + ","));

        // NameGenerator also reads gen_place without the aDB. prefix.
        List<gen_place> harbours = HappySQL.sql2VOList(database, "SELECT * FROM gen_place where key_3 = 'gang_kou'", gen_place.class);
        // gen_place is likewise found through the attached database without a prefix.
        assertTrue(harbours.size() > 0);
    }

    private static book_volumes volume(String uuid, String bookUuid, long dirty, long deleted, long index, long onTimeLine, String parentList) {
        return new book_volumes(bookUuid, "title " + uuid, "brief", uuid + ",a2", index, parentList, "", onTimeLine, "tm",
                uuid, "u1", 10, 10, 10, 0, "dev", deleted, dirty);
    }

    private static List<String> uuids(List<book_volumes> list) {
        List<String> result = new ArrayList<>();
        for (book_volumes v : list) {
            result.add(v.getUuid());
        }
        return result;
    }
}
