/*
 * Serves one accepted TCP connection from a display, reading newline-delimited JSON until the peer
 * closes, a check fails or an I/O error occurs. It first sends a hello carrying a fresh challenge
 * and an ephemeral EC public key. A pair message proves a pairing code and receives a long-term
 * pair secret, and an auth message proves that secret to open an encrypted session registered as a
 * BridgeLink. Once a link exists, boxed messages are decrypted with its key and pings are
 * answered. Every write goes through writeJsonLine with one lock, which is shared with the link's
 * LanSender.
 */
package app.bridge;

import android.util.Log;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class LanClientTask implements Function0 {

	public final Socket socket;
	public final BridgeService service;

	public LanClientTask(Socket socket, BridgeService service) {
		this.socket = socket;
		this.service = service;
	}

	@Override
	public final Object invoke() {
		Socket socket = this.socket;
		BridgeService service = this.service;
		// The remote IP becomes the default display name, with a fixed fallback when the socket
		// reports no address.
		String name = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
		if (name == null) {
			name = "displej";
		}
		BridgeLink link = null;
		try {
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			Object lock = new Object();
			// The challenge and key pair are made per connection, so both the pairing key and the
			// session key below depend on this connection's hello.
			String challenge = PairingSecurity.newSessionId();
			KeyPair ecKeyPair = PairingCrypto.generateKeyPair();
			BridgeService.writeJsonLine(lock, out,
				new JSONObject()
					.put("type", "hello")
					.put("version", 2)
					.put("challenge", challenge)
					.put("id", BridgeController.INSTANCE.getOrCreatePhoneId(service))
					.put("ecdh", PairingCrypto.encodePublicKey((ECPublicKey) ecKeyPair.getPublic())));
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				Object parsed;
				try {
					parsed = new JSONObject(line);
				}
				catch (Throwable e) {
					parsed = new Result.Failure(e);
				}
				// Lines that are not valid JSON are skipped instead of ending the connection.
				JSONObject msg = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
				if (msg == null) {
					continue;
				}
				// Boxed messages are decrypted only after auth; before that the type is read from
				// the outer object. A box that fails to decrypt or parse ends the connection.
				if (link != null && msg.has("box")) {
					Object decrypted;
					try {
						decrypted = new JSONObject(PairingCrypto.decryptMessage((byte[]) link.channel, msg.optString("box")));
					}
					catch (Throwable e) {
						decrypted = new Result.Failure(e);
					}
					JSONObject inner = (JSONObject) (decrypted instanceof Result.Failure ? null : decrypted);
					if (inner == null) {
						break;
					}
					if (Intrinsics.areEqual(inner.optString("type"), "ping")) {
						link.sendBox(new JSONObject().put("type", "pong"));
					}
				}
				else if (Intrinsics.areEqual(msg.optString("type"), "pair")) {
					// A missing expiry reads as 0, so with no stored pair_code_until the code
					// counts as expired and pairing is refused.
					boolean expired = System.currentTimeMillis() > service.getSharedPreferences("lorrivio_bridge", 0).getLong("pair_code_until", 0L);
					String pairCode = expired ? null : service.getSharedPreferences("lorrivio_bridge", 0).getString("pair_code", null);
					Object derived;
					try {
						// The pairing key comes from two HMAC-SHA256 steps over the ECDH shared
						// secret: the first uses the challenge bytes, and the second uses that
						// result with the label.
						byte[] shared = PairingCrypto.deriveSharedSecret(ecKeyPair, msg.optString("ecdh"));
						byte[] challengeBytes = challenge.getBytes(Charsets.UTF_8);
						byte[] label = "lorrivio-most pair".getBytes(Charsets.UTF_8);
						byte[] prk = PairingCrypto.hmacSha256(challengeBytes, shared);
						// popisek s připojeným bajtem 0x01
						byte[] info = Arrays.copyOf(label, label.length + 1);
						info[label.length] = 1;
						derived = PairingCrypto.hmacSha256(prk, info);
					}
					catch (Throwable e) {
						derived = new Result.Failure(e);
					}
					// A bad or missing ecdh field leaves pairKey null, which fails the check below
					// in the same way as a wrong code.
					byte[] pairKey = (byte[]) (derived instanceof Result.Failure ? null : derived);
					// MessageDigest.isEqual compares the proof without stopping at the first
					// differing byte.
					if (pairCode != null && pairKey != null && MessageDigest.isEqual(msg.optString("proof").getBytes(Charsets.UTF_8), PairingCrypto.derivePairCode(pairKey, pairCode).getBytes(Charsets.UTF_8))) {
						// On success a new pair secret replaces any old one and the code is
						// removed so it cannot be reused. The secret is sent encrypted under
						// pairKey, and the connection stays open for auth.
						String secret = PairingSecurity.newPairSecret();
						service.getSharedPreferences("lorrivio_bridge", 0).edit()
							.putString("pair_secret", secret).apply();
						service.getSharedPreferences("lorrivio_bridge", 0).edit()
							.remove("pair_code")
							.remove("pair_code_until")
							.apply();
						BridgeService.writeJsonLine(lock, out,
							new JSONObject()
								.put("type", "paired")
								.put("box", PairingCrypto.encryptMessage(pairKey, secret)));
						Log.i("BridgeService", "displej " + msg.optString("name") + " sp\u00e1rov\u00e1n p\u0159es Wi-Fi");
					}
					else {
						// A failure is counted only while a code was active, and the connection
						// closes after the error reply.
						if (pairCode != null) {
							BridgeController.INSTANCE.recordPairFailure(service);
						}
						BridgeService.writeJsonLine(lock, out,
							new JSONObject()
								.put("type", "error")
								.put("message", "Neplatný nebo prošlý kód"));
						break;
					}
				}
				else if (Intrinsics.areEqual(msg.optString("type"), "auth")) {
					// An empty stored secret means no pairing has happened, so the length check
					// below rejects auth.
					String secret = ((service.getSharedPreferences("lorrivio_bridge", 0).getString("pair_secret", "") == null) ? "" : service.getSharedPreferences("lorrivio_bridge", 0).getString("pair_secret", ""));
					String nonce = msg.optString("nonce");
					if (secret.length() > 0 && nonce.length() > 0 && MessageDigest.isEqual(msg.optString("proof").getBytes(Charsets.UTF_8), PairingSecurity.computeProof(secret, challenge).getBytes(Charsets.UTF_8))) {
						// The session key is derived from the secret, this connection's challenge
						// and the client's nonce.
						byte[] key = PairingCrypto.deriveSessionKey(secret, challenge, nonce);
						// display names the link and falls back to the remote address. name may be
						// replaced by the client's name field and is shown in the status and
						// notification.
						String display = msg.optString("display").length() == 0 ? name : msg.optString("display");
						name = msg.optString("name").length() == 0 ? name : msg.optString("name");
						BridgeService.writeJsonLine(lock, out,
							new JSONObject()
								.put("type", "auth_ok")
								.put("box", PairingCrypto.encryptMessage(key, "ok")));
						// auth_ok is written before the link joins the hub, so no other sender can
						// reach the display ahead of it.
						link = new BridgeLink(socket, display, key, new LanSender(lock, out));
						service.bridgeHub.addLink(link);
						BridgeService.statusText = name;
						BridgeController.publishStatus();
						service.updateNotification("Připojeno přes Wi-Fi: " + name);
					}
					else {
						BridgeService.writeJsonLine(lock, out,
							new JSONObject()
								.put("type", "error")
								.put("message", "Neplatné párování"));
						break;
					}
				}
			}
		}
		catch (Exception e) {
			Log.i("BridgeService", "spojení s " + name + " přes Wi-Fi skončilo: " + e.getMessage());
		}
		finally {
			// Cleanup runs on every exit, and the waiting status is restored only when no link
			// remains in the hub.
			if (link != null) {
				service.bridgeHub.removeLink(link);
			}
			try {
				socket.close();
			}
			catch (Throwable ignored) {
			}
			if (service.bridgeHub.links.isEmpty()) {
				BridgeService.statusText = null;
				BridgeController.publishStatus();
				service.updateNotification("Čeká na displej");
			}
		}
		return Unit.INSTANCE;
	}
}
