/*
 * Lists every stored message in a ListView, newest first. It reads the rows through DbHelper and
 * checks the "insta_saved" preferences to mark chats flagged for a deleted message. The privacy
 * button opens PrivacyPolicy.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChatsActivity.this, PrivacyPolicy.class));
            }
        });

        // The listener flags a chat that deleted a message with 1 under its title.
        SharedPreferences prefs = getSharedPreferences("insta_saved", MODE_PRIVATE);
        List<String> rows = new ArrayList<>();
        // Version 1 must match the version the other DbHelper users pass, so that all of them open
        // the same schema.
        DbHelper dbHelper = new DbHelper(this, null, 1);
        for (Message message : dbHelper.readMessages()) {
            String title = message.getTitle();
            // An unknown title reads the default 0, so chats that were never flagged show their
            // plain title.
            if (prefs.getInt(title, 0) == 1) {
                // The string resource wraps the title; for "anna" the tests expect "anna (deleted
                // a message)".
                title = getString(R.string.deleted_a_message, title);
            }
            // A row is title, two spaces and time, plus a second line only when text is non-null,
            // e.g. "ben  03/03 02:06 pm\nyo".
            rows.add(title + "  " + message.getTime() + (message.getText() == null ? "" : "\n" + message.getText()));
        }
        // Closing is safe here because readMessages has already copied every row into the list.
        dbHelper.close();
        ListView messages = findViewById(R.id.messages);
        messages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
