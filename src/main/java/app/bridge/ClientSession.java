/*
 * Runs one accepted Bluetooth connection from handshake to teardown, blocking the calling thread
 * until the stream ends. It sends a hello carrying a fresh challenge, then reads newline-delimited
 * JSON and answers pair, auth and ping messages while ignoring any other type. Pairing with the
 * current code stores a new shared secret. Auth succeeds when the client returns the SHA-256 proof
 * of that secret joined with this connection's challenge; the link then joins the service's hub,
 * and the status and notification name the device. Teardown always drops the link and closes the
 * socket, and it resets status only when no links remain.
 */
package app.bridge;

import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.util.Log;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ClientSession implements Function0 {
    public final BluetoothSocket socket;
    public final String deviceAddress;
    public final BridgeService service;
    public final String deviceLabel;

    public ClientSession(BluetoothSocket socket, String deviceAddress, BridgeService service, String deviceLabel) {
        this.socket = socket;
        this.deviceAddress = deviceAddress;
        this.service = service;
        this.deviceLabel = deviceLabel;
    }

    @Override
    public final Object invoke() {
        // The link is created before the try so the finally block can always pass it to
        // removeLink, whether or not auth ever added it to the hub.
        final BridgeLink chan = new BridgeLink(this.socket, this.deviceAddress);
        boolean authorized = false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            // The challenge is generated once per connection, so a proof computed against one
            // session's challenge does not match another session's.
            String challenge = PairingSecurity.newSessionId();
            JSONObject json = new JSONObject()
                    .put("type", "hello")
                    .put("version", 1)
                    .put("challenge", challenge);
            chan.sendLine(json);
            while (true) {
                // readLine blocks until a full line arrives; null means the remote side closed the
                // stream, which ends the loop normally rather than through an exception.
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Řádek, který není platný JSON, se přeskočí.
                Object parsed;
                try {
                    parsed = new JSONObject(line);
                } catch (Throwable parseError) {
                    parsed = new Result.Failure(parseError);
                }
                // A parse failure is carried as Result.Failure and then turned into null, so the
                // check below drops just that line instead of ending the session.
                if (parsed instanceof Result.Failure) {
                    parsed = null;
                }
                JSONObject msg = (JSONObject) parsed;
                if (msg == null) {
                    continue;
                }
                String type = msg.optString("type");
                if (type == null) {
                    continue;
                }
                if (type.equals("pair")) {
                    String expected = BridgeController.getPairCode(this.service);
                    // The code must be active (non-null) and match exactly; while no code is
                    // active, every pair attempt is rejected.
                    if (expected != null && Intrinsics.areEqual(msg.optString("code"), expected)) {
                        String secret = PairingSecurity.newPairSecret();
                        // Writing the new secret replaces any earlier one, so a device paired
                        // before can no longer produce a matching proof; the pairing code keys are
                        // then removed from the same preferences.
                        this.service.getSharedPreferences("lorrivio_bridge", 0).edit().putString("pair_secret", secret).apply();
                        this.service.getSharedPreferences("lorrivio_bridge", 0).edit().remove("pair_code").remove("pair_code_until").apply();
                        JSONObject paired = new JSONObject().put("type", "paired").put("secret", secret);
                        chan.sendLine(paired);
                        Log.i("BridgeService", this.deviceLabel + " spárován");
                    } else {
                        // Failures are counted only while a code is active; the fifth removes it.
                        if (expected != null) {
                            BridgeController.INSTANCE.recordPairFailure(this.service);
                        }
                        JSONObject err = new JSONObject().put("type", "error").put("message", "Neplatn\u00fd nebo pro\u0161l\u00fd k\u00f3d");
                        chan.sendLine(err);
                    }
                } else if (type.equals("auth")) {
                    SharedPreferences preferences = this.service.getSharedPreferences("lorrivio_bridge", 0);
                    // A missing secret falls back to empty, and the length check below then
                    // rejects auth, so auth cannot succeed before a pairing has stored a secret.
                    String secret2 = "";
                    String str = preferences.getString("pair_secret", "");
                    if (str != null) {
                        secret2 = str;
                    }
                    String expected2 = PairingSecurity.computeProof(secret2, challenge);
                    // Example: with stored secret S and challenge C, the client must send the
                    // lowercase hex SHA-256 of the UTF-8 text S:C, which is 64 characters long.
                    if (secret2.length() > 0 && Intrinsics.areEqual(msg.optString("proof"), expected2)) {
                        JSONObject ok = new JSONObject().put("type", "auth_ok");
                        chan.sendLine(ok);
                        // Only links that passed auth are added to the hub, so only they are
                        // reached when the hub delivers a call.
                        this.service.bridgeHub.addLink(chan);
                        BridgeService.statusText = this.deviceLabel;
                        BridgeController.publishStatus();
                        this.service.updateNotification("Připojeno: " + this.deviceLabel);
                        authorized = true;
                    } else {
                        JSONObject err2 = new JSONObject().put("type", "error").put("message", "Neplatné párování");
                        chan.sendLine(err2);
                    }
                } else if (type.equals("ping")) {
                    JSONObject pong = new JSONObject().put("type", "pong");
                    chan.sendLine(pong);
                }
            }
            // Reached when the stream ended normally; an exception instead goes to the catch
            // below.
            if (!authorized) {
                Log.i("BridgeService", this.deviceLabel + " se neověřil");
            }
        } catch (Exception e) {
            // Any exception from the read loop, I/O or JSON, ends the session and is only logged;
            // the finally block still does the cleanup.
            Log.i("BridgeService", "spojen\u00ed s " + this.deviceLabel + " skon\u010dilo: " + e.getMessage());
        } finally {
            // The link is removed before the emptiness check so that this ending session is not
            // counted as still connected.
            this.service.bridgeHub.removeLink(chan);
            try {
                // Errors on close are swallowed so they cannot skip the status reset below.
                this.socket.close();
            } catch (Throwable ignored) {
            }
            // Only the last session to end resets the status and notification; earlier endings
            // leave the remaining device shown.
            if (((CopyOnWriteArrayList) this.service.bridgeHub.links).isEmpty()) {
                BridgeService.statusText = null;
                BridgeController.publishStatus();
                this.service.updateNotification("\u010cek\u00e1 na displej");
            }
        }
        return Unit.INSTANCE;
    }
}
