/*
 * Single-method callback for the end of a blinds exit transition.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

public interface BlindsDrawerListener {

    public abstract void onExitTransitionFinished();

}
