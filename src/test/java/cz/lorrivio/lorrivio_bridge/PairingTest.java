package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.bridge.BridgeController;
import app.bridge.PairingCrypto;
import app.bridge.PairingSecurity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> controller;
    private BridgeService service;

    @Before
    public void unpaired() {
        Displays.prefs().edit().clear().commit();
    }

    private void bridgeUp() {
        controller = Displays.startService(new Intent().setAction("cz.lorrivio.bridge.START"));
        service = controller.get();
    }

    @After
    public void stopBridge() {
        if (controller != null) controller.destroy();
    }

    private String notificationText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        return shown.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void bluetoothDisplayPairsAuthenticatesAndLeaves() throws Exception {
        bridgeUp();
        Displays.Display display = Displays.bluetooth(service);
        assertEquals(1, display.hello.getInt("version"));
        String code = BridgeController.newPairCode(app);

        display.send(new JSONObject().put("type", "pair").put("code", code + "0"));
        assertEquals("error", display.read().getString("type"));
        assertEquals(1, Displays.prefs().getInt("pair_code_fails", 0));
        display.send(new JSONObject().put("type", "pair").put("code", code));
        JSONObject paired = display.read();
        assertEquals("paired", paired.getString("type"));
        assertEquals(Displays.prefs().getString("pair_secret", null), paired.getString("secret"));
        assertNull(BridgeController.getPairCode(app));

        assertEquals("error", display.auth("not the secret").getString("type"));
        display.out.write("no json\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("auth_ok", display.auth(paired.getString("secret")).getString("type"));
        Displays.await(() -> notificationText().startsWith("Připojeno: "));
        assertEquals(1, service.bridgeHub.links.size());
        display.send(new JSONObject().put("type", "ping"));
        assertEquals("pong", display.read().getString("type"));

        display.out.close();
        Displays.await(() -> "Čeká na displej".equals(notificationText()));
        assertTrue(service.bridgeHub.links.isEmpty());
        assertNull(BridgeService.statusText);
    }

    private JSONObject pairOverWifi(KeyPair mine, Displays.Display display, String code) throws Exception {
        String challenge = display.hello.getString("challenge");
        byte[] shared = PairingCrypto.deriveSharedSecret(mine, display.hello.getString("ecdh"));
        byte[] prk = PairingCrypto.hmacSha256(challenge.getBytes(StandardCharsets.UTF_8), shared);
        byte[] pairKey = PairingCrypto.hmacSha256(prk, "lorrivio-most pair\u0001".getBytes(StandardCharsets.UTF_8));
        display.key = pairKey;
        display.send(new JSONObject().put("type", "pair").put("name", "KDS")
                .put("ecdh", PairingCrypto.encodePublicKey((ECPublicKey) mine.getPublic()))
                .put("proof", PairingCrypto.derivePairCode(pairKey, code)));
        return display.read();
    }

    @Test
    public void wifiDisplayPairsWithItsEcdhProofAndTalksInBoxes() throws Exception {
        bridgeUp();
        KeyPair mine = PairingCrypto.generateKeyPair();
        BridgeController.newPairCode(app);
        for (int attempt = 1; attempt <= 5; attempt++) {
            Displays.Display wrong = Displays.wifi();
            assertEquals("error", pairOverWifi(mine, wrong, "000000x").getString("type"));
            assertNull(wrong.read());
            assertEquals(attempt, Displays.prefs().getInt("pair_code_fails", 0));
        }
        assertNull(BridgeController.getPairCode(app));

        String code = BridgeController.newPairCode(app);
        Displays.Display display = Displays.wifi();
        assertEquals(2, display.hello.getInt("version"));
        assertEquals(BridgeController.INSTANCE.getOrCreatePhoneId(app), display.hello.getString("id"));
        JSONObject paired = pairOverWifi(mine, display, code);
        assertEquals("paired", paired.getString("type"));
        String secret = PairingCrypto.decryptMessage(display.key, paired.getString("box"));
        assertEquals(Displays.prefs().getString("pair_secret", null), secret);
        assertNull(BridgeController.getPairCode(app));

        JSONObject ok = display.auth(secret);
        assertEquals("ok", PairingCrypto.decryptMessage(display.key, ok.getString("box")));
        Displays.await(() -> service.bridgeHub.links.size() == 1);
        display.send(new JSONObject().put("box", PairingCrypto.encryptMessage(display.key, "{\"type\":\"ping\"}")));
        assertEquals("pong", display.readBox().getString("type"));

        Displays.Display noNonce = Displays.wifi();
        noNonce.send(new JSONObject().put("type", "auth").put("nonce", "")
                .put("proof", PairingSecurity.computeProof(secret, noNonce.hello.getString("challenge"))));
        assertEquals("error", noNonce.read().getString("type"));
    }

    @Test
    public void discoveryAnswersOnlyForThisPhone() throws Exception {
        bridgeUp();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            JSONObject here = null;
            for (int attempt = 0; here == null && attempt < 50; attempt++) {
                here = discover(socket, new JSONObject().put("type", "discover").put("svc", "lorrivio-most"));
            }
            assertEquals("here", here.getString("type"));
            assertEquals(BridgeController.INSTANCE.getOrCreatePhoneId(app), here.getString("id"));
            assertEquals(47820, here.getInt("port"));
            assertFalse(here.getBoolean("paired"));
            assertNull(discover(socket, new JSONObject().put("type", "discover").put("svc", "lorrivio-most").put("id", "another-phone")));
        }
    }

    private JSONObject discover(DatagramSocket socket, JSONObject query) throws Exception {
        byte[] bytes = query.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 47821));
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException none) {
            return null;
        }
        return new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
    }

    @Test
    public void pairCodeIsNullAfterItsExpiry() {
        Displays.prefs().edit().putString("pair_code", "123456").putLong("pair_code_until", System.currentTimeMillis() + 60000).commit();
        assertEquals("123456", BridgeController.getPairCode(app));
        Displays.prefs().edit().putLong("pair_code_until", System.currentTimeMillis() - 1).commit();
        assertNull(BridgeController.getPairCode(app));
    }

    @Test
    public void pairingCryptoRejectsBadInput() throws Exception {
        byte[] key = new byte[32];
        String box = PairingCrypto.encryptMessage(key, "hi");
        assertEquals("hi", PairingCrypto.decryptMessage(key, " " + box + "\n"));
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.decryptMessage(key, "abc"));
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.decryptMessage(key, "ab!d"));
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.decryptMessage(key, "QUJD"));
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        assertThrows(javax.crypto.AEADBadTagException.class, () -> PairingCrypto.decryptMessage(otherKey, box));

        KeyPair mine = PairingCrypto.generateKeyPair();
        String peer = PairingCrypto.encodePublicKey((ECPublicKey) PairingCrypto.generateKeyPair().getPublic());
        assertEquals(32, PairingCrypto.deriveSharedSecret(mine, peer).length);
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.deriveSharedSecret(mine, peer.substring(1)));
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.deriveSharedSecret(mine, peer.substring(0, 66)));
        assertThrows(IllegalArgumentException.class, () -> PairingCrypto.deriveSharedSecret(mine, "02" + peer.substring(2)));
    }
}
