/*
 * Opens PrivacyPolicy and checks that its TextView shows the policy text. It also checks that the
 * online button sends an ACTION_VIEW intent with the policy web address.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void showsThePolicyAndOpensItOnline() {
        PrivacyPolicy activity = Robolectric.setupActivity(PrivacyPolicy.class);

        String policy = ((TextView) activity.findViewById(R.id.privacy_policy)).getText().toString();
        // Only the opening and one key phrase are checked, so other wording in the policy can
        // change without breaking the test.
        assertTrue(policy.startsWith("Privacy policy"));
        assertTrue(policy.contains("on this device only"));

        activity.findViewById(R.id.privacy_online).performClick();
        // Robolectric records the started intent instead of opening a browser, so the test can
        // inspect its action and data.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-policy.example/privacy.html", view.getDataString());
    }
}
