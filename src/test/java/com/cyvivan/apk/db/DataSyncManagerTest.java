/*
 * Tests the shared DataSyncManager against a fresh in-memory greenDAO database that each test
 * builds in setUp. setUp swaps that database and the application context into the singleton's
 * fields before any call. logIn keeps exactly one user row, whose vip and vipForever values drive
 * the VIP checks. storedMap reads a book_maps row back from the table instead of from the session
 * cache. The tests cover settings round trips, VIP status and truncation, one-shot flags, and how
 * inserts and deletes set the sync bookkeeping columns USN, is_dirty and is_delete.
 */
package com.cyvivan.apk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.users;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import zenrabex.greendao.dao.gen.DaoMaster;
import zenrabex.greendao.dao.gen.book_mapsDao;

@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    private DataSyncManager dsm;

    @Before
    public void setUp() {
        // getInstance hands back the same object every time, so its context and daoSession are
        // reassigned here before each test uses it.
        dsm = DataSyncManager.getInstance();
        dsm.context = RuntimeEnvironment.getApplication();
        // A fresh in-memory database per test, with every table the DAOs define.
        Database database = new StandardDatabase(SQLiteDatabase.create(null));
        // Passing false creates the tables without IF NOT EXISTS, which is fine because the
        // database was just created empty.
        DaoMaster.createAllTables(database, false);
        dsm.daoSession = new DaoMaster(database).newSession();
    }

    /**
     * Deleting first keeps a single user row, so the next VIP check sees only the values passed
     * here.
     */
    private void logIn(long vip, long vipForever) {
        dsm.daoSession.getUsersDao().deleteAll();
        dsm.daoSession.insert(new users(1L, "user-1", "writer", "writer@example.com", "2024-01-01 00:00:00",
                "", "", "", "", 0L, 0L, 0L, vip, vipForever, ""));
    }

    /**
     * Clearing the session drops cached entities, so the query reloads the row from the table and
     * shows what was written rather than the object the test holds; unique() gives null when no
     * row matches.
     */
    private book_maps storedMap(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Uuid.eq(uuid)).unique();
    }

    @Test
    public void settingsWrittenWithSetSpValueAreReadBackByGetSpValue() {
        // Nothing is stored under this key yet, so the default comes back.
        assertEquals("none", dsm.getSpValue("c1.text", "none"));

        dsm.setSpValue("c1.text", "chapter");
        dsm.setSpValue("c1.flag", true);
        // A stored value of 2 under the night/day setting key is what makes isNightMode report
        // true.
        dsm.setSpValue(dsm.context.getString(com.cyvivan.apk.R.string.HT_APPSetting_NightDay), 2);

        assertEquals("chapter", dsm.getSpValue("c1.text", "none"));
        assertEquals(true, dsm.getSpValue("c1.flag", false));
        assertTrue(dsm.isNightMode());
    }

    @Test
    public void vipStatusComesFromTheUserRow() {
        // vip alone makes isVip true but not isVip2; vipForever makes both true; neither makes
        // both false.
        logIn(1L, 0L);
        assertTrue(dsm.isVip());
        assertFalse(dsm.isVip2());

        logIn(0L, 1L);
        assertTrue(dsm.isVip());
        assertTrue(dsm.isVip2());

        logIn(0L, 0L);
        assertFalse(dsm.isVip());
        assertFalse(dsm.isVip2());
    }

    @Test
    public void truncateIfNotVipShortensTextOnlyForNonVipUsers() {
        String text = "永生茶啊永生茶，请带我回到最初的地方吧。";

        logIn(1L, 0L);
        // For a VIP user the text comes back unchanged.
        assertEquals(text, dsm.truncateIfNotVip(text));

        logIn(0L, 0L);
        String shown = dsm.truncateIfNotVip(text);
        assertNotEquals(text, shown);
        assertTrue(shown.length() < text.length());
    }

    @Test
    public void consumeFlagIsTrueOnlyOnTheFirstCallPerFlag() {
        // Each key answers true once and false afterwards, and a different key has its own first
        // call.
        assertTrue(dsm.consumeFlag("c1.tip.copy"));
        assertFalse(dsm.consumeFlag("c1.tip.copy"));
        assertTrue(dsm.consumeFlag("c1.tip.cut"));
    }

    @Test
    public void insertAndSyncStoresTheNewRowAsDirtyForTheNextSync() {
        logIn(0L, 0L);
        book_maps map = book_maps.initWithBook_uuid("book-1");

        dsm.insertAndSync(map, false);

        // Clears cached entities so the dirty query reads stored rows.
        dsm.daoSession.clear();
        List<book_maps> dirty = dsm.daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_dirty.eq(1)).list();
        assertEquals(1, dirty.size());
        assertEquals(map.getUuid(), dirty.get(0).getUuid());
        // A row that has never been synced keeps USN 0.
        assertEquals(0L, dirty.get(0).getUSN());
    }

    @Test
    public void deleteOrMarkDeletedRemovesUnsyncedRowsAndFlagsSyncedOnes() {
        logIn(0L, 0L);
        book_maps unsynced = book_maps.initWithBook_uuid("book-1");
        // Both maps point at the same book but have their own uuids, which storedMap looks up.
        book_maps synced = book_maps.initWithBook_uuid("book-1");
        // USN 7 with is_dirty 0 stands for a row the server already holds.
        synced.setUSN(7L);
        synced.setIs_dirty(0L);
        dsm.insertAndSync(unsynced, false);
        dsm.insertAndSync(synced, false);

        // The unsynced row (USN 0) is removed outright, while the synced one stays with is_delete
        // 1 and is_dirty 1 and its USN unchanged, so the next sync can send the deletion.
        dsm.deleteOrMarkDeleted(unsynced, false);
        dsm.deleteOrMarkDeleted(synced, false);

        assertNull(storedMap(unsynced.getUuid()));
        book_maps kept = storedMap(synced.getUuid());
        assertEquals(1L, kept.getIs_delete());
        assertEquals(1L, kept.getIs_dirty());
        assertEquals(7L, kept.getUSN());
    }
}
