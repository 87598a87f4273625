/*
 * Adapts BridgeService.writeJsonLine into a one-argument function that BridgeLink.sendBox calls
 * with a JSON object. invoke writes the object as a line on the connection's stream under the lock
 * created in LanClientTask, so link sends and handshake replies do not interleave.
 */
package app.bridge;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONObject;

public final class LanSender
    extends FunctionReferenceImpl
    implements Function1 {

    public final OutputStream stream;
    public final Object lock;

    public LanSender(Object lock, OutputStream stream) {
        super(1, BridgeService.class, "send", "handleLanClient$lambda$0$send(Ljava/lang/Object;Ljava/io/OutputStream;Lorg/json/JSONObject;)V", 0);
        this.lock = lock;
        this.stream = stream;
    }

	@Override
	public final Object invoke(Object arg) {
		JSONObject json = (JSONObject) arg;
		BridgeService.writeJsonLine(this.lock, this.stream, json);
		return Unit.INSTANCE;
	}
}
