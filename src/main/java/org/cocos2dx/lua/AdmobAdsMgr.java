/*
 * Lazily created singleton that forwards interstitial and rewarded-video display to XmApi and
 * reports a finished video back to the activity. Initialize must store the activity before
 * checkVideoFinished runs, since that call reports through it. The jniNative methods post values
 * onto the GL thread for the native side. Load, download and lifecycle methods here have empty
 * bodies.
 */
package org.cocos2dx.lua;

import com.xiaomi.helper.XmApi;

public class AdmobAdsMgr 
{
public static AdmobAdsMgr instance = null;
public AppActivity mActivity = null;


    /**
     * Builds the shared instance on the first call; synchronized so that concurrent first calls
     * receive the same object.
     */
    public static synchronized AdmobAdsMgr getInstance() 
    {
        try 
        {
            if (null == instance)
            {
                instance = new AdmobAdsMgr();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }
    
    public  void Initialize(AppActivity activity)
    {
		mActivity = activity;
    }


    public void loadInterstitialAds() 
    {
    }
    
   
    /////////////////////////////////插屏广告////////////////////////////////////
    //展示插屏广告
    public  void showInterstitialAd()
    {
		XmApi.showInterstitial();
    }


    



    ////////////////////////////////// 视频广告    ////////////////

    public void loadRewardedAds() 
    {
    }

	public void downloadVideo(){
	}

    public void preDownloadVideo(){
	}

    //播放视频
    public  void showRewardedVideoAd()
    {
		XmApi.showVideo();
    }
	
    //播放视频
    public  void showVideo()
    {
        showRewardedVideoAd();
    }

    //检测所有视频是否已播放完毕，返回true-播放完毕
    public boolean checkVideoFinished(){
        // Polls the SDK: once the video has ended, reports 2 to the activity when it completed and
        // 3 otherwise, then returns true; returns false while it is still playing.
        if (XmApi.isVideoEnd()) {
            mActivity.jniNativeOnVideoResult(2, XmApi.isVideoComplete()?2:3);
            return true;
        }
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}
	
    //////////////////////////////////// 视频广告结束///

	public void setUiInitialized() {
	}

    //激励视频已加载完成
    public boolean isVideoLoaded()
    {
        // Always true, whatever the SDK state.
        return true;
    }
    
    //插屏广告无广告时预加载
    public void loadInterstitialOnNoAds()
    {

    }
    
    
    
    public static native void nativecanSeeVideo(int a);
    public static native void nativecanSeeChaping(int a);
    public static native void nativeOnChaPing(int a);
    
    public void jniNativecanSeeVideo(final int a)
    {
        // Native callbacks must run on the GL thread, so the value is posted there instead of
        // being passed from the caller's thread.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AdmobAdsMgr.nativecanSeeVideo(a);
            }
        });

    }
    
    public void jniNativecanSeeChaping(final int a)
    {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AdmobAdsMgr.nativecanSeeChaping(a);
            }
        });
    }

	private long getCurrentTime() {
		// Seconds since the epoch, from wall-clock milliseconds truncated by integer division.
		return System.currentTimeMillis() / 1000;
	}


	
}
