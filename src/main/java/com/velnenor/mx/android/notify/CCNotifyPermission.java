package com.velnenor.mx.android.notify;

/**
 * Permission used in notification communication
 */
public interface CCNotifyPermission {
    /**
     * framework CC permission
     */
    public static final String PERMISSION_CC_NOTIFY = "com.velnenor.cc.android.permission.CC_NOTIFY";
}
