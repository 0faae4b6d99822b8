/*
 * Checks a remote version number for one package and, if the installed copy is older, downloads
 * the APK and asks InstallReceiver to install it. install() drives the sequence: it compares
 * getLatestVersion with getCurrentVersion, then doDownload streams the body into mApkFile and
 * calls doInstall. doInstall registers mPackageInstalledReceiver before it broadcasts the path.
 * Results reach the caller only through Callback: onSuccess when the package-added broadcast names
 * mPkg, onSkip when there is no newer version, and onFailed otherwise. Both receivers are context
 * registrations, and shutdown() removes them.
 */
package com.velnenor.mx.android.install;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.ui.Endpoint;
import com.velnenor.mx.android.util.MxLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class InstallManager {

    private Context mContext;
    private DownloadManager mDownloadManager;
    private PackageManager mPackageManager;
    /**
     * Only download-complete events that carry this id are acted on.
     */
    private long mDownloadId;
    private String mPkg;
    private File mApkFile;
    private String mApkEndpoint;
    private String mVersionEndpoint;
    private String mApkName;
    private Callback mCallback;

    public InstallManager(Context context, String apkPkg, Callback callback) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        mPkg = apkPkg;
        mApkName = mPkg + ".apk";

        String region = new S3BucketNameNormalizer(Endpoint.ACTIVE.getUrl()).toString();

        String rootURL = CCApplication.getApplication().getUrl();
        if (MxLog.getTestFlag() && rootURL != null) {
            // test builds take the region from the configured URL
            region = new S3BucketNameNormalizer(rootURL).toString();
        }

        // Both endpoints share one folder; for package a.b they end in <region>/a.b.apk and
        // <region>/a.b.apk-version.txt.
        final String versionEndpointURL = "https://s3.amazonaws.com/" +
                "com.velnenor.cc.update.android/" + region + "/";
        mApkEndpoint = versionEndpointURL + mApkName;
        mVersionEndpoint = versionEndpointURL + mApkName + "-version.txt";
        mCallback = callback;

        File downloadDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean succeeded = downloadDirectory.mkdirs();
        if (!succeeded) {
            // Was not able to create download dir, maybe it is already created
            // we will soon figure that out.
        }
        // The name is mApkName plus a millisecond suffix, e.g. a.b.apk-<millis>, so repeated runs
        // write to distinct files.
        mApkFile = new File(downloadDirectory, mApkName + "-"
                + System.currentTimeMillis());
    }

    /**
     * Runs network I/O on the calling thread, so it must not be called on the Android main thread.
     */
    public void install() {
        int latestVersion;
        try {
            latestVersion = getLatestVersion();
        } catch (InstallException e) {
            mCallback.onFailed(e);
            return;
        }

        try {
            int currentVersion = getCurrentVersion();
            // A missing package yields -1, so any remote version of 0 or more starts a download;
            // e.g. installed 3 and remote 4 downloads, while 4 and 4 skips.
            if (currentVersion < latestVersion) {
                doDownload();
                return;
            }
        } catch (InstallException e) {
            mCallback.onFailed(e);
            return;
        } catch (IOException e) {
            // Every I/O error from the download is reported as the shared REASON_DOWNLOAD
            // instance, and the original cause is dropped.
            mCallback.onFailed(InstallException.REASON_DOWNLOAD);
            return;
        }

        mCallback.onSkip();
    }

    /**
     * Registers the receiver before sending the broadcast, so a package-added event from a fast
     * install is not missed. If the file is missing, only a log line is written: no callback
     * fires, and the receiver stays registered until shutdown.
     */
    private void doInstall() {
        final IntentFilter pkgAddedIntentFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: URI, so a filter without this scheme would
        // match none of them.
        pkgAddedIntentFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageInstalledReceiver, pkgAddedIntentFilter);

        // This explicit intent is delivered only to InstallReceiver.
        Intent installerIntent = new Intent(mContext, InstallReceiver.class);

        if (!mApkFile.exists()) {
            MxLog.e("after download, apk did not exist at: " + mApkFile);
        } else {
            installerIntent.putExtra("APK_PATH", mApkFile.toString());
            mContext.sendBroadcast(installerIntent);
        }
    }

    /**
     * Copies the response body to mApkFile in 8 KB chunks, then calls doInstall. Any IOException
     * reaches install() after both streams are closed.
     */
    private void doDownload() throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            URL url = new URL(mApkEndpoint);
            URLConnection connection = url.openConnection();
            is = connection.getInputStream();

            byte[] buffer = new byte[8192];
            int read = -1;
            os = new FileOutputStream(mApkFile);
            // read returns -1 only at end of stream, and each pass writes only the bytes it
            // actually read.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            doInstall();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads only the first line and parses it as an int, so "42" gives 42. An empty file (readLine
     * gives null), surrounding spaces or any non-number all become LATEST_VERSION failures.
     */
    private int getLatestVersion() throws InstallException {
        BufferedReader in = null;

        try {
            URL url;
            try {
                url = new URL(mVersionEndpoint);
                in = new BufferedReader(new InputStreamReader(url.openStream()));
            } catch (IOException e) {
                throw new InstallException(InstallException.Reason.LATEST_VERSION, e);
            }
            String versionString;

            try {
                versionString = in.readLine();
            } catch (IOException e) {
                throw new InstallException(InstallException.Reason.LATEST_VERSION, e);
            }

            int deployedVersion;
            try {
                deployedVersion = Integer.parseInt(versionString);
            } catch (NumberFormatException e) {
                throw new InstallException(InstallException.Reason.LATEST_VERSION, e);
            }
            return deployedVersion;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Returns the installed versionCode, or -1 when mPkg is not installed.
     */
    private int getCurrentVersion() throws InstallException {
        int currentVersion = -1;
        try {
            PackageInfo pi = mPackageManager
                    .getPackageInfo(mPkg, PackageManager.GET_SIGNATURES);
            currentVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currentVersion;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which is expected here because either receiver may already have removed itself.
     */
    public void shutdown() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReceiver);
        } catch (IllegalArgumentException e) {

        }

        try {
            mContext.unregisterReceiver(mPackageInstalledReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            if (downloadId != mDownloadId) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mDownloadId);
            Cursor c = mDownloadManager.query(query);
            // An empty cursor, meaning the download is no longer known, produces no callback.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                if (c.getInt(columnIndex) != DownloadManager.STATUS_SUCCESSFUL) {
                    mCallback.onFailed(InstallException.REASON_DOWNLOAD);
                } else {
                    // Unregisters itself first, so a repeated completion broadcast cannot start a
                    // second install.
                    mContext.unregisterReceiver(this);
                    doInstall();
                }
            }
        }
    };

    private BroadcastReceiver mPackageInstalledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts use package:<name>, so the scheme-specific part is the bare
            // package name.
            final String pkg = intent.getData().getSchemeSpecificPart();
            // Other packages installed in the meantime are ignored, and the receiver stays
            // registered.
            if (pkg.equals(mPkg)) {
                mCallback.onSuccess();
                mContext.unregisterReceiver(mPackageInstalledReceiver);
            }
        }
    };

    /**
     * onSuccess arrives asynchronously from a broadcast, after install() has already returned.
     */
    public interface Callback {
        public void onSuccess();

        public void onSkip();

        public void onFailed(InstallException e);
    }
}
