package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in for the Xiaomi ad mediation SDK (an ad service): the settings of one ad load. */
public class MMAdConfig {
    public boolean supportDeeplink;
    public int viewWidth;
    public int viewHeight;
    public String userId;
    private ViewGroup templateContainer;

    public void setInsertActivity(Activity activity) {
    }

    public void setRewardVideoActivity(Activity activity) {
    }

    public void setTemplateContainer(ViewGroup container) {
        templateContainer = container;
    }

    public ViewGroup getTemplateContainer() {
        return templateContainer;
    }
}
