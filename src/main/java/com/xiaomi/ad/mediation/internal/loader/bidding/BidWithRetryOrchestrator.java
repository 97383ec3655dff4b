/*
 * Loads bid ads for one tag in rounds and retries the DSPs that got no usable fill. The first
 * round loads every configured DSP in parallel. After each round, every DSP whose tag has no
 * cached ad with weight above zero is loaded again, after the minimum retry interval.
 * mCompletedRounds counts rounds, so at most one first round plus maxRetryCount retries run. The
 * final callback then reports onComplete if the cache holds any ads, or onAllFailed if it does
 * not. A set cancel token stops new rounds and suppresses the final callback.
 */
package com.xiaomi.ad.mediation.internal.loader.bidding;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.common.util.PluginChecker;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.MediationConfig;
import com.xiaomi.ad.mediation.internal.loader.AdBaseTask;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.TaskCreateInterceptor;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadTask;
import com.xiaomi.ad.mediation.internal.loader.load.AdParallelLoadTaskGroup;
import com.xiaomi.ad.mediation.sdk.AdCache;
import com.xiaomi.ad.mediation.sdk.MediationAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单 tag 范围内的竞价重试编排器：负责"自己的 tag + 一波重试 + 收敛"。
 *
 * <p>控制流：
 * <ol>
 *   <li>第 0 轮：1 组 parallel，size = dspList.size()（全部 dsps）；</li>
 *   <li>某 dsp 第一阶段失败 / 超时 → 出队入 retryList；</li>
 *   <li>轮结束（无论同步还是异步组内调度）→ 累计已完成轮数，并抽出失败 dsp，
 *       在 min-retry-interval 后开下一组 parallel；</li>
 *   <li>重试轮数用尽或无失败 dsp → {@link Callback#onComplete()}（需至少 1 个可用广告）
 *       或 {@link Callback#onAllFailed(MMAdError)}。</li>
 * </ol>
 */
public class BidWithRetryOrchestrator<T extends MediationAd> {

    private static final String TAG = "BidWithRetryOrchestrator";

    /**
     * Receives the final result; finishAndDispatch calls at most one of these methods, at most
     * once per orchestrator.
     */
    public interface Callback {
        void onComplete();

        void onAllFailed(MMAdError error);
    }

    private final Context mContext;
    /**
     * The full DSP list: round 0 loads all of it, and collectRetryDspList rescans all of it after
     * every round, not only the DSPs of the last round.
     */
    private final List<MediationConfig.AdDspInfo> mAdDspInfoList;
    private final AdCache<T> mCacheItem;
    private final String mAdType;
    private final String mTagId;
    private final String mTriggerId;
    private final AdInternalConfig mAdConfig;
    private final MediationConfig.AdPositionInfo mAdPositionInfo;
    /**
     * Flipped by the first real dispatch, so later rounds or timers reaching finishAndDispatch
     * report nothing more.
     */
    private final AtomicBoolean mDispatched = new AtomicBoolean(false);

    /**
     * Cleared to null when the result is dispatched.
     */
    private Callback mCallback;
    /**
     * Owned by the caller; it stays null before start, which isCanceled treats as not canceled.
     */
    private AtomicBoolean mCancelToken;
    /**
     * Counts every finished round, including rounds whose task group ended up empty, and is
     * compared with maxRetryCount.
     */
    private int mCompletedRounds = 0;

    public BidWithRetryOrchestrator(Context context, List<MediationConfig.AdDspInfo> adDspInfoList,
                                    AdCache<T> cacheItem, String adType, String tagId, String triggerId,
                                    AdInternalConfig adConfig, MediationConfig.AdPositionInfo adPositionInfo) {
        mContext = context.getApplicationContext();
        mAdDspInfoList = adDspInfoList;
        mCacheItem = cacheItem;
        mAdType = adType;
        mTagId = tagId;
        mTriggerId = triggerId;
        mAdConfig = adConfig;
        mAdPositionInfo = adPositionInfo;
    }

    /**
     * 启动重试编排：先用全部 dspList 跑第 0 轮 parallel；后续失败 dsp 按 min-interval 进入下一轮。
     *
     * @param callback    终止回调（onComplete / onAllFailed）
     * @param cancelToken 调用方传入的取消令牌，{@link #isCanceled()} 读取
     */
    public void start(Callback callback, AtomicBoolean cancelToken) {
        mCallback = callback;
        mCancelToken = cancelToken;
        MLog.d(TAG, "start tagId=" + mTagId + " maxRetryCount=" + mAdPositionInfo.maxRetryCount
                + " retryMinInterval=" + mAdPositionInfo.retryMinInterval);
        requestRound(mAdDspInfoList);
    }

    // ============================================================
    // 请求轮次
    // ============================================================

    private void requestRound(List<MediationConfig.AdDspInfo> dspList) {
        if (isCanceled()) {
            return;
        }
        // A null or empty list finishes at once without counting a round, so the outcome depends
        // only on what is already cached.
        if (dspList == null || dspList.isEmpty()) {
            finishAndDispatch();
            return;
        }
        MLog.d(TAG, "round=" + mCompletedRounds + " dsp size=" + dspList.size());

        // The group is sized to this round's DSP count, so a retry round with 2 DSPs gets a group
        // of size 2.
        AdParallelLoadTaskGroup taskGroup = new AdParallelLoadTaskGroup(0, dspList.size());
        taskGroup.setBid(true);

        taskGroup.setAdCount(mAdConfig.adCount);
        taskGroup.setAdCacheItem(mCacheItem);
        // The group timeout comes from the position, while each task carries its own DSP timeout
        // set in buildTaskConfig.
        taskGroup.setTasktimeout(mAdPositionInfo.requesttimeout);

        for (MediationConfig.AdDspInfo dspInfo : dspList) {
            // Skipped DSPs, whether blocked here or failing initLoader below, still reappear in
            // later retry lists while their tag has no valid fill.
            if (!TaskCreateInterceptor.isAllowCreateTask(dspInfo.dspName)) {
                MLog.i(TAG, "dsp = " + dspInfo.dspName + " not allowed create task to load ad");
                continue;
            }
            AdInternalConfig configForDsp = buildTaskConfig(dspInfo);
            AdLoadTask taskItem = new AdLoadTask(dspInfo.adInfoTag, mCacheItem, dspInfo.priority, configForDsp);
            if (taskItem.initLoader(mContext, dspInfo.dspName, mAdType)) {
                taskItem.setBid(mAdPositionInfo.isBid);
                taskGroup.addTask(taskItem);
            }
        }

        // An empty group still counts as a finished round, so DSPs that can never create a task
        // use up the retry budget instead of retrying forever.
        if (taskGroup.isTaskEmpty()) {
            MLog.d(TAG, "round=" + mCompletedRounds + " task group is empty, skip");
            onRoundFinished();
            return;
        }

        // Success and failure both end the round the same way, because the cache, not this
        // listener, decides which DSPs retry.
        taskGroup.execute(new AdBaseTask.AdTaskListener() {
            @Override
            public void onExecuteFail(AdBaseTask task, MMAdError error) {
                MLog.d(TAG, "round=" + mCompletedRounds + " parallel fail code=" + error.errorCode);
                onRoundFinished();
            }

            @Override
            public void onExecuteSuccess(AdBaseTask task) {
                MLog.d(TAG, "round=" + mCompletedRounds + " parallel success");
                onRoundFinished();
            }
        });
    }

    /**
     * 一轮结束后抽出本轮失败的 dsp，按最小重试间隔调度下一轮。
     */
    private void onRoundFinished() {
        mCompletedRounds++;

        // With maxRetryCount = 2, rounds 0 and 1 raise the count to 1 and 2 and may retry; after
        // round 2 the count is 3, which exceeds 2, so the result is dispatched.
        if (mCompletedRounds > mAdPositionInfo.maxRetryCount) {
            MLog.d(TAG, "retry limit reached, completedRounds=" + mCompletedRounds);
            finishAndDispatch();
            return;
        }

        List<MediationConfig.AdDspInfo> retryList = collectRetryDspList();
        if (retryList.isEmpty()) {
            MLog.d(TAG, "no dsp needs retry, completedRounds=" + mCompletedRounds);
            finishAndDispatch();
            return;
        }

        scheduleRetry(retryList);
    }

    private void scheduleRetry(List<MediationConfig.AdDspInfo> retryList) {
        // A negative interval is clamped to zero, so the retry is scheduled without delay.
        long intervalMs = Math.max(0, mAdPositionInfo.retryMinInterval);
        MLog.d(TAG, "schedule retry after " + intervalMs + "ms dsp size=" + retryList.size());
        PluginChecker.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // The token can be set while the retry waits, so it is checked again before
                // starting the round.
                if (isCanceled()) {
                    return;
                }
                requestRound(retryList);
            }
        }, intervalMs, TimeUnit.MILLISECONDS);
    }

    // ============================================================
    // 重试筛选 / 终止回调
    // ============================================================

    /**
     * 筛选出本轮需要重试的 dsp：没有有效缓存填充（cache 中无任一权重 > 0 的广告）的项 → 重试。
     */
    private List<MediationConfig.AdDspInfo> collectRetryDspList() {
        List<MediationConfig.AdDspInfo> retryList = new ArrayList<>();
        for (MediationConfig.AdDspInfo info : mAdDspInfoList) {
            // Entries that are null or have an empty tag are never retried, because their fill
            // cannot be looked up.
            if (info == null || TextUtils.isEmpty(info.adInfoTag)) {
                continue;
            }
            if (hasValidFill(info.adInfoTag)) {
                continue;
            }
            retryList.add(info);
        }
        return retryList;
    }

    private boolean hasValidFill(String tag) {
        if (!mCacheItem.hasTag(tag)) {
            return false;
        }
        // Integer.MAX_VALUE asks for every ad cached under the tag, so the check sees all of them
        // before they are written back below.
        List<T> cachedAds = mCacheItem.getAds(tag, Integer.MAX_VALUE);
        if (cachedAds == null || cachedAds.isEmpty()) {
            return false;
        }
        boolean hasValid = false;
        for (T mediationAd : cachedAds) {
            // One positive weight is enough: an ad with weight "0.5" counts, while "0", an empty
            // string or a non-numeric string does not.
            if (mediationAd != null && parseWeight(mediationAd) > 0) {
                hasValid = true;
                break;
            }
        }
        // 取出的广告重新写回缓存
        mCacheItem.putAds(tag, cachedAds);
        return hasValid;
    }

    private double parseWeight(T mediationAd) {
        String weightStr = mediationAd.getWeight();
        if (TextUtils.isEmpty(weightStr)) {
            return 0d;
        }
        try {
            return Double.parseDouble(weightStr);
        } catch (NumberFormatException e) {
            MLog.w(TAG, "parse weight failed: " + weightStr);
            return 0d;
        }
    }

    /**
     * 终止并通过 callback 上报最终结果（只触发一次）。
     */
    private void finishAndDispatch() {
        // A canceled run returns before flipping mDispatched, so no callback fires for it.
        if (isCanceled()) {
            return;
        }
        // compareAndSet lets only the first caller through, even if two rounds or timers finish at
        // the same moment.
        if (!mDispatched.compareAndSet(false, true)) {
            return;
        }
        Callback cb = mCallback;
        mCallback = null;
        if (cb == null) {
            return;
        }
        // Success needs at least one ad anywhere in the cache item, even if some DSPs never
        // filled.
        if (mCacheItem.hasAds()) {
            MLog.d(TAG, "dispatch onComplete");
            cb.onComplete();
        } else {
            MLog.d(TAG, "dispatch onAllFailed");
            cb.onAllFailed(new MMAdError(-100));
        }
    }

    // ============================================================
    // 工具
    // ============================================================

    private AdInternalConfig buildTaskConfig(MediationConfig.AdDspInfo dspInfo) {
        // Each DSP gets its own config built from mAdConfig, carrying this trigger and tag plus
        // the DSP's own position id, timeout and express flag.
        AdInternalConfig configForDsp = new AdInternalConfig(mAdConfig);
        configForDsp.triggerId = mTriggerId;
        configForDsp.tagId = mTagId;
        configForDsp.adPositionId = dspInfo.adPositionId;
        configForDsp.timeout = dspInfo.timeout;
        configForDsp.isExpress = dspInfo.isExpress;
        configForDsp.dcid = mAdPositionInfo.dcid;
        configForDsp.extraParameters = mAdPositionInfo.extraParameters;
        return configForDsp;
    }

    private boolean isCanceled() {
        // Reads the caller's token on each check, so setting it takes effect at the next round,
        // retry timer or dispatch.
        return mCancelToken != null && mCancelToken.get();
    }
}
