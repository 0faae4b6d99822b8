package com.velnenor.mx.android.reflected.pm;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.lang.reflect.Method;

/**
 * Installs and removes packages through the PackageManager's hidden methods, reached by
 * reflection. Failures are logged.
 */
public class ReflectedPackageManager {

    /** The platform's PackageManager.INSTALL_REPLACE_EXISTING. */
    private static final int INSTALL_REPLACE_EXISTING = 2;

    /** The platform's PackageManager.DELETE_SUCCEEDED. */
    private static final int DELETE_SUCCEEDED = 1;

    private PackageManager mPackageManager;

    public ReflectedPackageManager(Context context) {
        mPackageManager = context.getPackageManager();
    }

    /**
     * installPackage(Uri, observer, flags, installerPackageName), replacing an installed version.
     */
    public void installPackage(Context context, Uri packageUri) {
        try {
            Method install = find("installPackage", 4);
            install.invoke(mPackageManager, packageUri, null, INSTALL_REPLACE_EXISTING,
                    context.getPackageName());
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not install " + packageUri + ": " + e);
        }
    }

    /**
     * deletePackage(packageName, observer, flags).
     */
    public void uninstallPackage(Context context, String packageName) {
        try {
            Method delete = find("deletePackage", 3);
            delete.invoke(mPackageManager, packageName, new IPackageDeleteObserver.Stub() {
                @Override
                public void packageDeleted(String name, int returnCode) {
                    if (returnCode != DELETE_SUCCEEDED) {
                        MxLog.e("could not uninstall " + name + ": " + returnCode);
                    }
                }
            }, 0);
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not uninstall " + packageName + ": " + e);
        }
    }

    private Method find(String name, int parameterCount) throws NoSuchMethodException {
        for (Method m : mPackageManager.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == parameterCount) {
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
