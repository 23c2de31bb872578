/*
 * Two remote calls: one reads a named item and one writes it with an attribute, and either may
 * throw RemoteException.
 */
package android.app;

import android.os.RemoteException;

/**
 * Interface of the device info service that DevInfoManagerImp forwards its calls to.
 */
public interface IDevInfoManager {
    String getValue(String name) throws RemoteException;

    int update(String name, String val, int attribute) throws RemoteException;
}
