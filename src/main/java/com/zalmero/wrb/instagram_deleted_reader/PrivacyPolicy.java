/*
 * Shows the privacy policy text from a string resource rendered as HTML, and opens the online copy
 * in a viewer when its text view is tapped.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

public class PrivacyPolicy extends AppCompatActivity {

    private final String privacyUrl ="https://app-policy.example/privacy.html";


    private TextView privacyOnlineText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);

        privacyOnlineText =  findViewById(R.id.privacy_online);
        privacyOnlineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web URI lets the system pick an app to open it; startActivity
                // throws ActivityNotFoundException if no app can handle it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(privacyUrl));
                startActivity(i);


            }
        });

        AppCompatTextView privacyPolicyText =  findViewById(R.id.privacy_policy);

        // The flags form of Html.fromHtml exists from API 24; older versions use the one-argument
        // form, which parses the same legacy way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyPolicyText.setText(Html.fromHtml(getText(R.string.privacy_policy).toString(),Html.FROM_HTML_MODE_LEGACY));
        } else {
            privacyPolicyText.setText(Html.fromHtml(getText(R.string.privacy_policy).toString()));
        }


    }
}
