/*
 * Runs the native DHCPv6 client on one interface under a hierarchical state machine and reports
 * each start attempt to a controller StateMachine. The controller sends CMD_START_DHCPV6 and
 * CMD_STOP_DHCPV6. StoppedState either starts the client at once through runDhcpv6, or, when the
 * pre-notification flag is set, sends CMD_PRE_DHCPV6_ACTION and waits in WaitBeforeStartState for
 * CMD_PRE_DHCPV6_ACTION_COMPLETE. runDhcpv6 reads the lease back from NetworkUtils into a
 * DhcpResults and posts CMD_POST_DHCPV6_ACTION to the controller. DefaultState is the parent of
 * the other three states and consumes whatever they pass up; quitting sends CMD_ON_QUIT to the
 * controller.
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
 * StateMachine that runs the native DHCPv6 client and reports the result
 * to a controller that also needs to be a StateMachine.
 */
public class Dhcpv6StateMachine extends StateMachine {

    private static final String TAG = "Dhcpv6StateMachine";
    private static final boolean DBG = true;

    private Context mContext;
    private StateMachine mController;
    private AlarmManager mAlarmManager;

    private BroadcastReceiver mBroadcastReceiver;
    private PendingIntent mDhcpRenewalIntent;
    private final static String WAKELOCK_TAG = "DHCPv6";

    /**
     * The link name to use with the native code.
     */
    private final String mInterfaceName;
    private DhcpResults mDhcpResults;

    private enum Dhcpv6Action {
        START,
        STOP
    }

    /**
     * Read only by StoppedState when CMD_START_DHCPV6 arrives. Once set it is never cleared, so
     * every later start goes through the controller handshake.
     */
    private boolean mRegisteredForPreDhcpv6Notification = false;

    /**
     * Commands exchanged with the controller.
     */
    private static final int BASE                     = 0x00100000;
    /**
     * Each code is BASE plus an offset, e.g. CMD_START_DHCPV6 is 0x00100001. IpoeIpv6StateMachine
     * uses 0x00200000 as its base, so the codes of the two machines do not collide.
     */
    public  static final int CMD_START_DHCPV6         = BASE + 1;
    public  static final int CMD_STOP_DHCPV6          = BASE + 2;
    /**
     * Sent to the controller, which must reply with CMD_PRE_DHCPV6_ACTION_COMPLETE; until then
     * this machine stays in WaitBeforeStartState.
     */
    public  static final int CMD_PRE_DHCPV6_ACTION    = BASE + 4;
    /**
     * Sent after each start attempt. It carries arg1 DHCPV6_SUCCESS with a DhcpResults in obj, or
     * DHCPV6_FAILURE with no obj.
     */
    public  static final int CMD_POST_DHCPV6_ACTION   = BASE + 5;
    public  static final int CMD_ON_QUIT              = BASE + 6;
    public  static final int CMD_PRE_DHCPV6_ACTION_COMPLETE= BASE + 7;

    /* Message.arg1 arguments to CMD_POST_DHCPV6_ACTION notification */
    public  static final int DHCPV6_SUCCESS     = 1;
    public  static final int DHCPV6_FAILURE     = 2;

    private State mDefaultState = new DefaultState();
    private State mStoppedState = new StoppedState();
    private State mWaitBeforeStartState = new WaitBeforeStartState();
    private State mRunningState = new RunningState();

    /**
     * Private, so callers go through makeDhcpv6StateMachine, which also starts the machine. The
     * three working states are children of DefaultState, so any message they return NOT_HANDLED
     * for is passed up to it.
     */
    private Dhcpv6StateMachine(Context context, StateMachine controller, String intf){
        super("Dhcpv6StateMachine");
        mContext = context;
        mController = controller;
        mInterfaceName = intf;

        addState(mDefaultState);
            addState(mStoppedState, mDefaultState);
            addState(mWaitBeforeStartState, mDefaultState);
            addState(mRunningState, mDefaultState);
        setInitialState(mStoppedState);
    }

    /**
     * Builds the machine and calls start(), so it enters StoppedState and handles messages on the
     * machine's own handler thread.
     */
    public static Dhcpv6StateMachine makeDhcpv6StateMachine(Context context,
            StateMachine controller, String intf) {
        Dhcpv6StateMachine dsm = new Dhcpv6StateMachine(context, controller, intf);
        dsm.start();
        return dsm;
    }

    /**
     * Takes effect only for a CMD_START_DHCPV6 handled after this call.
     */
    public void registerForPreDhcpv6Notification() {
        mRegisteredForPreDhcpv6Notification = true;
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
         * Returns HANDLED for every message, so anything a child state passes up is logged as an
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

    /* Stopped state is the state indicating that Dhcpv6 is stopped;
     * it transitions to another state on CMD_START_DHCPV6.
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
                case CMD_START_DHCPV6:
                    Log.d(TAG, "try to start DHCPV6\n");
                    // With the handshake registered, the client is not started here; the start
                    // happens in WaitBeforeStartState after the controller replies.
                    if (mRegisteredForPreDhcpv6Notification) {
                        Log.d(TAG, "no run DHCPV6,pre dhcpv6\n");
                        mController.sendMessage(CMD_PRE_DHCPV6_ACTION);
                        transitionTo(mWaitBeforeStartState);
                    } else {
                        Log.d(TAG, "run DHCPV6\n");
                        // On failure the machine stays in StoppedState. runDhcpv6 has already sent
                        // DHCPV6_FAILURE, and a new CMD_START_DHCPV6 tries again.
                        if (runDhcpv6(Dhcpv6Action.START)) {
                            transitionTo(mRunningState);
                        }
                    }
                    break;
                // Already stopped, so there is nothing to do, but the message is still consumed
                // here.
                case CMD_STOP_DHCPV6:
                    Log.d(TAG, "stopstate:stop dhcpv6\n");

                    break;
                default:
                    Log.d(TAG, "stopstate:default\n");
                    // Passes the message to DefaultState, which logs it and consumes it.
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
                // The client is started only once the controller signals that its pre-step is
                // done. If the start fails, the controller has already been sent DHCPV6_FAILURE.
                case CMD_PRE_DHCPV6_ACTION_COMPLETE:
                    Log.d(TAG, "WaitBeforeStartState: run dhcpv6\n");
                    if (runDhcpv6(Dhcpv6Action.START)) {
                        transitionTo(mRunningState);
                    } else {
                        /* DHCPv6 did not start; go back to the StoppedState. */
                        transitionTo(mStoppedState);
                    }
                    break;
                case CMD_START_DHCPV6:
                    //Already waiting to start, ignore the command
                    break;
                // A stop before the controller replies cancels the pending start. A later
                // CMD_PRE_DHCPV6_ACTION_COMPLETE then reaches StoppedState, which hands it to
                // DefaultState to be dropped.
                case CMD_STOP_DHCPV6:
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
                // The client is already running, so a repeated start is ignored rather than
                // restarting the client.
                case CMD_START_DHCPV6:
                    break;
                case CMD_STOP_DHCPV6:
                    Log.d(TAG, "run stop dhcpv6 \n");
                    // A failed stop is only logged; the machine moves to StoppedState either way.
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
     * Runs DHCPv6 and reports the result to the controller StateMachine.
     */
    private boolean runDhcpv6(Dhcpv6Action dhcpv6Action) {
        // Only START is acted on. Any other action leaves success false and takes the failure
        // branch.
        boolean success = false;
        DhcpResults dhcpResults = new DhcpResults();

        if (dhcpv6Action == Dhcpv6Action.START) {
            // Stops any client already on the interface, so the request below starts a new one.
            NetworkUtils.stopDhcpv6(mInterfaceName);
            if (DBG) Log.d(TAG, "DHCPv6 request on " + mInterfaceName);
            success = NetworkUtils.runDhcpv6(mInterfaceName);
        } 
        if (success) {
            if (DBG) Log.d(TAG, "DHCPv6 succeeded on " + mInterfaceName);
            dhcpResults.clear();
            dhcpResults.setInterfaceName(mInterfaceName);
            // The prefix length comes back as a string and is parsed, e.g. "64" becomes 64. A
            // non-numeric value throws NumberFormatException before the controller is sent any
            // message.
            dhcpResults.addLinkAddress(NetworkUtils.getDhcpv6Ipaddress(mInterfaceName),
                                       Integer.parseInt(NetworkUtils.getDhcpv6Prefixlen(mInterfaceName)));
            dhcpResults.addGateway(NetworkUtils.getDhcpv6Gateway(mInterfaceName));
            // DNS servers are numbered from 1 up to the count, which is re-read on each pass. A
            // count of 2 adds servers 1 and 2; a count of 0 adds none.
            for(int cnt=1;cnt<=NetworkUtils.getDhcpv6DnsCnt(mInterfaceName);cnt++){
                dhcpResults.addDns(NetworkUtils.getDhcpv6Dns(mInterfaceName,cnt));
            }

            mController.obtainMessage(CMD_POST_DHCPV6_ACTION, DHCPV6_SUCCESS, 0, dhcpResults).sendToTarget();
        } else {
            Log.e(TAG, "DHCP failed on " + mInterfaceName + ": " +
                    NetworkUtils.getDhcpv6Error());
            // After a failed run the client is stopped before the failure is reported.
            NetworkUtils.stopDhcpv6(mInterfaceName);
            mController.obtainMessage(CMD_POST_DHCPV6_ACTION, DHCPV6_FAILURE, 0).sendToTarget();
        }

        // The caller picks the next state from this: true moves to RunningState.
        return success;
    }
}
