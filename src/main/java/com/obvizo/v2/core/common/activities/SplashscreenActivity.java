/*
 * Puts the app icon above a single text view and fills the text from the launching intent's deep
 * link. onCreate builds the view and reads the first intent. onNewIntent handles a link that
 * reaches the running activity: it stores that intent, so getIntent returns it later, and reads
 * it. Both paths go through showLink, which clears the text when the link has no fragment starting
 * with "!".
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.obvizo.seedworld.R;

/**
 * The app's first screen: its icon, and the section and item that its deep link
 * (DEEP_LINKING_CUSTOM_SCHEME + "#!section=...&item=...") names.
 */
public class SplashscreenActivity extends Activity {

    private TextView mLinkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLinkView = new TextView(this);
        mLinkView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon, 0, 0);
        setContentView(mLinkView);
        showLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLink(intent);
    }

    private void showLink(Intent intent) {
        String fragment = intent.getData() == null ? null : intent.getData().getFragment();
        if (fragment == null || !fragment.startsWith("!")) {
            mLinkView.setText(null);
            return;
        }
        // "!section=a&item=b" read as the query "?section=a&item=b"
        Uri params = Uri.parse("?" + fragment.substring(1));
        // A parameter the link lacks prints as null, so "!section=a" shows "Item null".
        mLinkView.setText("Section " + params.getQueryParameter("section")
                + "\nItem " + params.getQueryParameter("item"));
    }
}
