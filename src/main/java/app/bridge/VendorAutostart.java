/*
 * Looks up the maker-specific settings screens where the user can allow this app to start on its
 * own, and separately opens this app's detail page in system settings. A static map keyed by
 * lowercase maker or brand name holds lists of candidate ComponentNames. findAutostartComponents
 * returns the list for the first of Build.MANUFACTURER and Build.BRAND that has an entry, and it
 * leaves trying each candidate to the caller. openAppSettings hands its intent to
 * ComponentUtils.startIfResolvable and returns that call's boolean unchanged.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import util.ComponentUtils;

/**
 * Komponenty systémových obrazovek s nastavením Autostartu podle výrobce zařízení. Třídy komponent
 * se liší podle ROMu, proto má každý výrobce seznam možností.
 */
public abstract class VendorAutostart {

    /** Klíč: výrobce nebo značka zařízení malými písmeny; hodnota: seznam kandidátních komponent. */
    public static final Object vendorAutostartMap = MapsKt.mapOf(new Pair[]{
            new Pair<>("xiaomi", CollectionsKt.listOf(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))),
            new Pair<>("redmi", CollectionsKt.listOf(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))),
            new Pair<>("poco", CollectionsKt.listOf(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))),
            new Pair<>("huawei", CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")})),
            new Pair<>("honor", CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")})),
            new Pair<>("oppo", colorOsAutostartComponents()),
            new Pair<>("realme", colorOsAutostartComponents()),
            new Pair<>("oneplus", colorOsAutostartComponents()),
            new Pair<>("vivo", CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")})),
            new Pair<>("iqoo", CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")})),
            new Pair<>("lenovo", CollectionsKt.listOf(new ComponentName("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity"))),
            new Pair<>("asus", CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"), new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")}))
    });

    /** Detail této aplikace v systémovém nastavení. */
    public static boolean openAppSettings(Context ctx) {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI built from this context's
        // package name targets this app's own detail page rather than an app list.
        return ComponentUtils.startIfResolvable(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName())));
    }


    /**
     * The map initialiser calls this once per key that uses it, so those keys hold equal but
     * separate lists, each with three candidates in a fixed order.
     */
    public static List colorOsAutostartComponents() {
        return CollectionsKt.listOf(new ComponentName[]{
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        });
    }

    public static List findAutostartComponents() {
        // MANUFACTURER is checked before BRAND, so a match on the manufacturer wins even if the
        // brand has its own entry.
        List candidates = CollectionsKt.listOf(new String[]{Build.MANUFACTURER, Build.BRAND});
        ArrayList<String> lowerCandidates = new ArrayList<>(candidates.size());
        for (String candidate : (List<String>) candidates) {
            // A null build field becomes empty, which matches no key, so that candidate is passed
            // over.
            if (candidate == null) {
                candidate = "";
            }
            lowerCandidates.add(candidate.toLowerCase(Locale.ROOT));
        }
        int size = lowerCandidates.size();
        int index = 0;
        while (index < size) {
            String vendor = lowerCandidates.get(index);
            index++;
            // Example: if the lowercased manufacturer has no key but the lowercased brand does,
            // the first pass gets null here and the second returns the brand's list.
            List components = (List) ((Map) vendorAutostartMap).get(vendor);
            if (components != null) {
                return components;
            }
        }
        // Null means neither name has an entry, so there is no maker-specific screen to try.
        return null;
    }
}
