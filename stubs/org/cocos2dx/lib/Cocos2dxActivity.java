package org.cocos2dx.lib;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cocos2d-x engine's activity. No native library is loaded and no GL thread
 * runs here: runOnGLThread only queues the runnable where the engine's GL thread would take it.
 */
public class Cocos2dxActivity extends Activity {
    public final List<Runnable> glQueue = new CopyOnWriteArrayList<Runnable>();

    public void runOnGLThread(Runnable runnable) {
        // Nothing here runs queued runnables; Cocos2d-x runs them on its GL thread.
        glQueue.add(runnable);
    }
}
