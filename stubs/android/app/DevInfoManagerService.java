/*
 * Stand-in for the device info service: it keeps the items in memory.
 */
package android.app;

import java.util.HashMap;
import java.util.Map;

public class DevInfoManagerService implements IDevInfoManager {
    private final Map<String, String> mItems = new HashMap<String, String>();

    /** The stored value, or null when there is none. */
    public synchronized String getValue(String name) {
        return mItems.get(name);
    }

    /** Stores the value and returns 0. */
    public synchronized int update(String name, String val, int attribute) {
        mItems.put(name, val);
        return 0;
    }
}
