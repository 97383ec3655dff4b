/*
 * Runs ad-source entries one at a time, best first, until one fills an ad with a positive weight
 * or the list runs out, then reports once through a Callback. start stores the callback and cancel
 * token, sorts a copy of the entry list, and calls runNext. runNext advances mCursor and launches
 * an AdLoadTask per entry; a task's failure re-enters runNext, and its success goes through
 * handleTaskFinished, which either finishes or calls runNext again. Filled ads collect in
 * mAllFilledAds, and dispatchFinal reports the last one as the winner. The cursor, sorted list and
 * callback are plain fields with no locking; only the dispatch flag is atomic.
 */
package com.xiaomi.ad.mediation.internal.loader.bidding;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.MediationConfig;
import com.xiaomi.ad.mediation.internal.loader.AdBaseTask;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.TaskCreateInterceptor;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadTask;
import com.xiaomi.ad.mediation.sdk.AdCache;
import com.xiaomi.ad.mediation.sdk.MediationAd;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 流程说明
 * 1.按历史 ecpm 降序排序 dsp，ecpm 相同时按 mimo/bytedance/tencent 固定优先级，仍并列则保持原列表顺序。
 * 2.依次执行各 dsp 的 task。
 * 3.如果拿到广告，存下来；weight > 0 则直接返回，否则继续执行下一个。
 * 4.所有 dsp 都执行完后，有候选则返回，没有则回调失败。
 */
public class DynamicWaterfallFallback<T extends MediationAd> {
    /**
     * Passed to every PatchProxy.proxy call; when the returned result isSupported, the method
     * returns early with that result and skips its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    private static final String TAG = "DynamicWaterfallFallback";

    private static final String DSP_BYTEDANCE = "bytedance";
    private static final String DSP_TENCENT = "tencent";

    private final Context mContext;
    private final List<MediationConfig.AdDspInfo> mAdDspInfoList;
    private final AdCache<T> mCacheItem;
    private final String mAdType;
    private final String mTagId;
    private final String mTriggerId;
    private final AdInternalConfig mAdConfig;
    private final MediationConfig.AdPositionInfo mAdPositionInfo;

    /**
     * Lets dispatchFinal call back at most once per instance.
     */
    private final AtomicBoolean mDispatched = new AtomicBoolean(false);
    private Callback<T> mCallback;
    /**
     * Owned by the caller; once it is true, runNext stops launching tasks and dispatchFinal skips
     * the callback, so a canceled chain reports nothing.
     */
    private AtomicBoolean mCancelToken;
    private List<MediationConfig.AdDspInfo> mSortedDspList;
    /**
     * Incremented before the entry's task starts, so a failure that re-enters runNext moves on to
     * the next entry instead of retrying the same one.
     */
    private int mCursor = 0;
    /**
     * 链中填到的候选，dispatchFinal 时以最后一条回调 onFilled。若一条都没有则 onAllFailed。
     */
    private final List<T> mAllFilledAds = new ArrayList<>();

    public interface Callback<T extends MediationAd> {
        void onFilled(T winner, List<T> allFilled);

        void onAllFailed(MMAdError err);
    }

    public DynamicWaterfallFallback(Context context, List<MediationConfig.AdDspInfo> adDspInfoList,
                                    AdCache<T> cacheItem, String adType, String tagId, String triggerId,
                                    AdInternalConfig adConfig, MediationConfig.AdPositionInfo adPositionInfo) {
        // A null context throws NullPointerException here.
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
     * 起链：排序后依次执行各 dsp 的 task，填到 weight > 0 的广告或用完全部 dsp 后回调。
     */
    public void start(Callback<T> callback, AtomicBoolean cancelToken) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{callback, cancelToken}, this, changeQuickRedirect, false, 558, new Class[]{Callback.class, AtomicBoolean.class}, Void.TYPE);
        if (proxy.isSupported) return;
        // mCursor, mAllFilledAds and mDispatched are not reset, so a second start on the same
        // instance resumes at the old cursor and cannot dispatch again.
        mCallback = callback;
        mCancelToken = cancelToken;
        mSortedDspList = buildSortedDspList();
        MLog.d(TAG, "start fallback tagId=" + mTagId + " sorted dsp size=" + mSortedDspList.size());
        runNext();
    }

    /**
     * 排序：按 dspName 的历史 ecpm（adPositionInfo.historyEcpmMap）降序；ecpm 相同时按
     * mimo/bytedance/tencent 固定优先级；仍并列则保持原列表顺序。
     */
    private List<MediationConfig.AdDspInfo> buildSortedDspList() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 559, new Class[0], List.class);
        if (proxy.isSupported) return (List) proxy.result;
        // May be null; getHistoryEcpm then scores every entry as 0, so the order falls back to
        // tier and input order.
        final Map<String, Float> historyMap = mAdPositionInfo.historyEcpmMap;
        List<MediationConfig.AdDspInfo> result = new ArrayList<>();
        // Null entries are dropped here so the comparator never sees one; mAdDspInfoList itself
        // must not be null.
        for (MediationConfig.AdDspInfo dsp : mAdDspInfoList) {
            if (dsp != null) {
                result.add(dsp);
            }
        }
        // Collections.sort is stable, so entries equal in both eCPM and tier keep their input
        // order. Example: tencent 5.0, mimo 5.0, an unknown name 8.0 sorts as the unknown name,
        // mimo, tencent.
        Collections.sort(result, new Comparator<MediationConfig.AdDspInfo>() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public int compare(MediationConfig.AdDspInfo a, MediationConfig.AdDspInfo b) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{a, b}, this, changeQuickRedirect, false, 572, new Class[]{MediationConfig.AdDspInfo.class, MediationConfig.AdDspInfo.class}, Integer.TYPE);
                if (proxy.isSupported) return ((Integer) proxy.result).intValue();
                double ecpmA = getHistoryEcpm(a, historyMap);
                double ecpmB = getHistoryEcpm(b, historyMap);
                // The arguments are swapped to get descending eCPM.
                int byEcpm = Double.compare(ecpmB, ecpmA);
                if (byEcpm != 0) return byEcpm;
                // Tiers lie in 0 to 3, so this subtraction stays in -3 to 3 and cannot overflow.
                return dspTier(a.dspName) - dspTier(b.dspName);
            }
        });
        return result;
    }

    private double getHistoryEcpm(MediationConfig.AdDspInfo dsp, Map<String, Float> historyMap) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{dsp, historyMap}, this, changeQuickRedirect, false, 560, new Class[]{MediationConfig.AdDspInfo.class, Map.class}, Double.TYPE);
        if (proxy.isSupported) return ((Double) proxy.result).doubleValue();
        // An entry without a name, or one absent from the map, counts as eCPM 0 and so sorts after
        // any entry with a positive history.
        if (dsp == null || TextUtils.isEmpty(dsp.dspName)) {
            return 0;
        }
        Float value = historyMap == null ? null : historyMap.get(dsp.dspName);
        return value == null ? 0 : value.floatValue();
    }

    private int dspTier(String dspName) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{dspName}, this, changeQuickRedirect, false, 561, new Class[]{String.class}, Integer.TYPE);
        if (proxy.isSupported) return ((Integer) proxy.result).intValue();
        // TextUtils.equals is null-safe, so a null name, like any name not listed here, gets tier
        // 3 and goes last among equal eCPMs.
        if (TextUtils.equals(dspName, "mimo")) return 0;
        if (TextUtils.equals(dspName, DSP_BYTEDANCE)) return 1;
        if (TextUtils.equals(dspName, DSP_TENCENT)) return 2;
        return 3;
    }

    private boolean isCanceled() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 562, new Class[0], Boolean.TYPE);
        if (proxy.isSupported) return ((Boolean) proxy.result).booleanValue();
        // A null token means the chain cannot be canceled.
        return mCancelToken != null && mCancelToken.get();
    }

    private void runNext() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 563, new Class[0], Void.TYPE);
        if (proxy.isSupported) return;
        // Returns without calling back, so after cancellation the caller's callback is never
        // invoked.
        if (isCanceled()) {
            return;
        }
        if (mCursor >= mSortedDspList.size()) {
            dispatchFinal();
            return;
        }
        final MediationConfig.AdDspInfo dsp = mSortedDspList.get(mCursor);
        mCursor++;

        // Skipped entries recurse directly into runNext, one stack frame per skip, until a task is
        // launched or the list ends.
        if (!TaskCreateInterceptor.isAllowCreateTask(dsp.dspName)) {
            MLog.i(TAG, "dsp = " + dsp.dspName + " not allowed create task to load ad");
            runNext();
            return;
        }

        AdInternalConfig internalConfig = buildTaskConfig(dsp);
        // The task fills the shared mCacheItem under dsp.adInfoTag, which handleTaskFinished later
        // reads back.
        AdLoadTask<T> task = new AdLoadTask<>(dsp.adInfoTag, mCacheItem, dsp.priority, internalConfig);
        if (!task.initLoader(mContext, dsp.dspName, mAdType)) {
            MLog.d(TAG, "init loader failed dsp=" + dsp.dspName);
            runNext();
            return;
        }
        task.setBid(true);
        MLog.d(TAG, "waterfall request dsp=" + dsp.dspName + " adInfoTag=" + dsp.adInfoTag);
        task.execute(new AdBaseTask.AdTaskListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onExecuteSuccess(AdBaseTask adTask) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{adTask}, this, changeQuickRedirect, false, 574, new Class[]{AdBaseTask.class}, Void.TYPE);
                if (proxy.isSupported) return;
                // Only the tag is passed on; the filled ad is read back from the cache rather than
                // from adTask.
                handleTaskFinished(dsp.adInfoTag);
            }

            @Override
            public void onExecuteFail(AdBaseTask adTask, MMAdError error) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{adTask, error}, this, changeQuickRedirect, false, 575, new Class[]{AdBaseTask.class, MMAdError.class}, Void.TYPE);
                if (proxy.isSupported) return;
                // error.errorCode is read without a null check, so the task must supply an error.
                MLog.d(TAG, "waterfall fail dsp=" + dsp.dspName + " code=" + error.errorCode);
                runNext();
            }
        });
    }

    private AdInternalConfig buildTaskConfig(MediationConfig.AdDspInfo dsp) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{dsp}, this, changeQuickRedirect, false, 565, new Class[]{MediationConfig.AdDspInfo.class}, AdInternalConfig.class);
        if (proxy.isSupported) return (AdInternalConfig) proxy.result;
        // Starts from a copy of the shared config, then overrides with chain-wide trigger and tag
        // ids, this entry's position id, timeout and express flag, and the position's dcid and
        // extra parameters.
        AdInternalConfig result = new AdInternalConfig(mAdConfig);
        result.triggerId = mTriggerId;
        result.tagId = mTagId;
        result.adPositionId = dsp.adPositionId;
        result.timeout = dsp.timeout;
        result.isExpress = dsp.isExpress;
        result.dcid = mAdPositionInfo.dcid;
        result.extraParameters = mAdPositionInfo.extraParameters;
        return result;
    }

    /**
     * 单条 task 执行成功：从缓存队列取出填充的 ad 后再放回，若 weight 合法且 > 0 则返回本轮，
     * 否则接着 runNext 继续尝试下一个 dsp。
     */
    private void handleTaskFinished(String adInfoTag) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{adInfoTag}, this, changeQuickRedirect, false, 564, new Class[]{String.class}, Void.TYPE);
        if (proxy.isSupported) return;
        // A task can succeed yet leave nothing cached; that counts like a failure and the chain
        // moves on.
        if (!mCacheItem.hasAds(adInfoTag)) {
            MLog.d(TAG, "waterfall task success but no ad adInfoTag=" + adInfoTag);
            runNext();
            return;
        }
        // Integer.MAX_VALUE takes every cached ad for the tag so the whole list can be put back
        // unchanged below; only the first becomes the candidate.
        List<T> ads = mCacheItem.pollAds(adInfoTag, Integer.MAX_VALUE);
        if (ads == null || ads.isEmpty()) {
            runNext();
            return;
        }
        T ad = ads.get(0);
        // Putting the ads back before any further step keeps them available in the cache for other
        // consumers of the same tag.
        mCacheItem.putAds(adInfoTag, ads);
        if (ad == null) {
            runNext();
            return;
        }
        // Zero-weight ads are still kept as candidates, so a later failure of every remaining
        // entry can still end in onFilled.
        mAllFilledAds.add(ad);
        // Example: weight "12.5" parses to 12.5 and ends the chain here; "0", an empty string or
        // "abc" give 0 and the next entry is tried.
        double weight = parseWeight(ad);
        MLog.d(TAG, "waterfall filled adInfoTag=" + adInfoTag + " ecpm=" + weight);
        if (weight > 0) {
            dispatchFinal();
            return;
        }
        runNext();
    }

    /**
     * 以最后填到的一条回调 onFilled，并附上全部候选。全部无候选则 onAllFailed。
     */
    private void dispatchFinal() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 567, new Class[0], Void.TYPE);
        if (proxy.isSupported) return;
        // The cancel check comes before compareAndSet, so a canceled chain never sets the flag.
        if (isCanceled()) {
            return;
        }
        if (!mDispatched.compareAndSet(false, true)) {
            return;
        }
        Callback<T> cb = mCallback;
        // Clearing the field drops the caller's callback once it has been taken for this single
        // dispatch.
        mCallback = null;
        if (cb == null) return;
        if (mAllFilledAds.isEmpty()) {
            MLog.d(TAG, "waterfall all dsp fail");
            // A fixed error code is reported, not the error of any individual task.
            cb.onAllFailed(new MMAdError(-100));
            return;
        }
        // The winner is the last fill, not the highest weight. Example: A fills with weight 0, B
        // fails, C fills with weight 0, so the winner is C and allFilled is [A, C]; had C had
        // weight 3, the chain would have stopped at C with the same result.
        T winner = mAllFilledAds.get(mAllFilledAds.size() - 1);
        MLog.d(TAG, "waterfall dispatch onFilled winnerDsp=" + winner.getDspName() + " allFilledSize=" + mAllFilledAds.size());
        cb.onFilled(winner, new ArrayList<>(mAllFilledAds));
    }

    private double parseWeight(T ad) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ad}, this, changeQuickRedirect, false, 566, new Class[]{MediationAd.class}, Double.TYPE);
        if (proxy.isSupported) return ((Double) proxy.result).doubleValue();
        String raw = ad.getWeight();
        if (TextUtils.isEmpty(raw)) {
            return 0;
        }
        try {
            // Double.parseDouble also accepts values such as "-3" or "NaN"; both compare as not
            // greater than 0, so the chain continues.
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            MLog.w(TAG, "parse weight failed: " + raw);
            return 0;
        }
    }
}
