package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Stands in for SQLCipher's net.sqlcipher.database.SQLiteStatement: the compiled statement that
 * greenDAO's EncryptedDatabaseStatement drives, a SupportSQLiteStatement like the real class,
 * handed on to a platform android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement implements SupportSQLiteStatement {

    /**
     * Runs on the platform SQLite engine against an unencrypted file, whereas SQLCipher's
     * statement runs inside its own native engine on the encrypted database.
     */
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        statement.clearBindings();
    }

    @Override
    public void close() {
        statement.close();
    }
}
