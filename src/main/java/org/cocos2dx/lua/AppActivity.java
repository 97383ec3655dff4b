/*
 * Cocos2d-x host activity that ties the ad helpers to the app lifecycle: onCreate records the
 * static instance and initializes AdmobAdsMgr and XmApi, and each later lifecycle callback
 * forwards to XmApi after the superclass runs. The game-facing methods pass video requests to
 * AdmobAdsMgr, log the signing key hash, and hand video results to native code on the GL thread.
 */
package org.cocos2dx.lua;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.xiaomi.helper.XmApi;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.security.MessageDigest;

public class AppActivity extends Cocos2dxActivity
{
    private static final String TAG = "AppActivity";
    private static AppActivity instance = null;

    public static AppActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getInstance returns null until this line runs; AdCallsTest reaches the activity through
        // it.
        instance = this;
        AdmobAdsMgr.getInstance().Initialize(this);
        // XmApi.init must come before XmApi.onCreate, which dereferences the ad that init creates.
        XmApi.init(this);
        XmApi.onCreate();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        XmApi.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        XmApi.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        XmApi.onDestroy();
    }

    public void playVideo(int videoIndex, int tipIndex)
    {
        AdmobAdsMgr.getInstance().showVideo();
    }

    //激励视频
    public void showEncourage()
    {
        AdmobAdsMgr.getInstance().showRewardedVideoAd();
    }

    //在日志中打印应用签名的 key hash (Facebook 需要)
    public void getApplicationSignatureAsync()
    {
        // The package query and hashing run on a new thread, so the log line appears after this
        // method returns; AdCallsTest polls for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                    for (Signature signature : info.signatures) {
                        // A fresh digest per signature hashes each one alone; NO_WRAP keeps the
                        // Base64 on one line, matching the java.util.Base64 standard encoder the
                        // test uses.
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        md.update(signature.toByteArray());
                        Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "key hash failed", e);
                }
            }
        }).start();
    }

    public static native void nativeOnVideoResult(int a, int b);

    public void jniNativeOnVideoResult(final int a, final int b)
    {
        // AdCallsTest expects 2, 2 here after a watched video and 2, 3 after a skipped or failed
        // one.
        Log.d(TAG, "video result: " + a + ", " + b);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.nativeOnVideoResult(a, b);
            }
        });
    }
}
