/*
 * Requests a set of runtime permissions for an activity and reports the outcome to an optional
 * listener. A caller chains setPermissions, setRationaleText and onPermission, then calls start.
 * start reports success at once if everything is already granted or the platform is older than API
 * 23. Otherwise it asks the system, whose answer must be handed to onRequestPermissionsResult. On
 * a denial, that method shows either a retry dialog or a dialog pointing to the app's settings
 * page, depending on whether a rationale may still be shown.
 */
package com.telrano.game.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.telrano.game.utils.Logger;
import com.telrano.game.yxasg.R;

public class PermissionSession {
    private Activity mContext = null;
    private PermissionListener mLsn = null;
    private int mRequestCode = 0;
    /**
     * Stays -1 until setRationaleText is called. It is used as the string resource for the message
     * of both denial dialogs.
     */
    private int mRationaleTextId = -1;
    private String mPermissions[] = null;
    private String TAG = "Permission";

    public PermissionSession(int requestCode, Activity activity) {
        this.mRequestCode = requestCode;
        this.mRationaleTextId = -1;
        this.mLsn = null;
        this.mContext = activity;
        this.mPermissions = null;
    }

    public PermissionSession setPermissions(String permissions[]) {
        this.mPermissions = permissions;
        return this;
    }

    public PermissionSession onPermission(PermissionListener lsn) {
        this.mLsn = lsn;
        return this;
    }

    public PermissionSession setRationaleText(int textId) {
        this.mRationaleTextId = textId;
        return this;
    }

    public int getRequestCode() {
        return this.mRequestCode;
    }

    /**
     * With no listener set, grant and denial events are dropped silently.
     */
    public void onPermissionGranted() {
        if(mLsn != null) {
            mLsn.onPermissionGranted();
        }
    }

    public void onPermissionDenied() {
        if(mLsn != null) {
            mLsn.onPermissionDenied();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult");
        // An interrupted request delivers empty arrays; it is a cancellation, not a grant.
        if (grantResults.length == 0) {
            onPermissionDenied();
            return;
        }
        // Counts the granted results before the first refusal. For example, [GRANTED, DENIED,
        // GRANTED] increments once and then breaks, so permissions[1] is the one checked for a
        // rationale.
        int firstNotAllowedIdx = 0;
        boolean allGranted = true;
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
            ++firstNotAllowedIdx;
        }

        if(!allGranted) {
            Logger.debug(TAG, "onRequestPermissionsResult not all granted...");
            for(String p : permissions) {
                Logger.debug(TAG, String.format("   onRequestPermissionsResult %s", p));
            }
            for(int p : grantResults) {
                Logger.debug(TAG, String.format("   onRequestPermissionsResult %d", p));
            }
            // True means the user refused but can still be asked. Retrying calls start again, and
            // only Cancel reports the denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permissions[firstNotAllowedIdx])) {
                Logger.debug(TAG, "onRequestPermissionsResult should rationale");
                // explain user why she/he have to grant
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setPositiveButton(R.string.permission_auth,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PermissionSession.this.start();
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PermissionSession.this.onPermissionDenied();
                            }
                        });
                builder.setMessage(mRationaleTextId);
                builder.create().show();
            } else {
                Logger.debug(TAG, "onRequestPermissionsResult should navigate");
                //第一次彈出選項後選了永不允許
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setPositiveButton(R.string.auth_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                // This action string opens the app-details settings screen, and
                                // the package: URI selects this app.
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                // The settings screen runs outside the game's task, is dropped
                                // once it is left, and is kept out of recents.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                mContext.startActivity(intent);
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);
                builder.setMessage(mRationaleTextId);
                builder.create().show();
                // The denial is reported right away, while the dialog is still open. Coming back
                // from settings does not re-check; a new start is needed.
                onPermissionDenied();
            }
        } else {
            // all granted here
            Logger.debug(TAG, "onRequestPermissionsResult all granted!");
            onPermissionGranted();
        }
    }

    private boolean isAllPermissionsGranted() {
        if(mPermissions != null) {
            for (String p : mPermissions) {
                Logger.debug(TAG, String.format("isAllPermissionsGranted check %s", p));
                // Both checks must pass. PermissionChecker also takes app-op state into account,
                // so a permission can pass the first check and fail the second.
                if (  ContextCompat.checkSelfPermission(mContext, p) != PackageManager.PERMISSION_GRANTED
                   || PermissionChecker.checkSelfPermission(mContext, p) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, String.format("%s hasn't been granted yet", p));
                    return false;
                }
            }
            return true;
        }
        // A null list counts as not granted, although start already handles null before calling
        // this.
        return false;
    }

    public void start() {
        if(mPermissions == null) {
            onPermissionDenied();
            return;
        }
        // Below API 23, permissions are granted at install time, so success is reported directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isAllPermissionsGranted()) {
                Logger.debug(TAG, "permissions granted already");
                onPermissionGranted();
            } else {
                Logger.debug(TAG, "requesting permissions");
                // The result arrives later through the activity's own callback, tagged with
                // mRequestCode.
                ActivityCompat.requestPermissions(mContext, mPermissions, mRequestCode);
            }
        } else {
            onPermissionGranted();
        }
    }

}
