/*
 * Covers the Main module's smaller jobs: MD5 hashing, writing a Base64 CMS to a file in DER or
 * PEM-style form, getting a display name from a URI, clearing WebView cookies, listing bonded
 * Bluetooth devices, and switching the default key and trust manager algorithms. Each test relies
 * on setUp, which launches the app and makes a new folder under the app's files directory.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/** Issue 10: the remaining Main jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainMiscTest {
    /**
     * Per-test folder; the nanoTime suffix keeps tests from sharing output files.
     */
    private String dir;

    @Before
    public void setUp() {
        Start.launch();
        dir = Start.context().getFilesDir() + "/main" + System.nanoTime();
        new File(dir).mkdirs();
    }

    @Test
    public void md5AndCmsFiles() throws Exception {
        // The digest comes back as uppercase hex; "abc" is the standard MD5 test input.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Start.callWith("Main", "getMD5String", "abc")[1]);

        // With "DER" the decoded bytes are written unchanged, as the next assertion checks byte
        // for byte.
        assertEquals(true, Start.callWith("Main", "writeToFileFromBase64CMS", "MAMCAQU=", "DER", dir + "/s.p7s")[1]);
        assertArrayEquals(new byte[]{0x30, 3, 2, 1, 5}, Files.readAllBytes(new File(dir + "/s.p7s").toPath()));
        // With "BASE64" the input text is kept and wrapped between CMS header and footer lines,
        // each ending in a newline.
        assertEquals(true, Start.callWith("Main", "writeToFileFromBase64CMS", "MAMCAQU=", "BASE64", dir + "/s.pem")[1]);
        assertEquals("-----BEGIN CMS-----\nMAMCAQU=\n-----END CMS-----\n", DocumentsTest.read(dir + "/s.pem"));
        // Any other format name is refused before writing.
        assertEquals("java.lang.Exception: Incorrect format.",
                Start.callWith("Main", "writeToFileFromBase64CMS", "MAMCAQU=", "XML", dir + "/s.xml")[0]);
        // a folder that is not there: the error goes to the callback
        assertEquals("java.io.FileNotFoundException: " + dir + "/absent/s.p7s (No such file or directory)",
                Start.callWith("Main", "writeToFileFromBase64CMS", "MAMCAQU=", "DER", dir + "/absent/s.p7s")[0]);
    }

    @Test
    public void realPathFromUri() throws Exception {
        // A non-ASCII file name checks that the display name comes back intact.
        File f = new File(dir, "Договор.pdf");
        Files.write(f.toPath(), new byte[]{1});
        // DocumentsTest.uri gives a content URI for the file; this call answers in slot 0, not
        // slot 1.
        assertEquals("Договор.pdf", Start.callWith("Main", "getRealPathFromURI", DocumentsTest.uri(f))[0]);
        // A file: URI yields an empty string rather than an error.
        assertEquals("", Start.callWith("Main", "getRealPathFromURI", "file://" + f.getPath())[0]);
        // With no provider behind the authority the query returns no cursor, and the returned
        // exception's message is prefixed with code 1.
        assertEquals("1: Can not get cursor",
                ((Exception) Start.callWith("Main", "getRealPathFromURI", "content://com.absent/x")[0]).getMessage());
    }

    @Test
    public void clearCookies() throws Exception {
        // Set first, so the null read after clearing proves the cookie was removed.
        CookieManager.getInstance().setCookie("https://docs.example/", "sid=1");
        assertEquals(true, Start.callWith("Main", "clearCookies")[1]);
        assertNull(CookieManager.getInstance().getCookie("https://docs.example/"));
    }

    @Test
    public void listOfConnectedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter on but BLUETOOTH_CONNECT not granted, the permission error is reported.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertEquals("java.lang.Exception: Bluetooth connect permission is not granted.", Start.callWith("Main", "listOfConnectedDevices")[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Rutoken ECP BT");
        // A single bonded device with a non-keyboard, non-pointing peripheral class is what the
        // listing below reads.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        JSONObject json = new JSONArray((String) Start.callWith("Main", "listOfConnectedDevices")[1]).getJSONObject(0);
        assertEquals("00:11:22:AA:BB:CC", json.getString("mac"));
        assertEquals("Rutoken ECP BT", json.getString("device"));
        // The major class is reported as the decimal string of the major constant derived from the
        // full device class.
        assertEquals(String.valueOf(BluetoothClass.Device.Major.PERIPHERAL), json.getString("majorDeviceClass"));

        // Turning the adapter off gives the disabled error even with the permission granted.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("java.lang.Exception: Bluetooth device is disabled.", Start.callWith("Main", "listOfConnectedDevices")[0]);
    }

    @Test
    public void managerFactoriesSwitch() throws Exception {
        // The first call sets both defaults to GostX509; the second puts both back to PKIX, so
        // this order leaves PKIX in place for later tests.
        Start.callWith("Main", "initCSPManagerFactory");
        assertEquals("GostX509", KeyManagerFactory.getDefaultAlgorithm());
        assertEquals("GostX509", TrustManagerFactory.getDefaultAlgorithm());
        Start.callWith("Main", "initDefaultManagerFactory");
        assertEquals("PKIX", KeyManagerFactory.getDefaultAlgorithm());
        assertEquals("PKIX", TrustManagerFactory.getDefaultAlgorithm());
    }
}
