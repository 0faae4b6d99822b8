/*
 * Defines intent action, category and extra-key strings as interface fields, which are implicitly
 * public, static and final, so classes share the same literal values.
 */
package com.velnenor.mx.android.ui;

public interface MxIntent {
	String INTENT_CHECKIN = "com.velnenor.mx.intent.CHECKIN";
	String INTENT_CHECK_QUEUE = "com.velnenor.mx.intent.CHECK_QUEUE";
	String INTENT_SMN_OPEN = "com.velnenor.mx.intent.SMN_OPEN";
	String INTENT_SIM_CHECK = "com.velnenor.mx.intent.SIM_CHECK";
	String CATEGORY = "android.intent.category.MASTER_CLEAR";
	String RESET = "com.google.android.c2dm.intent.RECEIVE";
	String EXTRA_ACTION = "ACTION";
	String EXTRA_OPERATION_ID = "OPERATION_ID";
	String PACKAGE_REPLACED = "PACKAGE_REPLACED";
	String PACKAGE_ACTION_TYPE_EXTRA = "PACKAGE_ACTIOB_TYPE";
}
