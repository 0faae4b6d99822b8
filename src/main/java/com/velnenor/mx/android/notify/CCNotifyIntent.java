/*
 * Public interface in the notification package, with no members at all.
 */
package com.velnenor.mx.android.notify;

public interface CCNotifyIntent {

}
