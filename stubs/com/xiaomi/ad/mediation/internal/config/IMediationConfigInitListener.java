package com.xiaomi.ad.mediation.internal.config;

/** Stand-in for the Xiaomi ad mediation SDK (an ad service): the answer to MiMoNewSdk.init. */
public interface IMediationConfigInitListener {
    void onFailed(int errorCode);

    void onSuccess();
}
