/*
 * Tests CCDeviceResource.register against the MxServer stub, whose log records each request line
 * with its status. A normal register first gets a 401, later PUTs the device and gets 200, and the
 * server then stores the app version. RegisteredPref is set and the status broadcast is sent.
 * Pointing the URL at a path that does not answer 200 throws CCResourceException and leaves the
 * device unregistered.
 */
package com.velnenor.mx.android.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.RegisteredPref;
import com.velnenor.mx.stub.MxServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCDeviceResourceTest {

    private MxServer mServer;
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
        mApp = Device.app();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void registerFetchesATokenRetriesAndMarksTheDevice() throws Exception {
        CCApplication.getApplication().setUrl(mServer.url());
        new CCDeviceResource(mApp).register();
        List<String> log = mServer.log();
        // Passing the log line as the assertion message shows the actual request when the check
        // fails.
        assertTrue(log.get(0), log.get(0).endsWith(" 401"));
        // The third entry must be the device PUT answered with 200, which comes after the initial
        // 401.
        assertTrue(log.get(2), log.get(2).startsWith("PUT /myxperia/cc/devices/") && log.get(2).endsWith(" 200"));
        assertEquals(CCApplication.getAppVersionCode(),
                mServer.device(DeviceIdPref.getStoredDeviceId(mApp)).getInt("appVersion"));
        assertTrue(new RegisteredPref(mApp).isRegistered());
        boolean updated = false;
        for (Intent sent : shadowOf(CCApplication.getApplication()).getBroadcastIntents()) {
            updated |= "com.velnenor.mx.android.ACTION.UPDAT_STATUS_ACTION".equals(sent.getAction());
        }
        assertTrue(updated);
    }

    @Test
    public void anAnswerOtherThan200Throws() {
        // Appending /elsewhere to the stub URL sends requests to a path the stub does not answer
        // with 200.
        CCApplication.getApplication().setUrl(mServer.url() + "/elsewhere");
        try {
            new CCDeviceResource(mApp).register();
            fail();
        } catch (CCResourceException expected) {
        }
        assertFalse(new RegisteredPref(mApp).isRegistered());
    }
}
