/*
 * Shows one of three agreement texts, chosen by the host of the launching intent's data URI, as
 * HTML with tappable links in a layout resolved by name at runtime; the close button finishes the
 * activity.
 */
package com.xiaomi.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 *
 * Agreement display activity
 */

public class AgreementActivity extends Activity {
    public static final String TAG = "xmapi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = "";
        // Requires a data URI with a host; without one this line throws.
        String host = intent.getData().getHost();
        Log.v(TAG, "agreement host is: " + host);
        // The layout and view ids are looked up by name, so they must exist in this package's
        // resources.
        this.setContentView(getResources().getIdentifier("xmapi_agreement_activity", "layout", getPackageName()));
        Log.v(TAG, "set content view: " + host);

        // Any other host leaves the text empty, so a blank page is shown.
        if (host.equals("user")) {
            text = XmApi.USER_AGREEMENT;
        } else if (host.equals("privacy")) {
            text = XmApi.PRIVACY_AGREEMENT;
        } else if (host.equals("child")) {
            text = XmApi.PRIVACY_AGREEMENT_CHILD;
        }
        Log.v(TAG, "text is " + text);

        TextView textView = this.findViewById(getResources().getIdentifier("xmapi_agreement_text", "id", getPackageName()));
        // Lets anchor links in the HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(text));

        ImageButton close = this.findViewById(getResources().getIdentifier("xmapi_agreement_close", "id", getPackageName()));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementActivity.this.finish();
            }
        });
    }
}
