/*
 * Wraps one connected display so callers can send JSON over whichever transport it arrived on, and
 * the constructor decides what the shared fields hold. For Bluetooth, channel is the socket's
 * output stream and sender is a bare lock object used by sendLine. For Wi-Fi, channel is the
 * session key bytes and sender is a LanSender used by sendBox. close uses kind to cast socket back
 * to its concrete type.
 */
package app.bridge;

import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.Socket;

import kotlin.Result;
import kotlin.Unit;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Spojení s jedním displejem. Přes Bluetooth jdou řádky JSON přímo do proudu,
 * přes Wi-Fi jde každá zpráva zašifrovaná klíčem relace v poli "box".
 */
public final class BridgeLink {
    // 0 = Bluetooth, 1 = Wi-Fi
    public final int kind;

	public final Closeable socket;
	public final String name;
	public final Object channel;
	public final Object sender;

	public BridgeLink(BluetoothSocket socket, String name) {
		try {
			this.kind = 0;
			this.socket = socket;
			this.name = name;
			this.channel = socket.getOutputStream();
			this.sender = new Object();
		}
		catch (Throwable thrown) {
			// sneakyThrow lets the IOException from getOutputStream escape even though the
			// constructor declares no checked exception.
			throw sneakyThrow(thrown);
		}
	}

	public boolean sendLine(JSONObject msg) {
		boolean sent;
		// Holding sender keeps whole lines from interleaving when several threads send, and a
		// write or flush failure yields false instead of an exception.
		synchronized (sender) {
			Object result;
			try {
				OutputStream out = (OutputStream) channel;
				out.write((msg.toString() + "\n").getBytes(Charsets.UTF_8));
				((OutputStream) channel).flush();
				result = Unit.INSTANCE;
			}
			catch (Throwable e) {
				result = new Result.Failure(e);
			}
			sent = !(result instanceof Result.Failure);
		}
		return sent;
	}

	public boolean sendBox(JSONObject msg) {
		Object result;
		try {
			LanSender lanSender = (LanSender) sender;
			// The JSON text is encrypted with the key held in channel and sent as the single field
			// box; any failure returns false.
			JSONObject boxed = new JSONObject().put("box", PairingCrypto.encryptMessage((byte[]) channel, msg.toString()));
			lanSender.invoke(boxed);
			result = Unit.INSTANCE;
		}
		catch (Throwable e) {
			result = new Result.Failure(e);
		}
		return !(result instanceof Result.Failure);
	}

	public String getName() {
		return name;
	}

	public void close() {
		// Errors while closing are swallowed, so close can be called on a link that is already
		// broken.
		switch (kind) {
			case 0:
				try {
					((BluetoothSocket) socket).close();
				}
				catch (Throwable ignored) {
				}
				return;
			default:
				try {
					((Socket) socket).close();
				}
				catch (Throwable ignored) {
				}
		}
	}

    /** Konstruktor připojení na síť – po úspěšném ověřovacím kódu. */
    public BridgeLink(Socket socket, String name, byte[] cipher, LanSender sender) {
        this.kind = 1;
        this.socket = socket;
        this.name = name;
        this.channel = cipher;
        this.sender = sender;
    }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
