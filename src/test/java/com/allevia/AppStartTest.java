/*
 * Robolectric tests that launch MainActivity through Start and drive it the way JS would. They
 * check that each listed native module is registered and that intents, broadcasts and Bluetooth
 * link changes come out as JS events. They also check log writing, forwarding of a shared file,
 * bar colours and exit. Start.call invokes a module method with JSON arguments and returns the
 * callback's arguments, and emitted events are kept on the context as name and payload pairs.
 */
package com.allevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;

import com.allevia.log.AppLogModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Issue 2: the app starts with all its modules; MainActivity's events, logs, theme and exit. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Names passed to getNativeModule; a module missing from this list is not checked.
     */
    static final String[] MODULES = {"Main", "Cert", "CertRequest", "Sign", "Encryption", "DocumentLoader", "License",
            "DocumentShare", "Archive", "Services", "MtlsService", "CrlViewModel", "AlleviaDocsService", "ExitManager",
            "TokenManagerListener", "Pkcs11Manager", "XmlValidator", "ThemeModule", "AppLogModule"};

    @Test
    public void appStartsWithEveryModule() {
        MainActivity activity = Start.launch();
        assertTrue(activity.getApplication() instanceof MainApplication);
        // Set in MainApplication.onCreate, so a non-null value shows the application was created
        // before the activity.
        assertNotNull(MainApplication.mApplicationContext);
        for (String name : MODULES) assertNotNull(name, Start.context().getNativeModule(name));
    }

    /** The last event emitted to JS with this name. */
    static ReadableMap event(String name) {
        List<Object[]> emitted = Start.context().emitted;
        // Scans from the newest entry, so a repeated event name yields its latest payload; each
        // entry holds the name at index 0 and the payload at index 1.
        for (int i = emitted.size() - 1; i >= 0; i--) if (name.equals(emitted.get(i)[0])) return (ReadableMap) emitted.get(i)[1];
        throw new AssertionError("no event " + name + " in " + emitted.size());
    }

    @Test
    public void activityEventsReachJs() {
        Start.launch();
        ReactApplicationContext context = Start.context();
        // newIntent on the running activity must turn the VIEW uri into a getNewUri event.
        Start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.other/doc.pdf")));
        assertEquals("content://com.other/doc.pdf", event("getNewUri").getString("uri"));

        // The receiver runs on the main looper, which must be idled before the event is read; the
        // extra is named refreshCerts while the payload key is refreshString.
        context.sendBroadcast(new Intent("com.example.REFRESH_STRING").putExtra("refreshCerts", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event("refreshCerts").getBoolean("refreshString"));

        // BLUETOOTH_CONNECT is granted on the application before any Bluetooth broadcast is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Rutoken ECP BT");
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING));
        String[][] cases = {{BluetoothDevice.ACTION_ACL_CONNECTED, "Device is now connected"},
                {BluetoothDevice.ACTION_ACL_DISCONNECTED, "Device has disconnected"}};
        // Each ACL action is sent in turn; the latest connect_disconnect_device event must carry
        // the matching text plus the device's address and name.
        for (String[] c : cases) {
            context.sendBroadcast(new Intent(c[0]).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
            ReadableMap params = event("connect_disconnect_device");
            assertEquals(c[1], params.getString("connect"));
            assertEquals("00:11:22:AA:BB:CC", params.getString("mac"));
            assertEquals("Rutoken ECP BT", params.getString("device"));
        }
    }

    /** Waits till the log queue's own thread has written the lines posted to it. */
    static void idleLogQueue() {
        // Only the looper whose thread is named AppLogManager is idled, while the main looper
        // stays paused.
        for (Looper looper : ShadowLooper.getAllLoopers()) if ("AppLogManager".equals(looper.getThread().getName())) shadowOf(looper).idle();
    }

    @Test
    public void logsAreWrittenListedAndDeleted() throws Exception {
        Start.launch();
        // nanoTime makes the line unique, so a match cannot come from a file left by an earlier
        // run.
        String message = "log line " + System.nanoTime();
        // Paths are taken before the write, and the line must land in one of these files.
        ReadableArray paths = (ReadableArray) Start.call("AppLogModule", "getLogFilePaths", "[]")[0];
        // The line is written on the log queue's own thread, the main looper (paused here) not run
        ((AppLogModule) Start.module("AppLogModule")).write(3, message, "at Test.run");
        idleLogQueue();
        String text = "";
        for (int i = 0; i < paths.size(); i++) {
            assertTrue(paths.getString(i).contains(File.separator + "appLogs" + File.separator));
            text += new String(Files.readAllBytes(new File(paths.getString(i)).toPath()), "UTF-8");
        }
        // Level 3 is written as [Error], and the stack text follows on its own Stacktrace line.
        assertTrue(text, text.contains(": [Error] " + message + "\nStacktrace: at Test.run"));
        assertEquals(null, Start.call("AppLogModule", "deleteArchivedFiles", "[]")[0]);
        // A line written after the delete reaches a new log file
        Start.call("AppLogModule", "write", "[1, \"after delete\", null]");
        idleLogQueue();
        paths = (ReadableArray) Start.call("AppLogModule", "getLogFilePaths", "[]")[0];
        // After the delete only one log file remains, the one holding the new line; level 1 is
        // written as [Info].
        assertEquals(1, paths.size());
        assertTrue(new String(Files.readAllBytes(new File(paths.getString(0)).toPath()), "UTF-8").contains(": [Info] after delete"));
    }

    @Test
    public void sharedFileIsForwardedToRunningApp() throws Exception {
        MainActivity running = Start.launch();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.other/a.txt"));
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, share);
        // The second instance is marked as not task root before create, the case in which the
        // share must be forwarded.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        Intent forwarded = shadowOf(second.get()).getNextStartedActivity();
        // The single SEND stream comes out as SEND_MULTIPLE, aimed at MainActivity.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, forwarded.getAction());
        assertEquals(MainActivity.class.getName(), running.getPackageManager().resolveActivity(forwarded, 0).activityInfo.name);
        second.destroy();
        // Destroying the forwarding instance must leave the running one as the context's current
        // activity.
        assertEquals(running, Start.context().getCurrentActivity());
    }

    @Test
    public void themeSetsBarColours() throws Exception {
        Window window = Start.launch().getWindow();
        // The status colour has a leading # and six digits; the navigation colour has no # and
        // eight digits, so 80 is its alpha.
        Start.call("ThemeModule", "applyAppTheme", "[\"#1A2B3C\", \"80FF0000\", true]");
        assertEquals(Color.rgb(0x1A, 0x2B, 0x3C), window.getStatusBarColor());
        assertEquals(0x80FF0000, window.getNavigationBarColor());
    }

    @Test
    public void exitManagerClosesActivity() throws Exception {
        MainActivity activity = Start.launch();
        Start.call("ExitManager", "exitApp", "[]");
        assertTrue(activity.isFinishing());
    }
}
