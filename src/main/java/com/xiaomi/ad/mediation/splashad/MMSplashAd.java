/*
 * Abstract base for splash ads in mediation. Subclasses implement showAd and report events by
 * calling the notify methods. Each notify method forwards to the interaction listener when one is
 * set, and most also record a tracking event. When the patch proxy reports a call as supported,
 * that method returns early and skips its own body.
 */
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.loadandshow.AdLoadAndShowInteractionListener;
import com.xiaomi.ad.mediation.internal.track.DspLoadAction;
import com.xiaomi.ad.mediation.sdk.MediationAd;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.util.Map;

/**
 * 开屏广告的通用接口
 */
public abstract class MMSplashAd extends MediationAd {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * May be null; every notify method checks it before forwarding, so events raised before a
     * listener is set only reach tracking.
     */
    protected SplashAdInteractionListener mAdInteractionListener;

    public MMSplashAd(Context context, AdInternalConfig adInternalConfig) {
        super(context, adInternalConfig);
    }

    @Override
    public String getAdType() {
        return "AD_TYPE_SPLASH_NEW";
    }

    @Override
    public DspLoadAction.DspAd generateTrackAd() {
        // A supported proxy call supplies the track ad itself, and this method returns that
        // instead of building one.
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1146, new Class[0], DspLoadAction.DspAd.class);
        if (proxyResult.isSupported) {
            return (DspLoadAction.DspAd) proxyResult.result;
        }
        DspLoadAction.DspAd dspAd = new DspLoadAction.DspAd();
        // The generated track ad is always marked as selected.
        dspAd.isSelected = true;
        return dspAd;
    }

    public Map<String, Object> getMediaExtraInfo() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    public abstract void showAd(SplashAdInteractionListener splashAdInteractionListener);

    public void notifyAdShow() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1147, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (this.mAdInteractionListener != null) {
            this.mAdInteractionListener.onAdShow();
        }
        // The view is tracked even when no listener is set.
        trackInteraction("VIEW");
    }

    public void notifyAdClicked() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1148, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (this.mAdInteractionListener != null) {
            this.mAdInteractionListener.onAdClicked();
        }
        trackInteraction("CLICK");
    }

    public void notifyAdDismissed() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1149, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (this.mAdInteractionListener != null) {
            this.mAdInteractionListener.onAdDismissed();
        }
        trackInteraction("CLOSE");
    }

    public void notifyAdError(MMAdError mMAdError) {
        if (PatchProxy.proxy(new Object[]{mMAdError}, this, changeQuickRedirect, false, 1150, new Class[]{MMAdError.class}, Void.TYPE).isSupported) {
            return;
        }
        // Errors go only to the listener; unlike the other events, no interaction is tracked.
        if (this.mAdInteractionListener != null) {
            this.mAdInteractionListener.onError(mMAdError);
        }
    }

    public void notifyAdSkip() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1151, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // A skip is only tracked; the listener is not told.
        trackInteraction("SKIP");
    }

    public void setAdInteractionListener(SplashAdInteractionListener splashAdInteractionListener) {
        this.mAdInteractionListener = splashAdInteractionListener;
    }

    /**
     * Adds no methods; it gives the load-and-show listener a splash-specific type.
     */
    public interface SplashAdInteractionListener extends AdLoadAndShowInteractionListener {
    }
}
