package com.velnenor.mx.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.common.model.Action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Static helpers that gather battery, network, storage and location state, mainly to fill an
 * Action.
 */
public class DataHelper {

	/**
	 * This is a double so that byte counts divided by it keep their fraction, e.g. 1610612736 / GB
	 * = 1.5.
	 */
	public final static double GB = 1024 * 1024 * 1024;

	public static final String EXTERNAL_CARD_PATH = "EXTERNAL_CARD";
	/**
	 * Indices into the array returned by memSize.
	 */
	public static final int AVILABLE_MEMORY = 0;
	public static final int TOTAL_MEMORY = 1;

	public static String getBatteryLevel(Context ctx) {
		/*
		 * This method gets the battery level as a percentage, or "NA" if it
		 * is not available.
		 */
		Intent batteryIntent = ctx.getApplicationContext().registerReceiver(
				null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		String level = "NA";
		if (batteryIntent != null) {
			int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			double scale = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_SCALE, -1);
			double batteryLevel = -1;

			// This guards against missing extras and a zero scale. In that case batteryLevel stays
			// -1 and the result is "-100.0" rather than "NA". Example: level 45, scale 100 gives
			// "45.0".
			if (rawlevel >= 0 && scale > 0) {
				batteryLevel = rawlevel / scale;
			}
			level = Double.toString(batteryLevel * 100);
		}
		return level;
	}

	public static NetworkInfo getNetwork(Context ctx) {
		/*
		 * This method gets the active network, if it is connected or
		 * connecting.
		 */
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork;
		if (connectivityManager != null) {
			activeNetwork = connectivityManager.getActiveNetworkInfo();
			// Returns null when there is no connectivity service, no active network, or the
			// network is disconnected.
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				return activeNetwork;
			}
		}

		return null;
	}

	public static String[] memSize(Context ctx, String path) {
		/*
		 * This method gets and converts the memory related information to
		 * required format(GB)
		 */
		if (path != null) {
			String[] disk = { "", "" };
			try {
				StatFs stats = new StatFs(path);
				long blockSize = stats.getBlockSize();
				long availableBlocks = stats.getAvailableBlocks();
				long totalBlockCount = stats.getBlockCount();
				if (blockSize != 0 && availableBlocks != 0) {
					// Block products are computed in long before dividing, then rounded to two
					// decimals. Example: 5368709120 bytes gives "5.0 GB".
					double availableMemSize = (Math
							.round((availableBlocks * blockSize) / GB * 100.0) / 100.0);
					disk[0] = Double.toString(availableMemSize) + " GB";

					double totalMemSize = (Math
							.round((totalBlockCount * blockSize) / GB * 100.0) / 100.0);
					disk[1] = Double.toString(totalMemSize) + " GB";
					return disk;
				}
			} catch (IllegalArgumentException e) {
				// An unusable path yields two empty strings rather than null.
				MxGaUtil.sendException(ctx, e);
				return disk;
			}
		}
		// No path given, or no block size / available blocks reported
		return null;
	}

	public static void setExtraData(Action action, Context context) {
		/*
		 * Setting the extra data information and network information
		 */
		action.setbatteryLevel(getBatteryLevel(context));
		NetworkInfo nInfo = getNetwork(context);
		if (nInfo != null) {
			String network_type = nInfo.getTypeName();
			String network_sub_type = nInfo.getSubtypeName();
			String network_extra_info = nInfo.getExtraInfo();

			if (network_type != null) {
				action.setnetworkType(network_type);
			}
			if (network_sub_type != null) {
				action.setnetworkSubType(network_sub_type);
			}
			if (network_extra_info != null) {
				action.setnetworkeExtraInfo(network_extra_info);
			}
		}
		String[] diskspace = memSize(context, Environment
				.getExternalStorageDirectory().toString());
		if (diskspace != null) {
			String diskAvailSpace = diskspace[0];
			String diskTotalSpace = diskspace[1];

			if (diskAvailSpace != null) {
				action.setdiskAvailSpace(diskAvailSpace);
			}
			if (diskTotalSpace != null) {
				action.setdiskTotalSpace(diskTotalSpace);
			}
		}
		String[] sdspace = memSize(context, getStoragepath(context));

		if (sdspace != null) {
			String sddiskAvailSpace = sdspace[0];
			String sddiskTotalSpace = sdspace[1];

			if (sddiskAvailSpace != null) {
				action.setsddiskAvailSpace(sddiskAvailSpace);
			}
			if (sddiskTotalSpace != null) {
				action.setsddiskTotalSpace(sddiskTotalSpace);
			}
		}
	}

	/**
	 * Looked up by name; null when the class is absent, which makes getStoragepath return null.
	 */
	private static Class<Enum> getStorageTypeClass() {
		Class<Enum> cls = null;
		try {
			cls = (Class<Enum>) Class
					.forName("android.os.storage.StorageManager$StorageType");
		} catch (ClassNotFoundException e) {
			MxGaUtil.sendException(CCApplication.getApplication(), e);
			MxLog.e("Exception: " + e);
		}
		return cls;
	}

	public static String getStoragepath(Context context) {
		Class<Enum> cls = getStorageTypeClass();
		Object[] obj = getEnumObjectArray(StorageManager.class, "StorageType");

		StorageManager storage = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if (obj != null && cls != null) {
			// getMethod throws RuntimeException if getVolumePath is not found; it is not caught
			// here.
			Method getVolumeMethod = getMethod(
					"android.os.storage.StorageManager", "getVolumePath", cls);
			// check for one of the external cards (instance of the enum val)
			try {
				for (int i = 0; i < obj.length; i++) {
					// Returns the volume path for the first constant named EXTERNAL_CARD. If there
					// is none, falls through to null.
					if (obj[i].toString().equals(EXTERNAL_CARD_PATH)) {
						if (MxLog.getTestFlag()) {
							MxLog.d("Found index for extnernal: "
									+ obj[i].toString());
						}
						return (String) getVolumeMethod.invoke(storage, obj[i]);
					}
				}
			} catch (IllegalArgumentException e) {
				MxGaUtil.sendException(context, e);
				MxLog.e("Exception: " + e);
			} catch (IllegalAccessException e) {
				MxGaUtil.sendException(context, e);
				MxLog.e("Exception: " + e);
			} catch (InvocationTargetException e) {
				MxGaUtil.sendException(context, e);
				MxLog.e("Exception: " + e);
			}
		}
		return null;
	}

	public static Object[] getEnumObjectArray(Class<?> cls, String enumName) {
		/*
		 * Get all values of the inner enum with the given name using
		 * reflection, or null if there is no such inner class
		 */
		Object[] obj = null;
		// Only member classes declared directly on cls are searched. A matching class that is not
		// an enum yields null.
		for (Class<?> innerCls : cls.getDeclaredClasses()) {

			/*
			 * get values for the enum class
			 */
			if (enumName.equals(innerCls.getSimpleName())) {
				obj = innerCls.getEnumConstants();
				break;
			}
		}
		return obj;
	}

	/**
	 * Looks up the declared method with the given name and parameter types
	 * and sets the accessible flag to true before returning.
	 * 
	 * @param clazz
	 *            Fully qualified name of the class containing the Method.
	 * @param methodName
	 *            Method's name
	 * @param parameterTypes
	 *            Method parameter types
	 * @return The Method object
	 */
	public static Method getMethod(String clazz, String methodName,
			Class<?>... parameterTypes) {
		try {
			Class<?> clazzObj = Class.forName(clazz);
			Method method = clazzObj.getDeclaredMethod(methodName,
					parameterTypes);
			// Needed so that non-public methods can be invoked.
			method.setAccessible(true);
			return method;
		} catch (Exception e) {
			MxGaUtil.sendException(CCApplication.getApplication(), e);
			// Every lookup failure is reported, then rethrown unchecked, so callers never get
			// null.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("deprecation")
	public static Location getLastKnownLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		Location cachedLocation = null;
		// Tries the passive provider first. An IllegalArgumentException is reported and treated as
		// no location.
		try {
			cachedLocation = lm
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (IllegalArgumentException e) {
			MxGaUtil.sendException(ctx, e);
		}
		if (cachedLocation == null) {
			// fall back to the most accurate location of the enabled providers
			cachedLocation = getLastKnownLocation(lm);
		}
		return cachedLocation;
	}

	public static Location getLastKnownLocation(LocationManager lm) {
		Location bestLocation = null;
		// Only enabled providers are considered.
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (MxLog.getTestFlag()) {
				MxLog.d("last known location, provider: " + provider
						+ " location: " + l);
			}
			// A smaller accuracy value means a tighter radius. Ties keep the earlier provider, and
			// the age of a fix is not compared.
			if (l != null
					&& (bestLocation == null || l.getAccuracy() < bestLocation
							.getAccuracy())) {
				if (MxLog.getTestFlag()) {
					MxLog.d("found best last known location: " + l);
				}
				bestLocation = l;
			}
		}
		return bestLocation;
	}
}
