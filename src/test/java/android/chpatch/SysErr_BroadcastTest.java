/*
 * Drives the SysErr_Broadcast singleton on a Robolectric application and reads the SYSERR_TOUSR
 * intents it sends, checking each errcode and how long it took. Before each test the ethernet
 * service reports every link up and the power service records sleeps; then setContext binds the
 * broadcaster to that test's application. Tests push events through direct calls, sent intents and
 * SystemProperties. nextReport idles the main looper and scans the recorded broadcasts until a
 * report shows up. Several waits run in real time, so a full run takes over a minute.
 */
package android.chpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import runner.FrameworkTestRunner;

/**
 * The broadcaster is a singleton whose state outlives a test, so the tests run in name order,
 * each from the state that the one before left: started and handshaken with the link up.
 */
@RunWith(FrameworkTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SysErr_BroadcastTest {
    /**
     * The tests send requests with TODRV and read reports from TOUSR; both carry an int errcode
     * extra.
     */
    static final String TODRV = "android.intent.action.SYSERR_TODRV";
    static final String TOUSR = "android.intent.action.SYSERR_TOUSR";

    /**
     * Times passed to goToSleep, one entry per sleep the broadcaster asks for.
     */
    private final List<Long> sleeps = new ArrayList<Long>();
    private final SysErr_Broadcast broadcaster = SysErr_Broadcast.getInstance();
    private Application app;
    /**
     * Index of the first recorded broadcast not yet scanned. JUnit builds a new instance per test,
     * so it starts at 0 in each test.
     */
    private int seen;

    /** Each test is a new system: it registers the services and starts the broadcaster on it. */
    @Before
    public void startOnThisSystem() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        // getNetLinkStatus reports 1 for every interface, so link state never depends on the
        // host's network.
        shadowOf(app).setSystemService("ethernet", new EthernetManager() {
            public int getNetLinkStatus(String iface) {
                return 1;
            }
        });
        shadowOf(app).setSystemService(Context.POWER_SERVICE, new PowerManager(app,
                new IPowerManager.Default() {
                    public void goToSleep(long time, int reason, int flags) {
                        sleeps.add(time);
                    }
                }, null, new Handler(Looper.getMainLooper())));
        // Binds the shared instance to this test's application, whose services were just set
        // above.
        broadcaster.setContext(app);
    }

    /** The next SYSERR_TOUSR sent within the given seconds, or null. */
    private Intent nextReport(int seconds) throws InterruptedException {
        // Deadline in wall-clock millis: for 15 seconds, end is now + 15000.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper work, such as receivers of sent broadcasts, before the list
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Copies the list so the scan works on a fixed snapshot.
            List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
            while (seen < sent.size()) {
                // Every scanned intent is consumed, including the TODRV intents the test sent
                // itself, so a later call never sees them again.
                Intent intent = sent.get(seen++);
                if (TOUSR.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private int nextCode(int seconds) throws InterruptedException {
        Intent report = nextReport(seconds);
        // -1 stands both for no report and for a report without an errcode.
        return report == null ? -1 : report.getIntExtra("errcode", -1);
    }

    @Test
    public void a_handshakeBringsFirstReportTenSecondsLater() throws Exception {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(TODRV).putExtra("errcode", 1001));
        // Waits up to 15 s. A report earlier than 9.5 s fails the next check, which leaves 500 ms
        // of slack under ten seconds.
        assertEquals(6, nextCode(15));
        assertTrue(System.currentTimeMillis() - start >= 9500);
    }

    @Test
    public void b_linkChangesOfEth0AndPpp0AreReported() throws Exception {
        broadcaster.sysErr_LanSetInterfaceState("eth0", false);
        // eth0 going down is reported as 2.
        assertEquals(2, nextCode(5));
        broadcaster.sysErr_LanSetInterfaceState("wlan0", true);
        // A wlan0 change gives no report within 2 s.
        assertNull(nextReport(2));
        broadcaster.sysErr_LanSetInterfaceState("ppp0", true);
        // ppp0 coming up is reported as 6.
        assertEquals(6, nextCode(5));
    }

    @Test
    public void c_wifiIsCutAfterTheConnectingWaitThenConnects() throws Exception {
        broadcaster.sysErr_LanSetInterfaceState("eth0", false);
        assertEquals(2, nextCode(5));
        long start = System.currentTimeMillis();
        // Wifi enabled with no connection following is reported as 3, no sooner than 19.5 s and
        // within 25 s.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(3, nextCode(25));
        assertTrue(System.currentTimeMillis() - start >= 19500);
        // A CONNECTED wifi network state then turns the report back to 6.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        assertEquals(6, nextCode(5));
    }

    @Test
    public void d_netConfigChangeRunsTheNativeDnsCheck() throws Exception {
        broadcaster.sysErr_NetConfigChangeBroadcast();
        // get(0) relies on the recorded list holding nothing from before this call.
        assertEquals("android.intent.action.NETCFG_CHANGE",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        long start = System.currentTimeMillis();
        int code = nextCode(20);
        // Which code comes depends on the native check on the host, so both are accepted; either
        // must take at least 2.5 s.
        assertTrue("answered (6) or dns cut (4): " + code, code == 6 || code == 4);
        assertTrue(System.currentTimeMillis() - start >= 2500);
    }

    @Test
    public void e_sleepRequestGoesToSleepOnlyFromASenderWithDevicePower() throws Exception {
        // Without DEVICE_POWER the 1002 request records no sleep.
        shadowOf(app).denyPermissions(Manifest.permission.DEVICE_POWER);
        app.sendBroadcast(new Intent(TODRV).putExtra("errcode", 1002));
        // idle delivers the broadcast and runs its handling before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sleeps.size());
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        // With the permission back, the same request records exactly one sleep.
        app.sendBroadcast(new Intent(TODRV).putExtra("errcode", 1002));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sleeps.size());
    }

    @Test
    public void f_autoSleepWarnsHalfAMinuteAheadUnlessPlaying() throws Exception {
        // While play status is running, no warning may come within 40 s.
        SystemProperties.set("service.media.playstatus", "running");
        SystemProperties.set("persist.sys.autosleep", "enable");
        // This value comes back in the report's timeout extra.
        SystemProperties.set("persist.sys.autosleeptime", "1");
        assertNull(nextReport(40));
        long start = System.currentTimeMillis();
        // Once play stops, the errcode 5 warning comes no sooner than 25 s later and within 40 s.
        SystemProperties.set("service.media.playstatus", "stopped");
        Intent report = nextReport(40);
        assertEquals(5, report.getIntExtra("errcode", -1));
        assertEquals(1, report.getIntExtra("timeout", -1));
        assertTrue(System.currentTimeMillis() - start >= 25000);
    }
}
