/*
 * Abstract base for an ad provider bound to one Activity: init stores the Activity and copies the
 * "common" JSON settings into protected fields that subclasses read. Subclasses implement
 * interstitial and video display and the launcher lifecycle hooks, call onInit to mark themselves
 * ready, and set the video flags that isVideoComplete and isVideoEnd report.
 */
package com.xiaomi.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Ad {
    protected Activity activity = null;
    protected static String TAG = "ADApi";
    protected boolean inited = false;

    protected boolean isPortrait = false;
    protected boolean needPermission = false;

    protected float bannerWidth = 300f;
    protected int bannerPosV = 0;
    protected int bannerPosH = 0;
    protected boolean bannerCloseBtn = false;

    protected int interstitialInterval = 0;
    protected int videoToInterstitialPercent = 0;

    public int getVideoToInterstitialPercent() {
        return videoToInterstitialPercent;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 33 dip at density 1.5 gives
     * 49.5 + 0.5 = 50.
     */
    protected int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 当前是否已连接 WiFi（需要网络状态权限）
    protected boolean isWiFiEnabled() {
        // Uses the Activity stored by init, so calling this before init fails on a null activity.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return ((info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI));
    }

    /**
     * Subclasses call this once their ad setup is done; isInited reports the flag.
     */
    protected void onInit() {
        inited = true;
    }

    public void init(Activity act, JSONObject configWrapper) {
        activity = act;

        JSONObject config = null;

        try {
            // If "common" is missing, this throws before any field is assigned, so every setting
            // keeps its field default, including needPermission false and interstitialInterval 0,
            // not the config defaults.
            config = configWrapper.getJSONObject("common");
            isPortrait = config.optBoolean("portrait", false);
            needPermission = config.optBoolean("permission", true);
            bannerWidth = (float) config.optDouble("banner_width", 300);
            bannerPosV = config.optInt("banner_pos_v", 0);
            bannerPosH = config.optInt("banner_pos_h", 0);
            bannerCloseBtn = config.optBoolean("banner_close_btn", false);
            // Config gives seconds and this stores milliseconds, e.g. the default 30 becomes
            // 30000.
            interstitialInterval = config.optInt("interstitial_interval", 30) * 1000;
            videoToInterstitialPercent = config.optInt("video_to_interstitial_percent", 0);
        } catch (JSONException e) {
            Log.e(TAG, "common config is wrong");
        }
    }

    public abstract void showInterstitial(boolean rewarded);


    public boolean isInited() {
        return inited;
    }

    // ======================
    // 视频部分

    // 是否启用视频广告
    public abstract boolean isVideoEnabled();

    // 视频广告是否就绪
    public abstract boolean isVideoReady();

    // 播放视频广告
    public abstract void showVideo();

    /**
     * Only subclasses change these flags; this class just reads the first two back.
     */
    protected boolean mVideoShowComplete = false;
    protected boolean mVideoShowEnd = false;
    protected boolean mVideoNeedShow = false;
    protected boolean mVideoShowing = false;

    // 视频播放是否完整（被关闭时可能未播放完整）
    public boolean isVideoComplete() {
        return mVideoShowComplete;
    }

    // 是否有视频播放结束完毕（可以设置此值判断保证播放完成一次才给奖励）
    public boolean isVideoEnd() {
        return mVideoShowEnd;
    }

    public abstract void onLauncherCreate();

    public abstract void onLauncherResume();

    public abstract void onLauncherPause();

    public abstract void onLauncherDestroy();
}
