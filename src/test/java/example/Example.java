/*
 * Runs the whole framework once inside one Robolectric test and prints what each part reports.
 * That covers device info writes and reads through DevInfoManagerImp, the SysErr_Broadcast reports
 * seen by a receiver playing the dialog app, and one DHCPv6 and one IPoE run for a Controller. The
 * steps follow each other in real time. nextReport waits on the queue the receiver fills and print
 * waits on the controller, so lines come out in step order. Results depend on the host: the
 * ethernet service reads real link state, and the DHCPv6 answer comes from Java system properties.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DevInfoManager;
import android.app.DevInfoManagerImp;
import android.app.DevInfoManagerService;
import android.chpatch.SysErr_Broadcast;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Dhcpv6StateMachine;
import android.net.Dhcpv6StateMachinesTest.Controller;
import android.net.IpoeIpv6StateMachine;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import runner.FrameworkTestRunner;

/**
 * The start: plays the system, an app and the error dialog app, and prints each result on a
 * line of its own. Run it with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(FrameworkTestRunner.class)
public class Example {
    /**
     * Errcodes the receiver got, in arrival order, taken one at a time by nextReport.
     */
    private final BlockingQueue<Integer> reports = new LinkedBlockingQueue<Integer>();
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();

        // The system: its services, with wifi off; it and the dialog app hold DEVICE_POWER.
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        // This EthernetManager reads /sys/class/net, so eth0 reports follow the host's real
        // carrier.
        shadowOf(app).setSystemService("ethernet", new EthernetManager());
        // Apps reach device info by this name; the manager wraps the in-memory
        // DevInfoManagerService.
        shadowOf(app).setSystemService(DevInfoManager.DATA_SERVER,
                new DevInfoManagerImp(app, new DevInfoManagerService()));
        shadowOf(app).setSystemService(Context.POWER_SERVICE, new PowerManager(app,
                new IPowerManager.Default() {
                    public void goToSleep(long time, int reason, int flags) {
                        System.out.println("power: goToSleep");
                    }
                }, null, new Handler(Looper.getMainLooper())));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);

        // An app: the device info items.
        DevInfoManager devInfo = (DevInfoManager) app.getSystemService(DevInfoManager.DATA_SERVER);
        System.out.println("devinfo: update STBID " + devInfo.update("STBID", "0010029900",
                DevInfoManager.Default_Attribute));
        System.out.println("devinfo: update UserID " + devInfo.update("UserID", "user01",
                DevInfoManager.Default_Attribute));
        System.out.println("devinfo: STBID=" + devInfo.getValue("STBID"));
        System.out.println("devinfo: UserID=" + devInfo.getValue("UserID"));
        // The quotes show that an unknown name reads as the empty string.
        System.out.println("devinfo: Never=\"" + devInfo.getValue("Never") + "\"");

        // The system starts the broadcaster; the dialog app listens and shakes hands.
        SysErr_Broadcast broadcaster = SysErr_Broadcast.getInstance();
        broadcaster.setContext(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("errcode", -1);
                // Only errcode 5 has its timeout extra printed.
                System.out.println("syserr: errcode " + code + (code == 5
                        ? " timeout " + intent.getIntExtra("timeout", -1) : ""));
                reports.add(code);
                // Answers the errcode 5 warning with the 1002 sleep request, which leads to the
                // goToSleep line.
                if (code == 5) {
                    app.sendBroadcast(new Intent("android.intent.action.SYSERR_TODRV")
                            .putExtra("errcode", 1002));
                }
            }
        }, new IntentFilter("android.intent.action.SYSERR_TOUSR"));
        // The 1001 handshake; the tests expect its first report no sooner than 9.5 s, so 15 s are
        // allowed.
        app.sendBroadcast(new Intent("android.intent.action.SYSERR_TODRV")
                .putExtra("errcode", 1001));
        nextReport(15);

        // The network service and the network settings.
        broadcaster.sysErr_LanSetInterfaceState("eth0", false);
        nextReport(5);
        // eth0 comes back up after the down report.
        broadcaster.sysErr_LanSetInterfaceState("eth0", true);
        nextReport(5);
        // The net config change ends with 6 or 4 after the DNS check; up to 15 s are allowed.
        broadcaster.sysErr_NetConfigChangeBroadcast();
        nextReport(15);
        // Enables autosleep with time 1; up to 45 s are allowed for the errcode 5 warning.
        SystemProperties.set("persist.sys.autosleep", "enable");
        SystemProperties.set("persist.sys.autosleeptime", "1");
        nextReport(45);
        // Runs the 1002 request the receiver sent on the warning, so the goToSleep line prints
        // before the DHCP part.
        shadowOf(Looper.getMainLooper()).idle();

        // The network service runs DHCPv6, then DHCPv6 with IPoE options, for its controller.
        String iface = System.getProperty("example.iface", "eth0");
        Controller controller = new Controller();
        Dhcpv6StateMachine dhcpv6 = Dhcpv6StateMachine.makeDhcpv6StateMachine(app, controller,
                iface);
        dhcpv6.sendMessage(Dhcpv6StateMachine.CMD_START_DHCPV6);
        print("dhcpv6", controller);
        // doQuit sends the controller the quit message that the next print shows.
        dhcpv6.doQuit();
        print("dhcpv6", controller);
        IpoeIpv6StateMachine ipoe = IpoeIpv6StateMachine.makeIpoeIpv6StateMachine(app,
                controller, iface, 1, "user01", "secret", 1, "vendor-info");
        ipoe.sendMessage(IpoeIpv6StateMachine.CMD_START_IPOEIPV6);
        print("ipoe", controller);
        ipoe.doQuit();
        print("ipoe", controller);
    }

    /** The next errcode the dialog app gets within the given seconds, or -1. */
    private int nextReport(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Polling 100 ms at a time lets idle run between polls; the receiver runs only when
            // the main looper is idled.
            Integer code = reports.poll(100, TimeUnit.MILLISECONDS);
            if (code != null) {
                return code;
            }
        }
        return -1;
    }

    /** Prints what the controller gets next: the result, the failure or the quit. */
    private static void print(String name, Controller controller) throws InterruptedException {
        // Waits up to 10 s; null means the machine sent nothing.
        Message msg = controller.next(10000);
        if (msg == null) {
            System.out.println(name + ": no answer");
        } else if ((msg.what & 0xFFFF) == 6) {
            System.out.println(name + ": quit");
        } else {
            // arg1 of 1 is success, and obj is then the DhcpResults, printed by its toString.
            System.out.println(name + ": " + (msg.arg1 == 1 ? "success " + msg.obj : "failure"));
        }
    }
}
