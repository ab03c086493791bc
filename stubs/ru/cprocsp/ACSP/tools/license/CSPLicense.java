// Stand-in for CryptoPro ACSP ru.cprocsp.ACSP.tools.license.CSPLicense: no CSP licence serial is made or accepted here,
// so every serial is refused (status 1, invalid) and the output arrays are left as they are.
package ru.cprocsp.ACSP.tools.license;

public class CSPLicense {
    public static final int LICENSE_STATUS_INVALID = 1;

    public static int check(boolean save, String serialNumber, long[] encodedLicenseDate, int[] expiredThroughDays, int[] licenseType) {
        // Every argument is ignored in this stub, so status 1 always comes back and the arrays are
        // never filled; the real CSPLicense judges the serial.
        return LICENSE_STATUS_INVALID;
    }
}
