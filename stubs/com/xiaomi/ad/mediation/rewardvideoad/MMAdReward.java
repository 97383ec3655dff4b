package com.xiaomi.ad.mediation.rewardvideoad;

/** Stand-in for the Xiaomi ad mediation SDK (an ad service): the reward of a watched video. */
public class MMAdReward {
}
