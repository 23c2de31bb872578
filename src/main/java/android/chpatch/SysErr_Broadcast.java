/*
 * Watches Ethernet, Wi-Fi and DNS state and reports problems to a user-facing app by broadcasting
 * an error code; it also drives an idle auto-sleep countdown. setContext must run first, because
 * it registers the inner receiver, and that receiver's intents reschedule one-shot timer tasks.
 * Nothing is checked or broadcast until the app sends the init-ok code, which sets the ready flag
 * that every task waits on. The network task broadcasts only when the link flags differ from those
 * last reported, while a 5-second polling thread reads system properties to arm or cancel the
 * sleep notice.
 */
package android.chpatch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Slog;

import java.util.Timer;
import java.util.TimerTask;

public class SysErr_Broadcast {

	
	static final String TAG = "SysErr_Broadcast";
	
	private final String ACTION_NETCFG_CHANGE = "android.intent.action.NETCFG_CHANGE";

	// for broadcast sending
	public final String ACTION_SYSERR_TODRV = "android.intent.action.SYSERR_TODRV";

	public final String ACTION_SYSERR_TOUSR = "android.intent.action.SYSERR_TOUSR";

	public final String SYSERR_EXTRANAME = "errcode";

	public final String SYSERR_EXTRATIME = "timeout";

	/**
	 * Codes sent to the user app; sysErr_SendBroadcast drops any value below normal or above exit,
	 * so new codes must fall within that span.
	 */
	public final int syserr_tousr_normal = 0x00;
	
	public final int syserr_tousr_checkself = 0x01;
	
	public final int syserr_tousr_lancut = 0x02;
	
	public final int syserr_tousr_wificut = 0x03;

	public final int syserr_tousr_dnscut = 0x04;
	
	public final int syserr_tousr_gosleep = 0x05;
	
	public final int syserr_tousr_exit = 0x06;
	
	/**
	 * Codes the app sends back under the same extra name: init-ok starts monitoring and sleep puts
	 * the device to sleep.
	 */
	public final int SysErr_todrv_Initok = 1001;
	
	public final int SysErr_todrv_sleep = 1002;
		
	private String lan_iface = "eth0";

	private String ppp_iface = "ppp0";

	private String wifi_iface = "wlan0";

	private int syserr_CurCode = syserr_tousr_normal;

	private static PowerManager mPowerManager;

	private static Context mContext;

	// network state
	private static boolean lan_CurConnected = false;

	private static boolean wifi_OPened = false;

	private static boolean wifi_APConnected = false;

	/**
	 * The last-state flags start true while the current ones start false, so the first check after
	 * init reports a change unless Ethernet is linked, Wi-Fi is on and an AP is already connected.
	 */
	private static boolean lan_LastConnected = true;

	private static boolean wifi_LastOPened = true;

	private static boolean wifi_LastAPConnected = true;

	/**
	 * Cleared after the first network task run, which is the only run that waits for init and
	 * reads link and Wi-Fi state from the system services.
	 */
	private static boolean b_firstBoot = true;

	/**
	 * Set by the receiver on init-ok; the network, DNS and sleep tasks spin in one-second sleeps
	 * until it is true.
	 */
	private static boolean b_DialogAppInitok = false;

	private int wifi_ConnectingTimes = 0;

	/**
	 * Also added to wifi_ConnectingTimes on each check, so with 10 the monitor gives up at the
	 * second check, when the total reaches 20.
	 */
	private int wifi_ConnectingCheckGapTime = 10; // seconds

	private static WifiManager mWifiManager;

	private static EthernetManager mEthManager;

	/**
	 * Last Wi-Fi network state, written by the receiver and read by the timer task on another
	 * thread; CONNECTING makes the task keep rechecking.
	 */
	private NetworkInfo.State state;

	private Timer nettimer = null;

	private TimerTask NetMonitorService = null;

	private Timer dnstimer = null;

	private TimerTask dnsMonitorService = null;
	
	private Timer sleeptimer = null;
	
	private TimerTask sleepMonitorService = null;
	
	private static SysErr_Broadcast instance = null;

	private boolean NotifyFlag = true;
	
	/**
	 * Last applied auto-sleep settings; -1 means no valid time, and the seconds value also
	 * supplies the minutes in the go-sleep broadcast.
	 */
	private static boolean autosleepEnableLast = false;
	
	private static int autosleepTimeSecsLast = -1;
	
	private Thread sysErr_AutoSleepThread = null;
	
	private SysErr_Broadcast() {
	}

	public static SysErr_Broadcast getInstance() {
		if (instance == null)
			instance = new SysErr_Broadcast();
		return instance;
	}

	/**
	 * Stores the context used for registering, broadcasting and looking up services, then loads
	 * the native library that sysErr_DnsCheck needs. An exception from registration is printed and
	 * skips the library load.
	 */
	public void setContext(Context context) {
		this.mContext = context;

		mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		Slog.i(TAG, "---setContext enter!");
		try {

			sysErr_NetStateRegisterListener();
			System.loadLibrary("chpatch_jni");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Blocks the calling timer thread, polling once a second, until the app has sent init-ok;
	 * there is no timeout.
	 */
	void sysErr_CheckBootCompleted() {
		while (true) {

			Slog.i(TAG, "b_DialogAppInitok:" + this.b_DialogAppInitok);

			if (this.b_DialogAppInitok == true) {
				break;
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only the Ethernet and PPP interface names update the wired flag; any other name is ignored.
	 * A match reruns the network task at once so the change is reported.
	 */
	public void sysErr_LanSetInterfaceState(String iface, boolean up) {
		Slog.i(TAG,
				"---sysErr_LanSetInterfaceState iface:" + iface + ",up:" + up);

		if (iface.equals(this.lan_iface) || iface.equals(this.ppp_iface)) {
			lan_CurConnected = up;
			
			sysErr_NetStateMonitorStop();
			sysErr_NetStateMonitorStart(0);
		}

	}

	/**
	 * Handles the app handshake, Wi-Fi state, Wi-Fi network state and network-config intents; each
	 * branch updates the shared flags and then reschedules the matching one-shot task.
	 */
	public class sysErr_NetStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStr = intent.getAction();
			int errCode = syserr_tousr_normal;
		
			Slog.i(TAG, "---sysErr_NetStateChangeReceiver Receive Msg:"
					+ actionStr);

			if (actionStr.equals(ACTION_SYSERR_TODRV)) {
				// A missing errcode extra counts as init-ok, so a bare SYSERR_TODRV intent also
				// starts monitoring.
				errCode = intent.getIntExtra(SYSERR_EXTRANAME, SysErr_todrv_Initok);
				
				Slog.i(TAG, "---sysErr_NetStateChangeReceiver Receive errCode:"
						+ errCode);
				
				
				if(errCode == SysErr_todrv_Initok){
					b_DialogAppInitok = true;
					
					// start network connect monitoring process
					sysErr_NetStateMonitorStop();
					// The first network check runs 10 seconds after init; the auto-sleep thread is
					// created only once, however many init-ok messages arrive.
					sysErr_NetStateMonitorStart(10);

					//autosleep
					sysErr_AutoSleepCreateThread();
				}else if(errCode == SysErr_todrv_sleep){
					
					Slog.i(TAG, "---sysErr_NetStateChangeReceiver goToSleep!");

					mPowerManager.goToSleep(SystemClock.uptimeMillis());
					
				}
				
				
			}else if (actionStr.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// An intent without the extra is treated as DISABLING, which only stops the
				// network task.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLING);
				Slog.i(TAG,
						"---wifi state wifiState:"
								+ wifiState
								+ ",-->"
								+ (wifiState == WifiManager.WIFI_STATE_ENABLED ? "OPEND"
										: "CLOSED"));

				switch (wifiState) {

				case WifiManager.WIFI_STATE_ENABLED:
					wifi_OPened = true;
					wifi_LastOPened = true;

					// CONNECTING plus one gap of delay lets the task recheck until the supplicant
					// reports a result. The counter is reset after scheduling, but the task only
					// runs after the delay.
					state = NetworkInfo.State.CONNECTING;
					sysErr_NetStateMonitorStop();
					sysErr_NetStateMonitorStart(wifi_ConnectingCheckGapTime);
					wifi_ConnectingTimes = 0;

					break;
				// Nothing is reported while Wi-Fi is going down; the DISABLED intent that follows
				// triggers the check.
				case WifiManager.WIFI_STATE_DISABLING:
					sysErr_NetStateMonitorStop();
					break;

				case WifiManager.WIFI_STATE_DISABLED:
					wifi_OPened = false;
					wifi_APConnected = false;

					// With Wi-Fi off the task runs at once and reports lan cut if there is also no
					// wired link.
					state = NetworkInfo.State.DISCONNECTED;
					sysErr_NetStateMonitorStop();
					sysErr_NetStateMonitorStart(0);

					break;
				}
			} else if (actionStr.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					state = networkInfo.getState();
					Slog.i(TAG, "---wifi state:" + state);

					// wpa state changed monitor
					if (state == NetworkInfo.State.CONNECTED) {
						wifi_APConnected = true;
						
						sysErr_NetStateMonitorStop();
						sysErr_NetStateMonitorStart(0);
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						wifi_APConnected = false;
					}
				}
			} else if (actionStr.equals(ACTION_NETCFG_CHANGE)) {

				// A network config change reruns the DNS check 3 seconds later, replacing any
				// pending one.
				sysErr_DnsMonitorStop();
				sysErr_DnsMonitorStart(3);
			} 
		}

	}

	public void sysErr_NetStateRegisterListener() {
		sysErr_NetStateChangeReceiver WifiStateReceiver = null;
		
		Slog.i(TAG, "sysErr_NetStateRegisterListener enter!");

		WifiStateReceiver = new sysErr_NetStateChangeReceiver();

		if (null == WifiStateReceiver) {
			Slog.i(TAG,
					"sysErr_NetStateRegisterListener new sysErr_NetStateChangeReceiver failed!");
			return;
		}

		IntentFilter mFilter = new IntentFilter();

		mFilter.addAction(ACTION_SYSERR_TODRV);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(ACTION_NETCFG_CHANGE);

		// Only broadcasts from senders holding DEVICE_POWER reach this receiver, for the app
		// handshake and the Wi-Fi intents alike.
		mContext.registerReceiver(WifiStateReceiver, mFilter,
				Manifest.permission.DEVICE_POWER, null);
	}

	private void sysErr_SendBroadcast(int syserrcode) {
		Intent intentcast = new Intent();

		
		Slog.i(TAG, "-----sysErr_SendBroadcast syserr_CurCode:" + syserrcode);
		if (syserrcode < syserr_tousr_normal || syserrcode > syserr_tousr_exit) {
			return;
		}
		
		intentcast.setAction(ACTION_SYSERR_TOUSR);
		intentcast.putExtra(SYSERR_EXTRANAME, syserrcode);

		if(syserrcode == syserr_tousr_gosleep){
			// The go-sleep notice carries the configured time in whole minutes; for example, 600
			// seconds gives 10.
			intentcast.putExtra(SYSERR_EXTRATIME, (autosleepTimeSecsLast/60));
		}
		
		try {
			mContext.sendBroadcast(intentcast);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void sysErr_NetStateMonitorStop() {
		if (nettimer != null) {
			nettimer.cancel();
			nettimer = null;
		}

		if (NetMonitorService != null) {
			NetMonitorService.cancel();
			NetMonitorService = null;
		}

	}

	/**
	 * Replaces any pending network task with one that runs once after delaySeconds; the task may
	 * reschedule itself while waiting for Wi-Fi to connect.
	 */
	private synchronized void sysErr_NetStateMonitorStart(int delaySeconds) {
		sysErr_NetStateMonitorStop();

		NetMonitorService = new TimerTask() {
			public void run() {

				Slog.i(TAG, "---sysErr_NetStateMonitorStart called!");

				// Only the first run blocks until init-ok and then seeds the wired and Wi-Fi flags
				// from the system services; later runs rely on the receiver's updates.
				if (b_firstBoot == true) {
					sysErr_CheckBootCompleted();

					try {
						mWifiManager = (WifiManager) mContext
								.getSystemService(Context.WIFI_SERVICE);

						mEthManager = (EthernetManager) mContext
								.getSystemService("ethernet");

						// A link status of 1 counts as connected; any other value counts as not
						// connected.
						lan_CurConnected = (1 == mEthManager.getNetLinkStatus(lan_iface)) ? true
								: false;

						wifi_OPened = mWifiManager.isWifiEnabled();

						if (wifi_OPened == true && wifi_APConnected == false) {
							state = NetworkInfo.State.CONNECTING;

							wifi_ConnectingTimes = 0;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					b_firstBoot = false;
				}

				NotifyFlag = false;

				// A report is due only when one of the three flags differs from the value last
				// reported.
				if (lan_LastConnected != lan_CurConnected
						|| wifi_LastOPened != wifi_OPened
						|| wifi_LastAPConnected != wifi_APConnected) {
					NotifyFlag = true;
				}

				// wpa state monitor
				// if wifi open and disconnect,then wait until wpasupplicant
				// return disconnect or success connect;
				if (lan_CurConnected == false
						&& wifi_OPened == true
						&& (state == NetworkInfo.State.CONNECTING)) {
					// Trace with a 10-second gap: the first run adds 10 and reschedules, and the
					// second run reaches 20, gives up and clears the AP flag so a wifi cut is
					// reported. This path applies only without a wired link.
					wifi_ConnectingTimes += wifi_ConnectingCheckGapTime;

					sysErr_NetStateMonitorStop();

					if (wifi_ConnectingTimes < 20) {
						// recheck wifi connect/disconnect
						NotifyFlag = false;
						sysErr_NetStateMonitorStart(wifi_ConnectingCheckGapTime);
					} else {

						// give up waiting and treat wifi as disconnected
						NotifyFlag = true;
						wifi_APConnected = false;
					}
				}

				Slog.i(TAG, "-----NetMonitorService state:" + state
						+ ",NotifyFlag:" + NotifyFlag + ",LanConnected(last:"
						+ lan_LastConnected + "-cur:" + lan_CurConnected
						+ "),Wifiopen(last:" + wifi_LastOPened + "-cur:"
						+ wifi_OPened + "),WifiAPConnect(last:"
						+ wifi_LastAPConnected + "-cur:" + wifi_APConnected
						+ ")");

				if (NotifyFlag == true) {

					// Saved before the code is chosen, so the next run compares against what is
					// being reported now.
					lan_LastConnected = lan_CurConnected;
					wifi_LastOPened = wifi_OPened;
					wifi_LastAPConnected = wifi_APConnected;

					// Exit means connectivity is fine: either the wired link is up, or Wi-Fi is on
					// with an AP. Lan cut means no cable and Wi-Fi off; wifi cut means no cable
					// and Wi-Fi on without an AP. Both cut cases also cancel any pending DNS
					// check.
					syserr_CurCode = syserr_tousr_exit;

					if (lan_CurConnected == false) {
						if (wifi_OPened == false) {
							syserr_CurCode = syserr_tousr_lancut;
							sysErr_DnsMonitorStop();

						} else if (wifi_APConnected == false) {
							syserr_CurCode = syserr_tousr_wificut;
							sysErr_DnsMonitorStop();

						}
					}

					Slog.i(TAG, "-----syserr_CurCode:" + syserr_CurCode);
					// send
					sysErr_SendBroadcast(syserr_CurCode);

					// After a good result the timer is stopped; checking resumes only on the next
					// intent or interface change.
					if (syserr_CurCode == syserr_tousr_exit) {						
						sysErr_NetStateMonitorStop();
					}
				}

				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		if (NetMonitorService != null)
			try {
				nettimer = new Timer();
				nettimer.schedule(NetMonitorService, delaySeconds * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void sysErr_NetConfigChangeBroadcast() {
		Slog.i(TAG, "---sysErr_NetConfigChangeBroadcast enter");

		Intent intentcast = new Intent();
		intentcast.setAction(ACTION_NETCFG_CHANGE);

		mContext.sendBroadcast(intentcast);
	}

	private void sysErr_DnsMonitorStop() {
		if (dnstimer != null) {
			dnstimer.cancel();
			dnstimer = null;
		}

		if (dnsMonitorService != null) {
			dnsMonitorService.cancel();
			dnsMonitorService = null;
		}

	}

	
	/**
	 * Runs one DNS check after delaySeconds, once init-ok is seen. A result of 1 is reported as
	 * exit, a result of 0 as dns cut, and any other value sends nothing.
	 */
	public void sysErr_DnsMonitorStart(int delaySeconds) {

		dnsMonitorService = new TimerTask() {
			public void run() {
				int dnscheckerr = -1;

				Slog.i(TAG, "---sysErr_DnsMonitorStart called!");
				
				while (b_DialogAppInitok == false) {

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				dnscheckerr = sysErr_DnsCheck("", 5);

				Slog.i(TAG, "---dnsMonitorService,sysErr_DnsCheck:"
						+ dnscheckerr);
					
				
				if (1 == dnscheckerr  /* OK */) {

					sysErr_SendBroadcast(syserr_tousr_exit);
				} else if (0 == dnscheckerr  /* failed*/) {

					Slog.i(TAG, "---dnsMonitorService,dns failed,syserr_CurCode:"
							+ syserr_CurCode);

					// DNS cut is sent only while the last network code was exit, so a DNS failure
					// never replaces a lan or wifi cut the user was already shown.
					if(syserr_CurCode == syserr_tousr_exit){
						sysErr_SendBroadcast(syserr_tousr_dnscut);
					}
					
				}
				
				sysErr_DnsMonitorStop();
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
			
		dnstimer = new Timer();
		dnstimer.schedule(dnsMonitorService, delaySeconds * 1000);
			
	}

	
	/**
	 * Starts, at most once, a thread that rereads the auto-sleep properties every 5 seconds for as
	 * long as the process runs.
	 */
	private void sysErr_AutoSleepCreateThread(){
		if(sysErr_AutoSleepThread == null){
			sysErr_AutoSleepThread = new Thread(){
				public void run(){
					while(true){
						sysErr_AutoSleepCheck();
						
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				}			
			};
			
			sysErr_AutoSleepThread.start();
		}
	}
	
	private void sysErr_AutoSleepCheck(){
		String autosleepFlagStr = SystemProperties.get("persist.sys.autosleep");
		String autosleepTimeStr = null;
		String playerIsEnableStr = SystemProperties.get("service.media.playstatus");
		// Auto-sleep is active only when the property is enable and media is not playing;
		// otherwise the time stays -1, so starting playback looks like a settings change and
		// cancels the timer.
		boolean autosleepEnable = autosleepFlagStr.equals("enable");
		boolean playerIsEnable = playerIsEnableStr.equals("running");
		int autosleepTimeSecs = -1;	
		boolean startStandby = false;
		
		if(autosleepEnable == true && playerIsEnable == false){
			try {
				autosleepTimeStr = SystemProperties.get("persist.sys.autosleeptime");
				// The property is in minutes: "10" becomes 600 seconds. An unparsable or negative
				// value returns without touching the current timer.
				autosleepTimeSecs = 60*Integer.parseInt(autosleepTimeStr);
				
			}catch (Exception e) {
				autosleepTimeSecs = -1;
				e.printStackTrace();
			}
			
			if(autosleepTimeSecs < 0){
				Slog.i(TAG, "---sysErr_AutoSleepCheck err:autosleepTimeSecs"+ autosleepTimeSecs);
				return;
			}
		}
		
		// The timer is restarted only on a change, so an unchanged setting leaves a running
		// countdown alone. It is armed only when enabled with a positive time that differs from
		// the last one.
		if(autosleepEnableLast != autosleepEnable || autosleepTimeSecsLast != autosleepTimeSecs){
			Slog.i(TAG, "---sysErr_AutoSleepCheck autosleepEnable(last:" + autosleepEnableLast 
							+ "--cur:"+ autosleepEnable+ "),autosleepTimeSecs(last:" + autosleepTimeSecsLast 
							+ "--cur:" + autosleepTimeSecs  +")!");
									
			sysErr_AutoSleepStop();
			
			if(autosleepEnable == true && autosleepTimeSecsLast != autosleepTimeSecs 
					&& autosleepTimeSecs > 0 ){
				sysErr_AutoSleepStart(autosleepTimeSecs);
			}
			
			autosleepEnableLast = autosleepEnable;
			autosleepTimeSecsLast = autosleepTimeSecs;
		}
		
	}
	
	/**
	 * Restarts the countdown from the full last time if auto-sleep is enabled and a valid time is
	 * known; otherwise it does nothing.
	 */
	public void sysErr_AutoSleepRestart(){
		if(autosleepEnableLast== true){
			sysErr_AutoSleepStop();
			
			if (autosleepTimeSecsLast > 0) {
				Slog.i(TAG, "---err:sysErr_AutoSleepRestart called!");

				sysErr_AutoSleepStart(autosleepTimeSecsLast);
			}
		}
	}
	
	private void sysErr_AutoSleepStop() {
		if (sleeptimer != null) {
			sleeptimer.cancel();
			sleeptimer = null;
		}

		if (sleepMonitorService != null) {
			sleepMonitorService.cancel();
			sleepMonitorService = null;
		}
	}
	
	/**
	 * Schedules one go-sleep broadcast 30 seconds before delaySeconds elapse; for example, 600
	 * gives a notice after 570 seconds. The device itself sleeps only when the app sends the sleep
	 * code back to the receiver.
	 */
	public void sysErr_AutoSleepStart(int delaySeconds){
		
		sleepMonitorService = new TimerTask() {
			public void run() {

				Slog.i(TAG, "---sysErr_AutoSleepStart called!");

				while (b_DialogAppInitok == false) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				//notify user
				sysErr_SendBroadcast(syserr_tousr_gosleep);
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		sleeptimer = new Timer();
		// notify the user 30 seconds before the sleep time is reached
		sleeptimer.schedule(sleepMonitorService,	(delaySeconds-30) * 1000);
		
	}
	

	
	/**
	 * Native DNS probe from the chpatch_jni library, called with a 5-second timeout; its result is
	 * read as 1 for success and 0 for failure.
	 */
	private native int sysErr_DnsCheck(String host ,int timeout);  
	
}
