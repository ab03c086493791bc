/*
 * Checks a dash-separated license code against a product GUID and a list of product codes. For
 * each product code, verifyLicense removes that code from the license text and turns the remaining
 * letter pairs into 16 bytes. It decrypts them with Blowfish keyed by the GUID and splits the
 * result into a 4-byte check value plus the license ID, expiration time, flags and reserved
 * fields. getDigest hashes those fields with the GUID and product code, and the first 4 MD5 bytes
 * must equal the check value. The getters report the fields left by the last verifyLicense call,
 * and zeros before it.
 */
package com.allevia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DigtLicenseVerifyer {
    public String getExpirationTime() {
        // expirationTime counts seconds since the epoch; zero formats as 01-01-1970 in GMT+3.
        Date date = new Date((long) expirationTime * 1000);
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        return formatDate.format(date);
    }

    public long getLicenseID() {
        return licenseID;
    }

    public short getLicenseFlags() {
        return licenseFlags;
    }

    public short getReserved() {
        return reserved;
    }

    private String licenseCode;
    private String productGuid;
    private String[] productCodes;
    private long licenseID;
    private int expirationTime;
    private short licenseFlags;
    private short reserved;

    public DigtLicenseVerifyer(String licenseCode, String productGuid, String[] productCodes) {
        this.productGuid = productGuid.toUpperCase();
        // Product codes are not upper-cased, so they must already be upper case to be found in the
        // license code.
        this.licenseCode = licenseCode.toUpperCase();
        this.productCodes = productCodes;
        expirationTime = 0;
    }

    int getSymbolIndexInTable(char ch) {
        char table[] = "ACDFGHJKMPQRTVWXZ".toCharArray();

        // A letter absent from the table runs the index past the array, throwing
        // ArrayIndexOutOfBoundsException, which verifyLicense catches to skip that product code.
        for (int i = 0; table[i] != 0; i++)
            if (ch == table[i]) return i;
        return -1;
    }

    /**
     * Swaps from both ends in place; null and arrays shorter than 2 stay unchanged.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    int IntfromByteArray(byte[] array) {
        int number = ((array[0] << 24) |
                ((array[1] & 0xFF) << 16) |
                ((array[2] & 0xFF) << 8) |
                (array[3] & 0xFF));
        return number;
    }

    short ShortfromByteArray(byte[] q) {
        return (short) (((q[0] & 0xFF) << 8) | (q[1] & 0xFF));
    }


    public byte[] getDigest(String productCode) {
        try {
            // Capacity is both string lengths plus 12 bytes for the four fields, exact when every
            // character encodes as one byte.
            ByteBuffer digestBuffer = ByteBuffer.allocate(4 + productGuid.length() + productCode.length() + 8);
            // Fields are written little-endian to match the decrypted block; only licenseID's low
            // 32 bits are hashed, which is all verifyLicense decodes.
            digestBuffer.put(productGuid.getBytes())
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(productCode.getBytes())
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) licenseID)
                    .putInt(expirationTime)
                    .putShort(licenseFlags)
                    .putShort(reserved);

            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(digestBuffer.array());
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public int verifyLicense() {
        int verifyStatus = 0;

        try {
            for (String productCode : productCodes) {
                SecretKeySpec key = new SecretKeySpec(productGuid.getBytes(), "Blowfish");
                Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");

                byte[] byte_array = new byte[8];
                // The IV is 8 zero bytes, Blowfish's block size; with no padding, 16 input bytes
                // decrypt to exactly 16.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(byte_array));

                String codeWithoutLetters = licenseCode.replace("-", "");
                // replaceFirst treats the product code as a regular expression and removes only
                // its first match.
                codeWithoutLetters = codeWithoutLetters.replaceFirst(productCode, "");
                int length = codeWithoutLetters.length();
                short value = 0;

                // decode letters into code
                ByteBuffer code = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);

                try {
                    for (int i = 0; i < length / 2; i++) {

                        // The first letter's index is the high nibble and the second's the low,
                        // e.g. "DF" gives 2 and 3, so 0x23; 'Z' (index 16) masks to 0 like 'A'.
                        value = (short) (getSymbolIndexInTable(codeWithoutLetters.charAt(i << 1)) << 4 & 0xF0);
                        value |= (short) (getSymbolIndexInTable(codeWithoutLetters.charAt((i << 1) + 1)) & 0x0F);
                        char c = (char) (value);
                        // putChar writes the value then a zero byte at absolute index i; the next
                        // pair overwrites that zero. More than 35 letters overruns the 18 bytes
                        // and throws, skipping this code.
                        code.putChar(i, c);
                    }
                } catch (Exception e){continue;}

                // decrypt code
                ByteBuffer licenceCode = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                // Fewer than 32 letters leave trailing zero bytes in the block.
                licenceCode.put(code.array(), 0, 16);

                byte[] decrypted = cipher.doFinal(licenceCode.array());

                // Layout: bytes 0-3 check value, 4-7 license ID, 8-11 expiration, 12-13 flags,
                // 14-15 reserved.
                ByteBuffer requestData = ByteBuffer.allocate(4);
                requestData.put(decrypted, 0, 4);
                ByteBuffer licenseIDBuffer = ByteBuffer.allocate(8);
                licenseIDBuffer.put(decrypted, 4, 4);
                ByteBuffer expTimeBuffer = ByteBuffer.allocate(4);
                expTimeBuffer.put(decrypted, 8, 4);
                ByteBuffer licenseFlagsBuffer = ByteBuffer.allocate(2);
                licenseFlagsBuffer.put(decrypted, 12, 2);
                ByteBuffer reservedBuffer = ByteBuffer.allocate(2);
                reservedBuffer.put(decrypted, 14, 2);

                reverse(licenseIDBuffer.array());
                // Reversing the 8-byte buffer moves the 4 ID bytes to its low end, so getLong
                // reads them as unsigned little-endian, e.g. 01 00 00 80 gives 0x80000001.
                licenseID = ByteBuffer.wrap(licenseIDBuffer.array()).getLong();

                reverse(expTimeBuffer.array());
                expirationTime = IntfromByteArray(expTimeBuffer.array());

                reverse(licenseFlagsBuffer.array());
                licenseFlags = ShortfromByteArray(licenseFlagsBuffer.array());

                reverse(reservedBuffer.array());
                reserved = ShortfromByteArray(reservedBuffer.array());

                byte[] md5 = getDigest(productCode);
                ByteBuffer md5reference = ByteBuffer.allocate(4).put(md5, 0, 4);
                // The decoded fields stay set even when the check fails.
                if (Arrays.equals(md5reference.array(), requestData.array()))
                    verifyStatus = 1;

                // check expiration date
                if (expirationTime != 0) {
                    // A non-zero time already passed sets status 2 whether or not the digest
                    // matched.
                    Date now = new Date();
                    Long tms = now.getTime() / 1000;
                    Integer ts = tms.intValue();

                    if (ts > expirationTime)
                        verifyStatus = 2;
                }

                // If no code yields 1 or 2, 0 is returned.
                if (verifyStatus != 0) break;
            }

            return verifyStatus;

        } catch(Exception e){
            // Cipher setup and decryption failures surface as InvalidParameterException.
            throw new InvalidParameterException(e.getMessage());
        }
    }
}
