/*
 * Checks ChatsActivity's list and DbHelper's duplicate rule against rows written straight through
 * writeMyData. Robolectric resets app data between tests, so each test starts from an empty store.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Version 1 matches the version ChatsActivity opens, so both use the same table.
     */
    private final DbHelper dbHelper = new DbHelper(app, null, 1);

    @Test
    public void chatsListNewestFirstMarkFlaggedChatsAndOpenThePolicy() {
        dbHelper.writeMyData(new Message(0, "anna", "03/03 02:05 pm", "hi", null));
        dbHelper.writeMyData(new Message(1, "ben", "03/03 02:06 pm", "yo", null));
        // commit writes at once, so the flag is in place before the activity reads it.
        app.getSharedPreferences("insta_saved", Context.MODE_PRIVATE).edit().putInt("anna", 1).commit();

        ChatsActivity activity = Robolectric.setupActivity(ChatsActivity.class);
        ListAdapter rows = ((ListView) activity.findViewById(R.id.messages)).getAdapter();
        // ben has the higher id, so it comes first.
        assertEquals("ben  03/03 02:06 pm\nyo", rows.getItem(0));
        // The flagged chat gets the wrapped title; its text still follows on a second line.
        assertEquals("anna (deleted a message)  03/03 02:05 pm\nhi", rows.getItem(1));

        activity.findViewById(R.id.privacy).performClick();
        assertEquals(PrivacyPolicy.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDuplicateHasTheSameTitleAndTextEvenWithoutText() {
        dbHelper.writeMyData(new Message(0, "anna", "03/03 02:05 pm", null, null));
        dbHelper.writeMyData(new Message(1, "anna", "03/03 02:06 pm", "hi", null));

        // The stored row with NULL text matches a NULL text through IS.
        assertTrue(dbHelper.checkDuplicate(new Message(2, "anna", "04/03 09:00 am", null, null)));
        assertTrue(dbHelper.checkDuplicate(new Message(2, "anna", "04/03 09:00 am", "hi", null)));
        // The title matches but the text differs, so this is not a duplicate.
        assertFalse(dbHelper.checkDuplicate(new Message(2, "anna", "04/03 09:00 am", "yo", null)));
        // The text is NULL in both, but the title differs, so this is not a duplicate.
        assertFalse(dbHelper.checkDuplicate(new Message(2, "ben", "04/03 09:00 am", null, null)));
    }
}
