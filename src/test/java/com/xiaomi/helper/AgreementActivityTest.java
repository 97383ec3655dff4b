package com.xiaomi.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private AgreementActivity open(String host) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("xmapi://" + host));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager first proves that the manifest's intent filter
        // routes this URI to AgreementActivity; a changed filter fails here, not in setup.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(AgreementActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
    }

    private String shownText(AgreementActivity activity) {
        // Ids are looked up by name at run time, so renaming xmapi_agreement_text in the layout
        // breaks this only when the test runs.
        int id = activity.getResources().getIdentifier("xmapi_agreement_text", "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachHostShowsItsAgreement() {
        // toString drops the spans, so only the rendered text of each HTML string is compared.
        assertEquals(Html.fromHtml(XmApi.USER_AGREEMENT).toString(), shownText(open("user")));
        assertEquals(Html.fromHtml(XmApi.PRIVACY_AGREEMENT).toString(), shownText(open("privacy")));
        assertEquals(Html.fromHtml(XmApi.PRIVACY_AGREEMENT_CHILD).toString(), shownText(open("child")));
        // A host other than user, privacy or child shows empty text.
        assertEquals("", shownText(open("other")));
    }

    @Test
    public void closeButtonShowsItsWordAndFinishes() {
        AgreementActivity activity = open("user");
        int id = activity.getResources().getIdentifier("xmapi_agreement_close", "id", activity.getPackageName());
        ImageButton close = activity.findViewById(id);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
