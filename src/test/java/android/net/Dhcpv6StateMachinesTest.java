/*
 * Runs Dhcpv6StateMachine and IpoeIpv6StateMachine through the same four scenarios, each with a
 * recording Controller as its controller. A Kind holds one machine's message codes and the calls
 * that differ between the two types, so every test loops over KINDS. The DHCPv6 answer is planted
 * as Java system properties named after the interface, which NetworkUtils reads. Each case uses
 * its own interface name because those properties stay set for the rest of the JVM. Results come
 * back as messages the machine sends to the controller, and the tests read them with a timeout.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;
import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import runner.FrameworkTestRunner;

/** Each test runs the same path through Dhcpv6StateMachine and IpoeIpv6StateMachine. */
@RunWith(FrameworkTestRunner.class)
public class Dhcpv6StateMachinesTest {

    /** The caller's controller: its one state records each message it gets. */
    public static class Controller extends StateMachine {
        /**
         * Filled on the controller's handler thread and read on the test thread, hence a blocking
         * queue.
         */
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public Controller() {
            super("Controller");
            State recording = new State() {
                @Override
                public boolean processMessage(Message msg) {
                    // Stores a copy, because the handler recycles the original message once
                    // processMessage returns, which clears what, arg1 and obj.
                    received.add(Message.obtain(msg));
                    return HANDLED;
                }
            };
            addState(recording);
            setInitialState(recording);
            // Starting inside the constructor means the controller can receive as soon as it is
            // built.
            start();
        }

        public Message next(long millis) throws InterruptedException {
            // Null when nothing arrives within millis; the tests use this to prove that no message
            // came.
            return received.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One of the two machines. Its codes are BASE + 1 to BASE + 7, with BASE + 3 left out; arg1 of
     * the result is 1 (SUCCESS) or 2 (FAILURE) in both.
     */
    abstract static class Kind {
        /**
         * For DHCPV6, base 0x00100000 gives start 0x00100001 and post 0x00100005; IPOE uses
         * 0x00200000 the same way.
         */
        final int start, stop, pre, post, onQuit, preComplete;

        Kind(int base) {
            start = base + 1;
            stop = base + 2;
            pre = base + 4;
            post = base + 5;
            onQuit = base + 6;
            preComplete = base + 7;
        }

        abstract StateMachine make(StateMachine controller, String iface);

        abstract void registerForPre(StateMachine machine);

        abstract void quit(StateMachine machine);
    }

    static final Kind DHCPV6 = new Kind(0x00100000) {
        StateMachine make(StateMachine controller, String iface) {
            return Dhcpv6StateMachine.makeDhcpv6StateMachine(RuntimeEnvironment.getApplication(),
                    controller, iface);
        }

        void registerForPre(StateMachine machine) {
            ((Dhcpv6StateMachine) machine).registerForPreDhcpv6Notification();
        }

        void quit(StateMachine machine) {
            ((Dhcpv6StateMachine) machine).doQuit();
        }
    };

    static final Kind IPOE = new Kind(0x00200000) {
        StateMachine make(StateMachine controller, String iface) {
            IpoeIpv6StateMachine machine = IpoeIpv6StateMachine.makeIpoeIpv6StateMachine(
                    RuntimeEnvironment.getApplication(), controller, iface, 1, "login", "secret",
                    0, "");
            // The option 125 values are first given as 0 and an empty string, then replaced
            // through the setters. NetworkUtils.runDhcpv6Plus reads the answer just as runDhcpv6
            // does.
            machine.setIpoeOpt125State(1);
            machine.setIpoeOpt125Info("vendor");
            return machine;
        }

        void registerForPre(StateMachine machine) {
            ((IpoeIpv6StateMachine) machine).registerForPreIpoeIpv6Notification();
        }

        void quit(StateMachine machine) {
            ((IpoeIpv6StateMachine) machine).doQuit();
        }
    };

    static final Kind[] KINDS = {DHCPV6, IPOE};

    private static void answer(String iface) {
        // Plants one full answer for iface: an address with prefix length 64, a gateway and two
        // DNS servers as dns1 and dns2.
        System.setProperty("dhcpv6." + iface + ".ipaddress", "2001:db8::10");
        System.setProperty("dhcpv6." + iface + ".prefixlen", "64");
        System.setProperty("dhcpv6." + iface + ".gateway", "fe80::1");
        System.setProperty("dhcpv6." + iface + ".dns1", "2001:db8::53");
        System.setProperty("dhcpv6." + iface + ".dns2", "2001:db8::54");
    }

    private static void assertSucceeded(Kind kind, String iface, Message msg) {
        assertEquals(kind.post, msg.what);
        // Both kinds report success with the same arg1, so the Dhcpv6StateMachine constant serves
        // for IPOE too.
        assertEquals(Dhcpv6StateMachine.DHCPV6_SUCCESS, msg.arg1);
        DhcpResults results = (DhcpResults) msg.obj;
        assertEquals(iface, results.interfaceName);
        assertEquals(Arrays.asList("2001:db8::10"), results.addresses);
        // The prefix length arrives as the Integer 64, converted from the text property "64".
        assertEquals(Arrays.asList(64), results.prefixLengths);
        assertEquals(Arrays.asList("fe80::1"), results.gateways);
        assertEquals(Arrays.asList("2001:db8::53", "2001:db8::54"), results.dnsServers);
    }

    @Test
    public void startWithAnswerHandsTheResultsOnce() throws Exception {
        for (Kind kind : KINDS) {
            // For DHCPV6 this is answered1048577, distinct from every other case's interface.
            String iface = "answered" + kind.start;
            answer(iface);
            Controller controller = new Controller();
            StateMachine machine = kind.make(controller, iface);
            machine.sendMessage(kind.start);
            assertSucceeded(kind, iface, controller.next(5000));
            machine.sendMessage(kind.start);
            // A second start while the first result stands yields nothing more within 500 ms.
            assertNull(controller.next(500));
        }
    }

    @Test
    public void noAnswerFailsAndStaysStopped() throws Exception {
        for (Kind kind : KINDS) {
            String iface = "silent" + kind.start;
            Controller controller = new Controller();
            StateMachine machine = kind.make(controller, iface);
            machine.sendMessage(kind.start);
            Message msg = controller.next(5000);
            assertEquals(kind.post, msg.what);
            // With no address property the run fails and hands over no DhcpResults.
            assertEquals(Dhcpv6StateMachine.DHCPV6_FAILURE, msg.arg1);
            assertNull(msg.obj);
            answer(iface);
            // Once the answer is planted, a new start after the failure succeeds.
            machine.sendMessage(kind.start);
            assertSucceeded(kind, iface, controller.next(5000));
        }
    }

    @Test
    public void preStartHandshakeWaitsForCompleteAndStopCancelsIt() throws Exception {
        for (Kind kind : KINDS) {
            String iface = "pre" + kind.start;
            answer(iface);
            Controller controller = new Controller();
            StateMachine machine = kind.make(controller, iface);
            // After registering, start first sends pre and then waits.
            kind.registerForPre(machine);
            machine.sendMessage(kind.start);
            assertEquals(kind.pre, controller.next(5000).what);
            // Nothing follows pre until preComplete arrives.
            assertNull(controller.next(500));
            machine.sendMessage(kind.preComplete);
            assertSucceeded(kind, iface, controller.next(5000));

            // Stop and then start again brings a new pre.
            machine.sendMessage(kind.stop);
            machine.sendMessage(kind.start);
            assertEquals(kind.pre, controller.next(5000).what);
            // A stop between pre and preComplete cancels the run, so the late preComplete produces
            // no result.
            machine.sendMessage(kind.stop);
            machine.sendMessage(kind.preComplete);
            assertNull(controller.next(500));
        }
    }

    @Test
    public void stopLetsANewStartRunAndQuitTellsTheController() throws Exception {
        for (Kind kind : KINDS) {
            String iface = "stopped" + kind.start;
            answer(iface);
            Controller controller = new Controller();
            StateMachine machine = kind.make(controller, iface);
            machine.sendMessage(kind.start);
            assertSucceeded(kind, iface, controller.next(5000));
            // After stop, a new start runs the whole request again and hands a fresh result.
            machine.sendMessage(kind.stop);
            machine.sendMessage(kind.start);
            assertSucceeded(kind, iface, controller.next(5000));
            kind.quit(machine);
            // doQuit ends with an onQuit message to the controller.
            assertEquals(kind.onQuit, controller.next(5000).what);
        }
    }
}
