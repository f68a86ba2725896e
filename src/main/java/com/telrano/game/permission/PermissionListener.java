/*
 * Callback pair: one method for each way a session can end.
 */
package com.telrano.game.permission;

/**
 * Told how a PermissionSession ended.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied();
}
