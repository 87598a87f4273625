/*
 * Routes incoming phone numbers to the bridge service, reports the service's status, and keeps
 * pairing data and a phone ID in the "lorrivio_bridge" shared preferences. dispatchCall first
 * queues the call on BridgeService.workerPool, then hands it straight to a running service or
 * tries to start the service with an intent. The pair code, its expiry and the failure count share
 * keys, so newPairCode, getPairCode and recordPairFailure work together: a new code resets the
 * count, and the fifth failure removes the code.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cz.lorrivio.lorrivio_bridge.BridgeService;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import permissions.PermissionChecker;
import platform.ChannelSetup;

// Řízení mostu: předávání hovorů, párovací kód, ID telefonu a stav.
public final class BridgeController {
    /**
     * Single shared instance; the synchronized instance methods lock on it, so calls made through
     * INSTANCE run one at a time.
     */
    public static final BridgeController INSTANCE = new BridgeController();

    public static void dispatchCall(Context context, String phone) {
        Context c = context;

        // The current time serves as the call ID; the same value goes to the queue and to the
        // service, either directly or as the "at" extra.
        long id = System.currentTimeMillis();
        BridgeService.workerPool.queue(phone, id);

        // Most už běží — předej hovor přímo službě.
        BridgeService live = BridgeService.instance;
        // The instance is read into a local first, so the null check and startCall use the same
        // object even if the field changes meanwhile.
        if (BridgeService.running && live != null) {
            live.startCall(phone, id);
            return;
        }

        // Jinak službu spusť; od Androidu 12 jen s oprávněním BLUETOOTH_CONNECT.
        // Z pozadí může start selhat s IllegalStateException, to se jen zaloguje.
        boolean canTrigger = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                PermissionChecker.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // When the service may not be started, the call stays only in the worker queue and a
        // warning is logged.
        if (canTrigger) {
            Intent i = new Intent(c, BridgeService.class);
            i.setAction("cz.lorrivio.bridge.CALL");
            i.putExtra("phone", phone);
            i.putExtra("at", id);
            try {
                ChannelSetup.start(c, i);
            } catch (IllegalStateException ex) {
                Log.w("BridgeService", "most nelze nahodit z pozadí", ex);
            }
        } else {
            Log.w("BridgeService", "volá " + phone + ", ale most nemá oprávnění ke spuštění");
        }
    }

    // Stav mostu pro MainActivity.
    public static Map buildStatus() {
        return MapsKt.mapOf(new Pair[] {
            new Pair("running", BridgeService.running),
            new Pair("device", BridgeService.statusText),
            new Pair("last_call", BridgeService.currentPhone),
            new Pair("last_call_at", BridgeService.callTimeMillis)
        });
    }

    // Předá aktuální stav mostu posluchači, pokud je nějaký registrován.
    public static void publishStatus() {
        StatusPublisher publisher = BridgeService.statusPublisher;
        if (publisher != null) {
            publisher.invoke(buildStatus());
        }
    }

    public static String getPairCode(Context context) {
        Context c = context;

        long until = c.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE)
                .getLong("pair_code_until", 0L);

        // A missing expiry reads as 0, so this returns null if no code was ever issued; the code
        // still counts as valid at exactly the stored millisecond.
        if (System.currentTimeMillis() > until) return null;

        return c.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE)
                .getString("pair_code", null);
    }

    /**
     * Makes a new six-digit pair code, valid for five minutes, and clears the failure count.
     */
    public static String newPairCode(Context context) {
        // nextInt(1000000) gives 0 to 999999, zero-padded to six digits, so 4217 becomes "004217";
        // the expiry is now plus 300000 ms.
        String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));
        context.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE).edit()
                .putString("pair_code", code)
                .putLong("pair_code_until", System.currentTimeMillis() + 5 * 60 * 1000L)
                .putInt("pair_code_fails", 0)
                .apply();
        return code;
    }

    /**
     * Returns the stored ID, or creates a random UUID once and stores it; synchronized so
     * concurrent first calls on the same object return the same ID.
     */
    public synchronized String getOrCreatePhoneId(Context c) {
        SharedPreferences p = c.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE);
        String id = p.getString("phone_id", null);
        if (id != null) return id;
        id = UUID.randomUUID().toString();
        p.edit().putString("phone_id", id).apply();
        return id;
    }

    // Počítá neúspěšné párovací pokusy; od pátého zneplatní kód.
    public synchronized void recordPairFailure(Context c) {
        SharedPreferences p = c.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE);

        // The count stays after the code is removed and is reset only by newPairCode, so a sixth
        // failure removes the already removed keys again.
        int fails = p.getInt("pair_code_fails", 0) + 1;
        p.edit().putInt("pair_code_fails", fails).apply();

        if (fails >= 5) {
            c.getSharedPreferences("lorrivio_bridge", Context.MODE_PRIVATE)
                    .edit()
                    .remove("pair_code")
                    .remove("pair_code_until")
                    .apply();
        }
    }
}
