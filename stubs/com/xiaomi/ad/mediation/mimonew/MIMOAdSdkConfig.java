package com.xiaomi.ad.mediation.mimonew;

/** Stand-in for the Xiaomi ad mediation SDK (an ad service): the SDK's start settings. */
public class MIMOAdSdkConfig {
    public static class Builder {
        public Builder setDebug(boolean debug) {
            return this;
        }

        public MIMOAdSdkConfig build() {
            return new MIMOAdSdkConfig();
        }
    }
}
