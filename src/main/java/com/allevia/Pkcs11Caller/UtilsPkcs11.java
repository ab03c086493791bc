/*
 * Static helpers for PKCS#11 calls: trimming padded byte text, packing key-derivation parameters
 * into native JNA memory, and turning a BouncyCastle certificate holder into a JCA
 * X509Certificate.
 */
package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;

import com.sun.jna.Memory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class UtilsPkcs11 {

  /**
   * Decodes as UTF-8 and strips spaces only at the end, so "ABC   " becomes "ABC". Java always
   * supports UTF-8, so the empty-string catch does not run in practice.
   */
  public static String removeTrailingSpaces(byte[] value) {
    try {
      return (new String(value, "UTF-8")).replaceAll(" *$", "");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  public static Memory allocateDeriveParamsGOSTR3410_2012(
    int kdf,
    @NonNull byte[] publicKey,
    @NonNull byte[] ukm) {

    // Little-endian layout: kdf, public key length, public key bytes, ukm length, ukm bytes
    final ByteBuffer bb = ByteBuffer.allocate(4 + 4 + publicKey.length + 4 + ukm.length);
    bb.order(ByteOrder.LITTLE_ENDIAN);

    bb.putInt(kdf);
    bb.putInt(publicKey.length);
    bb.put(publicKey);
    bb.putInt(ukm.length);
    bb.put(ukm);

    final Memory memory = new Memory(bb.capacity());
    // The whole heap buffer is copied into native memory of exactly the same size, which is
    // returned to the caller.
    memory.write(0, bb.array(), 0, bb.capacity());

    return memory;
  }

  /**
   * Converts through the JCA converter; throws CertificateException when the encoded certificate
   * cannot be parsed.
   */
  public static X509Certificate getX509Certificate(@NonNull X509CertificateHolder x509CertificateHolder) throws CertificateException {
    return new JcaX509CertificateConverter().getCertificate(x509CertificateHolder);
  }

}
