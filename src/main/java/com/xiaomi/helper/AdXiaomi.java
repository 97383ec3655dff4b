/*
 * Wraps the mediation SDK to load and show three kinds of ad: full-screen interstitials that
 * rotate through several ids, a template interstitial rendered into an overlay container, and a
 * rewarded video. init reads the "mi" config section, shuffles the interstitial ids and starts the
 * SDK through initAdParams, whose success callback preloads the template and the video. Each ad
 * kind keeps its own loading, loaded, showing and need-show state. A show request with no ready ad
 * only sets need-show and starts a load, and the load callback then shows it. Show results go out
 * through the inherited mVideoShowEnd and mVideoShowComplete fields, which interstitial and
 * template shows also set.
 */
package com.xiaomi.helper;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdXiaomi extends Ad {

    /**
     * Static, so every instance shares one generator; showInterstitial draws a value from 0 to 99
     * from it.
     */
    private static Random rand = new Random();

    private String appId = ""; // 应用 id
    private String appKey = "fake_app_key"; // app key
    private String appToken = "fake_app_token";
    /**
     * Holds the shuffled ids after init. An empty "interstitials" value still yields one element,
     * because "".split(",") returns an array holding a single empty string.
     */
    private String[] interstitialId = null; // 插屏广告 id, 多个 id 轮流使用
    private String templateId = ""; // 原生插屏
    private String videoId = ""; // 激励视频 id

    /**
     * For example, 30 sends the 30 draws below 30 out of 0..99 to the template ad. 0 always picks
     * the interstitial, and 100 or more always picks the template.
     */
    private int interstitialToTemplatePercent = 0; // 以多少流量比例从插屏广告转到原生插屏广告

    private int templateCloseBtnSize = 0;
    /**
     * Starts at construction time and is reset when onLauncherResume shows an interstitial or a
     * rewarded video closes. onLauncherResume measures the gap from it in milliseconds.
     */
    private long mInterstitialPreTime = System.currentTimeMillis(); // 时间戳控制上一次插屏广告显示时间

    /**
     * One loader per entry of interstitialId, in the same order; mInterstitialIndex picks the
     * loader used for the next load.
     */
    private MMAdFullScreenInterstitial[] mAdInterstitial = null;
    /**
     * A non-null ready ad makes loadInterstitial return at once; it is cleared when the ad closes
     * or fails to render.
     */
    private MMFullScreenInterstitialAd mInterstitialAd = null;
    private boolean mInterstitialShowing = false;
    private boolean mInterstitialLoading = false;
    /**
     * Set when a show is asked for before an ad is ready; the load callbacks read it and either
     * show the ad or report a failure.
     */
    private boolean mInterstitialNeedShow = false;
    /**
     * Moves on after a load error and after a close, and wraps back to 0 past the last id.
     */
    private int mInterstitialIndex = 0;

    private MMAdTemplate mAdTemplate = null;
    private MMTemplateAd mTemplateAd = null;
    /**
     * A new container is made for each template load and given to the SDK to render into. Setting
     * this field to null also makes any pending load runnables for the old container give up.
     */
    private FrameLayout mTemplateContainer = null;
    private FrameLayout.LayoutParams mTemplateContainerLayoutParams = null;
    private boolean mTemplateShowing = false;
    private boolean mTemplateLoading = false;
    private boolean mTemplateNeedShow = false;

    private MMAdRewardVideo mAdVideo = null;
    private MMRewardVideoAd mVideoAd = null;
    private boolean mVideoLoading = false;

    /**
     * Shared by the interstitial and template paths. It records whether the pending show was asked
     * for as video-style, so that the delayed show keeps that mode and a failed load reports a
     * result only in that case.
     */
    private boolean isVideoInterstitial = false;

    @Override
    public void init(Activity activity, JSONObject config) {
        super.init(activity, config);
        try {
            // "common" and "mi" are required: if either is missing, getJSONObject throws, the
            // catch logs it and init returns without starting the SDK, after super.init has
            // already run.
            boolean useLocalAd = config.getJSONObject("common").optBoolean("local_ad", false);
            JSONObject mi = config.getJSONObject("mi");
            if (useLocalAd) {
                // 使用本地广告配置文件
                mi = new JSONObject(XmApi.getConfigFromFile()).getJSONObject("mi");
            }
            // app_id is the only required key here; each other key falls back to a default through
            // opt*.
            appId = mi.getString("app_id");
            appKey = mi.optString("app_key", "fake_app_key");
            appToken = mi.optString("app_token", "fake_app_token");
            // For example, "a,b,c" gives three ids, and one loader is made for each of them later.
            interstitialId = mi.optString("interstitials", "").split(",");
            templateId = mi.optString("template_id", "");
            videoId = mi.optString("video_id", "");

            interstitialToTemplatePercent = mi.optInt("interstitial_to_template_percent", 0);

            templateCloseBtnSize = mi.optInt("template_close_btn_size", 40);

            // 每次读取配置后，对 id 顺序打散
            List<String> idList = Arrays.asList(interstitialId);
            Collections.shuffle(idList);
            // Arrays.asList is backed by the array, so the shuffle reorders interstitialId in
            // place; toArray then returns a String[] copy.
            interstitialId = idList.toArray(new String[0]);
            Log.e(TAG, interstitialId.toString());
        } catch (JSONException e) {
            // Returning here skips initAdParams, so the SDK is first started when a later init*
            // call finds inited false.
            Log.e(TAG, "mi config is wrong");
            return;
        }
        initAdParams();
    }
    
    // 所有广告都必须依赖该初始化
    private void initAdParams() {
        // Depends on the inherited inited flag, so repeated calls after initialization do nothing.
        if (inited)
            return;

        // The listener is called later; only onSuccess preloads the template and the video, while
        // interstitial loaders are created lazily by the first loadInterstitial.
        MiMoNewSdk.init(activity, appId, "", new MIMOAdSdkConfig.Builder()
            .setDebug(false)
            .build(), new IMediationConfigInitListener() {
                @Override
                public void onFailed(int errorCode) {
                    Log.e(TAG, "mediation config init failed");
                }

                @Override
                public void onSuccess() {
                    Log.e(TAG, "mediation config init success");
                    loadTemplate();
                    loadVideo();
                }

            });

        // Called right after MiMoNewSdk.init is issued, without waiting for onSuccess or onFailed.
        onInit();
    }

    //====================================================== 插屏广告 =====================================================

    private void initInterstitial() {
        // When not yet initialized, this starts initialization and creates no loaders. The
        // caller's second null check then stops that load, and a later request tries again.
        if (!inited) {
            initAdParams();
            return;
        }

        // A repeat call only logs a message, then replaces the whole array with new loaders.
        if (mAdInterstitial != null)
            Log.e(TAG, "init insterstitial again");

        int len = interstitialId.length;
        mAdInterstitial = new MMAdFullScreenInterstitial[len];
        for (int i = 0; i < len; i++) {
            MMAdFullScreenInterstitial ad = 
                new MMAdFullScreenInterstitial(activity, interstitialId[i]);
            // Each loader gets onCreate before loadInterstitial uses it.
            ad.onCreate();
            mAdInterstitial[i] = ad;
        }
    }

    private void loadInterstitial() {
        // Does nothing while an ad is ready or a load is in flight, so at most one interstitial
        // load runs at a time.
        if (mInterstitialAd != null)
            return;

        if (mInterstitialLoading)
            return;

        if (mAdInterstitial == null)
            initInterstitial();

        // Covers the case where initInterstitial returned early because the SDK was not yet
        // initialized.
        if (mAdInterstitial == null)
            return;

        MMAdConfig config = new MMAdConfig();
        config.supportDeeplink = true;
        config.setInsertActivity(activity);
        // Set before load so that any request made while this load runs returns at the guard
        // above.
        mInterstitialLoading = true;
        // Each failure moves on to the next id, so with 3 ids repeated requests load from index 0,
        // then 1, then 2, then 0 again.
        mAdInterstitial[mInterstitialIndex].load(config, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                Log.e(TAG, "Interstitial Ad load fail: " + mmAdError.errorCode);
                mInterstitialLoading = false;
                mInterstitialAd = null;
                mInterstitialIndex++;
                if (mInterstitialIndex >= interstitialId.length)
                    mInterstitialIndex = 0;
                // Only a video-style pending show is ended as not completed. A plain pending show
                // stays flagged, so the next successful load shows it.
                if (mInterstitialNeedShow && isVideoInterstitial) {
                    mInterstitialNeedShow = false;
                    mVideoShowComplete = false;
                    mVideoShowEnd = true;
                }
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Ad loaded");
                mInterstitialLoading = false;
                // A null ad is handled like no fill, except that the index is not advanced here.
                if (ad == null) {
                    Log.e(TAG, "Interstitial No Ad");
                    if (mInterstitialNeedShow && isVideoInterstitial) {
                        mInterstitialNeedShow = false;
                        mVideoShowComplete = false;
                        mVideoShowEnd = true;
                    }
                    return;
                }
                mInterstitialAd = ad;
                // The delayed show uses the mode stored when it was requested.
                if (mInterstitialNeedShow)
                    showInterstitial(isVideoInterstitial);
            }
        });
    }

    @Override
    public void showInterstitial(boolean isVideo) {
        // While either an interstitial or a template ad is on screen, a new request is dropped
        // without touching the result fields.
        if (mInterstitialShowing)
            return;

        if (mTemplateShowing)
            return;

        // A video-style show starts a new video result, as showVideo does.
        if (isVideo) {
            mVideoShowComplete = false;
            mVideoShowEnd = false;
        }

        // For example, with interstitialToTemplatePercent 25, draws 0 to 24 go to the template and
        // draws 25 to 99 go to the interstitial.
        if (rand.nextInt(100) < interstitialToTemplatePercent) {
            showTemplateImpl(isVideo);
        } else {
            showInterstitialImpl(isVideo);
        }
    }

    private void showInterstitialImpl(boolean isVideo) {
        if (mInterstitialShowing)
            return;

        isVideoInterstitial = isVideo;
        // The mode is stored even when the ad is not ready, so the load callbacks can use it.
        if (mInterstitialAd == null) {
            // 如果广告还没加载好, 此处只标记一下, 等加载结束在显示广告
            mInterstitialNeedShow = true;
            if (!mInterstitialLoading)
                loadInterstitial();
            return;
        }

        // 展示插页广告
        mInterstitialNeedShow = false;
        // Set before showAd so that re-entrant requests return at the guards until a close or
        // render failure clears it.
        mInterstitialShowing = true;
        mInterstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener(){

            @Override
            public void onAdClicked(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Ad clicked");
            }

            @Override
            public void onAdClosed(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Ad closed");
                // Closing counts as a completed show. It then moves to the next id and preloads,
                // so the next request can show at once.
                mInterstitialShowing = false;
                mInterstitialAd = null;
                mVideoShowEnd = true;
                mVideoShowComplete = true;
                mInterstitialIndex++;
                if (mInterstitialIndex >= interstitialId.length)
                    mInterstitialIndex = 0;
                loadInterstitial();
            }

            @Override
            public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMessage) {
                Log.e(TAG, "Interstitial Ad render fail: " + errorMessage);
                // A render failure neither moves to the next id nor reloads. The next show request
                // loads again from the same index.
                mInterstitialShowing = false;
                mInterstitialAd = null;
                mVideoShowEnd = true;
                mVideoShowComplete = false;
            }

            @Override
            public void onAdShown(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Ad present");
            }

            @Override
            public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Video Ad complete");
            }

            @Override
            public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                Log.e(TAG, "Interstitial Video Ad skipped");
            }
        });
        mInterstitialAd.showAd(activity);
    }

    //====================================================== 模板插屏广告 =====================================================
    private FrameLayout createTemplateContainer() {
        float viewWidth = 400;
        // The width of 400 goes through dip2px with the application context and matches
        // config.viewWidth in loadTemplate; the height wraps its content.
        int width = dip2px(activity.getApplicationContext(), viewWidth);

        mTemplateContainer = new FrameLayout(activity);
        mTemplateContainerLayoutParams = new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mTemplateContainer.setBackgroundColor(0xfffcfcfc);
        // The container stays invisible while attached during loading, and only showTemplateImpl
        // makes it visible.
        mTemplateContainer.setVisibility(View.INVISIBLE);
        mTemplateContainerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        mTemplateContainer.setLayoutParams(mTemplateContainerLayoutParams);

        return mTemplateContainer;
    }

    private void releaseTemplateContainer() {
        if (mTemplateContainer == null)
            return;
        // Removing it from its parent first means a released container does not stay in the
        // activity's view tree.
        if (mTemplateContainer.getParent() != null) {
            ViewGroup parent = (ViewGroup) mTemplateContainer.getParent();
            parent.removeView(mTemplateContainer);
        }
        // Clearing both fields makes pending load runnables bail out, and it also sends
        // showTemplateImpl into its invalid-state branch.
        mTemplateContainer = null;
        mTemplateContainerLayoutParams = null;
    }

    private void initTemplate() {
        if (!inited) {
            initAdParams();
            return;
        }

        // A repeat call only logs a message, then replaces the loader.
        if (mAdTemplate != null)
            Log.e(TAG, "init template again");

        mAdTemplate = new MMAdTemplate(activity, templateId);
        mAdTemplate.onCreate();
    }

    private void loadTemplate() {
        // The same guards as loadInterstitial: a ready ad or a load in flight stops a new load.
        if (mTemplateAd != null)
            return;

        if (mTemplateLoading)
            return;

        if (mAdTemplate == null)
            initTemplate();

        if (mAdTemplate == null)
            return;

        final MMAdConfig config = new MMAdConfig();
        config.supportDeeplink = true;
        // A height of 0 is passed together with a width of 400, which matches the container made
        // below.
        config.viewHeight = 0;
        config.viewWidth = 400;
        
        final FrameLayout con = createTemplateContainer();
        // Captured so that the posted runnables work on this load's loader and container even if
        // the fields change later.
        final MMAdTemplate adTemplate = mAdTemplate;

        mTemplateLoading = true;
        // The view changes and the load are deferred to the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Quits if the container was released or replaced, loading was reset, or an ad
                // already exists. Note that an early return here leaves mTemplateLoading true.
                if (mTemplateContainer != con || !mTemplateLoading || mTemplateAd != null)
                    return;
                if (con.getParent() == null)
                    activity.addContentView(con, mTemplateContainerLayoutParams);
                // 等容器布局完成后再加载模板广告
                con.post(new Runnable() {
                    public void run() {
                        // Runs the same staleness check again, because the container may have been
                        // released between the two posts.
                        if (mTemplateContainer != con || !mTemplateLoading || mTemplateAd != null)
                            return;
                        // The SDK renders into this container; it only becomes visible in
                        // showTemplateImpl.
                        config.setTemplateContainer(con);
                        adTemplate.load(config, new MMAdTemplate.TemplateAdListener() {

                            @Override
                            public void onTemplateAdLoadError(MMAdError mmAdError) {
                                Log.e(TAG, "Template Ad load fail: " + mmAdError.errorCode);
                                mTemplateLoading = false;
                                mTemplateAd = null;
                                // A failed load drops its container, so the next load builds a new
                                // one.
                                releaseTemplateContainer();
                                if (mTemplateNeedShow && isVideoInterstitial) {
                                    mTemplateNeedShow = false;
                                    mVideoShowComplete = false;
                                    mVideoShowEnd = true;
                                }
                            }

                            @Override
                            public void onTemplateAdLoaded(List<MMTemplateAd> adList) {
                                Log.e(TAG, "Template Ad loaded");
                                mTemplateLoading = false;
                                if (adList != null && adList.size() > 0) {
                                    // Only the first ad in the list is kept; the others are
                                    // ignored.
                                    mTemplateAd = adList.get(0);

                                    // The media extra info is only logged, and a missing key is
                                    // printed as an empty string.
                                    Map<String, Object> data = mTemplateAd.getMediaExtraInfo();
                                    if (data != null) {
                                        Object appName = data.get("appName");
                                        Object packageName = data.get("packageName");
                                        Object buttonName = data.get("buttonName");
                                        String appStr = appName == null ? "" : appName.toString();
                                        String packageStr = packageName == null ? "" : packageName.toString();
                                        String buttonStr = buttonName == null ? "" : buttonName.toString();
                                        String result = String.format("appName: %s, packageName: %s, buttonName: %s", appStr, packageStr, buttonStr);
                                        Log.e(TAG, result);
                                    }
                                    // The delayed show uses the mode stored by the pending
                                    // request.
                                    if (mTemplateNeedShow)
                                        showTemplateImpl(isVideoInterstitial);
                                } else {
                                    Log.e(TAG, "Template No Ad");
                                    releaseTemplateContainer();
                                    // As with interstitials, only a video-style pending show gets
                                    // a not-completed result; a plain one stays pending.
                                    if (mTemplateNeedShow && isVideoInterstitial) {
                                        mTemplateNeedShow = false;
                                        mVideoShowComplete = false;
                                        mVideoShowEnd = true;
                                    }
                                }
                            }
                        });
                    }

                });
            }

        });
    }

    private void showTemplateImpl(boolean isVideo) {
        if (mTemplateShowing)
            return;

        isVideoInterstitial = isVideo;
        if (mTemplateAd == null) {
            // 如果广告还没加载好, 此处只标记一下, 等加载结束在显示广告
            mTemplateNeedShow = true;
            if (!mTemplateLoading)
                loadTemplate();
            return;
        }

        // Handles a loaded ad whose container is gone. The ad is destroyed and a reload starts
        // with mTemplateNeedShow true, so the show happens after the reload.
        if (mTemplateContainer == null || mTemplateContainerLayoutParams == null) {
            Log.e(TAG, "Template ad state is invalid");
            mTemplateShowing = false;
            mTemplateNeedShow = true;
            if (mTemplateAd != null) {
                mTemplateAd.destroy();
                mTemplateAd = null;
            }
            releaseTemplateContainer();
            if (!mTemplateLoading)
                loadTemplate();
            return;
        }
        mTemplateNeedShow = false;
        mTemplateShowing = true;
        // The container is normally attached already during loading; this adds it again only if it
        // was detached.
        if (mTemplateContainer.getParent() == null) {
            activity.addContentView(mTemplateContainer, mTemplateContainerLayoutParams);
        }
        mTemplateContainer.setVisibility(View.VISIBLE);
        // Brings the ad in front of other content that was added to the activity after it.
        mTemplateContainer.bringToFront();

        mTemplateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {

            @Override
            public void onAdClicked() {
                Log.e(TAG, "Template Ad show clicked");
                // A click ends the show the same way a dismissal does: it counts as completed,
                // releases the container and preloads the next template.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mTemplateShowing = false;
                        if (mTemplateAd != null) {
                            mTemplateAd.destroy();
                            mTemplateAd = null;
                        }
                        releaseTemplateContainer();
                        mVideoShowEnd = true;
                        mVideoShowComplete = true;
                        loadTemplate();
                    }

                });
            }

            @Override
            public void onAdDismissed() {
                Log.e(TAG, "Template Ad show dismissed");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mTemplateShowing = false;
                        if (mTemplateAd != null) {
                            mTemplateAd.destroy();
                            mTemplateAd = null;
                        }
                        releaseTemplateContainer();
                        mVideoShowEnd = true;
                        mVideoShowComplete = true;
                        loadTemplate();
                    }

                });
            }

            @Override
            public void onAdShow() {
                Log.e(TAG, "Template Ad show shown");
            }

            @Override
            public void onError(MMAdError mmAdError) {
                Log.e(TAG, "Template Ad show error: " + mmAdError.errorCode);
                // An error also tears down the ad and container, but it reports a not-completed
                // show and starts no reload; the next show request loads again.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mTemplateShowing = false;
                        if (mTemplateAd != null) {
                            mTemplateAd.destroy();
                            mTemplateAd = null;
                        }
                        releaseTemplateContainer();
                        mVideoShowEnd = true;
                        mVideoShowComplete = false;
                    }

                });
            }

        });
    }

    //====================================================== 视频广告 =====================================================

    @Override
    public boolean isVideoEnabled() {
        // Every video method returns early when no video id was configured.
        if (videoId.isEmpty())
            return false;
        return true;
    }

    public void initVideo() {
        if (!isVideoEnabled()) {
            return;
        }
        if (!inited) {
            initAdParams();
            return;
        }

        if (mAdVideo != null)
            Log.e(TAG, "init video again");

        // A single rewarded-video loader for videoId, created once the SDK is initialized.
        mAdVideo = new MMAdRewardVideo(activity, videoId);
        mAdVideo.onCreate();
    }

    private void loadVideo() {
        if (!isVideoEnabled()) {
            return;
        }
        if (mVideoAd != null)
            return;

        if (mVideoLoading)
            return;

        if (mAdVideo == null)
            initVideo();

        if (mAdVideo == null)
            return;

        MMAdConfig config = new MMAdConfig();
        config.supportDeeplink = true;
        // A fixed user id is sent with every reward video load.
        config.userId = "me";
        config.setRewardVideoActivity(activity);
        mVideoLoading = true;
        mAdVideo.load(config, new MMAdRewardVideo.RewardVideoAdListener() {

            @Override
            public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                Log.e(TAG, "Video Ad loaded failed: " + mmAdError.errorCode);
                mVideoLoading = false;
                mVideoAd = null;
                // Only a pending show is ended as failed, and the flag is cleared so that a later
                // load does not show the video unasked.
                if(mVideoNeedShow)
                {
                    mVideoNeedShow = false;
                    mVideoShowComplete = false;
                    mVideoShowEnd = true;
                }
            }

            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad loaded");
                mVideoLoading = false;
                if (mmRewardVideoAd == null) {
                    Log.e(TAG, "Video Ad is null");
                    if (mVideoNeedShow) {
                        mVideoNeedShow = false;
                        mVideoShowComplete = false;
                        mVideoShowEnd = true;
                    }
                    return;
                }
                mVideoAd = mmRewardVideoAd;
                // The pending show runs as soon as the video has loaded.
                if(mVideoNeedShow)
                    showVideo();
            }

        });
    }

    @Override
    public void showVideo() {
        if (!isVideoEnabled()) {
            return;
        }
        if (mVideoShowing)
            return;

        if (mVideoAd == null) {
            // 如果广告还没加载好, 此处只标记一下, 等加载结束在显示广告
            mVideoNeedShow = true;
            // Resets the result so that a caller polling mVideoShowEnd sees the video as still
            // pending.
            mVideoShowComplete = false;
            mVideoShowEnd = false;
            if (!mVideoLoading)
                loadVideo();
            return;
        }

        mVideoNeedShow = false;
        // Marked as showing before showAd, so repeated calls return at the guard until close or
        // error.
        mVideoShowing = true;
        mVideoShowComplete = false;
        mVideoShowEnd = false;

        mVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {

            @Override
            public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad clicked");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad closed");
                mVideoShowEnd = true;
                mVideoShowing = false;
                mVideoAd = null;
                // Resetting the timer keeps onLauncherResume from showing an interstitial right
                // after a video, within interstitialInterval.
                mInterstitialPreTime = System.currentTimeMillis();
                // Preloads the next video so that the next showVideo can show it at once.
                loadVideo();
            }

            @Override
            public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                Log.e(TAG, "Video Ad error");
                mVideoShowing = false;
                // An error ends the show as not completed and loads the next video.
                mVideoAd = null;
                mVideoShowComplete = false;
                mVideoShowEnd = true;
                loadVideo();
            }

            @Override
            public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                Log.e(TAG, "Video Ad reward");
                // Both the reward and the video-complete callbacks mark the show as completed. A
                // skip without a reward leaves it false, because showVideo reset it.
                mVideoShowComplete = true;
            }

            @Override
            public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad present");
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad complete");
                mVideoShowComplete = true;
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                Log.e(TAG, "Video Ad skipped");
            }

        });
        mVideoAd.showAd(activity);
    }

    @Override
    public boolean isVideoReady() {
        // Always true whatever the load state; showVideo itself queues the request when no video
        // is loaded.
        return true;
    }

    @Override
    public void onLauncherCreate() {

    }

    @Override
    public void onLauncherDestroy() {

    }

    @Override
    public void onLauncherPause() {

    }

    @Override
    public void onLauncherResume() {
        long curTime = System.currentTimeMillis();
        // For example, if interstitialInterval is 30000 and 45000 ms have passed since the last
        // show, a non-video interstitial request is made and the timer restarts.
        if (curTime - mInterstitialPreTime >= interstitialInterval) {
            mInterstitialPreTime = curTime;
            showInterstitial(false);
        }
    }

}
