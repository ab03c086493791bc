/*
 * Exercises the License module through Start.callWith, which returns a two-slot array. The
 * assertions read most results from slot 1 and thrown error text from slot 0. One test checks that
 * the CSP licence refuses a serial and leaves license.ini byte for byte as it was. The other
 * checks the app licence in its trial state and the codes it rejects.
 */
package com.allevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Issue 10: the CSP licence (the stand-in refuses every serial) and the app licence as DigtLicenseVerifyer checks it. No valid licence is made here. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Before
    public void setUp() {
        // Both tests depend on the app being launched before any module call.
        Start.launch();
    }

    /**
     * Sends every call to the License module; the tests read the returned array by index.
     */
    static Object[] call(String method, Object... args) throws Exception {
        return Start.callWith("License", method, args);
    }

    @Test
    public void cspLicenceIsRefusedAndFileKept() throws Exception {
        // Resolved against the working directory; if absent, a minimal ProductID entry is written
        // so the serial check below has a value to match.
        File ini = new File("cprocsp/etc/license.ini");
        if (!ini.exists()) {
            ini.getParentFile().mkdirs();
            Files.write(ini.toPath(), "[Parameters]\nProductID = \"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\"\n".getBytes(UTF_8));
        }
        // Snapshot used at the end to prove the refused setLicense left the file untouched.
        byte[] before = Files.readAllBytes(ini.toPath());
        String serial = (String) call("getSerialNumber")[1];
        // The reported serial must be exactly the quoted ProductID value in the file.
        assertTrue(new String(before, UTF_8).contains("ProductID = \"" + serial + "\""));
        assertEquals("1", call("getStatus")[1]);
        assertEquals("0", call("getDays")[1]);
        assertEquals("0", call("getType")[1]);
        assertEquals("0", call("getCSPLicenseExpirationTime", "11111-22222-33333-44444-55555")[1]);
        // The refusal comes back as exception text in slot 0, not as a result.
        assertEquals("java.lang.Exception: 1", call("setLicense", "11111-22222-33333-44444-55555")[0]);
        assertArrayEquals(before, Files.readAllBytes(ini.toPath()));
        // integrityCheck is read from slot 0, unlike the calls above.
        assertEquals(true, call("integrityCheck")[0]);
    }

    @Test
    public void appLicenceTrialAndInvalidCodes() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject info = new JSONObject((String) call("getAppLicenseInfo")[1]);
        assertTrue(info.getBoolean("isTrial"));
        assertTrue(info.getBoolean("status"));
        assertEquals("", info.getString("license"));
        long end = Long.parseLong(info.getString("expirationTime"));
        // 29 days is 29 × 24 × 3600 × 1000 = 2,505,600,000 ms; the reported expiry must lie within
        // two hours either side of now plus that.
        assertTrue(Math.abs(end - now - 29L * 24 * 3600 * 1000) < 2 * 3600 * 1000);

        // a code that does not verify for the product is tried with productGuidServer, which is empty: refused
        for (String invalid : new String[]{"CM1-BBBBB-BBBBB-BBBBB-BBBBB", "CM1-ACDFG-HJKMP-QRTVW-XZACD-FGHJK-MPQRT"}) {
            // Both codes give the same error from setAppLicense and from
            // getAppLicenseExpirationTime.
            assertEquals("java.security.InvalidParameterException: Empty key", call("setAppLicense", invalid)[0]);
            assertEquals("java.security.InvalidParameterException: Empty key", call("getAppLicenseExpirationTime", invalid)[0]);
        }
        // setAppLicense refuses a CU7 code with a message that an API licence cannot be entered by
        // hand, while setApiLicense reports a format error for the same short code.
        assertEquals("java.lang.Exception: API-лицензия не может быть введена вручную", call("setAppLicense", "CU7-ACDFG")[0]);
        assertEquals("Invalid API license format", call("setApiLicense", "CU7-ACDFG")[0]);
        // A wrong prefix is refused even at full length.
        assertEquals("Invalid API license format", call("setApiLicense", "XX1-ACDFG-HJKMP-QRTVW-XZACD-FGHJK-MPQRTVW")[0]);
        // Once cleared, the licence info reports trial again.
        assertEquals(true, call("clearApiLicense")[1]);
        assertTrue(new JSONObject((String) call("getAppLicenseInfo")[1]).getBoolean("isTrial"));
    }
}
