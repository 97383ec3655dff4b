/*
 * Robolectric tests that start AppActivity, which loads the asset ad config through XmApi.init,
 * then make ad requests through AndroidAgent and XmApi and check the outcome through log lines
 * under the ADApi and MMAdSdk tags, the stub SDK's dialogs and views, and the activity's glQueue.
 * The stub SDK posts its answers to the main looper, so each request is followed by idle() before
 * anything is asserted. Several tests re-run XmApi.ad's init with an edited copy of the asset
 * config, or swap its SDK objects by reflection, to reach other paths.
 */
package com.xiaomi.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.cocos2dx.lua.AdmobAdsMgr;
import org.cocos2dx.lua.AndroidAgent;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** The game's ad calls, made as the Lua bridge makes them, on the running AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdCallsTest {

    private ActivityController<AppActivity> start() {
        // setup takes the activity through create, start and resume; the idle then runs the SDK
        // init and load answers that were posted.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The asset config with the given key set in the given section, handed to XmApi's ad. */
    private static JSONObject initWith(String section, String key, Object value) throws Exception {
        JSONObject config = new JSONObject(XmApi.getConfigFromFile());
        config.getJSONObject(section).put(key, value);
        // init runs again on the same AdXiaomi instance, and lines logged by the first init stay
        // counted.
        XmApi.ad.init(AppActivity.getInstance(), config);
        return config;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Counts exact matches among all ADApi lines logged so far, so counts are cumulative across
     * inits and shows.
     */
    private static int count(String message) {
        int n = 0;
        for (String m : logs("ADApi")) {
            if (m.equals(message)) n++;
        }
        return n;
    }

    /** Puts an SDK object in place of the one that XmApi's ad holds in the given field. */
    private static void replace(String field, Object value) throws Exception {
        // The field is found by name, so renaming it in AdXiaomi breaks these tests with
        // NoSuchFieldException at run time, not at compile time.
        Field f = AdXiaomi.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(XmApi.ad, value);
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, so showing is checked too.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void press(int button) {
        shownDialog().getButton(button).performClick();
        // Idling lets the posted close, reward or skip callbacks run before the caller asserts.
        idle();
    }

    @Test
    public void startInitsAdFromAssetConfigAndLoadsTemplateAndVideo() {
        start();
        assertTrue(XmApi.ad.isInited());
        assertEquals(1, count("mediation config init success"));
        assertEquals(1, count("Template Ad loaded"));
        assertEquals(1, count("Video Ad loaded"));
    }

    @Test
    public void interstitialLoadsShowsAndRotatesIds() {
        start();
        AndroidAgent.seeInterstitialAd(1);
        idle();
        AlertDialog first = shownDialog();
        first.dismiss();
        idle();
        // The stub SDK logs one MMAdSdk line per interstitial load with its placement id: the load
        // the request started and the reload after the close, and differing ids show that the next
        // load moves on in the configured list.
        List<String> loads = logs("MMAdSdk");
        assertEquals(2, loads.size());
        assertNotEquals(loads.get(0), loads.get(1));
        assertEquals(2, count("Interstitial Ad loaded"));

        AndroidAgent.seeInterstitialAd(1);
        assertNotSame(first, shownDialog());
    }

    @Test
    public void emptyInterstitialIdIsLoggedAndSkipped() throws Exception {
        start();
        // The list's first entry is empty, so loading it fails in the stub SDK with
        // ERROR_EMPTY_ID, logged as -100; each round of two requests must still end with a shown
        // dialog.
        initWith("mi", "interstitials", ",interstitial_placement");
        for (int round = 0; round < 2; round++) {
            AndroidAgent.seeInterstitialAd(1);
            idle();
            AndroidAgent.seeInterstitialAd(1);
            idle();
            shownDialog().dismiss();
            idle();
        }
        assertTrue(count("Interstitial Ad load fail: -100") > 0);
    }

    @Test
    public void fullTemplatePercentShowsTemplateAndTapReloads() throws Exception {
        start();
        // At 100 every interstitial request becomes a template ad, which is why no interstitial
        // loads at all below.
        JSONObject config = initWith("mi", "interstitial_to_template_percent", 100);
        AndroidAgent.seeInterstitialAd(1);
        idle();
        ViewGroup content = AppActivity.getInstance().findViewById(android.R.id.content);
        // The template container is taken as the last child of the content view.
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(1, count("Template Ad show shown"));
        assertEquals(1, container.getChildCount());

        container.getChildAt(0).performClick();
        idle();
        assertEquals(1, count("Template Ad show dismissed"));
        // After the dismiss, the ad view is removed, the container is detached from the content
        // view, and one new template is loaded, making two with the one from start.
        assertEquals(0, container.getChildCount());
        assertTrue(container.getParent() == null);
        assertEquals(2, count("Template Ad loaded"));
        assertEquals(0, count("Interstitial Ad loaded"));

        // A video-style show whose template load fills no ad ends as not completed.
        replace("mTemplateAd", null);
        // Nulling mTemplateAd drops the loaded template, and the replacement's load answers an
        // empty list; config still holds the template percent at 100, and the re-init below also
        // sets the video swap to 100, so playVideo goes from video to interstitial to template.
        replace("mAdTemplate", new MMAdTemplate(AppActivity.getInstance(), "template_placement") {
            @Override
            public void load(MMAdConfig config, TemplateAdListener listener) {
                listener.onTemplateAdLoaded(Collections.<MMTemplateAd>emptyList());
            }
        });
        config.getJSONObject("common").put("video_to_interstitial_percent", 100);
        XmApi.ad.init(AppActivity.getInstance(), config);
        AndroidAgent.playVideo(1, 1);
        idle();
        assertEquals(1, count("Template No Ad"));
        assertTrue(XmApi.isVideoEnd());
        assertFalse(XmApi.isVideoComplete());
    }

    @Test
    public void playVideoReportsResultOnlyAfterItEnds() throws Exception {
        start();
        AppActivity activity = AppActivity.getInstance();
        AndroidAgent.playVideo(1, 3);
        idle();
        // A second argument of 3 opens no dialog; 4 asks for the result, and once the video has
        // ended this adds one glQueue entry and one AppActivity log line.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        AndroidAgent.playVideo(1, 1);
        idle();
        AndroidAgent.playVideo(1, 4);
        // Before the dialog is answered, the video is not finished and nothing has been sent to
        // native code.
        assertFalse(AdmobAdsMgr.getInstance().checkVideoFinished());
        assertTrue(activity.glQueue.isEmpty());

        press(DialogInterface.BUTTON_POSITIVE);
        AndroidAgent.playVideo(1, 4);
        assertEquals(1, activity.glQueue.size());
        // Watched gives 2, 2 and close gives 2, 3 below; these indexes assume no other
        // AppActivity-tagged lines.
        assertEquals("video result: 2, 2", ShadowLog.getLogsForTag("AppActivity").get(0).msg);

        AndroidAgent.playVideo(1, 1);
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        AndroidAgent.playVideo(1, 4);
        assertEquals(2, activity.glQueue.size());
        assertEquals("video result: 2, 3", ShadowLog.getLogsForTag("AppActivity").get(1).msg);

        // A video that fails while showing ends as not completed, and a new one loads.
        replace("mVideoAd", new MMRewardVideoAd() {
            RewardVideoAdInteractionListener listener;

            @Override
            public void setInteractionListener(RewardVideoAdInteractionListener listener) {
                this.listener = listener;
            }

            @Override
            public void showAd(Activity activity) {
                listener.onAdError(this, new MMAdError(-1));
            }
        });
        AndroidAgent.playVideo(1, 1);
        idle();
        AndroidAgent.playVideo(1, 4);
        assertEquals(3, activity.glQueue.size());
        assertEquals("video result: 2, 3", ShadowLog.getLogsForTag("AppActivity").get(2).msg);
        // The replacement's showAd calls onAdError at once; the four Video Ad loaded lines are the
        // one from start plus a reload after each of the three ended videos.
        assertEquals(4, count("Video Ad loaded"));
    }

    @Test
    public void showEncourageShowsRewardVideo() {
        start();
        AndroidAgent.showEncourage();
        idle();
        // The stub SDK reports the reward only on the watched button, after completion and before
        // close.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("Video Ad reward"));
    }

    @Test
    public void videoAsInterstitialEndsWithTheInterstitial() throws Exception {
        start();
        JSONObject config = initWith("common", "video_to_interstitial_percent", 100);
        XmApi.showVideo();
        idle();
        // With a percent of 100, showVideo shows an interstitial, and the video counts as ended
        // and completed only once that dialog is dismissed; no video ad is presented.
        assertFalse(XmApi.isVideoEnd());
        shownDialog().dismiss();
        idle();
        assertTrue(XmApi.isVideoEnd());
        assertTrue(XmApi.isVideoComplete());
        assertEquals(0, count("Video Ad present"));
        XmApi.showVideo();
        idle();
        assertFalse(XmApi.isVideoEnd());

        // A second start gives XmApi a new activity and AdXiaomi; with an empty interstitial list
        // the swap fails, and the video ends as not completed.
        start();
        config.getJSONObject("mi").put("interstitials", "");
        XmApi.ad.init(AppActivity.getInstance(), config);
        XmApi.showVideo();
        idle();
        assertTrue(XmApi.isVideoEnd());
        assertFalse(XmApi.isVideoComplete());
    }

    @Test
    public void resumeShowsInterstitialOncePerInterval() throws Exception {
        ActivityController<AppActivity> controller = start();
        // The test treats the interval as seconds, sleeping 1.1 s to pass 1. A video just watched
        // keeps the next resume from showing an interstitial, a resume after another 1.1 s shows
        // one, and a resume right after closing it shows none.
        initWith("common", "interstitial_interval", 1);
        Thread.sleep(1100);
        AndroidAgent.playVideo(1, 1);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        controller.pause().resume();
        idle();
        assertEquals(0, count("Interstitial Ad present"));

        Thread.sleep(1100);
        controller.pause().resume();
        idle();
        assertEquals(1, count("Interstitial Ad present"));
        shownDialog().dismiss();
        idle();
        controller.pause().resume();
        idle();
        assertEquals(1, count("Interstitial Ad present"));
    }

    @Test
    public void facebookKeyHashIsLogged() throws Exception {
        start();
        AppActivity activity = AppActivity.getInstance();
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        // The package gets a four-byte signature, and the expected line is its SHA-1 in standard
        // Base64.
        String expected = "KeyHash: " + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        AndroidAgent.getFacebookSLMY();
        idle();
        // The hash is logged from a background thread, so this waits up to 50 times 100 ms for it.
        for (int i = 0; i < 50 && !logs("AppActivity").contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(logs("AppActivity").contains(expected));
    }

    @Test
    public void configErrorsAndLocalConfig() throws Exception {
        start();
        AppActivity activity = AppActivity.getInstance();
        AdXiaomi noMi = new AdXiaomi();
        // Without an mi section, init logs an error and leaves the ad uninitialized.
        noMi.init(activity, new JSONObject("{\"common\":{}}"));
        assertFalse(noMi.isInited());
        assertEquals(1, count("mi config is wrong"));

        AdXiaomi noCommon = new AdXiaomi();
        noCommon.init(activity, new JSONObject("{\"mi\":{\"app_id\":\"1\"}}"));
        assertEquals(1, count("common config is wrong"));
        // Without common, the defaults are an interval of 0 and needPermission false, while the
        // asset config gives 30000.
        assertEquals(0, noCommon.interstitialInterval);
        assertFalse(noCommon.needPermission);
        assertEquals(30000, XmApi.ad.interstitialInterval);

        AdXiaomi local = new AdXiaomi();
        // With local_ad true, an empty mi section still counts as initialized.
        local.init(activity, new JSONObject("{\"common\":{\"local_ad\":true},\"mi\":{}}"));
        assertTrue(local.isInited());
    }
}
