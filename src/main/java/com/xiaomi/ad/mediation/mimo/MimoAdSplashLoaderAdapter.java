/*
 * Adapts the mimo SplashAd SDK to the mediation splash loader. load checks the config, requests a
 * full-screen splash for the configured position and reacts to the SDK's callbacks. Weight data
 * from setDspWeight is parsed into the inherited mDspWeights, which the success path later reads
 * to set the ad's weight and eCPM. The failure and success callbacks both move their work onto
 * PluginChecker.EXECUTOR, then notify through the base class and record a DSP load track event.
 */
package com.xiaomi.ad.mediation.mimo;

import android.content.Context;

import com.miui.zeus.mimo.sdk.ADParams;
import com.miui.zeus.mimo.sdk.SplashAd;
import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.common.util.PluginChecker;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.DspWeight;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadListener;
import com.xiaomi.ad.mediation.sdk.DspWeightParser;
import com.xiaomi.ad.mediation.sdk.MimoSplashAd;
import com.xiaomi.ad.mediation.sdk.PriceParser;
import com.xiaomi.ad.mediation.splashad.MMAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MimoAdSplashLoaderAdapter extends MMAdSplashLoaderAdapter {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = MimoAdSplashLoaderAdapter.class.getSimpleName();

    /**
     * One SDK splash instance per adapter; on success this same object is wrapped in the
     * MimoSplashAd handed back to the caller.
     */
    private SplashAd mSplashAd = new SplashAd();

    public MimoAdSplashLoaderAdapter(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public String getDspName() {
        // The success loop treats weight entries whose DSP name contains "mimo" as this adapter's
        // own entry.
        return "mimo";
    }

    @Override
    public void load(final AdInternalConfig config, final AdLoadListener<MMSplashAd> listener) {
        // When the patch proxy reports the call as supported, load returns at once and none of the
        // code below runs.
        if (PatchProxy.proxy(new Object[]{config, listener}, this, changeQuickRedirect, false, 964, new Class[]{AdInternalConfig.class, AdLoadListener.class}, Void.TYPE).isSupported) {
            return;
        }
        // The base load runs before the activity/container check, so its work is done even when
        // the check then stops the request.
        super.load(config, listener);
        MLog.d(TAG, "MimoAdSplashLoaderAdapter load 执行了");
        // If the check fails, this method returns without calling the SDK and without calling the
        // listener itself.
        if (!checkActivityAndContainer(config)) {
            return;
        }

        ADParams adParams = new ADParams.Builder()
                .setUpId(config.adPositionId)
                .setLayoutFullScreen(true)
                .build();
        mSplashAd.loadAd(adParams, new MediationSplashAdLoadListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onAdRequestSuccess() {

            }

            @Override
            public void setDspWeight(final JSONArray jsonArray) {
                if (PatchProxy.proxy(new Object[]{jsonArray}, this, changeQuickRedirect, false, 971, new Class[]{JSONArray.class}, Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "setDspWeight jsonArray: " + jsonArray);
                // Fills the inherited mDspWeights that onAdLoaded iterates; if no weights arrive
                // before the ad loads, that loop sees whatever the list already holds.
                DspWeightParser.parse(mDspWeights, jsonArray);
            }

            @Override
            public void onAdLoadFailed(final int code, final String message) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(code), message}, this, changeQuickRedirect, false, 973, new Class[]{Integer.TYPE, String.class}, Void.TYPE).isSupported) {
                    return;
                }
                PluginChecker.EXECUTOR.execute(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    @Override
                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 975, new Class[0], Void.TYPE).isSupported) {
                            return;
                        }
                        MLog.w(TAG, "onError [" + code + "] " + message);
                        // The SDK error is wrapped under the fixed mediation code -300, with the
                        // SDK's numeric code kept as a string.
                        notifyLoadError(new MMAdError(-300, String.valueOf(code), message));
                        // A null ad list marks the track event as a failed load, alongside the
                        // same code and message.
                        trackDspLoad(null, String.valueOf(code), message);
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 972, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                PluginChecker.EXECUTOR.execute(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    @Override
                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 974, new Class[0], Void.TYPE).isSupported) {
                            return;
                        }
                        MLog.d(TAG, "Ad loaded");
                        List ads = new ArrayList<>();
                        MimoSplashAd mediationAdData = new MimoSplashAd(mSplashAd, mContext, config);
                        // Entries for mimo set this ad's weight and eCPM; if several match, the
                        // last one wins. Every other entry becomes a child weight named
                        // "dsp-placementId", so DSP "gdt" with placement "123" is stored as
                        // "gdt-123".
                        for (DspWeight dspWeight : mDspWeights) {
                            if (dspWeight.getDsp().contains("mimo")) {
                                //保存当前父类的mimo权重
                                mediationAdData.setWeight(dspWeight.getWeight());
                                setEcpm(dspWeight.getWeight());
                            } else {
                                DspWeight childDspWeight = new DspWeight(String.format("%s-%s", dspWeight.getDsp(), dspWeight.getPlacementId()), dspWeight.getWeight());
                                mediationAdData.getDspWeightList().add(childDspWeight);
                            }
                        }
                        
                        // 优先使用客户端价格，否则沿用服务端权重
                        double clientPrice = PriceParser.parse(mediationAdData.getClientPrice());
                        // A positive client price overrides the server weight: a price of 12.7
                        // sets the weight to 12.7 and the eCPM to 12, because the cast to long
                        // truncates. Zero or a negative price keeps the weight chosen in the loop
                        // above.
                        if (clientPrice > 0) {
                            // 设置客户端价格作为当前 Ad 权重
                            mediationAdData.setWeight(clientPrice);
                            setEcpm((long) clientPrice);
                            MLog.d(TAG, "mimo splash ecpm from client: " + clientPrice);
                        } else {
                            MLog.d(TAG, "mimo splash ecpm fallback to server: " + mediationAdData.getWeight());
                        }
                        
                        // The result list always holds exactly this one ad.
                        ads.add(mediationAdData);
                        notifyLoadSuccess(ads);
                        // Success is tracked with the ad list and null error fields, the reverse
                        // of the failure path.
                        trackDspLoad(ads, null, null);
                    }
                });
            }
        });
    }
}
