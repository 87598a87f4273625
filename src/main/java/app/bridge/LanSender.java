package app.bridge;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Writes each message as one JSON line under the connection's lock, sharing ordering with the
 * handshake writes in LanClientTask.
 */
public final class LanSender
    extends a2.g_2
    implements z1.l_2 {

    public final OutputStream stream;
    public final Object lock;

    public LanSender(Object lock, OutputStream stream) {
        super(1, a2.h_2.class, "send", "handleLanClient$lambda$0$send(Ljava/lang/Object;Ljava/io/OutputStream;Lorg/json/JSONObject;)V", 0);
        this.lock = lock;
        this.stream = stream;
    }

	@Override
	public final Object j(Object arg) {
		JSONObject json = (JSONObject) arg;
		BridgeService.writeJsonLine(this.lock, this.stream, json);
		return n1.g_2.a;
	}
}
