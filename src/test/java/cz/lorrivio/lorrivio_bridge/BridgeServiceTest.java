package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    @Test
    public void startPutsTheBridgeInTheForeground() {
        Intent start = new Intent().setAction("cz.lorrivio.bridge.START");
        ServiceController<BridgeService> controller = Robolectric.buildService(BridgeService.class, start).create().startCommand(0, 1);
        try {
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertEquals("lorrivio_bridge", notification.getChannelId());
            assertEquals(R.mipmap.ic_launcher_foreground, notification.getSmallIcon().getResId());
            assertTrue(BridgeService.running);
        } finally {
            controller.destroy();
        }
    }
}
