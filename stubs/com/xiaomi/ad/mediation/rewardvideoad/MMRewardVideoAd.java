package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;

/**
 * Stand-in for the Xiaomi ad mediation SDK (an ad service): a loaded reward video, shown as a
 * plain dialog. Its "watched" button stands for a video played through, "close" for one skipped.
 */
public class MMRewardVideoAd {
    private RewardVideoAdInteractionListener listener;

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new AlertDialog.Builder(activity)
                .setMessage("激励视频广告")
                .setCancelable(false)
                .setPositiveButton("watched", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdVideoComplete(MMRewardVideoAd.this);
                                listener.onAdReward(MMRewardVideoAd.this, new MMAdReward());
                                listener.onAdClosed(MMRewardVideoAd.this);
                            }
                        });
                    }
                })
                .setNegativeButton("close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdVideoSkipped(MMRewardVideoAd.this);
                                listener.onAdClosed(MMRewardVideoAd.this);
                            }
                        });
                    }
                })
                .show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown(MMRewardVideoAd.this);
            }
        });
    }

    public interface RewardVideoAdInteractionListener {
        void onAdClicked(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdShown(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }
}
