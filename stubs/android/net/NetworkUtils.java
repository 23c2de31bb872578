/*
 * Stand-in for the device's DHCPv6 client, as Dhcpv6StateMachine and IpoeIpv6StateMachine call
 * it. The network's answer for an interface is read from the Java system properties
 * dhcpv6.IFACE.ipaddress, dhcpv6.IFACE.prefixlen, dhcpv6.IFACE.gateway and dhcpv6.IFACE.dns1,
 * dhcpv6.IFACE.dns2, ... It uses java.* only: the test runner loads it from the class path in
 * place of the android.net.NetworkUtils of android-all.
 */
package android.net;

public class NetworkUtils {
    private static String sError = "";

    private static String answer(String iface, String item) {
        return System.getProperty("dhcpv6." + iface + "." + item);
    }

    /** Succeeds when the network gave an address for iface. */
    public static synchronized boolean runDhcpv6(String iface) {
        if (answer(iface, "ipaddress") != null) {
            return true;
        }
        sError = "no DHCPv6 answer on " + iface;
        return false;
    }

    /** The IPoE options go with the request; the answer is read as for runDhcpv6. */
    public static boolean runDhcpv6Plus(String iface, int opt60State, String opt60Login,
            String opt60Password, int opt125State, String opt125Info) {
        return runDhcpv6(iface);
    }

    public static boolean stopDhcpv6(String iface) {
        return true;
    }

    public static String getDhcpv6Ipaddress(String iface) {
        return answer(iface, "ipaddress");
    }

    public static String getDhcpv6Prefixlen(String iface) {
        return answer(iface, "prefixlen");
    }

    public static String getDhcpv6Gateway(String iface) {
        return answer(iface, "gateway");
    }

    /** How many of dns1, dns2, ... are set in a row. */
    public static int getDhcpv6DnsCnt(String iface) {
        int cnt = 0;
        while (answer(iface, "dns" + (cnt + 1)) != null) {
            cnt++;
        }
        return cnt;
    }

    /** DNS server cnt, numbered from 1. */
    public static String getDhcpv6Dns(String iface, int cnt) {
        return answer(iface, "dns" + cnt);
    }

    public static synchronized String getDhcpv6Error() {
        return sError;
    }
}
