/*
 * Collects one DHCPv6 result: the interface name plus four lists of text for addresses, prefix
 * lengths, gateways and DNS servers. The add methods fill the lists, and toString prints them all
 * on one line.
 */
package android.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a DHCPv6 run, handed by Dhcpv6StateMachine and IpoeIpv6StateMachine to their
 * controller in msg.obj.
 */
public class DhcpResults {
    public String interfaceName;
    /**
     * addresses and prefixLengths are parallel lists. addLinkAddress appends to both, so index i
     * of one belongs to index i of the other, and adding straight to either list breaks that
     * pairing.
     */
    public final List<String> addresses = new ArrayList<String>();
    public final List<Integer> prefixLengths = new ArrayList<Integer>();
    public final List<String> gateways = new ArrayList<String>();
    public final List<String> dnsServers = new ArrayList<String>();

    /**
     * The lists are final, so clear empties them in place, and anyone holding a list sees it
     * empty.
     */
    public void clear() {
        interfaceName = null;
        addresses.clear();
        prefixLengths.clear();
        gateways.clear();
        dnsServers.clear();
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void addLinkAddress(String address, int prefixLength) {
        addresses.add(address);
        prefixLengths.add(prefixLength);
    }

    public void addGateway(String gateway) {
        gateways.add(gateway);
    }

    public void addDns(String dns) {
        dnsServers.add(dns);
    }

    @Override
    public String toString() {
        return "DhcpResults{iface=" + interfaceName + " addresses=" + addresses + " prefixLengths="
                + prefixLengths + " gateways=" + gateways + " dns=" + dnsServers + "}";
    }
}
