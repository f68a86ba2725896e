/*
 * Stand-in for the publisher's SDK (sign-in and ads), which is not part of this project. It keeps
 * the activity it was started with and each intent handed to it, and plays a splash of its own
 * only when set to: then onAnimDone() comes on the main looper after a short delay.
 */
package com.telrano.game.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telrano.game.sdkcommon.SDKSplashAnimListener;

import java.util.ArrayList;
import java.util.List;

public class SDKProxy {
    public static final long SPLASH_ANIM_MS = 1000;
    private static final SDKProxy _instance = new SDKProxy();
    private Activity _launchActivity = null;
    private final List<Intent> _intents = new ArrayList<>();
    private boolean _playsSplash = false;

    public static SDKProxy getInstance() {
        return _instance;
    }

    public void launchActInit(Activity activity) {
        _launchActivity = activity;
    }

    public void onLaunchActNewIntent(Activity activity, Intent intent) {
        _intents.add(intent);
    }

    public boolean splashAnim(Activity activity, final SDKSplashAnimListener lsn) {
        if (!_playsSplash) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                lsn.onAnimDone();
            }
        }, SPLASH_ANIM_MS);
        return true;
    }

    public void setPlaysSplash(boolean playsSplash) {
        _playsSplash = playsSplash;
    }

    public Activity getLaunchActivity() {
        return _launchActivity;
    }

    public List<Intent> getIntents() {
        return _intents;
    }
}
