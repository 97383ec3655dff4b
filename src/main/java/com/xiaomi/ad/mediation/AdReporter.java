/*
 * Records how ad SDKs are used in the app and sends events through OneTrack for two cases: an ad
 * whose configured app id differs from the runtime app id, and an ad call that did not come from
 * ad SDK code. init must run first. It checks a Base64 blob returned by getAdKey, splits it into
 * chunks, and stores the plugin version and a key. That key later decodes the rules and method
 * strings of each event. expose and report only queue work on one background thread. That thread
 * uses AppIdManager to compare app ids and to tell which stack frames belong to an ad SDK.
 */
package com.xiaomi.ad.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.xiaomi.onetrack.OneTrack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 广告调用行为上报
 * <p>
 * AdReporter#init：初始化，由AdReportProvider启动时调用
 * <p>
 * AdReporter#expose：上报曝光
 * <p>
 * AdReporter#sdkInit：记录SDK初始化使用的AppId
 * <p>
 * AdReporter#report：附带调用堆栈上报调用情况
 */
public final class AdReporter {
    public static final boolean DEBUG = false;
    public static final String TAG = "AdReporter";

    private static final String SCOPE_ALL = "all";
    private static final String HANDLER_CLASS_NAME = Handler.class.getName();
    private static final String DEMO_PACKAGE = "com.xiaomi.ad.mediation.demo";
    /**
     * One worker thread runs every expose and report task, one at a time in the order they were
     * submitted, off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext = null;
    /**
     * Becomes true only after config loading and AppIdManager.loadRuntimeData both finish, so a
     * failed init can run again on the next call.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean debugMode = false;
    /**
     * pluginVersion and xorKey are null until loadConfigData succeeds; before that, events send an
     * empty version and decryptField returns "".
     */
    private static volatile String pluginVersion;
    private static volatile byte[] xorKey;

    public static synchronized Context getAppContext() {
        return appContext;
    }

    /**
     * The same constant is verified and parsed by loadConfigData and also sent unchanged as ad_key
     * in every event.
     */
    private static String getAdKey() {
        return "AAAABTEuMC4wAAAAIDNhZjE5MTNjYjJhM2NjOWU2ZjFhNTk3ZDg5YWI4Yjk2434IhAzvsjdgmSw4yOhsuw==";
    }

    // 数据格式：4字节长度 + 内容，依次重复
    private static List<byte[]> splitChunks(byte[] data) {
        // Each 4-byte length tells how many content bytes follow. For example, a length of 5 gives
        // a 5-byte chunk, and the next length starts 9 bytes later. A length that runs past the
        // end of the data throws, and loadConfigData catches the exception.
        List<byte[]> ret = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            byte[] lenByte = new byte[4];
            System.arraycopy(data, offset, lenByte, 0, 4);
            offset += 4;
            int len = ByteUtils.bytesToInt(lenByte);
            byte[] tmp = new byte[len];
            System.arraycopy(data, offset, tmp, 0, len);
            offset += len;
            ret.add(tmp);
        }
        return ret;
    }

    private static void trackExpose(String dspKey, String rules, String method) {
        OneTrack oneTrack = OneTrackManager.getInstance().getOneTrack();
        if (oneTrack == null) {
            Log.w(TAG, "oneTrack is null");
            return;
        }

        // The rules and method fields are decoded with xorKey here, on the worker thread, not by
        // the caller.
        HashMap<String, Object> params = new HashMap<>();
        params.put("ad_dsp", dspKey != null ? dspKey : "");
        params.put("ad_rules", decryptField(rules));
        params.put("ad_method", decryptField(method));
        String cid = AppIdManager.getInstance().getConfigAppId(dspKey);
        params.put("ad_config_id", cid == null ? "" : cid);
        params.put("ad_runtime_id", AppIdManager.getInstance().getRuntimeAppId(dspKey));
        params.put("ad_init_ids", AppIdManager.getInstance().getInitIds(dspKey));
        params.put("ad_runtime_debug", debugMode ? "0" : "1");
        params.put("ad_key", getAdKey());
        params.put("ad_mediation_exist", SdkDetector.isMediationExist() ? "1" : "0");
        params.put("ad_mimo_exist", SdkDetector.isMimoExist() ? "1" : "0");
        params.put("ad_plugin_version", pluginVersion != null ? pluginVersion : "");
        params.put("ad_reporter_version", VersionUtils.getReporterVersion(appContext));
        params.put("ad_mimosdk_version", VersionUtils.getMimoSdkVersion(appContext));
        params.put("ad_mediation_sdk_version", VersionUtils.getMediationSdkVersion(appContext));

        oneTrack.track("ad_expose", params);
    }

    /**
     * scope tells whether the configured and runtime app ids match, and sign tells whether the
     * call passed through an ad SDK; they are sent as ad_appid_valid and ad_invoke_valid.
     */
    private static void trackInvoke(String dspKey, String rules, String method, String traceInfo, boolean scope, boolean sign, String params) {
        OneTrack oneTrack = OneTrackManager.getInstance().getOneTrack();
        if (oneTrack == null) {
            Log.w(TAG, "oneTrack is null");
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_dsp", dspKey != null ? dspKey : "");
        String cid = AppIdManager.getInstance().getConfigAppId(dspKey);
        map.put("ad_config_id", cid == null ? "" : cid);
        map.put("ad_runtime_id", AppIdManager.getInstance().getRuntimeAppId(dspKey));
        map.put("ad_init_ids", AppIdManager.getInstance().getInitIds(dspKey));
        map.put("ad_appid_valid", scope ? "1" : "0");
        map.put("ad_invoke_valid", sign ? "1" : "0");
        map.put("ad_runtime_strategy", params);
        map.put("ad_runtime_debug", debugMode ? "0" : "1");
        map.put("ad_rules", decryptField(rules));
        map.put("ad_method", decryptField(method));
        map.put("ad_trace", traceInfo);
        map.put("ad_key", getAdKey());
        map.put("ad_mediation_exist", SdkDetector.isMediationExist() ? "1" : "0");
        map.put("ad_mimo_exist", SdkDetector.isMimoExist() ? "1" : "0");
        map.put("ad_plugin_version", pluginVersion != null ? pluginVersion : "");
        map.put("ad_reporter_version", VersionUtils.getReporterVersion(appContext));
        map.put("ad_mimosdk_version", VersionUtils.getMimoSdkVersion(appContext));
        map.put("ad_mediation_sdk_version", VersionUtils.getMediationSdkVersion(appContext));

        oneTrack.track("ad_invoke", map);
    }

    private static void trackInvokeWithStack(String dspKey, String rules, String method, StackTraceElement[] traceElements) {
        if (TextUtils.isEmpty(dspKey)) return;
        // Both checks run every time, but an event is sent only when at least one fails, so a
        // matching app id on an SDK-originated call produces nothing.
        boolean inScope = isConfigMatched(dspKey);
        boolean valid = isFromAdSdk(traceElements);
        if (!inScope || !valid) {
            String traceInfo = stackTraceToString(traceElements);
            trackInvoke(dspKey, rules, method, traceInfo, inScope, valid, SCOPE_ALL);
        }
    }

    /**
     * Frames are scanned from the innermost call outward. The first Handler frame gives false, the
     * first ad-SDK class gives true, and a stack with neither gives false. A null frame ends the
     * scan as true.
     */
    private static boolean isFromAdSdk(StackTraceElement[] traceElements) {
        for (int i = 0; i < traceElements.length; i++) {
            if (traceElements[i] == null) {
                return true;
            }
            String className = traceElements[i].getClassName();
            if (TextUtils.isEmpty(className)) continue;
            if (className.equals(AdReporter.class.getName())) continue;
            // 需要忽略的堆栈信息
            if (className.startsWith(DEMO_PACKAGE)) continue;
            // 先遇到Handler堆栈则认为调用未经过SDK
            if (HANDLER_CLASS_NAME.equals(className)) {
                return false;
            }
            if (AppIdManager.getInstance().isAdSdkClass(className)) {
                return true;
            }
        }
        return false;
    }

    // 数据末尾16字节为前面内容的摘要，校验通过后返回去掉摘要的内容
    private static byte[] verifyAndStripData(String adKey) {
        // The last 16 decoded bytes must equal ByteUtils.digest of everything before them. For
        // example, 60 decoded bytes are checked as 44 data bytes plus a 16-byte digest, and only
        // the 44 are returned.
        if (TextUtils.isEmpty(adKey)) return null;
        byte[] adKeyBytes = Base64.decode(adKey, Base64.NO_WRAP);
        if (adKeyBytes == null || adKeyBytes.length < 16) return null;
        byte[] realData = new byte[adKeyBytes.length - 16];
        byte[] md5 = new byte[16];
        System.arraycopy(adKeyBytes, 0, realData, 0, realData.length);
        System.arraycopy(adKeyBytes, adKeyBytes.length - md5.length, md5, 0, md5.length);
        byte[] realMd5 = ByteUtils.digest(realData);
        if (realMd5 != null && Arrays.equals(md5, realMd5)) {
            return realData;
        }
        return null;
    }

    /**
     * Output stops at the first Handler frame, the same point where isFromAdSdk stops, so the sent
     * trace shows only frames above message dispatch.
     */
    private static String stackTraceToString(StackTraceElement[] traceElements) {
        if (traceElements == null || traceElements.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int size = traceElements.length;
        for (int i = 0; i < size; i++) {
            StackTraceElement tr = traceElements[i];
            if (tr != null) {
                // 遇到Handler堆栈时截断
                String className = tr.getClassName();
                if (HANDLER_CLASS_NAME.equals(className)) {
                    break;
                }
                sb.append(traceElements[i].toString());
                if (i < size - 1) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * An exposure is reported only when the configured app id is missing or differs from the
     * runtime one.
     */
    private static void exposeIfUnmatched(String dspKey, String rules, String method) {
        boolean scope = isConfigMatched(dspKey);
        // ConfigId与RuntimeId匹配时不上报
        if (scope) return;
        trackExpose(dspKey, rules, method);
    }

    private static void reportInvoke(String dspKey, String rules, String method, StackTraceElement[] traceElements) {
        trackInvokeWithStack(dspKey, rules, method, traceElements);
    }

    /**
     * Any exception from decoding or chunk splitting becomes a false return. The caller turns that
     * false into a startup failure.
     */
    private static synchronized boolean loadConfigData() {
        try {
            byte[] realData = verifyAndStripData(getAdKey());
            if (realData == null || realData.length == 0) {
                Log.e(TAG, "AdReporter#initData verifyData failed");
                return false;
            }

            // 解析插件版本号、Key等数据
            List<byte[]> values = splitChunks(realData);
            // The data needs at least two chunks: the first is read as the UTF-8 plugin version
            // and the second as the key. Any further chunks are ignored.
            if (values == null || values.size() < 2) {
                Log.e(TAG, "AdReporter#init decodeData failed");
                return false;
            }

            pluginVersion = new String(values.get(0), StandardCharsets.UTF_8);
            xorKey = values.get(1);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "AdReporter#initData error", e);
            return false;
        }
    }

    private static boolean isConfigMatched(String dspKey) {
        String configAppId = AppIdManager.getInstance().getConfigAppId(dspKey);
        String runtimeAppId = AppIdManager.getInstance().getRuntimeAppId(dspKey);
        // A missing configured app id never counts as a match. For example, configured "123" with
        // runtime "123" matches, while configured "" with runtime "" does not.
        if (TextUtils.isEmpty(configAppId)) return false;
        return TextUtils.equals(configAppId, runtimeAppId);
    }

    private static String decryptField(String text) {
        if (TextUtils.isEmpty(text))
            return "";
        if (xorKey == null || xorKey.length == 0)
            return "";
        // Each decoded byte is XORed with the key byte at the same position, repeating the key.
        // With a 3-byte key, byte 4 uses key byte 1.
        byte[] ret = Base64.decode(text, Base64.NO_WRAP);
        byte[] tmp = new byte[ret.length];
        for (int i = 0; i < ret.length; i++) {
            tmp[i] = (byte) (ret[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(tmp, StandardCharsets.UTF_8);
    }

    public static void expose(String dspKey, String rules, String method) {
        // Returns at once; the app id check and the event send happen later on the worker thread.
        executor.execute(() -> exposeIfUnmatched(dspKey, rules, method));
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }

        if (initialized) {
            return;
        }
        // appContext is set before AdReporter's own config is loaded and before
        // AppIdManager.loadRuntimeData runs, so getAppContext already returns it during those
        // steps.
        appContext = context.getApplicationContext();

        boolean isSuccess = loadConfigData();
        if (!isSuccess) {
            // Failing hard here stops an app from running with an unusable reporter.
            throw new RuntimeException("请参考接入文档，在application工程中接入mimo-process插件");
        }

        // 初始化App运行时数据
        AppIdManager.getInstance().loadRuntimeData();
        initialized = true;
        Log.i(TAG, "AdReporter#init success");
    }

    public static void report(String dspKey, String rules, String method) {
        // The stack is captured on the caller's thread; captured inside the task, it would show
        // only the executor's frames.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        executor.execute(() -> reportInvoke(dspKey, rules, method, stacks));
    }

    public static void sdkInit(String adDspName, Object obj) {
        try {
            // A String argument is recorded as the app id for any DSP. For DSP "2", the app id is
            // taken from a TTAdConfig. Other objects are ignored, and exceptions are logged, not
            // thrown.
            if (obj instanceof String) {
                AppIdManager.getInstance().recordSdkInit(adDspName, (String) obj);
            } else {
                if ("2".equals(adDspName) && obj instanceof TTAdConfig) {
                    AppIdManager.getInstance().recordSdkInit(adDspName, ((TTAdConfig) obj).getAppId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "AdReporter#sdkInit error", e);
        }
    }

    /**
     * The value is read later by event tasks on the worker thread, which is why the field is
     * volatile.
     */
    public static synchronized void setDebug(boolean isDebug) {
        debugMode = isDebug;
    }
}
