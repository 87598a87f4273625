/*
 * Robolectric tests of BridgeService: a foreground start, a call sent to both a Wi-Fi and a
 * Bluetooth display, a call that brings up a stopped bridge, and a full stop. Every test starts
 * the service through Displays, and @After destroys it, so its listening ports are released before
 * the next test. @Before stores the shared test secret as pair_secret, so displays can
 * authenticate without pairing.
 */
package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import app.bridge.BridgeController;

import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> controller;

    @Before
    public void paired() {
        Displays.prefs().edit().putString("pair_secret", Displays.SECRET).commit();
        // The static last number is reset, so a number stored by an earlier test cannot carry into
        // this one.
        PhoneStateReceiver.lastNumber = null;
    }

    @After
    public void stopBridge() {
        // The controller is null when a test failed before starting the service.
        if (controller != null) controller.destroy();
    }

    @Test
    public void startPutsTheBridgeInTheForeground() {
        controller = Displays.startService(new Intent().setAction("cz.lorrivio.bridge.START"));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(4711, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("lorrivio_bridge", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher_foreground, notification.getSmallIcon().getResId());
        assertTrue(BridgeService.running);
    }

    @Test
    public void ringingCallReachesEveryAuthenticatedDisplay() throws Exception {
        controller = Displays.startService(new Intent().setAction("cz.lorrivio.bridge.START"));
        Displays.Display wifi = Displays.wifi();
        assertEquals("auth_ok", wifi.auth(Displays.SECRET).getString("type"));
        Displays.Display bluetooth = Displays.bluetooth(controller.get());
        assertEquals("auth_ok", bluetooth.auth(Displays.SECRET).getString("type"));
        // Links join the hub on background threads, so the test polls for two of them instead of
        // asserting at once.
        Displays.await(() -> controller.get().bridgeHub.links.size() == 2);

        // The broadcast carries a formatted number; idling the main looper delivers it to the
        // receiver.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", "RINGING").putExtra("incoming_number", "+420 601 234-567"));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject call = bluetooth.read();
        assertEquals("call", call.getString("type"));
        // Spaces and dashes are stripped: "+420 601 234-567" arrives as "+420601234567".
        assertEquals("+420601234567", call.getString("phone"));
        // Wi-Fi gets the same JSON, but inside a box that is opened with the session key derived
        // during auth.
        assertEquals(call.toString(), wifi.readBox().toString());
        assertEquals("+420601234567", BridgeController.buildStatus().get("last_call"));
    }

    @Test
    public void callToAStoppedBridgeBringsItUpAndRecordsTheCall() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // With the bridge stopped, dispatchCall only starts the service with the CALL action.
        // Robolectric just records that start, so the test builds the service from the recorded
        // intent.
        BridgeController.dispatchCall(app, "+420777000111");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("cz.lorrivio.bridge.CALL", started.getAction());
        controller = Displays.startService(started);
        assertTrue(BridgeService.running);
        // The call is in the status, so a start by CALL records the number as well.
        assertEquals("+420777000111", BridgeController.buildStatus().get("last_call"));
    }

    @Test
    public void stopClosesDisplaysAndListeners() throws Exception {
        controller = Displays.startService(new Intent().setAction("cz.lorrivio.bridge.START"));
        BridgeService service = controller.get();
        Displays.Display wifi = Displays.wifi();
        wifi.auth(Displays.SECRET);
        Displays.Display bluetooth = Displays.bluetooth(service);
        bluetooth.auth(Displays.SECRET);
        // The UDP socket is waited for as well, because it may appear after the links.
        Displays.await(() -> service.bridgeHub.links.size() == 2 && service.udpSocket != null);
        // The listeners are held before STOP, so they can be checked after the service lets go of
        // them.
        ServerSocket tcpServer = service.tcpServer;
        DatagramSocket udpSocket = service.udpSocket;

        // STOP is sent directly with start id 2. Everything below is asserted without waiting, so
        // teardown must be complete when onStartCommand returns.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent().setAction("cz.lorrivio.bridge.STOP"), 0, 2));
        // Null from read means the Wi-Fi connection reached end of stream.
        assertNull(wifi.read());
        assertFalse(bluetooth.bluetoothSocket.isConnected());
        assertTrue(service.bridgeHub.links.isEmpty());
        assertFalse(BridgeService.running);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull(service.multicastLock);
        assertTrue(tcpServer.isClosed() && udpSocket.isClosed());
    }
}
