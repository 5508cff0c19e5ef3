/*
 * Drives the Wi-Fi master and slave modes over real sockets against a second process, PeerPhone,
 * started inside a Linux network namespace joined to this host by a veth pair. The peer takes
 * lines of the form "source url" on standard input, sends that request from the given source, and
 * prints what happens, such as READY, SENT with the status line, or GOT with each path the app
 * requests of it. A daemon thread copies the peer's output into peerOutput, the only state shared
 * between threads, guarded by synchronizing on the list itself. network() must run before any test
 * starts a peer, and each test's peer is destroyed after it.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's server takes port 8080 here; the other phone (PeerPhone) has its own 8080 in a
 * network namespace, joined to this one by a veth pair: this side is 10.77.0.1, the peer 10.77.0.2
 * and 10.77.0.3.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest extends FreshState {
    /**
     * The app's own server address, prefixed to every command the peer sends.
     */
    static final String APP = "http://10.77.0.1:8080/prompter/";
    static final String PEER = "10.77.0.2";
    private Process peer;
    private PrintWriter peerInput;
    /**
     * Written by the reader thread and read by the test thread, always under its own lock.
     */
    private final List<String> peerOutput = new ArrayList<>();

    static void sh(String... command) throws Exception {
        // The exit code is ignored, so deleting a namespace or link that is not there does not
        // stop setup.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @BeforeClass
    public static void network() throws Exception {
        // Removes what an interrupted earlier run may have left, otherwise the add commands below
        // would fail on existing names.
        sh("ip", "netns", "del", "prompterpeer");
        sh("ip", "link", "del", "pp0");
        sh("ip", "netns", "add", "prompterpeer");
        sh("ip", "link", "add", "pp0", "type", "veth", "peer", "name", "pp1");
        sh("ip", "link", "set", "pp1", "netns", "prompterpeer");
        sh("ip", "addr", "add", "10.77.0.1/24", "dev", "pp0");
        sh("ip", "link", "set", "pp0", "up");
        sh("ip", "netns", "exec", "prompterpeer", "ip", "addr", "add", "10.77.0.2/24", "dev", "pp1");
        // The second address on the peer side lets one test connect from a different source than
        // the first slave.
        sh("ip", "netns", "exec", "prompterpeer", "ip", "addr", "add", "10.77.0.3/24", "dev", "pp1");
        sh("ip", "netns", "exec", "prompterpeer", "ip", "link", "set", "pp1", "up");
        // Loopback in the new namespace starts down, so it is brought up for the peer's own use.
        sh("ip", "netns", "exec", "prompterpeer", "ip", "link", "set", "lo", "up");
    }

    @AfterClass
    public static void noNetwork() throws Exception {
        sh("ip", "netns", "del", "prompterpeer");
    }

    void startPeer() throws Exception {
        // Starts the same Java runtime as the tests, so the peer runs with the classes just
        // compiled.
        String java = System.getProperty("java.home") + "/bin/java";
        String classes = new File(System.getProperty("user.dir"), "target/test-classes").getPath();
        peer = new ProcessBuilder("ip", "netns", "exec", "prompterpeer", java, "-cp", classes, PeerPhone.class.getName())
                .redirectErrorStream(true).start();
        // Auto-flush sends each println at once; without it commands would sit in the buffer and
        // the peer would never act.
        peerInput = new PrintWriter(peer.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    synchronized (peerOutput) { peerOutput.add(line); }
                }
            } catch (Exception e) { }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The peer prints READY once it can take commands, so nothing is sent before then.
        assertTrue(peerSaid("READY"));
    }

    @After
    public void stopPeer() {
        if (peer != null) peer.destroy();
    }

    /** Waits, the app running, until the peer has printed the line. */
    boolean peerSaid(String line) {
        // Waits at most 8000 ms, checking every 50 ms; a line must match in full, since contains
        // compares whole strings.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            synchronized (peerOutput) { if (peerOutput.contains(line)) return true; }
            run(50);
        }
        return false;
    }

    /** The peer sends a command to the app from the given address. */
    void peerSends(String from, String command) {
        peerInput.println(from + " " + APP + command);
        assertTrue(peerSaid("SENT HTTP/1.0 200 OK"));
        // Removes one copy of the acknowledgment so the next call waits for a fresh one instead of
        // matching this old line at once.
        synchronized (peerOutput) { peerOutput.remove("SENT HTTP/1.0 200 OK"); }
        // Gives the app time to handle the command before the caller checks its effect.
        run(300);
    }

    Dialog wifiDialog(MainActivity activity) throws Exception {
        // Sets the flag first; theWifiDialog shows that without it an alert about screen size
        // comes before the network dialog.
        activity.getSharedPreferences("localNumVersione", 0).edit().putBoolean("wifiIdenticalGotIt", true).commit();
        menu(activity, R.id.wifi_network_manager);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theWifiDialog() throws Exception {
        MainActivity activity = start("Text\n");
        activity.getSharedPreferences("localNumVersione", 0).edit().putString("leNoIpMaitre", "10.1.2.3").commit();
        menu(activity, R.id.wifi_network_manager);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.wifi_needs_same_size), shadowOf(info).getMessage());
        press(info, AlertDialog.BUTTON_NEUTRAL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("10.1.2.3", ((EditText) dialog.findViewById(R.id.IpInput)).getText().toString());
        assertTrue(label(dialog, R.id.myIpNumberDisplay).startsWith(activity.getString(R.string.MyIpNumber)));
        // A master accepts one slave, which is why becomeMaster's second slave is refused.
        assertEquals(activity.getString(R.string.maximumslave) + " 1", label(dialog, R.id.maximumslave));
        EditText ip = dialog.findViewById(R.id.IpInput);
        ip.setText("");
        // The address filter drops input that cannot start a valid address, so 300 leaves the
        // field empty while the partial 192.168.1. is kept.
        ip.append("300");
        assertEquals("", ip.getText().toString());
        ip.append("192.168.1.");
        assertEquals("192.168.1.", ip.getText().toString());
    }

    static String label(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void becomeMaster() throws Exception {
        startPeer();
        MainActivity activity = start("Text\n");
        wifiDialog(activity).findViewById(R.id.buttonToWifiMaster).performClick();
        run(500);
        peerSends(PEER, "WifiCconnect");
        assertTrue(peerSaid("GOT /prompter/AckWifiCconnect"));
        // A slave of another size is told so, even after one of the same size
        peerSends(PEER, "SlaveScreenSize:" + field(null, MainActivity.class, "screenWidth") + ":" + field(null, MainActivity.class, "screenHeight"));
        peerSends(PEER, "SlaveScreenSize:1:1");
        assertTrue(peerSaid("GOT /prompter/NotSameScreenSize"));
        // Coming from the peer's second address this is a second slave, one over the limit, so it
        // is refused and the master shows an alert.
        peerSends("10.77.0.3", "WifiCconnect");
        assertTrue(peerSaid("GOT /prompter/WifiCconnectRefuse"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(activity.getString(R.string.tooManySlavesOnMaster)));
        click(activity, R.id.fasterButton);
        // The master forwards a speed change from its button to the slave as a command.
        assertTrue(peerSaid("GOT /prompter/DecreaseSpeed"));

        // The master's discovery finds a slave's service and gives it the master's address
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo service = new NsdServiceInfo();
        // The service name carries the slave's address, which the master uses to send its own
        // address back once the service resolves.
        service.setServiceName("Prompter " + PEER);
        service.setServiceType("_http._tcp.");
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0);
        discovery.onServiceFound(service);
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
        assertTrue(peerSaid("GOT /prompter/MasterIPnumber10.77.0.1"));
        // A discovery that failed to start is one the platform has already dropped
        nsd.stopServiceDiscovery(discovery);
        // The failure arrives after the discovery is stopped; the test only requires that the call
        // does not throw.
        discovery.onStartDiscoveryFailed("_http._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
    }

    @Test
    public void searchThenBecomeMasterWithTheSameServer() throws Exception {
        startPeer();
        MainActivity activity = start("Text\n");
        wifiDialog(activity).findViewById(R.id.buttonGetMasterIP).performClick();
        Object server = field(activity, MainActivity.class, "webFileServer");
        wifiDialog(activity).findViewById(R.id.buttonToWifiMaster).performClick();
        // Compared by identity: searching first and then choosing master must reuse the server
        // already started, not start a second one.
        assertTrue(server == field(activity, MainActivity.class, "webFileServer"));
        peerSends(PEER, "WifiCconnect");
        assertTrue(peerSaid("GOT /prompter/AckWifiCconnect"));
    }

    @Test
    public void becomeSlave() throws Exception {
        startPeer();
        MainActivity activity = start(lines(100));
        Dialog dialog = wifiDialog(activity);
        ((EditText) dialog.findViewById(R.id.IpInput)).setText(PEER);
        ((CheckBox) dialog.findViewById(R.id.checkBoxRecordMasterIP)).setChecked(true);
        dialog.findViewById(R.id.buttonToWifiSlave).performClick();
        assertTrue(peerSaid("GOT /prompter/WifiCconnect"));
        assertEquals(PEER, activity.getSharedPreferences("localNumVersione", 0).getString("leNoIpMaitre", null));
        // Slave mode hides the settings row.
        assertEquals(View.GONE, activity.findViewById(R.id.paramsLayout).getVisibility());
        assertTrue(peerSaid("GOT /prompter/SlaveHeartBeat"));
        peerSends(PEER, "GoInverseVideo");
        assertEquals(Color.BLACK, ((android.widget.TextView) activity.findViewById(R.id.AutoText)).getCurrentTextColor());
        // A slave follows the master's inverse video and scroll commands.
        peerSends(PEER, "StartScroll0");
        assertTrue(MainActivity.isScrolling);
        // No heartbeat answered: the lost state, then the answers come back
        run(3000);
        assertTrue(waitFor(() -> activity.getString(R.string.networklost).equals(ShadowToast.getTextOfLatestToast())));
        peerSends(PEER, "MasterHeartBeat");
        assertTrue(waitFor(() -> activity.getString(R.string.networkback).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void findTheMasterByNsd() throws Exception {
        startPeer();
        MainActivity activity = start("Text\n");
        wifiDialog(activity).findViewById(R.id.buttonGetMasterIP).performClick();
        run(300);
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        // The chat server must have bound a real port before registration, and the service
        // registered through NSD must advertise that same port.
        int port = ((prompter.ui.ServerSocketHolder) field(activity, MainActivity.class, "chatServer")).getPort();
        assertTrue(port > 0);
        Object helper = field(activity, MainActivity.class, "connectionHelper");
        // The listener is private to the connection helper, read by reflection so the registration
        // can be looked up in the shadow.
        NsdManager.RegistrationListener registration =
                (NsdManager.RegistrationListener) field(helper, helper.getClass(), "registrationListener");
        assertEquals(port, shadowOf(nsd).getRegisteredServiceInfo(registration).getPort());
        // Being told a master's address makes the app connect to it as a slave.
        peerSends(PEER, "MasterIPnumber" + PEER);
        assertTrue(peerSaid("GOT /prompter/WifiCconnect"));
        assertEquals(View.GONE, activity.findViewById(R.id.paramsLayout).getVisibility());
        // A screen that is gone no longer offers itself on the network
        controllerOf(activity).pause().stop().destroy();
        // Destroying the activity must unregister its service.
        assertEquals(null, shadowOf(nsd).getRegisteredServiceInfo(registration));
    }

}
