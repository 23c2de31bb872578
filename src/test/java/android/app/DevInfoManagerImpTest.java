/*
 * Checks DevInfoManagerImp against two services. With the in-memory DevInfoManagerService, written
 * items read back; with an anonymous service whose every call throws RemoteException, the manager
 * must absorb the failure and return plain values.
 */
package android.app;

import static org.junit.Assert.assertEquals;

import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import runner.FrameworkTestRunner;

@RunWith(FrameworkTestRunner.class)
public class DevInfoManagerImpTest {
    @Test
    public void itemsWrittenAreReadBackAndMissingOnesReadEmpty() {
        DevInfoManager manager = new DevInfoManagerImp(RuntimeEnvironment.getApplication(),
                new DevInfoManagerService());
        // The 0 here is the in-memory service's answer, which update hands back.
        assertEquals(0, manager.update("STBID", "0010029900", DevInfoManager.Default_Attribute));
        assertEquals(0, manager.update("UserID", "user01", DevInfoManager.Default_Attribute));
        assertEquals("0010029900", manager.getValue("STBID"));
        assertEquals("user01", manager.getValue("UserID"));
        // The in-memory service returns null for an unknown name, so the empty string comes from
        // DevInfoManagerImp.
        assertEquals("", manager.getValue("never written"));
    }

    @Test
    public void failingServiceGivesEmptyValueAndMinusOne() {
        DevInfoManager manager = new DevInfoManagerImp(RuntimeEnvironment.getApplication(),
                new IDevInfoManager() {
                    public String getValue(String name) throws RemoteException {
                        throw new RemoteException("service died");
                    }

                    public int update(String name, String val, int attribute)
                            throws RemoteException {
                        throw new RemoteException("service died");
                    }
                });
        // A RemoteException reaches the caller as an empty value from getValue and -1 from update,
        // never as an exception.
        assertEquals("", manager.getValue("STBID"));
        assertEquals(-1, manager.update("STBID", "x", DevInfoManager.Default_Attribute));
    }
}
