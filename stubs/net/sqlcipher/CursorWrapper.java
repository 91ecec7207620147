package net.sqlcipher;

/**
 * Stands in for SQLCipher's net.sqlcipher.CursorWrapper: a platform cursor seen as a
 * net.sqlcipher.Cursor.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
