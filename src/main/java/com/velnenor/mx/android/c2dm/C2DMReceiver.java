/*
 * Common base type for the package's push broadcast receivers, with no behavior of its own.
 */
package com.velnenor.mx.android.c2dm;

import android.content.BroadcastReceiver;

abstract class C2DMReceiver extends BroadcastReceiver
{

}
