package com.xiaomi.ad.mediation;

/** Stand-in for the Xiaomi ad mediation SDK (an ad service): a load or show error. */
public class MMAdError {
    public static final int ERROR_EMPTY_ID = -100;

    public int errorCode;

    public MMAdError(int errorCode) {
        this.errorCode = errorCode;
    }
}
