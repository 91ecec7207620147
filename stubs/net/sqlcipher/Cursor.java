package net.sqlcipher;

/**
 * Stands in for SQLCipher's net.sqlcipher.Cursor (the served SQLCipher AAR ships only Android
 * builds of its native library, which cannot load under Robolectric): the cursor type that
 * net.sqlcipher.database.SQLiteDatabase.rawQuery returns and greenDAO's EncryptedDatabase hands on.
 */
public interface Cursor extends android.database.Cursor {
}
