/*
 * Exercises InstallManager's self-update. It fetches a version file and an APK over https, then
 * either skips, fails at a named step, or hands the downloaded file to InstallReceiver by
 * broadcast and waits for the package to be added. The real host cannot be reached, so a
 * class-wide URL stream handler serves https bodies from the HOST map, which each test fills
 * before calling install. The Callback built in manager records skip, success, or the failure
 * reason in mResults, in call order.
 */
package com.velnenor.mx.android.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** What the update host serves, by path; it cannot be reached from here, so the test plays it. */
    private static final Map<String, byte[]> HOST = new HashMap<String, byte[]>();
    /**
     * Path prefix for every HOST key; tests append the package name plus .apk-version.txt or .apk.
     * It contains the same host as the URL set in setUp.
     */
    private static final String FOLDER = "/com.velnenor.cc.update.android/127.0.0.1/";

    private Context mApp;
    private String mPkg;
    private final List<String> mResults = new ArrayList<String>();

    @BeforeClass
    public static void playTheUpdateHost() {
        try {
            // URL.setURLStreamHandlerFactory throws an Error if called a second time in a JVM.
            // Returning null for any protocol other than https leaves the default handlers in
            // place for those protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) {
                            return new URLConnection(url) {
                                @Override
                                public void connect() {
                                }

                                @Override
                                public InputStream getInputStream() throws FileNotFoundException {
                                    // Only the one storage host, and only a path present in HOST,
                                    // yields a body. Any other host or path throws
                                    // FileNotFoundException, as a missing file would.
                                    byte[] body = "s3.amazonaws.com".equals(url.getHost())
                                            ? HOST.get(url.getPath()) : null;
                                    if (body == null) {
                                        throw new FileNotFoundException(url.toString());
                                    }
                                    return new ByteArrayInputStream(body);
                                }
                            };
                        }
                    });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    @Before
    public void setUp() {
        // HOST is static and shared by every test, so it is emptied first; otherwise one test's
        // files would answer another test's lookups.
        HOST.clear();
        mApp = Device.app();
        mPkg = mApp.getPackageName();
        CCApplication.getApplication().setUrl("http://127.0.0.1:8080");
    }

    @Test
    public void upToDateSkipsAndAnUnreadableVersionFails() {
        // Version 1 yields skip, and the text one fails at LATEST_VERSION. An empty HOST fails at
        // the same step, because the version file itself cannot be fetched.
        HOST.put(FOLDER + mPkg + ".apk-version.txt", "1".getBytes(StandardCharsets.UTF_8));
        manager().install();
        HOST.put(FOLDER + mPkg + ".apk-version.txt", "one".getBytes(StandardCharsets.UTF_8));
        manager().install();
        HOST.clear();
        manager().install();
        assertEquals("skip", mResults.get(0));
        assertEquals("failed LATEST_VERSION", mResults.get(1));
        assertEquals("failed LATEST_VERSION", mResults.get(2));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = {0x50, 0x4b, 0x03, 0x04, 1, 2, 3};
        // The trailing newline in the version file must not stop 2 from being read as a newer
        // version.
        HOST.put(FOLDER + mPkg + ".apk-version.txt", "2\n".getBytes(StandardCharsets.UTF_8));
        HOST.put(FOLDER + mPkg + ".apk", apk);
        InstallManager manager = manager();
        manager.install();

        // The first recorded broadcast targets InstallReceiver, and the file named by APK_PATH
        // holds exactly the bytes the host served.
        Intent handOver = shadowOf(CCApplication.getApplication()).getBroadcastIntents().get(0);
        assertEquals(InstallReceiver.class.getName(), handOver.getComponent().getClassName());
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(handOver.getStringExtra("APK_PATH"))));
        new InstallReceiver().onReceive(mApp, handOver);

        // A PACKAGE_ADDED broadcast for this package completes the install, and success is
        // reported once the looper idles.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + mPkg));
        mApp.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", mResults.get(0));

        // After shutdown, the same broadcast adds no result, so the manager no longer reacts to
        // it.
        manager.shutdown();
        mApp.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mResults.size());
    }

    @Test
    public void failedDownloadIsReported() {
        // The version file is served but no .apk is, so the download fails and nothing is
        // broadcast to the installer.
        HOST.put(FOLDER + mPkg + ".apk-version.txt", "2".getBytes(StandardCharsets.UTF_8));
        manager().install();
        assertEquals("failed DOWNLOAD", mResults.get(0));
        assertTrue(shadowOf(CCApplication.getApplication()).getBroadcastIntents().isEmpty());
    }

    private InstallManager manager() {
        return new InstallManager(mApp, mPkg, new InstallManager.Callback() {
            @Override
            public void onSuccess() {
                mResults.add("success");
            }

            @Override
            public void onSkip() {
                mResults.add("skip");
            }

            @Override
            public void onFailed(InstallException e) {
                // The greedy pattern drops everything up to the last "reason: ", leaving only the
                // step name, for example "failed DOWNLOAD".
                mResults.add("failed " + e.getMessage().replaceAll(".*reason: ", ""));
            }
        });
    }
}
