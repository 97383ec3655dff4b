/*
 * Chooses one ad for an ad position in two stages: a bidding stage that fills the shared ad cache,
 * then an upsell stage that may request further layers in order to beat the bidding result. The
 * bidding stage runs either a parallel task group over every allowed entry or a retry
 * orchestrator; each of these routes ends in onBiddingPhaseDone. onBiddingPhaseDone picks the
 * bidding winner from the cache, builds a score-sorted layer list and, after an optional delay,
 * starts doUpsellPhase. doUpsellPhase walks that list one layer per call until a layer wins or the
 * list runs out. All routes end in dispatchComplete, which reports at most once to the callback
 * given to start.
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
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 竞价 + 升量 orchestrator。
 *
 * <h2>流程</h2>
 * <ol>
 *   <li>withRetry=false：bidding phase（全 DSP 并行竞价）。</li>
 *   <li>withRetry=true：先走 {@link BidWithRetryOrchestrator}，结束后（成功或全部失败）直接进入竞价结果收集。</li>
 *   <li>bidding phase 完成后：
 *       <ul>
 *         <li>遍历所有缓存中的 ads，按加权 ecpm 选 bidding winner。</li>
 *         <li>构造“混合排序列表”：竞价胜者层 score = 竞价胜者加权 ecpm；其他层 score = historyEcpmMap 中的历史价格（缺省 0）。</li>
 *         <li>upPriceMinInterval 调度：等 {@code Math.max(0, upPriceMinInterval)} 毫秒后再走 upsell。</li>
 *       </ul></li>
 *   <li>upsell phase：按排序从高到低逐层：
 *       <ul>
 *         <li>若当前层是竞价胜者层 → 使用 bidding winner，finalize。</li>
 *         <li>其他层 → 新建 AdLoadTask 请求，请求成功后取本层新候选与当前 winner 比较：
 *             加权 ecpm 更高（或同价且 dsp 优先级更高）→ 新候选胜出，finalize；否则继续下一层。</li>
 *       </ul></li>
 *   <li>所有层尝试完毕 → finalize 返回 bidding winner；没有 winner 时回调 onAllFailed。</li>
 * </ol>
 */
public class BidWithUpsellOrchestrator<T extends MediationAd> {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = BidWithUpsellOrchestrator.class.getSimpleName();

    /**
     * Compared by value in dspTier; together with the literal checked there, these names rank a
     * DSP when weighted prices tie.
     */
    private static final String DSP_BYTEDANCE = "bytedance";
    private static final String DSP_TENCENT = "tencent";

    /**
     * Holds the application context from the constructor, not the caller's context, because
     * loaders may be created on this object's schedule long after the caller returns.
     */
    private final Context mContext;
    private final List<MediationConfig.AdDspInfo> mAdDspInfoList;
    private final AdCache<T> mCacheItem;
    private final String mAdType;
    private final String mTagId;
    private final String mTriggerId;
    private final AdInternalConfig mAdConfig;
    private final MediationConfig.AdPositionInfo mAdPositionInfo;
    /**
     * Chooses the bidding route in start: true runs the retry orchestrator, false runs the single
     * parallel bidding group.
     */
    private final boolean mWithRetry;

    /**
     * Set by start and cleared by dispatchComplete, so a callback instance is used for at most one
     * result.
     */
    private Callback<T> mCallback;
    /**
     * Owned by the caller and only read here; it is passed on to the retry orchestrator, and once
     * it is true every later stage returns without reporting anything.
     */
    private AtomicBoolean mCancelToken;
    /**
     * Flipped once by compareAndSet in dispatchComplete, so if several paths reach the end only
     * the first one reports.
     */
    private final AtomicBoolean mDispatched = new AtomicBoolean(false);

    // bidding 胜者的加权 ecpm（原始 weight × 分流比例）
    private double mBidWinWeightedEcpm = 0d;
    // bidding 胜者 ad
    private T mBidWinnerAd = null;
    // bidding winner 对应 dsp 的 adInfoTag（用于在排序列表中标出竞价胜者层）
    private String mBidWinAdInfoTag = null;
    // bidding winner 所在 dsp 的 dspName（同价时比较 dsp 优先级）
    private String mBidWinDspName = null;

    // 收录所有记录过的候选 ad，作为终局 onComplete 的 ads 参数来源。
    // 用 IdentityHashMap 按实例去重。
    private final Map<T, Boolean> mAllRequestedAds = new IdentityHashMap<>();
    // 按记录顺序保存的 requestedAds。
    private final List<T> mAllRequestedAdsOrdered = new ArrayList<>();

    /**
     * Set just before each dispatchComplete call: either the bidding winner (which may be null) or
     * a newly filled upsell ad.
     */
    private T mFinalWinnerAd = null;

    /**
     * 升量排序列表条目。
     * <p>
     * 竞价胜者层 isBidResult == true，其 score = bidding winner 的加权 ecpm；
     * 其他层 score = historyEcpmMap 中的历史价格（缺省为 0）。
     */
    public static class UpsellEntry {
        /**
         * The layer's config entry; its adInfoTag is the cache key and its dspName drives the tie
         * tier and the split ratio.
         */
        final MediationConfig.AdDspInfo dspInfo;
        final double score; // 分数；越大越优先
        final boolean isBidResult; // 是否“该层即是竞价胜者”层

        UpsellEntry(MediationConfig.AdDspInfo dspInfo, double score, boolean isBidResult) {
            this.dspInfo = dspInfo;
            this.score = score;
            this.isBidResult = isBidResult;
        }
    }

    /**
     * 回调接口
     */
    public interface Callback<T extends MediationAd> {
        /**
         * 流程结束时没有任何胜者
         */
        void onAllFailed(MMAdError error);

        /**
         * 流程结束且存在胜者（竞价胜者或升量层胜者）。
         * <p>
         * ads 参数为本 orchestrator 生命周期内记录过的所有候选 ads（按实例去重）。
         */
        void onComplete(T ad, List<T> ads);
    }

    /**
     * Only stores its inputs; no request starts until start is called.
     */
    public BidWithUpsellOrchestrator(Context context,
                                     List<MediationConfig.AdDspInfo> adDspInfoList,
                                     AdCache<T> cacheItem,
                                     String adType,
                                     String tagId,
                                     String triggerId,
                                     AdInternalConfig adConfig,
                                     MediationConfig.AdPositionInfo adPositionInfo,
                                     boolean withRetry) {
        // Needs a non-null context, because getApplicationContext is called on it directly.
        this.mContext = context.getApplicationContext();
        this.mAdDspInfoList = adDspInfoList;
        this.mCacheItem = cacheItem;
        this.mAdType = adType;
        this.mTagId = tagId;
        this.mTriggerId = triggerId;
        this.mAdConfig = adConfig;
        this.mAdPositionInfo = adPositionInfo;
        this.mWithRetry = withRetry;
    }

    /**
     * The callback and cancel token must be supplied here, before any stage runs, because every
     * later step reads them from fields.
     */
    public void start(Callback<T> callback, AtomicBoolean cancelToken) {
        mCallback = callback;
        mCancelToken = cancelToken;
        MLog.d(TAG, "start tagId=" + mTagId + " withRetry=" + mWithRetry
                + " upPriceMinInterval=" + mAdPositionInfo.upPriceMinInterval);
        // Both branches end in onBiddingPhaseDone, either on the calling thread or later from task
        // callbacks.
        if (mWithRetry) {
            doRetryPhase();
        } else {
            doBiddingPhase();
        }
    }

    /**
     * Retry 阶段：复用 BidWithRetryOrchestrator 填充缓存，结束后直接收集竞价结果并走 upsell。
     */
    private void doRetryPhase() {
        // Only the cancel token is checked here; the retry orchestrator also gets the token and
        // can stop on its own.
        if (isCanceled()) {
            return;
        }
        // Shares this object's cache, so whatever the retry stage loads is what
        // collectBiddingAdsAndFindWinner scans afterwards.
        BidWithRetryOrchestrator<T> orchestrator = new BidWithRetryOrchestrator<>(
                mContext,
                mAdDspInfoList,
                mCacheItem,
                mAdType,
                mTagId,
                mTriggerId,
                mAdConfig,
                mAdPositionInfo);

        // Success and total failure both lead to the same collection step, because candidates may
        // still be cached, and the upsell layers can fill even when bidding failed.
        orchestrator.start(new BidWithRetryOrchestrator.Callback() {
            @Override
            public void onComplete() {
                onBiddingPhaseDone();
            }

            @Override
            public void onAllFailed(MMAdError error) {
                MLog.d(TAG, "retry phase all failed, continue to upsell");
                // 即使 retry 全失败，依然走 upsell。
                onBiddingPhaseDone();
            }
        }, mCancelToken);
    }

    /**
     * 竞价主流程：所有 dsp 并行请求，完成后计算 winner。
     */
    private void doBiddingPhase() {
        MLog.d(TAG, "start bidding phase");
        // The group is sized to the whole config list, but only entries that pass the interceptor
        // and initLoader are added, so it can end up holding fewer tasks or none.
        AdParallelLoadTaskGroup group = new AdParallelLoadTaskGroup(0, mAdDspInfoList.size());
        group.setBid(true);
        group.setAdCount(mAdConfig.adCount);
        group.setAdCacheItem(mCacheItem);
        group.setTasktimeout(mAdPositionInfo.requesttimeout);

        for (MediationConfig.AdDspInfo dspInfo : mAdDspInfoList) {
            // Entries rejected by the interceptor are skipped quietly; they can still show up
            // later as upsell layers, where the interceptor is asked again.
            if (!TaskCreateInterceptor.isAllowCreateTask(dspInfo.dspName)) {
                MLog.i(TAG, "dsp=" + dspInfo.dspName + " not allowed");
                continue;
            }
            AdInternalConfig config = buildTaskConfig(dspInfo);
            AdLoadTask<T> task = new AdLoadTask<>(
                    dspInfo.adInfoTag, mCacheItem, dspInfo.priority, config);
            // A task whose loader fails to initialise is dropped, and its entry takes no part in
            // this stage.
            if (task.initLoader(mContext, dspInfo.dspName, mAdType)) {
                task.setBid(mAdPositionInfo.isBid);
                group.addTask(task);
            }
        }

        // When no task could be built, for example because the config list is empty, the stage
        // ends at once; the upsell list may then hold only score-0 or history layers, or nothing,
        // and an empty list reports onAllFailed.
        if (group.isTaskEmpty()) {
            MLog.d(TAG, "bidding phase task group empty");
            // 升量依然要走，此时 bidding 胜者可能为 null。
            onBiddingPhaseDone();
            return;
        }

        // Only the group's overall outcome is used here; the winner is read from the cache
        // afterwards, not from the listener arguments.
        group.execute(new AdBaseTask.AdTaskListener() {
            @Override
            public void onExecuteFail(AdBaseTask task, MMAdError error) {
                MLog.d(TAG, "bidding phase done (fail) code=" + error.errorCode);
                // 成功与失败都继续走 upsell
                onBiddingPhaseDone();
            }

            @Override
            public void onExecuteSuccess(AdBaseTask task) {
                MLog.d(TAG, "bidding phase done (success)");
                onBiddingPhaseDone();
            }
        });
    }

    /**
     * 收集所有 dsp 缓存中的 ads，按加权 ecpm 挑竞价胜者；
     * 构造升量排序列表；依 upPriceMinInterval 延迟后走 upsell phase。
     */
    private void onBiddingPhaseDone() {
        // 在所有 mAdDspInfoList 缓存中找 bidding winner，
        // 同时把所有缓存候选记入 mAllRequestedAds。
        T bidWinner = collectBiddingAdsAndFindWinner();
        // With no winner the bidding fields keep their defaults: weighted ecpm 0, ad null and dsp
        // name null, and shouldStopAtNewLayer relies on these.
        if (bidWinner != null) {
            mBidWinnerAd = bidWinner;
            // mBidWinAdInfoTag was set to the tag of the entry whose cache held the winner, so
            // dsp entries that share a name still mark the winner's own layer.
            mBidWinDspName = bidWinner.getDspName();
            // Worked example: weight "12.5" with a split ratio of 0.8 for that dsp gives 12.5 ×
            // 0.8 = 10.0; with no ratio configured the factor is 1.0 and the result stays 12.5.
            double rawEcpm = parseWeight(bidWinner);
            float ratio = getSplitRatio(bidWinner.getDspName());
            mBidWinWeightedEcpm = rawEcpm * ratio;
            MLog.d(TAG, "bidding winner dsp=" + bidWinner.getDspName()
                    + " rawEcpm=" + rawEcpm + " weightedEcpm=" + mBidWinWeightedEcpm);
        } else {
            MLog.d(TAG, "bidding phase no winner");
        }

        // 构造排序列表：
        //    · 竞价胜者层（若存在）：score = bidding winner 的加权 ecpm；
        //    · 其他层：score = 历史价格，缺省为 0。
        List<UpsellEntry> mixed = buildMixedSortedList();
        // The list is built once and passed by reference into the scheduled run; doUpsellPhase
        // only reads it.
        MLog.d(TAG, "mixed sorted list size=" + mixed.size());
        for (UpsellEntry e : mixed) {
            MLog.d(TAG, "  dsp=" + e.dspInfo.dspName + " score=" + e.score + " isBidResult=" + e.isBidResult);
        }

        // upPriceMinInterval 调度
        long intervalMs = Math.max(0, mAdPositionInfo.upPriceMinInterval);
        // A negative upPriceMinInterval is clamped to 0 on the line above, so it behaves like 0
        // and the upsell stage runs at once on the current thread.
        if (intervalMs > 0) {
            // The delayed run goes to a shared executor, so the upsell stage and its callbacks may
            // run on a different thread from the bidding stage.
            PluginChecker.executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is checked again after the delay, because the token may have
                    // flipped while the run was waiting.
                    if (!isCanceled()) {
                        doUpsellPhase(mixed, 0);
                    }
                }
            }, intervalMs, TimeUnit.MILLISECONDS);
        } else {
            doUpsellPhase(mixed, 0);
        }
    }

    /**
     * 升量链式阶段：按 mixed 列表从高到低逐层：
     * <ul>
     *   <li>若当前层即竞价胜者层 → 使用 bidding winner 并 finalize。</li>
     *   <li>其他层 → 新建 AdLoadTask 执行请求。成功后取本层缓存中尚未记录的新候选，记入
     *       {@link #mAllRequestedAds}，再用 {@link #shouldStopAtNewLayer} 与竞价胜者比较：
     *       <ul>
     *         <li>无新候选 / 请求失败 / 无有效 ecpm → 继续下一层。</li>
     *         <li>{@link #shouldStopAtNewLayer}==true → 新候选胜出，finalize。</li>
     *         <li>{@link #shouldStopAtNewLayer}==false → 继续下一层。</li>
     *       </ul>
     *   </li>
     * </ul>
     * 所有层尝试完毕 → finalize 返回 bidding winner。
     */
    private void doUpsellPhase(final List<UpsellEntry> mixed, final int index) {
        // A cancelled run stops without calling dispatchComplete, so the callback receives neither
        // onComplete nor onAllFailed.
        if (isCanceled()) {
            return;
        }
        // Reached when no layer won, including an empty list; a null bidding winner then turns
        // into onAllFailed inside dispatchComplete.
        if (index >= mixed.size()) {
            // 所有层尝试完：返回 bidding winner（可能为 null）。
            MLog.d(TAG, "upsell exhausted all layers");
            mFinalWinnerAd = mBidWinnerAd;
            dispatchComplete();
            return;
        }

        // Layers are tried strictly by index. A skipped or rejected layer calls this method again
        // with index + 1 directly, so consecutive skips nest calls on the same stack.
        UpsellEntry entry = mixed.get(index);
        MLog.d(TAG, "upsell layer index=" + index + " dsp=" + entry.dspInfo.dspName
                + " isBidResult=" + entry.isBidResult);

        // 竞价胜者层：直接使用缓存中的 bidding winner。
        if (entry.isBidResult) {
            MLog.d(TAG, "upsell hit bidding result layer, use cache");
            mFinalWinnerAd = mBidWinnerAd;
            dispatchComplete();
            return;
        }

        // The bidding-winner layer has already returned above, so only non-bidding layers are
        // checked against the interceptor.
        if (!TaskCreateInterceptor.isAllowCreateTask(entry.dspInfo.dspName)) {
            // 这层不允许创建任务，继续下一层。
            doUpsellPhase(mixed, index + 1);
            return;
        }

        // 新建 AdLoadTask 请求本层。
        AdInternalConfig config = buildTaskConfig(entry.dspInfo);
        // The new task writes into the shared cache under this layer's adInfoTag, which is where
        // pickNewAdFromCache looks after success.
        AdLoadTask<T> task = new AdLoadTask<>(
                entry.dspInfo.adInfoTag, mCacheItem, entry.dspInfo.priority, config);
        // A loader that cannot start is treated like a layer that did not fill.
        if (!task.initLoader(mContext, entry.dspInfo.dspName, mAdType)) {
            doUpsellPhase(mixed, index + 1);
            return;
        }
        task.setBid(mAdPositionInfo.isBid);
        // One task is in flight at a time; the next layer is only requested from this listener,
        // which keeps the requests in sorted order.
        task.execute(new AdBaseTask.AdTaskListener() {
            @Override
            public void onExecuteFail(AdBaseTask t, MMAdError e) {
                MLog.d(TAG, "upsell layer fail dsp=" + entry.dspInfo.dspName);
                doUpsellPhase(mixed, index + 1);
            }

            @Override
            public void onExecuteSuccess(AdBaseTask t) {
                // 只取本层缓存中尚未记录过的候选与竞价胜者比较。
                String adInfoTag = entry.dspInfo.adInfoTag;
                // Ads already recorded during bidding are ignored, so an ad that was cached
                // earlier cannot count as a new fill for this layer.
                T newAd = pickNewAdFromCache(adInfoTag);
                if (newAd == null) {
                    doUpsellPhase(mixed, index + 1);
                    return;
                }
                // The new ad is recorded before its price is checked, so even a losing or unpriced
                // fill ends up in the list passed to onComplete.
                recordRequestedAd(newAd);
                double newEcpm = parseWeight(newAd);
                float ratio = getSplitRatio(entry.dspInfo.dspName);
                // Uses the split ratio of the layer's configured dspName, not the ad's own dsp
                // name.
                double newWeighted = newEcpm * ratio;
                MLog.d(TAG, "upsell layer filled dsp=" + entry.dspInfo.dspName
                        + " rawEcpm=" + newEcpm + " ratio=" + ratio
                        + " weightedEcpm=" + newWeighted + " bidWinWeightedEcpm=" + mBidWinWeightedEcpm);

                // Tested on the raw price, so an ad with a missing, unparsable or non-positive
                // weight never beats the bidding winner, even when there is none.
                if (newEcpm <= 0) {
                    // 无有效 ecpm -> 本层不升量，继续下一层。
                    doUpsellPhase(mixed, index + 1);
                    return;
                }

                // Example: bidding winner weighted 10.0 and this layer weighted 11.0 → 11.0 >
                // 10.0, so the new ad wins and later layers are never requested.
                if (shouldStopAtNewLayer(entry.dspInfo.dspName, newWeighted)) {
                    // 升量成功
                    MLog.d(TAG, "upsell stop: new layer wins");
                    mFinalWinnerAd = newAd;
                    dispatchComplete();
                } else {
                    // 升量不成功，继续下一层
                    doUpsellPhase(mixed, index + 1);
                }
            }
        });
    }

    /**
     * 构造升量排序列表：
     * <ul>
     *   <li>若存在 bidding winner：把 adInfoTag 与 bidWinAdInfoTag 匹配的第一层置为竞价胜者层，
     *       其 score 用 {@link #mBidWinWeightedEcpm}。</li>
     *   <li>其他每层 score = 该层 dsp 在 historyEcpmMap 中的历史价格（缺省为 0）。</li>
     *   <li>降序排序；同分时竞价胜者层优先，再按 dspTier（mimo:0 > bytedance:1 > tencent:2 > 其他:3）。</li>
     * </ul>
     */
    private List<UpsellEntry> buildMixedSortedList() {
        // A null history map means every non-winner layer scores 0.
        Map<String, Float> historyMap = mAdPositionInfo.historyEcpmMap;
        List<UpsellEntry> list = new ArrayList<>();

        // 竞价胜者层：仅当其 dspInfo 在 mAdDspInfoList 中时加入。
        if (mBidWinAdInfoTag != null) {
            // Only the first entry with the winner's tag becomes the bidding layer, and it is
            // placed ahead of the sort.
            for (MediationConfig.AdDspInfo info : mAdDspInfoList) {
                if (info != null && TextUtils.equals(info.adInfoTag, mBidWinAdInfoTag)) {
                    list.add(new UpsellEntry(info, mBidWinWeightedEcpm, true));
                    break;
                }
            }
        }

        // 其他层
        for (MediationConfig.AdDspInfo info : mAdDspInfoList) {
            if (info == null) {
                continue;
            }
            // Every entry sharing the winner's tag is left out of the other layers, so that tag is
            // represented once, by the bidding layer.
            if (mBidWinAdInfoTag != null && TextUtils.equals(info.adInfoTag, mBidWinAdInfoTag)) {
                continue;
            }
            // History is looked up by dspName, so entries with the same dsp name get the same
            // history score.
            Float history = historyMap != null ? historyMap.get(info.dspName) : null;
            float score = history != null ? history : 0f;
            list.add(new UpsellEntry(info, score, false));
        }

        // 降序排序（同分时以 dspTier 兜底）。
        list.sort((a, b) -> {
            // Arguments are swapped so higher scores sort first; the float history values are
            // compared as widened doubles.
            int c = Double.compare(b.score, a.score);
            if (c != 0) return c;
            // 同分时 bidding 胜者优先
            if (a.isBidResult && !b.isBidResult) {
                return -1;
            }
            if (!a.isBidResult && b.isBidResult) {
                return 1;
            }
            // Remaining ties fall to the dsp tier, where a lower tier sorts first; entries of
            // equal tier keep their list order, because List.sort is stable.
            return dspTierCompare(a.dspInfo.dspName, b.dspInfo.dspName);
        });

        // 打印排序后的各层顺序，便于 debug。
        StringBuilder sb = new StringBuilder();
        sb.append("upsell mixed-sorted list -> ");
        for (int i = 0; i < list.size(); i++) {
            UpsellEntry e = list.get(i);
            // Only the bidding layer's score includes a split ratio, so the log prints 1.0 for the
            // other layers.
            float ratio = e.isBidResult ? getSplitRatio(e.dspInfo.dspName) : 1.0f;
            sb.append("[").append(i).append("]")
                    .append("dsp=").append(e.dspInfo.dspName)
                    .append(" score=").append(e.score)
                    .append(" isBidResult=").append(e.isBidResult)
                    .append(" ratio=").append(ratio)
                    .append(" | ");
        }
        MLog.d(TAG, sb.toString());

        return list;
    }

    /**
     * 判断新层候选是否取代竞价胜者：加权 ecpm 更高则取代；同价时若没有竞价胜者则取代，
     * 同一 dsp 不取代，否则 dsp 优先级更高者取代。
     */
    private boolean shouldStopAtNewLayer(String newDspName, double newWeighted) {
        // With no bidding winner the threshold is 0, so any positive weighted price wins at once.
        if (newWeighted > mBidWinWeightedEcpm) {
            return true;
        }
        // Double.compare separates any remaining non-equal values, NaN included, and returns false
        // for them.
        if (Double.compare(newWeighted, mBidWinWeightedEcpm) != 0) {
            return false;
        }
        // This equal-price case is reached with a null name only when there is no bidding winner,
        // for example when the split ratio is 0 and the weighted price is 0 as well.
        if (mBidWinDspName == null) {
            return true;
        }
        if (TextUtils.equals(newDspName, mBidWinDspName)) {
            // 同一 dsp 同价，不取代。
            return false;
        }
        // Example: the new ad's dsp has tier 1 and the winner's has tier 2 → 1 < 2, so the new ad
        // takes over at an equal price.
        int ti = dspTier(newDspName);
        int tBid = dspTier(mBidWinDspName);
        return ti < tBid;
    }

    /**
     * dsp 优先级：mimo=0（最高）、bytedance=1、tencent=2、其他=3。
     * 用于同价时决定胜者。
     */
    private int dspTier(String dspName) {
        // Names are matched exactly, case included, and null falls to tier 3.
        if (TextUtils.equals(dspName, "mimo")) {
            return 0;
        } else if (TextUtils.equals(dspName, DSP_BYTEDANCE)) {
            return 1;
        } else if (TextUtils.equals(dspName, DSP_TENCENT)) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * 按优先级比较两个 dsp 名称。
     * @return 负值代表第一个 dsp 更优先（tier 更小），正值代表第二个更优先，0 相同优先级。
     */
    private int dspTierCompare(String dspA, String dspB) {
        // Tiers range from 0 to 3, so subtracting them cannot overflow and always gives a value
        // from -3 to 3.
        return dspTier(dspA) - dspTier(dspB);
    }

    /**
     * 遍历 mAdDspInfoList 中所有 dsp 的缓存，收集所有候选 ads 并找到加权 ecpm 最高的 winner：
     * <ol>
     *   <li>每个候选 ad 同时记入 {@link #mAllRequestedAds}。</li>
     *   <li>winner 判定：rawEcpm × dsp 分流比例最高；平票时取 dsp 优先级更高者
     *       （mimo&gt;bytedance&gt;tencent&gt;其它）；仍然相同则按 mAdDspInfoList 遍历顺序先者。</li>
     * </ol>
     */
    private T collectBiddingAdsAndFindWinner() {
        // Besides returning the winner, this also sets mBidWinAdInfoTag to the tag of the entry
        // whose cache held the winner.
        T winner = null;
        // The winner == null check accepts the first priced ad whatever its weighted value,
        // including 0 after a zero split ratio.
        double bestWeighted = -1;
        for (MediationConfig.AdDspInfo info : mAdDspInfoList) {
            // Null entries and tags with nothing cached are skipped, so an empty cache leaves the
            // winner null.
            if (info == null || !mCacheItem.hasCachedAds(info.adInfoTag)) {
                continue;
            }
            // The whole list under the tag is taken and later handed back to restoreCachedAds, so
            // the scan reads the candidates without keeping them out of the cache.
            List<T> cachedAds = mCacheItem.takeCachedAds(info.adInfoTag, Integer.MAX_VALUE);
            if (cachedAds == null || cachedAds.isEmpty()) {
                continue;
            }
            for (T ad : cachedAds) {
                if (ad == null) {
                    continue;
                }
                // Every non-null cached ad is recorded, whether or not it can win, so onComplete
                // reports the full candidate set.
                recordRequestedAd(ad);
                double rawEcpm = parseWeight(ad);
                // A zero or negative raw price excludes the ad even when its split ratio would
                // have made its weighted value competitive.
                if (rawEcpm <= 0) {
                    MLog.d(TAG, "bidding candidate skip (no valid ecpm) dsp=" + info.dspName
                            + " rawEcpm=" + rawEcpm);
                    // 没有有效 ecpm 的候选依然记入 mAllRequestedAds，但不参与胜者筛选。
                    continue;
                }
                float ratio = getSplitRatio(info.dspName);
                double weighted = rawEcpm * ratio;
                MLog.d(TAG, "bidding candidate dsp=" + info.dspName
                        + " rawEcpm=" + rawEcpm + " ratio=" + ratio + " weightedEcpm=" + weighted);
                // A strictly higher weighted price replaces the winner, so among exact equals the
                // one found first stays unless the tie rule below applies.
                if (winner == null || weighted > bestWeighted) {
                    winner = ad;
                    bestWeighted = weighted;
                    mBidWinAdInfoTag = info.adInfoTag;
                } else if (Double.compare(weighted, bestWeighted) == 0) {
                    // 平票时 dsp 优先级高者胜出；同优先级时保留先遍历到的。
                    int adTier = dspTier(ad.getDspName());
                    // The tie rule uses each ad's own getDspName, while the ratio above uses the
                    // config entry's dspName.
                    int winnerTier = dspTier(winner.getDspName());
                    if (adTier < winnerTier) {
                        winner = ad;
                        bestWeighted = weighted;
                        mBidWinAdInfoTag = info.adInfoTag;
                    }
                }
            }
            // 把取出的候选放回缓存。
            mCacheItem.restoreCachedAds(info.adInfoTag, cachedAds);
        }
        return winner;
    }

    /**
     * 从缓存中取出第一个不在 requestedAds 中的新候选，取完后放回缓存。
     */
    private T pickNewAdFromCache(String adInfoTag) {
        // Returns null when the tag has nothing cached or every cached ad was already recorded;
        // the caller then moves to the next layer.
        if (!mCacheItem.hasCachedAds(adInfoTag)) {
            return null;
        }
        // The list is handed back to restoreCachedAds unchanged after the scan, so picking an ad
        // does not remove it from the cache.
        List<T> cachedAds = mCacheItem.takeCachedAds(adInfoTag, Integer.MAX_VALUE);
        if (cachedAds == null || cachedAds.isEmpty()) {
            return null;
        }
        T firstNew = null;
        // The first unrecorded ad in cache order is chosen; any further new ads under the same tag
        // are not compared.
        for (T ad : cachedAds) {
            if (ad != null && !mAllRequestedAds.containsKey(ad)) {
                firstNew = ad;
                break;
            }
        }
        // 把取出的候选放回缓存
        mCacheItem.restoreCachedAds(adInfoTag, cachedAds);
        return firstNew;
    }

    /**
     * 记录一个候选 ad，用作终局 onComplete 的 ads 参数来源。
     * 按 identity 去重（同一 instance 不重复加入）。
     */
    private void recordRequestedAd(T ad) {
        // Null is ignored, so the ordered list never holds null.
        if (ad == null) {
            return;
        }
        // put returns null only for an instance not yet present, so the ordered list gets each
        // instance once, in the order it was first seen; equal but distinct objects are both kept.
        if (mAllRequestedAds.put(ad, Boolean.TRUE) == null) {
            mAllRequestedAdsOrdered.add(ad);
        }
    }

    /**
     * Builds a per-request config from the shared base config, with this request's trigger and tag
     * ids and the entry's position id, timeout and express flag; every task gets its own copy, so
     * changes here do not touch mAdConfig.
     */
    private AdInternalConfig buildTaskConfig(MediationConfig.AdDspInfo info) {
        // Copy-constructed so that per-layer fields do not leak between tasks.
        AdInternalConfig config = new AdInternalConfig(mAdConfig);
        config.triggerId = mTriggerId;
        config.tagId = mTagId;
        config.adPositionId = info.adPositionId;
        config.timeout = info.timeout;
        config.isExpress = info.isExpress;
        config.dcid = mAdPositionInfo.dcid;
        config.extraParameters = mAdPositionInfo.extraParameters;
        return config;
    }

    /**
     * 返回广告的原始 weight（double 价格），<b>不乘</b>分流比例；
     * 为空或解析失败时返回 0。
     */
    private double parseWeight(T ad) {
        // A null or empty weight counts as price 0, which every caller treats as no valid ecpm.
        String weight = ad.getWeight();
        if (TextUtils.isEmpty(weight)) {
            return 0d;
        }
        try {
            // Accepts any text Double.parseDouble accepts, so strings such as "NaN" or "Infinity"
            // parse without an exception.
            return Double.parseDouble(weight);
        } catch (NumberFormatException e) {
            MLog.w(TAG, "parse weight failed: " + weight);
            return 0d;
        }
    }

    /**
     * @return dsp 对应的分流比例，没有 map 或没有配置时默认为 1.0。
     */
    private float getSplitRatio(String dspName) {
        // An empty or null dsp name, or a missing map entry, gives the neutral factor 1.0; a
        // configured ratio of 0 gives a weighted price of 0.
        if (mAdPositionInfo.splitRatioMap != null && !TextUtils.isEmpty(dspName)) {
            Float ratio = mAdPositionInfo.splitRatioMap.get(dspName);
            if (ratio != null) {
                return ratio;
            }
        }
        return 1.0f;
    }

    /**
     * 按 dspName 反查候选 ad 对应的 adInfoTag。
     */
    private String getAdInfoTagForAd(T ad) {
        // Returns the tag of the first config entry whose dspName equals the ad's, so when several
        // entries share a name the later ones are never returned.
        for (MediationConfig.AdDspInfo info : mAdDspInfoList) {
            if (info != null && TextUtils.equals(info.dspName, ad.getDspName())) {
                return info.adInfoTag;
            }
        }
        return null;
    }

    /**
     * A null token, which is possible before start or when the caller passes none, counts as not
     * cancelled.
     */
    private boolean isCanceled() {
        return mCancelToken != null && mCancelToken.get();
    }

    /**
     * 触发终局 callback。若已发过则跳过（防重复）。
     * 调用前需先设置 mFinalWinnerAd。
     */
    private void dispatchComplete() {
        // The cancel check comes before compareAndSet, so a cancelled run never marks itself as
        // dispatched.
        if (isCanceled()) {
            return;
        }
        // Only the first caller to get past cancellation goes on, even if calls come from
        // different threads.
        if (!mDispatched.compareAndSet(false, true)) {
            return;
        }
        // The callback is read into a local and the field is cleared, so it is not kept after the
        // result is delivered.
        Callback<T> callback = mCallback;
        mCallback = null;
        if (callback == null) {
            return;
        }
        // The ads argument is a fresh copy of the ordered record list, so later recording cannot
        // change what the receiver holds.
        if (mFinalWinnerAd != null) {
            MLog.d(TAG, "dispatch onComplete winnerDsp=" + mFinalWinnerAd.getDspName()
                    + " requestedSize=" + mAllRequestedAdsOrdered.size());
            callback.onComplete(mFinalWinnerAd, new ArrayList<>(mAllRequestedAdsOrdered));
        } else {
            MLog.d(TAG, "dispatch onAllFailed: no winner");
            // Every no-winner outcome reports the same error code, -100, whatever the cause.
            callback.onAllFailed(new MMAdError(-100));
        }
    }
}
