/*
 * Static entry points that mostly switch to the UI thread before calling AppActivity or
 * AdmobAdsMgr. playVideo branches on tipIndex before any thread switch. Many setters have empty
 * bodies, and the index getters return a fixed 1.
 */
package org.cocos2dx.lua;

public class AndroidAgent 
{
	public static void setTestAd(int a){
	}
	
	public static void showBanner(){
	}
	
    public static void hideBanner(){
    }
        
    /**
     * chapingBool is ignored; the interstitial is always shown on the UI thread.
     */
    public static void seeInterstitialAd(int chapingBool){
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdmobAdsMgr.getInstance().showInterstitialAd();
			}
		});

    }

    //激励视频播放,(tipIndex=3直接返回,=4只检查视频是否播放完毕)
    public static void playVideo(int videoIndex, int tipIndex){
		// tipIndex 3 does nothing; 4 polls for an ended video on the calling thread; any other
		// value passes both indices to the activity on the UI thread.
		if (tipIndex == 3) {
			return;
		}

		if (tipIndex == 4) {
			AdmobAdsMgr.getInstance().checkVideoFinished();
			return;
		}
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.getInstance().playVideo(videoIndex, tipIndex);
			}
		});
    }

	public static void setChapingIndex(int chapingBool){
	}

	public static void setVideoIndex(int videoBool){
	}

	/**
	 * Returns 1 regardless of setVideoIndex, which stores nothing.
	 */
	public static int getAdmobVideoIndex(){
		return 1;
	}

	public static int getAdmobChapingIndex(){
		return 1;
	}

	public static void hallResetVideoFinish(int index){
	}

	public static void setAdLimitTimeout(int admobTimeout, int adxTimeout){
	}
        
    public static void hallLoadVideo(int boolIndex){
    }

    public static void hallPlayVideo(int boolIndex){	
    }
    
    public static void showEncourage(){
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.getInstance().showEncourage();
			}
		});
    }

    public static void getFacebookSLMY(){
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only starts the asynchronous signature lookup on the UI thread; nothing is
				// returned here.
				AppActivity.getInstance().getApplicationSignatureAsync();
			}
		});
    }

	public static void setUiInitialized()
	{
		// Forwards to the manager's setUiInitialized on the UI thread.
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdmobAdsMgr.getInstance().setUiInitialized();
			}
		});
	}
    
}
