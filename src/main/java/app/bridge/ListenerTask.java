/*
 * Runs one blocking loop on the calling thread, chosen by kind: 0 accepts Bluetooth RFCOMM
 * connections, 1 accepts TCP connections on port 47820, and any other value answers UDP discovery
 * on port 47821. Each loop runs while service.acceptStarted is true, stores its open socket in a
 * service field, and nulls that field after closing it in finally. An exception raised while still
 * started is logged and followed by a pause before the socket is reopened. Once acceptStarted is
 * false, the loop exits quietly.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.util.Log;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

import threads.ComponentUtils;

public final class ListenerTask implements Function0 {

	public final int kind;
	public final BridgeService service;

	public ListenerTask(BridgeService service, int kind) {
		this.kind = kind;
		this.service = service;
	}

	@Override
	public final Object invoke() {
		try {
			BridgeService service = this.service;
			switch (this.kind) {
				case 0:
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					while (service.acceptStarted) {
						// With no adapter or with Bluetooth off, the loop polls every 4 seconds
						// instead of failing.
						if (adapter != null && adapter.isEnabled()) {
							try {
								BluetoothServerSocket server = service.rfcommServer = adapter.listenUsingRfcommWithServiceRecord("LorriVio KDS Most", PairingSecurity.APP_UUID);
								if (service.bridgeHub.links.isEmpty()) {
									service.updateNotification("Čeká na displej");
								}
								while (service.acceptStarted) {
									// Each Bluetooth client is handed to service.handleClient on
									// this thread, so the next accept waits until that call
									// returns.
									BluetoothSocket socket = server.accept();
									if (socket == null) continue;
									service.handleClient(socket);
								}
							}
							catch (Exception e) {
								if (service.acceptStarted) {
									Log.w("BridgeService", "naslouchání selhalo, zkusíme znovu", e);
									// A SecurityException waits 30 seconds before the retry, and
									// other errors wait 2 seconds.
									Thread.sleep(e instanceof SecurityException ? 30000L : 2000L);
								}
							}
							finally {
								try {
									if (service.rfcommServer != null) {
										service.rfcommServer.close();
									}
								}
								catch (Throwable ignored) {
								}
								service.rfcommServer = null;
							}
							// After a failure, the outer loop checks again whether Bluetooth is
							// enabled before listening again.
							continue;
						}
						if (service.bridgeHub.links.isEmpty()) {
							service.updateNotification("Čeká na displej přes Wi-Fi (Bluetooth je vypnutý)");
						}
						Thread.sleep(4000L);
					}
					return Unit.INSTANCE;
				case 1:
					while (service.acceptStarted) {
						try {
							// The socket is created unbound so that SO_REUSEADDR is set before
							// bind, letting a restarted listener take the port while old
							// connections linger.
							ServerSocket socket = service.tcpServer = new ServerSocket();
							socket.setReuseAddress(true);
							socket.bind(new InetSocketAddress(47820));
							while (service.acceptStarted) {
								Socket sock = socket.accept();
								if (sock == null) continue;
								// Each Wi-Fi client runs on its own thread, so a slow handshake
								// does not block further accepts.
								ComponentUtils.startThread("bridge-lan-client", new LanClientTask(sock, service));
							}
						}
						catch (Exception e) {
							if (service.acceptStarted) {
								Log.w("BridgeService", "naslouchání v síti selhalo, zkusíme znovu", e);
								Thread.sleep(5000L);
							}
						}
						finally {
							try {
								if (service.tcpServer != null) {
									service.tcpServer.close();
								}
							}
							catch (Throwable ignored) {
							}
							service.tcpServer = null;
						}
					}
					return Unit.INSTANCE;
				default:
					while (service.acceptStarted) {
						try {
							DatagramSocket socket = service.udpSocket = new DatagramSocket(null);
							socket.setReuseAddress(true);
							socket.setBroadcast(true);
							socket.bind(new InetSocketAddress(47821));
							// The 2048-byte buffer is reused for every packet, and a longer
							// datagram is truncated to that size before parsing.
							byte[] data = new byte[2048];
							while (service.acceptStarted) {
								DatagramPacket packet = new DatagramPacket(data, data.length);
								socket.receive(packet);
								Object parsed;
								try {
									parsed = new JSONObject(new String(packet.getData(), 0, packet.getLength(), Charsets.UTF_8));
								}
								catch (Throwable e) {
									parsed = new Result.Failure(e);
								}
								JSONObject msg = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
								if (msg != null && Intrinsics.areEqual(msg.optString("type"), "discover") && Intrinsics.areEqual(msg.optString("svc"), "lorrivio-most")) {
									String phoneId = BridgeController.INSTANCE.getOrCreatePhoneId(service);
									String requestedId = msg.optString("id");
									// A discover naming a different phone id is ignored, while an
									// empty id asks every phone to answer.
									if (requestedId.length() > 0 && !requestedId.equals(phoneId)) continue;
									JSONObject reply = new JSONObject()
										.put("type", "here")
										.put("svc", "lorrivio-most")
										.put("v", 2)
										.put("id", phoneId)
										.put("name", service.getDeviceName())
										.put("port", 47820);
									SharedPreferences sharedPreferences = service.getSharedPreferences("lorrivio_bridge", 0);
									String pairSecret = "";
									String stored = sharedPreferences.getString("pair_secret", "");
									if (stored != null) {
										pairSecret = stored;
									}
									// paired is true only when a non-empty pair secret is stored;
									// the secret itself is not included.
									byte[] response = reply
										.put("paired", pairSecret.length() > 0)
										.toString().getBytes(Charsets.UTF_8);
									// The reply goes straight back to the sender's address and
									// port, not to broadcast.
									socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
								}
							}
						}
						catch (Exception e) {
							if (service.acceptStarted) {
								Log.w("BridgeService", "hledání v síti selhalo, zkusíme znovu", e);
								Thread.sleep(5000L);
							}
						}
						finally {
							try {
								if (service.udpSocket != null) {
									service.udpSocket.close();
								}
							}
							catch (Throwable ignored) {
							}
							service.udpSocket = null;
						}
					}
					return Unit.INSTANCE;
			}
		}
		catch (Throwable thrown) {
			// Rethrows checked exceptions, such as InterruptedException from sleep, unchanged
			// although invoke() declares none.
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
