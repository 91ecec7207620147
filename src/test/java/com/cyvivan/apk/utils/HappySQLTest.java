/*
 * Checks HappySQL.sql2VOList, which runs a query through a SupportSQLiteDatabase and turns each
 * row into an object of the given class by copying columns into fields of the same name.
 * openDatabase creates an in-memory platform database and a dynamic proxy that puts
 * SupportSQLiteDatabase in front of it. The tests create tables and rows directly on the raw
 * database, then query through the proxy. They cover long and boxed Long fields, NULL values,
 * columns with no field, fields with no column, and names that differ only in letter case.
 */
package com.cyvivan.apk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.cyvivan.apk.activity.write.generator.model.gen_place;
import com.cyvivan.apk.model.material.material_tags;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HappySQLTest {

    /**
     * Holds the tables; the tests write to it directly with execSQL.
     */
    private SQLiteDatabase raw;
    /**
     * The proxy handed to HappySQL; it only forwards single-string queries to raw.
     */
    private SupportSQLiteDatabase db;

    @Before
    public void openDatabase() {
        raw = SQLiteDatabase.create(null);
        // The app hands over SQLCipher's database through SupportSQLiteDatabase; here the same
        // interface runs its queries on the platform database.
        db = (SupportSQLiteDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SupportSQLiteDatabase.class},
                (proxy, method, args) -> {
                    // Only query(String) is forwarded; any other method throws, so a test fails at
                    // once if sql2VOList relies on a different call.
                    if (method.getName().equals("query") && args.length == 1 && args[0] instanceof String) {
                        return raw.rawQuery((String) args[0], null);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @After
    public void closeDatabase() {
        // Closing after each test discards the in-memory database, so the next test starts without
        // tables.
        raw.close();
    }

    @Test
    public void rowsBecomeObjectsWithColumnsInFieldsOfTheSameName() {
        // hot has no matching field in gen_place.
        raw.execSQL("CREATE TABLE gen_simple (my_id INTEGER, content TEXT, key_1 TEXT, key_2 TEXT, hot TEXT)");
        raw.execSQL("INSERT INTO gen_simple VALUES (7, '长安', 'k1', 'di', '99')");
        raw.execSQL("INSERT INTO gen_simple VALUES (8, '洛阳', 'k1', NULL, '98')");

        // ORDER BY my_id fixes which row lands at index 0 and which at 1.
        List<gen_place> places = HappySQL.sql2VOList(db, "SELECT * FROM gen_simple where key_1 = 'k1' ORDER BY my_id", gen_place.class);

        assertEquals(2, places.size());
        // The INTEGER column fills a primitive long field, hence 7L.
        assertEquals(7L, places.get(0).my_id);
        assertEquals("长安", places.get(0).content);
        assertEquals("di", places.get(0).key_2);
        // A NULL column and a field without a column keep the class's empty default; the column
        // without a field (hot) is skipped.
        assertEquals("", places.get(1).key_2);
        assertEquals("", places.get(1).key_3);
    }

    @Test
    public void boxedAndDifferentlyCasedColumnsAreFilled() {
        // MY_ID and _id differ from the field names my_id and _ID only in letter case.
        raw.execSQL("CREATE TABLE material_tags (MY_ID INTEGER, tags TEXT, _id TEXT)");
        raw.execSQL("INSERT INTO material_tags VALUES (3, '春天', 'a3')");
        raw.execSQL("INSERT INTO material_tags VALUES (NULL, '秋天', NULL)");

        List<material_tags> tags = HappySQL.sql2VOList(db, "SELECT * FROM material_tags", material_tags.class);

        // The same mapping fills a boxed Long field.
        assertEquals(Long.valueOf(3), tags.get(0).my_id);
        assertEquals("春天", tags.get(0).tags);
        assertEquals("a3", tags.get(0)._ID);
        // A NULL column leaves the boxed field null.
        assertNull(tags.get(1).my_id);
        assertEquals("秋天", tags.get(1).tags);
    }
}
