/*
 * Shared IntentService base that only passes the worker thread name on.
 */
package com.velnenor.mx.android.c2dm;

import android.app.IntentService;

abstract class C2DMService extends IntentService
{
    public C2DMService(String name)
    {
        super(name);
    }
}
