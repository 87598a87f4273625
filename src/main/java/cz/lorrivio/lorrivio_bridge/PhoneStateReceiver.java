/*
 * On a PHONE_STATE broadcast in the RINGING state, takes the incoming number and keeps only its
 * digits and '+' signs. Cleaned numbers shorter than 6 characters are dropped. A number repeated
 * inside the window set by the static lastNumber and lastCallTime is ignored. When a pairing
 * secret is stored, the number goes to BridgeController.dispatchCall; otherwise it is only logged.
 */
package cz.lorrivio.lorrivio_bridge;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.bridge.BridgeController;

/**
 * Zachyti prichozi hovor a preda ho mostu.
 * Dedupe: drzime si posledni cislo a cas, stejne cislo do 20 s se ignoruje.
 */
public final class PhoneStateReceiver extends BroadcastReceiver {
    public static volatile String lastNumber;
    /**
     * Static, because each broadcast may get a new receiver instance; volatile, because they are
     * read and written without a lock.
     */
    public static volatile long lastCallTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.PHONE_STATE") ||
            !Intrinsics.areEqual(intent.getStringExtra("state"), TelephonyManager.EXTRA_STATE_RINGING)) { return;
		}
		String str = intent.getStringExtra("incoming_number");
		if (str == null) { return;  }
		// Keeps only digits and '+' signs in their original order, for example "+1 (555) 010-99"
		// becomes "+155501099".
		StringBuilder sb2 = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char charAt = str.charAt(i);
			i++;
			if (Character.isDigit(charAt)) {
				sb2.append(charAt);
			}
			else {
				if (charAt != '+') {
					continue;
				}
				sb2.append(charAt);
			}
		}
		String string = sb2.toString();
		String string2 = null;
		// The length is counted after cleaning, so "12-34" becomes "1234" and is dropped.
		if (string.length() >= 6) {
			string2 = string;
		}
		if (string2 == null) { return; }
		long currentTimeMillis = System.currentTimeMillis();
		// A duplicate returns before lastCallTime is updated, so the window runs from the first
		// accepted ring, and repeats within it never extend it.
		if (string2.equals(lastNumber) && currentTimeMillis - lastCallTime < 20000) {
			return; //duplicate
		}
		// Recorded before the pairing check, so a ring while unpaired still suppresses the same
		// number for the next 20 s.
		lastNumber = string2;
		lastCallTime = currentTimeMillis;
		SharedPreferences sharedPrefs = context.getSharedPreferences("lorrivio_bridge",0);
		String f = sharedPrefs.getString("pair_secret", "");
		if (f == null) {
			f = "";
		}
		if (f.length() <= 0) {
			Log.i("PhoneStateReceiver", "vol\u00e1 " + string2 + ", ale most nen\u00ed sp\u00e1rovan\u00fd"); return;
		}
		if (BridgeService.running) {
			BridgeController.dispatchCall(context, string2);
		}
		else {
			BridgeController.dispatchCall(context, string2);
		}
    }
}
