/*
 * Single-method callback, so an anonymous class or lambda can serve.
 */
package com.telrano.game.sdkcommon;

/**
 * Told by the SDK when its own splash animation is done.
 */
public interface SDKSplashAnimListener {
    void onAnimDone();
}
