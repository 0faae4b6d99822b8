/*
 * Tests two pieces that sit outside the main flows: call forwarding through CallForwardService and
 * the AttentionView widget. The forwarding test follows the intent from CallForwardControl into
 * the service. Without a platform phone, the service must log the failure and still release its
 * wake lock.
 */
package com.velnenor.mx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.services.CallForwardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UnusedPartsTest {

    @Test
    public void callForwardingNeedsThePlatformsPhone() {
        Context app = Device.app();
        new CallForwardControl(app).forward("5550100");
        // forward only starts the service with the number as an extra, and Device.run then runs
        // the service with that intent.
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        assertEquals(CallForwardService.class.getName(), intent.getComponent().getClassName());
        assertEquals("5550100", intent.getStringExtra("NUMBER"));
        Device.run(intent);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MX")) {
            // Only this exact message counts.
            logged |= item.msg.equals("could not obtain default phone");
        }
        assertTrue(logged);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("com.velnenor.mx.android.callforwardservice", shadowOf(lock).getTag());
        // The lock is taken with this tag and is not held afterwards, even though forwarding
        // failed.
        assertFalse(lock.isHeld());
    }

    @Test
    public void attentionViewShowsTheGivenResources() {
        AttentionView view = new AttentionView(Device.app(), Robolectric.buildAttributeSet().build());
        // setResources takes the icon drawable, the title and the subtitle ids in that order, and
        // each one is checked against its child view.
        view.setResources(R.drawable.notification_icon, R.string.myxperia_attention,
                R.string.security_warning);
        assertEquals(R.drawable.notification_icon,
                shadowOf(((ImageView) view.findViewById(R.id.icon_image)).getDrawable()).getCreatedFromResId());
        assertEquals(Device.app().getString(R.string.myxperia_attention),
                ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals(Device.app().getString(R.string.security_warning),
                ((TextView) view.findViewById(R.id.sub_text)).getText().toString());
    }
}
