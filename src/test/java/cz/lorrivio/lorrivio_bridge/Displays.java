package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.PairingCrypto;
import app.bridge.PairingSecurity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: brings the bridge up and plays the displays that talk to it. */
final class Displays {
    static final String SECRET = "0123456789abcdef";
    private static final String EOF = "\u0000eof";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lorrivio_bridge", 0);
    }

    /** Builds BridgeService with the intent and runs its start command, as Android would. */
    static ServiceController<BridgeService> startService(Intent intent) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildService(BridgeService.class, intent).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A display on Wi-Fi: a TCP connection to the bridge on this machine. */
    static Display wifi() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), 47820);
                return new Display(socket.getInputStream(), socket.getOutputStream(), null);
            } catch (ConnectException notYet) {
                if (attempt > 400) throw notYet;
                Thread.sleep(20);
            }
        }
    }

    /** A display on Bluetooth: connects to the service's RFCOMM listener. */
    static Display bluetooth(BridgeService service) throws Exception {
        await(() -> service.rfcommServer != null);
        BluetoothSocket socket = shadowOf(service.rfcommServer)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        return new Display(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), socket);
    }

    /** Reads the bridge's JSON lines on its own thread, so a missing line fails instead of hanging. */
    static final class Display {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final OutputStream out;
        final BluetoothSocket bluetoothSocket;
        final JSONObject hello;
        byte[] key;

        Display(InputStream in, OutputStream out, BluetoothSocket bluetoothSocket) throws Exception {
            this.out = out;
            this.bluetoothSocket = bluetoothSocket;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) lines.add(line);
                } catch (Exception ended) {
                }
                lines.add(EOF);
            });
            reader.setDaemon(true);
            reader.start();
            hello = read();
        }

        /** The next line, or null when the bridge closed the connection. */
        JSONObject read() throws Exception {
            String line = lines.poll(5, TimeUnit.SECONDS);
            assertNotNull("no line from the bridge", line);
            return line.equals(EOF) ? null : new JSONObject(line);
        }

        JSONObject readBox() throws Exception {
            return new JSONObject(PairingCrypto.decryptMessage(key, read().getString("box")));
        }

        void send(JSONObject msg) throws Exception {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Authenticates with the secret; a Wi-Fi display then holds the session key. */
        JSONObject auth(String secret) throws Exception {
            String challenge = hello.getString("challenge");
            send(new JSONObject().put("type", "auth").put("proof", PairingSecurity.computeProof(secret, challenge))
                    .put("nonce", "n1").put("name", "KDS"));
            key = PairingCrypto.deriveSessionKey(secret, challenge, "n1");
            return read();
        }
    }
}
