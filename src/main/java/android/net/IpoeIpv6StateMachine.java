/*
 * Runs the native DHCPv6 client with option 60 and option 125 settings on one interface and
 * reports each start attempt to a controller StateMachine. The option values are given to the
 * factory, can be replaced through setters, and are read each time runIpoeipv6 starts the client.
 * The controller drives the machine with CMD_START_IPOEIPV6 and CMD_STOP_IPOEIPV6. StoppedState
 * starts at once, or first sends CMD_PRE_IPOEIPV6_ACTION and waits in WaitBeforeStartState for
 * CMD_PRE_IPOEIPV6_ACTION_COMPLETE. The lease is read back through the same NetworkUtils DHCPv6
 * getters and posted as CMD_POST_IPOEIPV6_ACTION; DefaultState consumes whatever the child states
 * pass up.
 */
package android.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

/**
 * StateMachine that runs the native DHCPv6 client with IPoE options
 * (option 60 / option 125) and reports the result to a controller that
 * also needs to be a StateMachine.
 */
public class IpoeIpv6StateMachine extends StateMachine {

    private static final String TAG = "IpoeIpv6StateMachine";
    private static final boolean DBG = true;

    private Context mContext;
    private StateMachine mController;
    private AlarmManager mAlarmManager;

    private BroadcastReceiver mBroadcastReceiver;
    private PendingIntent mDhcpRenewalIntent;
    private final static String WAKELOCK_TAG = "IpoeIpv6";

    /**
     * The link name to use with the native code.
     */
    private final String mInterfaceName;

    /**
     * These five option values are passed unchanged to runDhcpv6Plus on every start. They are not
     * read anywhere else, so a change made while the client runs applies only at the next start.
     */
    private int     mOpt60State;
    private String  mOpt60Login;
    private String  mOpt60Password;
    private int     mOpt125State;
    private String  mOpt125Info;
    private DhcpResults mDhcpResults;

    private enum IpoeIpv6Action {
        START,
        STOP
    }

    /**
     * Read only by StoppedState on CMD_START_IPOEIPV6. Once set it is never cleared, so every
     * later start waits for the controller.
     */
    private boolean mRegisteredForPreIpoeIpv6Notification = false;

    /**
     * Commands exchanged with the controller.
     */
    private static final int BASE                     = 0x00200000;
    /**
     * Each code is BASE plus an offset, e.g. CMD_START_IPOEIPV6 is 0x00200001. This differs from
     * the 0x001xxxxx codes of Dhcpv6StateMachine, so one controller can receive from both.
     */
    public  static final int CMD_START_IPOEIPV6         = BASE + 1;
    public  static final int CMD_STOP_IPOEIPV6          = BASE + 2;
    /**
     * Sent to the controller, which must answer with CMD_PRE_IPOEIPV6_ACTION_COMPLETE before the
     * client is started.
     */
    public  static final int CMD_PRE_IPOEIPV6_ACTION    = BASE + 4;
    /**
     * Sent after each start attempt. It carries arg1 IPOEIPV6_SUCCESS with a DhcpResults in obj,
     * or IPOEIPV6_FAILURE with no obj.
     */
    public  static final int CMD_POST_IPOEIPV6_ACTION   = BASE + 5;
    public  static final int CMD_ON_QUIT              = BASE + 6;
    public  static final int CMD_PRE_IPOEIPV6_ACTION_COMPLETE= BASE + 7;

    /* Message.arg1 arguments to CMD_POST_IPOEIPV6_ACTION notification */
    public  static final int IPOEIPV6_SUCCESS     = 1;
    public  static final int IPOEIPV6_FAILURE     = 2;

    private State mDefaultState = new DefaultState();
    private State mStoppedState = new StoppedState();
    private State mWaitBeforeStartState = new WaitBeforeStartState();
    private State mRunningState = new RunningState();

    /**
     * Stores the option values for later starts and builds the state tree: Stopped,
     * WaitBeforeStart and Running are children of DefaultState, and the machine begins in
     * StoppedState.
     */
    private IpoeIpv6StateMachine(Context context, StateMachine controller, String intf,
                                    int opt60State,String opt60Login,String opt60Password,
                                    int opt125State,String opt125Info){
        super("IpoeIpv6StateMachine");
        mContext = context;
        mController = controller;
        mInterfaceName = intf;
        mOpt60State = opt60State;
        mOpt60Login = opt60Login;
        mOpt60Password = opt60Password;
        mOpt125State = opt125State;
        mOpt125Info = opt125Info;

        addState(mDefaultState);
            addState(mStoppedState, mDefaultState);
            addState(mWaitBeforeStartState, mDefaultState);
            addState(mRunningState, mDefaultState);
        setInitialState(mStoppedState);
    }

    /**
     * The only way to create the machine. It passes the option values straight through, calls
     * start() and returns the running machine.
     */
    public static IpoeIpv6StateMachine makeIpoeIpv6StateMachine(Context context,
            StateMachine controller, String intf,int opt60State,String opt60Login,
            String opt60Password,int opt125State,String opt125Info) {
        IpoeIpv6StateMachine dsm = new IpoeIpv6StateMachine(context, controller, intf,opt60State,opt60Login,
                    opt60Password,opt125State,opt125Info);
        dsm.start();
        Log.d(TAG,"dsm is  "+dsm);
        return dsm;
    }

    /**
     * Takes effect only for a CMD_START_IPOEIPV6 handled after this call.
     */
    public void registerForPreIpoeIpv6Notification() {
        mRegisteredForPreIpoeIpv6Notification = true;
    }

    /**
     * Like the other setters below, this only replaces a stored value. Nothing is restarted, and
     * the new value is used by the next runIpoeipv6 call.
     */
    public void setIpoeOpt60State(int opt60) {
           this.mOpt60State=opt60;
    }
    
    public void setIpoeOpt60Login(String opt60Login) {
           this.mOpt60Login=opt60Login;
    }
    
    public void setIpoeOpt60Password(String opt60pwd) {
           this.mOpt60Password=opt60pwd;
    }
    
    public void setIpoeOpt125State(int opt125) {
           this.mOpt125State=opt125;
    }
    
    public void setIpoeOpt125Info(String opt125Info) {
           this.mOpt125Info=opt125Info;
    }
    
    /**
     * quit() lets messages that are already queued be handled first, then exits the states and
     * calls onQuitting.
     */
    public void doQuit() {
        quit();
    }

    /**
     * Tells the controller that this machine has stopped handling messages.
     */
    @Override
    protected void onQuitting() {
        mController.sendMessage(CMD_ON_QUIT);
    }

    class DefaultState extends State {
        @Override
        public void enter() {
            Log.d(TAG, "enter DefaultState");
        }

        @Override
        public void exit() {
            Log.d(TAG, "exit DefaultState");
        }

        /**
         * Returns HANDLED for every message, so whatever a child state passes up is logged as an
         * error and dropped.
         */
        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG, getName() + message.toString() + "\n");
            switch (message.what) {
                /* Messages not handled by the child states end up here and are consumed */
                default:
                    Log.e(TAG, "Error! unhandled message  " + message);
                    break;
            }
            return HANDLED;
        }
    }

    /* Stopped state is the state indicating that IPoE IPv6 is stopped;
     * it transitions to another state on CMD_START_IPOEIPV6.
     */
    class StoppedState extends State {
        @Override
        public void enter() {
            Log.d(TAG, getName() + "enter\n");
        }

        @Override
        public void exit() {
            Log.d(TAG, "exit StoppedState");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            Log.d(TAG, getName() + message.toString() + "\n");
            switch (message.what) {
                case CMD_START_IPOEIPV6:
                    Log.d(TAG, "try to start IPOEIPV6\n");
                    // With the handshake registered, nothing is started yet; the controller is
                    // asked first and the start is left to WaitBeforeStartState.
                    if (mRegisteredForPreIpoeIpv6Notification) {
                        Log.d(TAG, "no run IPOEIPV6,pre ipoeipv6\n");
                        mController.sendMessage(CMD_PRE_IPOEIPV6_ACTION);
                        transitionTo(mWaitBeforeStartState);
                    } else {
                        Log.d(TAG, "run IPOEIPV6\n");
                        // On failure the machine stays in StoppedState, and the controller has
                        // already received IPOEIPV6_FAILURE, so a new start command tries again.
                        if (runIpoeipv6(IpoeIpv6Action.START)) {
                            transitionTo(mRunningState);
                        }
                    }
                    break;
                // Already stopped, so the message is consumed with no effect.
                case CMD_STOP_IPOEIPV6:
                    Log.d(TAG, "stopstate:stop ipoeipv6\n");

                    break;
                default:
                    Log.d(TAG, "stopstate:default\n");
                    // Passes the message up to DefaultState, which logs it and consumes it.
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    class WaitBeforeStartState extends State {
        @Override
        public void enter() {
            Log.d(TAG, getName() + "enter\n");
        }

        @Override
        public void exit() {
            Log.d(TAG, "exit WaitBeforeStartState");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            Log.d(TAG, getName() + message.toString() + "\n");
            switch (message.what) {
                // Starts the client with the option values stored at this moment, so setters
                // called while waiting still apply.
                case CMD_PRE_IPOEIPV6_ACTION_COMPLETE:
                    Log.d(TAG, "WaitBeforeStartState: run ipoeipv6\n");
                    if (runIpoeipv6(IpoeIpv6Action.START)) {
                        transitionTo(mRunningState);
                    } else {
                        /* IPoE IPv6 did not start; go back to the StoppedState. */
                        transitionTo(mStoppedState);
                    }
                    break;
                case CMD_START_IPOEIPV6:
                    //Already waiting to start, ignore the command
                    break;
                // Cancels the pending start. A late CMD_PRE_IPOEIPV6_ACTION_COMPLETE then falls
                // through StoppedState to DefaultState and is dropped.
                case CMD_STOP_IPOEIPV6:
                    transitionTo(mStoppedState);
                    break;
                default:
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    class RunningState extends State {
        @Override
        public void enter() {
            Log.d(TAG, getName() + "enter\n");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            Log.d(TAG, getName() + message.toString() + "\n");
            switch (message.what) {
                // Already running, so a repeated start neither restarts the client nor re-reads
                // the options.
                case CMD_START_IPOEIPV6:
                    break;
                case CMD_STOP_IPOEIPV6:
                    Log.d(TAG, "run stop ipoeipv6 \n");
                    // Uses the same native stop as plain DHCPv6. A failure is only logged, and the
                    // move to StoppedState happens anyway.
                    if (!NetworkUtils.stopDhcpv6(mInterfaceName)) {
                        Log.e(TAG, "Failed to stop Dhcp on " + mInterfaceName);
                    }
                    transitionTo(mStoppedState);
                    break;
                default:
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    /**
     * Runs IPoE IPv6 and reports the result to the controller StateMachine.
     */
    private boolean runIpoeipv6(IpoeIpv6Action ipoeipv6Action) {
        // Only START runs the client. Any other action leaves success false and reports a failure.
        boolean success = false;
        DhcpResults dhcpResults = new DhcpResults();

        if (ipoeipv6Action == IpoeIpv6Action.START) {
            // Stops any client already on the interface before starting one with the current
            // options.
            NetworkUtils.stopDhcpv6(mInterfaceName);
            // The password is masked in the log, while the login and option 125 info are logged as
            // given.
            if (DBG) Log.d(TAG, "IPOEIPv6 request on " + mInterfaceName + " " +
                                  "60State:" + mOpt60State + "60login:" + mOpt60Login + "60password:******," +
                                  "125state:" + mOpt125State + "125info:" + mOpt125Info);
            // Unlike the plain client, this call also hands over both option states and their
            // values. The rest of the method reads the lease through the same getters as a plain
            // DHCPv6 run.
            success = NetworkUtils.runDhcpv6Plus(mInterfaceName,
                                                 mOpt60State,mOpt60Login,mOpt60Password,
                                                 mOpt125State,mOpt125Info);
        } 
        if (success) {
            if (DBG) Log.d(TAG, "IPoEIPv6 succeeded on " + mInterfaceName);
            dhcpResults.clear();
            dhcpResults.setInterfaceName(mInterfaceName);
            // The prefix length string is parsed, e.g. "64" gives 64. A non-numeric value throws
            // NumberFormatException, and the controller is then sent no message.
            dhcpResults.addLinkAddress(NetworkUtils.getDhcpv6Ipaddress(mInterfaceName),
                                       Integer.parseInt(NetworkUtils.getDhcpv6Prefixlen(mInterfaceName)));
            dhcpResults.addGateway(NetworkUtils.getDhcpv6Gateway(mInterfaceName));
            // DNS servers are indexed from 1 up to the count, which is re-read on each pass; a
            // count of 0 adds none.
            for(int cnt=1;cnt<=NetworkUtils.getDhcpv6DnsCnt(mInterfaceName);cnt++){
                dhcpResults.addDns(NetworkUtils.getDhcpv6Dns(mInterfaceName,cnt));
            }
            mController.obtainMessage(CMD_POST_IPOEIPV6_ACTION, IPOEIPV6_SUCCESS, 0, dhcpResults).sendToTarget();
        } else {
            Log.e(TAG, "DHCP failed on " + mInterfaceName + ": " +
                    NetworkUtils.getDhcpv6Error());
            // After a failed run the client is stopped before the failure is reported.
            NetworkUtils.stopDhcpv6(mInterfaceName);
            mController.obtainMessage(CMD_POST_IPOEIPV6_ACTION, IPOEIPV6_FAILURE, 0).sendToTarget();
        }

        // The caller moves to RunningState only when this is true.
        return success;
    }
}
