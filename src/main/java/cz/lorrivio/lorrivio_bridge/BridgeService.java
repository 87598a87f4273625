/*
 * Foreground service that carries the bridge. Static volatile fields hold the state other
 * components read: the running flag, the status and the current call. Each instance has a
 * ChannelHub whose links list holds the connected displays. startBridge puts the service in the
 * foreground, sets running, takes a Wi-Fi multicast lock and starts the listener threads.
 * stopBridge closes every link, socket and lock. onStartCommand sends CALL, STOP and every other
 * action to these methods, and startCall records a call and hands it to the hub's dispatcher.
 */
package cz.lorrivio.lorrivio_bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import app.bridge.BridgeController;
import app.bridge.BridgeLink;
import app.bridge.CallbackTask;
import app.bridge.ClientSession;
import app.bridge.CurrentTimeMillisFunction;
import app.bridge.DispatchFunction;
import app.bridge.ListenerTask;
import app.bridge.NotificationHelper;
import app.bridge.StatusPublisher;

import workers.WorkerPool;

import platform.ChannelSetup;

import channels.ChannelHub;


import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Result;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import results.ResultUtils;

import threads.ComponentUtils;

import org.json.JSONObject;

/**
 * Most. Bezi jako foreground service a posila hovory displejum
 * pres Bluetooth RFCOMM a pres LAN (TCP + discovery).
 */
public final class BridgeService extends Service {
    /**
     * Set only after startForeground succeeds in startBridge and cleared by stopBridge; while it
     * is true, repeated starts return early and start no second set of LAN listener threads.
     */
    public static volatile boolean running;
    public static volatile String statusText;
    public static volatile String currentPhone;
    public static volatile long callTimeMillis;
    public static volatile StatusPublisher statusPublisher;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to the instance being
     * destroyed.
     */
    public static volatile BridgeService instance;
    /**
     * One static pool shared by every hub this class creates, so calls recorded in it outlive a
     * single service instance.
     */
    public static final WorkerPool workerPool = new WorkerPool(21);
    public BluetoothServerSocket rfcommServer;
    /**
     * Guards the Bluetooth accept thread separately from running; stopBridge resets it so the next
     * start launches a new one.
     */
    public boolean acceptStarted;
    public ServerSocket tcpServer;
    public DatagramSocket udpSocket;
    public WifiManager.MulticastLock multicastLock;
    public final ChannelHub bridgeHub;
    /**
     * Remembered so that startBridge, and any later foreground start, shows the last text passed
     * to updateNotification.
     */
    public String notificationText;

    /**
     * Wires the hub to the shared static pool, the current-time clock function and a dispatcher.
     * links is a CopyOnWriteArrayList, so stopBridge and senders iterate a snapshot while other
     * threads add or remove displays.
     */
    public BridgeService() {
        DispatchFunction dispatchFunction;
        CurrentTimeMillisFunction currentTimeMillisFunction;
        ChannelHub channelHub;
        dispatchFunction = new DispatchFunction(2);
        currentTimeMillisFunction = CurrentTimeMillisFunction.INSTANCE;
        channelHub = new ChannelHub();
        channelHub.pool = BridgeService.workerPool;
        channelHub.clock = currentTimeMillisFunction;
        channelHub.dispatcher = dispatchFunction;
        channelHub.links = new CopyOnWriteArrayList<>();
        this.bridgeHub = channelHub;
        this.notificationText = "\u010cek\u00e1 na displej";
    }

    /**
     * Writes msg as one UTF-8 line ending in a newline. Holding the caller's lock across write and
     * flush keeps concurrent writers on the same stream from mixing their bytes. Any exception,
     * checked IOException included, leaves unchanged through sneakyThrow.
     */
    public static final void writeJsonLine(Object lock, OutputStream out, JSONObject msg) {
        try {
            synchronized (lock) {
                byte[] bytes = (msg.toString() + "\n").getBytes(Charsets.UTF_8);
                out.write(bytes);
                out.flush();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only ends control flow here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The static call fields are set before publishStatus so the published status already shows
     * the new number. The call is then recorded in the pool and pushed to displays through the
     * hub's dispatcher. The logged count is the number of links at that moment, which may change
     * while the dispatch runs.
     */
    public final void startCall(String phoneNumber, long timestampMillis) {
        currentPhone = phoneNumber;
        callTimeMillis = timestampMillis;
        BridgeController.publishStatus();
        bridgeHub.pool.recordCall(phoneNumber, timestampMillis);
        bridgeHub.dispatcher.invoke(new CallbackTask(1, bridgeHub));
        int count = this.bridgeHub.links.size();
        Log.i("BridgeService", "vol\u00e1 " + phoneNumber + ", displej\u016f: " + count);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tapping the notification opens MainActivity through an immutable PendingIntent. From API 26
     * the builder comes from NotificationHelper, which ties it to a channel; older versions use a
     * plain builder. setOngoing keeps the user from swiping it away while the service is in the
     * foreground.
     */
    public final Notification buildNotification(String str) {
        Notification.Builder builder;
        Intent intent;
        intent = new Intent(this, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder subtext;
        subtext = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createNotificationBuilder(this)
                : new Notification.Builder(this));
        subtext.setContentTitle("LorriVio Most");
        subtext.setContentText(str);
        builder = subtext;
        builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
        builder.setContentIntent(activity);
        builder.setOngoing(true);
        return builder.build();
    }

    public final void handleClient(BluetoothSocket socket) {
        String sessionKey = null;
        Object result;

		// getName can throw, for example when Bluetooth permission is missing; the throwable is
		// stored as Result.Failure and then read as a null name.
		try {
			BluetoothDevice bluetoothDeviceX = socket.getRemoteDevice();
			if (bluetoothDeviceX != null)
			{result = bluetoothDeviceX.getName();}
			else
			{result = null;}
		}
		catch (Throwable e)
		{
			result = new Result.Failure(e);
		}

        String displayName = (String) (!(result instanceof Result.Failure) ? result
                : null);

        // no readable name: fall back to the device address
        if (displayName == null) {
			BluetoothDevice bluetoothDeviceX = socket.getRemoteDevice();
			if (bluetoothDeviceX != null)
			{displayName = bluetoothDeviceX.getAddress();}
			else
			{displayName = null;}
            if (displayName == null) {
                displayName = "nezn\u00e1m\u00e9";
            }
        }

		try {
			BluetoothDevice bluetoothDeviceX = socket.getRemoteDevice();
			if (bluetoothDeviceX != null)
			{result = bluetoothDeviceX.getAddress();}
			else
			{result = null;}
		}
		catch (Throwable e)
		{
			result = new Result.Failure(e);
		}

        // The session key prefers the address, so two displays with the same name still get
        // distinct keys; only without an address does the display name serve as key.
        String address = (String) (!(result instanceof Result.Failure) ? result
                : null);

        if (address != null) {
            sessionKey = address;
        } else {
            sessionKey = displayName;
        }

        // Each client runs on its own thread, so one slow display never blocks the accept loop
        // that called this method.
        ComponentUtils.startThread("bridge-client", new ClientSession(socket, sessionKey, this, displayName));
    }

    /**
     * Tries, in order, the Bluetooth adapter name, the global device_name setting, Build.MODEL and
     * finally a fixed literal. A null, blank or throwing source falls through to the next one.
     */
    public final String getDeviceName() {
        Object obj2;
        String str2 = null;

		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null)
			{str2 = bluetoothAdapter.getName();}
			else
			{str2 = null;}
		}
		catch (Throwable e)
		{
			str2 = null;
		}

        if (str2 != null) {
            if (!StringsKt.isBlank(str2)) {
                return str2;
            }
        }

		try {
			str2 = Settings.Global.getString(getContentResolver(), "device_name");
		}
		catch (Throwable ignored)
		{
			str2 = null;
		}

        String string = str2;
        if (string == null || StringsKt.isBlank(string)) {
            obj2 = Build.MODEL;
            String str3 = (String) obj2;
            if (str3 == null) {
                str3 = "Telefon";
            }
            string = str3;
        }
        return string;
    }

    public final boolean startBridge() {
        WifiManager.MulticastLock held;

        try {
            // Called before the running check, so every start command, repeats included, puts the
            // service in the foreground. If that fails and nothing is running yet, the service
            // stops itself, and false tells onStartCommand to skip the call.
            startForeground(4711, buildNotification(this.notificationText));
        } catch (Exception ignored) {
            Log.w("BridgeService", "most nelze spustit na pop\u0159ed\u00ed", ignored);
            if (!running) {
                stopSelf();
            }
            return false;
        }

        // Already running: the listeners exist, so nothing more is started.
        if (running) {
            return true;
        }
        running = true;
        BridgeController.publishStatus();

        if (!this.acceptStarted) {
            this.acceptStarted = true;
            ComponentUtils.startThread("bridge-accept", new ListenerTask(this, 0));
        }

        // Employ WLAN
        Object lockResult;
        // The lock is not reference-counted, so the single release in stopBridge frees it however
        // often it was acquired. If the lock fails, a warning is logged and the LAN threads still
        // start.
        try {
            Object localobj = this.getApplicationContext().getSystemService("wifi");
            held = ((WifiManager) localobj).createMulticastLock("lorrivio-most");
            held.setReferenceCounted(false);
            held.acquire();
            this.multicastLock = held;
            lockResult = Unit.INSTANCE;
        } catch (Throwable failure) {
            lockResult = new Result.Failure(failure);
        }

        // Non-null only when the lock block above ended in Result.Failure.
        Throwable throwable = ResultUtils.exceptionOf(lockResult);
        if (throwable != null) {
            Log.w("BridgeService", "z\u00e1mek multicastu nejde", throwable);
        }

        ComponentUtils.startThread("bridge-lan-accept", new ListenerTask(this, 1));
        ComponentUtils.startThread("bridge-lan-discovery", new ListenerTask(this, 2));
        return true;
    }

    /**
     * The flags are cleared first, and each close has its own try, so one failing link or socket
     * does not leave the rest open. Fields are nulled after closing, so a second call, such as
     * STOP followed by onDestroy, finds nothing left to close.
     */
    public final void stopBridge() {
        acceptStarted = false;
        running = false;
        statusText = null;

        CopyOnWriteArrayList cowal = (CopyOnWriteArrayList) this.bridgeHub.links;

        Iterator it = cowal.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            try {
                BridgeLink bridgeLink = (BridgeLink) next;
                bridgeLink.close();
            } catch (Throwable unused) {
                continue;
            }
        }
        cowal.clear();

		try {
            BluetoothServerSocket bluetoothServerSocket = this.rfcommServer;
            if (bluetoothServerSocket != null) {
                bluetoothServerSocket.close();
            }
        } catch (Throwable ignored) { }
        this.rfcommServer = null;

        try {
            ServerSocket serverSocket = this.tcpServer;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable ignored) { }
        this.tcpServer = null;

        try {
            DatagramSocket datagramSocket = this.udpSocket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Throwable ignored) { }
        this.udpSocket = null;

        try {
            WifiManager.MulticastLock multicastLock = this.multicastLock;
            if (multicastLock != null) {
                // Released only while held, so a lock whose acquire failed is not released.
                WifiManager.MulticastLock multicastLock2 = multicastLock.isHeld() ? multicastLock : null;
                if (multicastLock2 != null) {
                    multicastLock2.release();
                }
            }
        } catch (Throwable ignored) { }
        this.multicastLock = null;

        // Publishes the status after running is false and statusText is cleared, then removes the
        // foreground notification.
        BridgeController.publishStatus();
        this.stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * The text is always saved. It is posted under the foreground notification's id only while
     * running, which replaces the shown notification; otherwise startBridge uses it next time.
     */
    public final void updateNotification(String str) {
        NotificationManager systemService;
        this.notificationText = str;
        if (running) {
            systemService = this.getSystemService(NotificationManager.class);
            if (systemService != null) {
                systemService.notify(4711, this.buildNotification(str));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel;
        NotificationManager notificationManager;
        instance = this;
        // From API 26 notifications need a channel, so it is registered here before any
        // startForeground can run.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.noOp();
            channel = ChannelSetup.createChannel();
            ChannelSetup.setChannelDefaults(channel);
            ChannelSetup.setChannelBadge(channel);
            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        this.stopBridge();
        BridgeService bridgeServiceVar = instance;
        // A newer instance may already have replaced this one in instance; only a self-reference
        // is cleared.
        if (bridgeServiceVar == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        Long timestamp;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        if (action != null) {
            // The case labels are the string hash codes of the two actions; equals still confirms
            // the match, since different strings can share a hash.
            switch (action.hashCode()) {
                case -289620638: {
                    if (action.equals("cz.lorrivio.bridge.CALL")) {
                        // The call is handled only when the bridge could start. A missing or
                        // non-positive "at" extra (getLongExtra defaults to 0) becomes the current
                        // time, so at=0 records the call at now.
                        if (this.startBridge()) {
                            String num = intent.getStringExtra("phone");
                            if (num != null) {
                                timestamp = intent.getLongExtra("at", 0L);
                                if (timestamp <= 0L) {
                                    timestamp = null;
                                }
                                this.startCall(num, timestamp != null ? timestamp : System.currentTimeMillis());
                                return START_STICKY;
                            }
                        }
                        return START_STICKY;
                    }
                    break;
                }
                case -289125626: {
                    if (action.equals("cz.lorrivio.bridge.STOP")) {
                        this.stopBridge();
                        this.stopSelf();
                        // NOT_STICKY stops the system from recreating the stopped service; the
                        // other paths return START_STICKY, and a sticky restart with a null intent
                        // takes the default path below and starts the bridge again.
                        return START_NOT_STICKY;
                    }
                    break;
                }
            }
        }
        this.startBridge();
        return START_STICKY;
    }

    // rethrows checked I/O errors without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast never fails and checked exceptions pass out without a
        // throws clause.
        throw (T) thrown;
    }
}
