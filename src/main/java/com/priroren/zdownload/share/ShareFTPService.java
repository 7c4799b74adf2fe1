/*
 * Runs an FTP server inside a started Android service. The static start() first requires a local
 * address and a stored FTP username and password, then starts the service. onStartCommand launches
 * one server thread whose run() binds the listening socket and keeps an FtpListener thread alive
 * until onDestroy sets stopRequested. Connections registered through addClient are kept in clients
 * under the service monitor and are closed when the loop ends. Start failures and server state
 * changes post STATE_CHANGED_ACTION through NotificationCenter, and isServerRunning reports state
 * from the static serverThread field.
 */
package com.priroren.zdownload.share;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ftp.FtpSettings;
import com.priroren.zdownload.ftp.command.FtpConnection;
import com.priroren.zdownload.ftp.command.FtpListener;

import com.priroren.zdownload.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ShareFTPService extends Service implements Runnable {
    private static final String TAG = ShareFTPService.class.getSimpleName();

    /**
     * Bound in openServerSocket on the server thread, handed to each FtpListener, and closed in
     * onDestroy.
     */
    protected ServerSocket serverSocket;

    public static final String STATE_CHANGED_ACTION = "NOTI_SHARE_FTP_STATE_CHANGED";

    public final static int TIMEOUT_MS = 1000; // milliseconds
    /**
     * Loop condition for run; onDestroy sets it, and onStartCommand and the end of run clear it
     * again.
     */
    protected boolean stopRequested = false;
    /**
     * Static, so isServerRunning answers without a service instance and onStartCommand can see a
     * thread left by an earlier instance.
     */
    protected static Thread serverThread = null;
    private PowerManager.WakeLock wakeLock; // keeps Android device awake
    private FtpListener listenerThread = null;
    private final List<FtpConnection> clients = new ArrayList<FtpConnection>();
    private WifiManager.WifiLock wifiLock = null;

    public static void logEvent(boolean log, String message) {
    }

    /**
     * Three checks run in order and stop at the first success: a connected Wi-Fi or Ethernet
     * network, then the isWifiApEnabled method called by reflection, then any interface whose
     * display name starts with rndis. A reflection failure is printed and counts as false.
     */
    public static boolean isWifiOrHotspotActive() {
        Context context = AppUtils.getAppContext();
        boolean result = false;
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            result = netInfo != null && netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
        }
        if (result == false) // hotspot 활성화 여부
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
                result = (Boolean) method.invoke(manager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == false) {
            try {
                // USB tethering interface
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (intf.getDisplayName().startsWith("rndis"))
                        result = true;
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

        }

        return result;

    }

    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while the server thread is held and alive.
     */
    public static boolean isServerRunning() {
        // Copied to a local variable so that the null check and isAlive use the same thread even
        // if the field changes meanwhile.
        boolean result = false;
        Thread t = null;
        t = serverThread;
        if (t == null)
            result = false;
        else {
            result = t.isAlive();
        }
        return result;
    }

    /**
     * Null when no Wi-Fi, hotspot or tethering is active, or when connected Wi-Fi reports address
     * 0. On Wi-Fi the WifiInfo address goes through CommonUtils.toInetAddress. Otherwise the first
     * non-loopback, non-link-local address of any interface is returned, which may be IPv4 or
     * IPv6.
     */
    public static InetAddress getLocalAddress() {
        if (!isWifiOrHotspotActive())
            return null;
        InetAddress result = null;

        if (isWifiConnected()) {
            // Wifi 접속상태
            WifiManager wifiMgr = (WifiManager) AppUtils.getAppContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            final int ip = wifiInfo.getIpAddress();
            if (ip == 0) {
                return null;
            }
            result = CommonUtils.toInetAddress(ip);
        } else {
            // hotspot mode or active mode
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            return inetAddress;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * A Wi-Fi or site-local address must be found and both FTP username and password must be
     * stored. Each failure shows a toast and still posts STATE_CHANGED_ACTION so that observers
     * refresh after the attempt.
     */
    public static void start() {
        try {
            String ipAddress = CommonUtils.getWifiIpAddress(AppUtils.getAppContext());
            if (ipAddress == null)
                ipAddress = CommonUtils.getSiteLocalAddress(1);

            if (ipAddress == null) {
                AppUtils.showToast(R.string.app_share_wifi_no_wifi_found, Toast.LENGTH_SHORT, true);
                NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);
                return;
            }
            {
                String ftpUserName = PreferenceStore.getString(AppUtils.getAppContext(), "wifi_ftp_username", "");
                String ftpPassword = PreferenceStore.getString(AppUtils.getAppContext(), "wifi_ftp_password", "");

                if (ftpUserName.isEmpty() || ftpPassword.isEmpty()) {
                    AppUtils.showToast(R.string.app_share_wifi_ftp_required_username_password, Toast.LENGTH_SHORT, true);
                    NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);
                    return;
                }
            }

            Intent intent = new Intent(AppUtils.getAppContext(), ShareFTPService.class);
            AppUtils.getAppContext().startService(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop() {
        try {
            Intent intent = new Intent(AppUtils.getAppContext(), ShareFTPService.class);
            AppUtils.getAppContext().stopService(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The lock is built once and reused; with reference counting off, repeated acquire calls need
     * only one release.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;

            // FtpSettings.shouldKeepCpuAwake selects FULL_WAKE_LOCK; otherwise a partial lock is
            // used.
            if (FtpSettings.shouldKeepCpuAwake()) {
                levelAndFlags = PowerManager.FULL_WAKE_LOCK;
            }
            wakeLock = pm.newWakeLock(levelAndFlags, TAG);

            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Same pattern as acquireWakeLock: the lock is created once, is not reference counted, and is
     * acquired on each call.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager m = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = m.createWifiLock(TAG);
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /**
     * Closes and releases every tracked connection; the list itself is not cleared.
     */
    private void disconnectClients() {
        synchronized (this) {
            for (FtpConnection conn : clients) {
                if (conn != null) {
                    conn.closeConnection();
                    conn.releaseResources();
                }
            }
        }
    }


    void openServerSocket() throws IOException {
        serverSocket = new ServerSocket();
        // Lets the port be bound again right after an earlier server socket closed, even while old
        // connections may still be in TIME_WAIT.
        serverSocket.setReuseAddress(true);

        // Binds all local interfaces on the configured port; a busy port throws IOException, which
        // run handles.
        serverSocket.bind(new InetSocketAddress(FtpSettings.getPort()));
    }

    /**
     * Before appending, finished connection threads are joined, released and removed so they do
     * not pile up; a client whose join is interrupted stays for a later pass.
     */
    public void addClient(FtpConnection conn) {
        synchronized (this) {
            List<FtpConnection> toRemove = new ArrayList<FtpConnection>();
            for (FtpConnection client : clients) {
                if (!client.isAlive()) {
                    try {
                        client.join();
                        toRemove.add(client);
                        client.releaseResources();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            for (FtpConnection client : toRemove) {
                clients.remove(client);
            }
            clients.add(conn);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Signals the loop, interrupts the sleeping server thread and waits up to 10 seconds. The
     * field is cleared only if the thread has ended, so a lingering thread still counts as running
     * and blocks a new start.
     */
    @Override
    public void onDestroy() {
        stopRequested = true;

        if (serverThread == null)
            return;

        serverThread.interrupt();
        try {
            serverThread.join(10000);  // wait 10 sec for server thread to finish
        } catch (InterruptedException e) {
        }
        if (!serverThread.isAlive()) {
            serverThread = null;
        }
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        }
        {

            NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);
        }

    }

    /**
     * Schedules this service to start again about 2 seconds after the app's task is removed, using
     * a one-shot PendingIntent on the elapsed-realtime clock, which does not wake the device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // restart the service shortly after the task is removed
        Intent in = new Intent(getApplicationContext(), ShareFTPService.class);
        in.setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, in, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 2000, pi);
    }


    /**
     * Clears a stale stop flag, then starts a server thread only when none is alive, so repeated
     * start requests share one thread. START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRequested = false;
        // If the previous thread is still alive, the service returns without starting another
        // thread.
        if (isServerRunning())
            return START_STICKY;

        {
            serverThread = new Thread(this);
            serverThread.start();
        }

        return START_STICKY;
    }

    /**
     * If the port cannot be bound, the service stops itself, posts the state change and shows an
     * error toast on the main looper. Once bound, it polls every TIMEOUT_MS and replaces a dead
     * listener. After a stop request it disconnects clients, stops the listener, resets the flag
     * so a later start is not skipped, stops the service and posts the change.
     */
    @Override
    public void run()            // server thread loop
    {
        try {
            openServerSocket();
        } catch (IOException e1) {
            stopSelf();
            NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    AppUtils.showToast(R.string.app_ftp_server_port_error, Toast.LENGTH_SHORT, true);
                }
            });

            return;
        }
        NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);

        while (!stopRequested) {
            // A finished listener is joined and discarded, so the next check starts a fresh one on
            // the same socket.
            if (listenerThread != null && !listenerThread.isAlive()) {
                try {
                    listenerThread.join();
                } catch (InterruptedException ex) {
                }

                listenerThread = null;
            }
            if (listenerThread == null) {
                listenerThread = new FtpListener(serverSocket, this);
                listenerThread.start();
            }
            try {
                // onDestroy interrupts this sleep, so the stop flag is seen without waiting out
                // the full second.
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException ex) {/*IGNORE*/}
        }

        disconnectClients();
        if (listenerThread != null) {
            listenerThread.stopListening();
            listenerThread = null;
        }

        stopRequested = false;
        stopSelf();
        NotificationCenter.getInstance().postNotification(STATE_CHANGED_ACTION, null);
    }


}
