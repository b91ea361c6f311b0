/*
 * Keeps messages in one SQLite table in messages.db. writeMyData inserts a Message, checkDuplicate
 * counts rows with the same title and text, and readMessages rebuilds Messages newest first. Each
 * call gets its database from SQLiteOpenHelper, which runs onCreate to make the table on first
 * use. onUpgrade is empty, so raising the version keeps the existing table unchanged.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messages.db";

    public DbHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // readMessages reads columns by position 0 to 4, so this column order must not change.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, title TEXT, time TEXT, text TEXT, image BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void writeMyData(Message message) {
        ContentValues values = new ContentValues();
        // id is the primary key; insert returns -1 instead of throwing when the id already exists.
        values.put("id", message.getId());
        values.put("title", message.getTitle());
        values.put("time", message.getTime());
        values.put("text", message.getText());
        values.put("image", message.getImage());
        // The insert result is ignored, so a row rejected for a clashing id is lost without
        // notice.
        getWritableDatabase().insert("messages", null, values);
    }

    /**
     * True when a stored message has the same title and text. A text left unbound is NULL, which IS matches.
     */
    public boolean checkDuplicate(Message message) {
        try (SQLiteStatement statement = getReadableDatabase().compileStatement(
                "SELECT COUNT(*) FROM messages WHERE title = ? AND text IS ?")) {
            // bindString rejects null, so a Message passed here must have a title.
            statement.bindString(1, message.getTitle());
            if (message.getText() != null) {
                statement.bindString(2, message.getText());
            }
            // COUNT(*) always yields exactly one row, so simpleQueryForLong has a value even when
            // nothing matches.
            return statement.simpleQueryForLong() > 0;
        }
    }

    /**
     * Every stored message, newest (highest id) first.
     */
    public List<Message> readMessages() {
        List<Message> messages = new ArrayList<>();
        // Sorting by "id DESC" puts id 1 before id 0, which gives the newest-first order
        // ChatsActivity shows.
        try (Cursor cursor = getReadableDatabase().query("messages", null, null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                // The indices follow the CREATE TABLE order; NULL text or image columns come back
                // as null.
                messages.add(new Message(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getBlob(4)));
            }
        }
        return messages;
    }
}
