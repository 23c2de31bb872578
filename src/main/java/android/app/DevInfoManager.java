/*
 * Declares the contract for reading and writing named device info items through a service, along
 * with a data server name and a default attribute value for updates.
 */
package android.app;

/**
 * DevInfoManager provides access to device info items held by the device info service.
 */
public interface DevInfoManager {
    String DATA_SERVER = "data";
    int Default_Attribute = 0;

    /**
     * retrieve data info from the service
     * 
     * @param name name of the data item
     * @return the item's value
     */
    String getValue(String name);
    
    
    /**
     * update data item
     * 
     * @param name name of the data item
     * @param val new value
     * @param attribute item attribute
     * @return result code from the service
     */
    int update(String name, String val, int attribute);
}
