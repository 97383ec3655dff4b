package com.xiaomi.ad.mediation.template;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;

import java.util.Map;

/**
 * Stand-in for the Xiaomi ad mediation SDK (an ad service): a loaded template ad, shown as a plain
 * view in its container. A tap on it dismisses it.
 */
public class MMTemplateAd {
    private final ViewGroup container;
    private View view;

    MMTemplateAd(ViewGroup container) {
        this.container = container;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return null;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        TextView text = new TextView(container.getContext());
        text.setText("模板广告");
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xff1565c0);
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(200);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed();
                    }
                });
            }
        });
        view = text;
        container.addView(view);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
    }

    public void destroy() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    public interface TemplateAdInteractionListener {
        void onAdClicked();

        void onAdDismissed();

        void onAdShow();

        void onError(MMAdError error);
    }
}
