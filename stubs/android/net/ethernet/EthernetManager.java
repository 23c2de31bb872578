/*
 * Stand-in for the device's ethernet service, which SysErr_Broadcast gets with
 * getSystemService("ethernet"). It reads the link state of this machine's interfaces.
 */
package android.net.ethernet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EthernetManager {
    /** Returns 1 when the carrier of iface is up (/sys/class/net/IFACE/carrier reads 1), else 0. */
    public int getNetLinkStatus(String iface) {
        try {
            return "1".equals(new String(Files.readAllBytes(
                    Paths.get("/sys/class/net", iface, "carrier"))).trim()) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
