/*
 * Builds the React Native maps that describe a token and its certificates to JavaScript.
 * getTokenInfo reads every field from a Token, while getLocalTokenInfo fills fixed values around a
 * given id, store and certificate list. Both use convertCertificateToWritableMap, so certificate
 * entries have the same keys in either case.
 */
package com.allevia.Pkcs11Caller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Set;

public class Utils {

  public static WritableMap getTokenInfo(Token token) {

    WritableMap tokenMap = Arguments.createMap();
    tokenMap.putString("id", token.getId());

    String type;
    // NFC is checked before Bluetooth, so a token reporting both is typed NFC; a token reporting
    // neither is typed USB.
    if (token.isNfc()) {
      type = "NFC";
    } else if (token.isBluetooth()) {
      type = "BLUETOOTH";
    } else {
      type = "USB";
    }

    tokenMap.putString("type", type);
    // The reader name is always sent as an empty string.
    tokenMap.putString("readerName", "");
    tokenMap.putString("store", token.getStore());
    tokenMap.putString("label", token.getLabel());
    tokenMap.putString("model", token.getModel());
    tokenMap.putString("serialNumber", token.getSerialNumber());
    tokenMap.putString("hardwareVersion", token.getHardwareVersion());
    tokenMap.putBoolean("userPinLocked", token.getUserPinLocked());
    tokenMap.putBoolean("userPinFinalTry", token.getUserPinFinalTry());
    // SO PIN state is sent under the keys pinLocked and pinFinalTry, next to the user PIN keys.
    tokenMap.putBoolean("pinLocked", token.getSoPinLocked());
    tokenMap.putBoolean("pinFinalTry", token.getSoPinFinalTry());
    // Memory values are sent as doubles here, while the local variant uses ints for the same keys.
    tokenMap.putDouble("totalMemory", token.getTotalMemory());
    tokenMap.putDouble("freeMemory", token.getFreeMemory());

    // One entry per id returned by enumerateCertificates, in that set's iteration order; an empty
    // set gives an empty array.
    Set<String> certificateIds = token.enumerateCertificates();
    WritableArray certificates = new WritableNativeArray();
    for (String certificateId : certificateIds) {
      Certificate certificate = token.getCertificate(certificateId);
      WritableMap writableMap = convertCertificateToWritableMap(certificate);
      certificates.pushMap(writableMap);
    }
    tokenMap.putArray("certificates", certificates);


    return tokenMap;
  }

  /**
   * Only id, store and certificates come from the arguments; all other fields are fixed, with type
   * LOCAL, no PIN locked and zero memory.
   */
  public static WritableMap getLocalTokenInfo(String id, String store, ArrayList<Certificate> certificatesArray) {
    WritableMap tokenMap = Arguments.createMap();
    tokenMap.putString("id", id);
    tokenMap.putString("type", "LOCAL");
    tokenMap.putString("readerName", "");
    tokenMap.putString("store", store);
    tokenMap.putString("label", "local");
    tokenMap.putString("model", "");
    tokenMap.putString("serialNumber", "1");
    tokenMap.putString("hardwareVersion", "1.0.0.0");
    tokenMap.putBoolean("userPinLocked", false);
    tokenMap.putBoolean("userPinFinalTry", false);
    tokenMap.putBoolean("pinLocked", false);
    tokenMap.putBoolean("pinFinalTry", false);
    tokenMap.putInt("totalMemory", 0);
    tokenMap.putInt("freeMemory", 0);
    WritableArray certificates = new WritableNativeArray();

    // Each certificate in the list is converted in order; an empty list gives an empty
    // certificates array.
    for (Certificate certificate : certificatesArray) {
      WritableMap writableMap = convertCertificateToWritableMap(certificate);
      certificates.pushMap(writableMap);
    }
    tokenMap.putArray("certificates", certificates);

    return tokenMap;
  }
  /**
   * The digest identifier is chosen from the public key algorithm identifier, not from the
   * signature algorithm. For example, "1.2.643.2.2.19" selects "1.2.643.2.2.9"; any identifier
   * outside the three cases gives an empty string.
   */
  private static WritableMap convertCertificateToWritableMap(Certificate certificate) {
    WritableMap map = new WritableNativeMap();
    String publicKeyAlgorithm = certificate.getCertificateHolder()
      .getSubjectPublicKeyInfo()
      .getAlgorithm()
      .getAlgorithm()
      .getId();
    String digestAlgorithm;
    switch (publicKeyAlgorithm) {
      case "1.2.643.7.1.1.1.1": {
        digestAlgorithm = "1.2.643.7.1.1.2.2";
        break;
      }
      case "1.2.643.7.1.1.1.2": {
        digestAlgorithm = "1.2.643.7.1.1.2.3";
        break;
      }
      case "1.2.643.2.2.19": {
        digestAlgorithm = "1.2.643.2.2.9";
        break;
      }
      default: {
        digestAlgorithm = "";
      }
    }
    map.putString("id", certificate.id());
    map.putString("fingerprint", certificate.fingerprint());
    map.putString("publicKeyAlgorithm", publicKeyAlgorithm);
    // The "algorithm" key holds the certificate's signature algorithm identifier, which is read
    // separately from the public key algorithm.
    map.putString("algorithm", certificate.getCertificateHolder()
      .getSignatureAlgorithm()
      .getAlgorithm()
      .getId());
    map.putString("digestAlgorithm", digestAlgorithm);
    // Both digest keys always carry the same value.
    map.putString("signatureDigestAlgorithm", digestAlgorithm);
    // Validity bounds are sent as JavaScript numbers.
    map.putDouble("notAfter", certificate.getNotAfter());
    map.putDouble("notBefore", certificate.getNotBefore());
    map.putString("subject", certificate.getSubject());
    map.putString("subjectFriendlyName", certificate.getSubjectFriendlyName());
    map.putString("organizationName", certificate.getSubjectOrganizationName());
    map.putString("issuer", certificate.getIssuer());
    map.putString("issuerFriendlyName", certificate.getIssuerFriendlyName());
    map.putString("serialNumber", certificate.getSerialNumber());
    map.putString("alias", certificate.alias());
    map.putBoolean("isCSP", certificate.isCSP());
    // isFKC is always false for every certificate.
    map.putBoolean("isFKC", false);
    return map;
  }
}
