/*
 * Static entry point around one AdXiaomi: init stores the activity, reads the JSON ad config from
 * assets and hands it to the ad's init, and the other methods forward to that ad. Until init runs,
 * ad and activity are null, so every other call throws NullPointerException.
 */
package com.xiaomi.helper;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static face of the ad helper: the launcher activity and the game reach the Xiaomi ads only
 * through these methods.
 */
public class XmApi {
    private static final String TAG = "xmapi";
    private static final String CONFIG_FILE = "xmapi_config.json";

    public static final String USER_AGREEMENT = "<h3>用户协议</h3><p>这是本游戏的用户协议。</p>";
    public static final String PRIVACY_AGREEMENT = "<h3>隐私政策</h3><p>这是本游戏的隐私政策。</p>";
    public static final String PRIVACY_AGREEMENT_CHILD = "<h3>儿童隐私政策</h3><p>这是本游戏的儿童隐私政策。</p>";

    private static Random rand = new Random();
    private static Activity activity = null;
    static AdXiaomi ad = null;

    public static void init(Activity act) {
        activity = act;
        ad = new AdXiaomi();
        try {
            // An empty or malformed config makes the JSONObject constructor throw, so ad stays set
            // but its init is skipped.
            ad.init(act, new JSONObject(getConfigFromFile()));
        } catch (JSONException e) {
            Log.e(TAG, "config file is wrong");
        }
    }

    // 读取本地广告配置文件 assets/xmapi_config.json
    public static String getConfigFromFile() {
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Bytes are collected whole and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "config file can not be read");
            return "";
        }
    }

    public static void showInterstitial() {
        ad.showInterstitial(false);
    }

    /**
     * nextInt(100) yields 0 to 99, so a percent of 30 swaps for 30 of the 100 values, 0 never
     * swaps and 100 always does; AdCallsTest expects the true-flagged interstitial to end the
     * video when it closes.
     */
    public static void showVideo() {
        // 以一定流量比例把视频广告换成插屏广告
        if (rand.nextInt(100) < ad.getVideoToInterstitialPercent()) {
            ad.showInterstitial(true);
        } else {
            ad.showVideo();
        }
    }

    public static boolean isVideoEnd() {
        return ad.isVideoEnd();
    }

    public static boolean isVideoComplete() {
        return ad.isVideoComplete();
    }

    public static void onCreate() {
        ad.onLauncherCreate();
    }

    public static void onResume() {
        ad.onLauncherResume();
    }

    public static void onPause() {
        ad.onLauncherPause();
    }

    public static void onDestroy() {
        ad.onLauncherDestroy();
    }
}
