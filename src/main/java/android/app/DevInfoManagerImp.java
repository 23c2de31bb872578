/*
 * Wraps an IDevInfoManager proxy supplied by the caller and turns remote failures into plain
 * return values. Reads fall back to an empty string and writes fall back to -1, so callers never
 * see RemoteException.
 */
package android.app;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * DevInfoManager implementation that forwards calls to the device info service.
 */
public class DevInfoManagerImp implements DevInfoManager {
    private static final String LOG_TAG = "DevInfoManager";
    
    private static final int DEVINFO_MANAGER_VERSION = 1;
    private final Context mContext;
    /**
     * Set only in the constructor and dereferenced on every call, so a null service passed in
     * fails on first use.
     */
    private IDevInfoManager mService;
    
    
    public static final int Default_Attribute = 0;
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public DevInfoManagerImp(Context context, IDevInfoManager service) {
        mContext = context;
        mService = service;
    }
    
    /**
     * retrieve data info from the service
     * 
     * @param name name of the data item
     * @return the item's value, or an empty string if it is missing or the call fails
     */
    public String getValue(String name){
	   String strVal = "";
	   try{
		   strVal = mService.getValue(name);
		   // A null from the service is mapped to an empty string, so callers cannot tell a
		   // missing item from a failed call.
		   if (null == strVal)
			   strVal="";
	   }catch (RemoteException e) {
		    Log.e(LOG_TAG, "[getValue] RemoteException " + e.getMessage());
		    strVal ="";
   		}

	   return strVal;
    }
    
    /**
     * update data item
     * 
     * @param name name of the data item
     * @param val new value
     * @param attribute item attribute
     * @return result code from the service, or -1 if the call fails
     */
   public int update(String name, String val, int attribute){
	   int ret = 0;
	   try{
		  ret = mService.update(name, val,attribute);
	   } catch (RemoteException e) {
    		Log.e(LOG_TAG, "[update] RemoteException " + e.getMessage());
    		// -1 marks a transport failure; any other value comes straight from the service
    		// unchanged.
    		ret = -1;
   		}
	   return ret;
   }
 
}
