/*
 * Drives MainActivity as either end of a Bluetooth prompter link under Robolectric. withDialog
 * enables the shadow adapter with one bonded phone and opens the network dialog. master then taps
 * that phone, while slave presses the slave button and has the shadow server socket accept the
 * phone. link takes the socket's shadow streams, so received reads what the app wrote and send
 * writes framed commands as the other phone would. The tests cover what a master sends, how a
 * slave applies commands, the message zone and what happens when the link drops.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The activity is one prompter; the shadow socket's streams play the other phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends FreshState {
    /**
     * Each command is framed by SEP on both sides, as send builds it and as the asserts look for
     * it.
     */
    static final String SEP = "\u0016";
    BluetoothDevice phone;
    InputStream fromApp;
    OutputStream toApp;

    MainActivity withDialog(String text) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the phone bonded before the dialog opens, so the dialog lists
        // this one device, which master taps at index 0.
        shadowOf(adapter).setEnabled(true);
        phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
        MainActivity activity = start(text);
        menu(activity, R.id.bluetooth_network_manager);
        return activity;
    }


    void link(BluetoothSocket socket) {
        // The buffer is emptied on each new link so that received never matches text from an
        // earlier socket.
        text.setLength(0);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    private final StringBuilder text = new StringBuilder();

    /** All that the app has written, once it has written the given text. */
    String received(String until) throws Exception {
        // Polls for up to 5 seconds, idling the main looper each turn so that posted work runs,
        // and copies each available byte as one char. On timeout it returns what it has, so the
        // callers' asserts are what fail.
        long end = System.currentTimeMillis() + 5000;
        while (!text.toString().contains(until) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            while (fromApp.available() > 0) text.append((char) fromApp.read());
            Thread.sleep(10);
        }
        return text.toString();
    }

    void send(String... commands) throws Exception {
        for (String command : commands) {
            toApp.write((SEP + command + SEP).getBytes(StandardCharsets.UTF_8));
            toApp.flush();
            // Commands go one at a time, each written, flushed and followed by run(150) before the
            // next one.
            run(150);
        }
    }

    MainActivity master(String text) throws Exception {
        MainActivity activity = withDialog(text);
        ListView devices = RemoteTest.networkDialog().findViewById(R.id.listeCommandes);
        shadowOf(devices).performItemClick(0);
        // The static connectedThread is set asynchronously, so this waits up to 250 × 20 ms = 5 s
        // for it before reading its mBluetoothSocket by reflection.
        for (int i = 0; i < 250 && field(null, MainActivity.class, "connectedThread") == null; i++) Thread.sleep(20);
        link((BluetoothSocket) field(field(null, MainActivity.class, "connectedThread"),
                field(null, MainActivity.class, "connectedThread").getClass(), "mBluetoothSocket"));
        return activity;
    }

    MainActivity slave(String text) throws Exception {
        MainActivity activity = withDialog(text);
        RemoteTest.networkDialog().findViewById(R.id.buttonToSlave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // acceptThread holds the server socket. deviceConnected on its shadow returns the socket
        // the slave accepts, as if the phone had connected.
        Object accept = field(activity, MainActivity.class, "acceptThread");
        BluetoothServerSocket server = (BluetoothServerSocket) field(accept, accept.getClass(), "mmServerSocket");
        link(shadowOf(server).deviceConnected(phone));
        return activity;
    }

    @Test
    public void becomeSlaveAndLeave() throws Exception {
        MainActivity activity = slave("Text\n");
        assertEquals(View.GONE, activity.findViewById(R.id.paramsLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MessageReceivedBox).getVisibility());
        assertEquals(activity.getString(R.string.in_slave_mode), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.bluetooth_network_manager);
        Button button = RemoteTest.networkDialog().findViewById(R.id.buttonToSlave);
        assertEquals(activity.getString(R.string.quitslave), button.getText().toString());
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paramsLayout).getVisibility());
    }

    @Test
    public void becomeMasterAndSendTheScreen() throws Exception {
        MainActivity activity = master("The master's script\n");
        // The first thing a master writes on connecting is BtCconnect.
        assertTrue(received("BtCconnect").startsWith(SEP + "BtCconnect" + SEP));
        menu(activity, R.id.set_mirror);
        // The slave's ack makes the master send its whole screen state: size, mirror, video, font,
        // speed and the script between InitChangeLipsum and EndChangeLipsum.
        send("AckBtCconnect108");
        String sent = received("EndChangeLipsum");
        // The text is cut at PleaseGiveScreen Size so only what followed the ack is checked.
        sent = sent.substring(sent.indexOf(SEP + "PleaseGiveScreen Size"));
        for (String command : new String[] {"PleaseGiveScreen Size", "SizeSeekBar", "GoMirrorMode", "LeaveInverseVideo",
                "LeaveFixedFont", "SetSpeed", "InitChangeLipsum", "DoChangeLipsumThe master's script", "EndChangeLipsum"}) {
            assertTrue(command, sent.contains(SEP + command));
        }
        // The slave stays mirrored as the master is
        assertFalse(sent.contains("LeaveMirrorMode"));
        click(activity, R.id.runOrPauseButton);
        assertTrue(received("StartScroll").contains(SEP + "StartScroll"));
        // The mirror menu items tell the slave which mirror to show, and so does the answer to a slave that joins
        menu(activity, R.id.set_slave_mirror);
        assertTrue(received("GoSlaveMirrorMode").contains(SEP + "GoSlaveMirrorMode"));
        // The buffer is cleared so that the answer to the second ack is checked alone.
        text.setLength(0);
        send("AckBtCconnect108");
        assertTrue(received("EndChangeLipsum").contains(SEP + "GoSlaveMirrorMode"));
        menu(activity, R.id.set_master_mirror);
        assertTrue(received("GoMasterMirrorMode").contains(SEP + "GoMasterMirrorMode"));
    }

    @Test
    public void theSlaveFollowsTheMaster() throws Exception {
        MainActivity activity = slave("Text\n");
        send("BtCconnect");
        assertTrue(received("AckBtCconnect").contains("AckBtCconnect108"));
        // The text comes in slices of 450 characters, as a master sends it
        String script = "From the master\n" + lines(100);
        send("InitChangeLipsum");
        for (int start = 0; start < script.length(); start += 450) {
            send("DoChangeLipsum" + script.substring(start, Math.min(script.length(), start + 450)));
        }
        send("EndChangeLipsum");
        // The slave joins the slices in order between Init and End, giving back the exact script.
        assertEquals(script, label(activity, R.id.AutoText));
        // The master sends its size in pixels
        send("SizeSeekBar90");
        assertEquals(90f, ((TextView) activity.findViewById(R.id.AutoText)).getTextSize(), 0);
        send("GoInverseVideo", "GoFixedFont", "CenteredText", "SetSpeed500", "StartScroll0");
        TextView text = activity.findViewById(R.id.AutoText);
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
        assertEquals(android.view.Gravity.CENTER_HORIZONTAL, text.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("10500", label(activity, R.id.SpeedText));
        assertTrue(MainActivity.isScrolling);
        send("StopScroll");
        assertTrue(!MainActivity.isScrolling);
    }

    @Test
    public void messageZone() throws Exception {
        MainActivity activity = start("Text\n");
        menu(activity, R.id.toggle_message_zone);
        // Without a link, the message zone item only shows connect_first.
        assertEquals(activity.getString(R.string.connect_first), ShadowToast.getTextOfLatestToast());
        activity = master("Text\n");
        received("BtCconnect");
        // Connecting opened the zone; the menu item closes and opens it again
        menu(activity, R.id.toggle_message_zone);
        assertEquals(View.GONE, activity.findViewById(R.id.MessageToSendBox).getVisibility());
        menu(activity, R.id.toggle_message_zone);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MessageToSendBox).getVisibility());
        // The slave's answer to the zone's state leaves it shown
        send("ShowMessageZone");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MessageToSendBox).getVisibility());
        ((EditText) activity.findViewById(R.id.MessageToSendBox)).setText("Slow down");
        click(activity, R.id.buttonSendMessage);
        assertTrue(received("Message4U").contains("Message4USlow down"));

        MainActivity other = slave("Text\n");
        send("ShowMessageZone", "BtCconnect", "Message4UHello");
        // A slave already told that the zone is shown does not send ShowMessageZone back with its
        // ack.
        assertFalse(received("AckBtCconnect").contains("ShowMessageZone"));
        assertEquals(View.VISIBLE, other.findViewById(R.id.MessageReceivedBox).getVisibility());
        assertEquals("Hello", label(other, R.id.MessageReceivedBox));
    }

    @Test
    public void linkLost() throws Exception {
        MainActivity activity = slave(lines(100));
        send("StartScroll0");
        // An ACL_DISCONNECTED broadcast for the linked phone is how the app learns that the link
        // is gone.
        Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!MainActivity.isScrolling);
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layoutGlobal).getBackground()).getColor());
        assertEquals(activity.getString(R.string.networklost), ShadowToast.getTextOfLatestToast());
        assertTrue(RemoteTest.networkDialog().isShowing());
        RemoteTest.networkDialog().dismiss();
        // Pressing a control such as faster clears the red background back to black.
        click(activity, R.id.fasterButton);
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layoutGlobal).getBackground()).getColor());
        // A screen that is gone leaves no receiver behind
        controllerOf(activity).pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(lost).isEmpty());
    }
}
