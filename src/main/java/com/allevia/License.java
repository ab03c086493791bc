/*
 * Exposes licensing checks to React Native JavaScript under the module name "License". Each bridge
 * method reports through a callback as (error, null) or (null, result), except integrityCheck,
 * which settles a promise. A provider serial is kept in the relative file cprocsp/etc/license.ini
 * and checked with CSPLicense.check. An app license is kept in shared preferences through
 * LicenseUtils and checked with DigtLicenseVerifyer, with a 29-day trial used when none is stored.
 * An API license held only in a static field can override the app license in validateAppLicense,
 * which needs a module instance to have been constructed so that licenseUtils is set.
 */
package com.allevia;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.cprocsp.ACSP.tools.license.CSPLicense;

public class License extends ReactContextBaseJavaModule  {

  /**
   * Codes compared with verifyLicense results when choosing whether to run the second,
   * productGuidServer verification.
   */
  public static final int LICENSE_STATUS_OK = 0;
  public static final int LICENSE_STATUS_INVALID = 1;
  public static final int LICENSE_STATUS_EXPIRED = 2;

  /**
   * Values sent in the "type" field of getAppLicenseInfo: -1 when the stored license fails, 1 for
   * the trial or a dated license, and 2 when the expiration text reads 01-01-1970.
   */
  public static final int LICENSE_TYPE_EXPIRED = -1;
  public static final int LICENSE_TYPE_TIME = 1;
  public static final int LICENSE_TYPE_PERMANENT = 2;

  /**
   * Static and reassigned by every constructor call, so the static validateAppLicense uses
   * whatever LicenseUtils the most recently created module built.
   */
  private static LicenseUtils licenseUtils;

  private static final String productGuid = "C9B938E7-3611-4F19-A3A4-D617778BD603";
  private static final String[] productCodes = { "CM1" };

  private static final String productGuidServer = "";

  //API-лицензии
  private static final String[] apiProductCodes = { "CU7", "CB7", "CT7" };
  /**
   * validateApiLicense tries each of these GUIDs with the whole apiProductCodes list and accepts
   * the license if any one of them verifies.
   */
  private static final String[] apiProductGuids = {
      "57B6E861-3CB2-41E9-BF56-C5D76298F95E",
      "E2EC550E-4853-4555-9D00-DA18C1B91CF9",
      "6C4561D9-28DC-4C15-8E6B-7770BC6A35D2"
  };

  //API-лицензия (вводится через метод setApiLicense)
  private static String apiLicense = null;

  /**
   * Output buffers filled by CSPLicense.check and shared by all instance methods, so each check
   * overwrites the previous results; getDays, getType and getCSPLicenseExpirationTime read them
   * right after their own check.
   */
  long[] encodedLicenseDate = new long[65]; //license date encoded as array of long
  int[] encodedExpiredThroughDays = new int[1];  //Expired Through days encoded as array with one element
  int[] licenseTypeBuff = new int[1];
  public License(ReactApplicationContext context){
    super(context);
    licenseUtils = new LicenseUtils(context);
  }

  @Override
  public String getName() {
    return "License";
  }

  @ReactMethod
  public void getSerialNumber(Callback callback) {
    try {
      // The serial is the ProductID value parsed from license.ini; read or parse failures reach
      // the callback as exception text.
      String s = getSerialNumberLicense();
      callback.invoke(null, s);
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getStatus(Callback callback) {

    try {
      int result = ru.cprocsp.ACSP.tools.license.CSPLicense.check(
              true,
              getSerialNumberLicense(),
              encodedLicenseDate,
              encodedExpiredThroughDays, licenseTypeBuff
              );

      // The raw numeric result of check is passed back as a string; zero is the only code
      // setLicense accepts.
      callback.invoke(null, String.valueOf(result));
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getDays(Callback callback) {

    try {
      ru.cprocsp.ACSP.tools.license.CSPLicense.check(
              true,
              getSerialNumberLicense(),
              encodedLicenseDate,
              encodedExpiredThroughDays, licenseTypeBuff
              );

      // Arrays.toString on the one-element buffer gives text such as "[30]"; dropping the first
      // and last characters leaves "30".
      String str = Arrays.toString(encodedExpiredThroughDays).substring(1);
      callback.invoke(null, str.substring(0, str.length() - 1));
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getCSPLicenseExpirationTime(String license, Callback callback) {
    try {
      // Same as getDays, but it checks a serial supplied by the caller, so license.ini is not
      // read.
      ru.cprocsp.ACSP.tools.license.CSPLicense.check(
              true,
              license,
              encodedLicenseDate,
              encodedExpiredThroughDays, licenseTypeBuff
              );

      String str = Arrays.toString(encodedExpiredThroughDays).substring(1);
      callback.invoke(null, str.substring(0, str.length() - 1));
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getType(Callback callback) {
    try {
      ru.cprocsp.ACSP.tools.license.CSPLicense.check(
              true,
              getSerialNumberLicense(),
              encodedLicenseDate,
              encodedExpiredThroughDays, licenseTypeBuff
              );

      // Same bracket stripping as getDays, applied to the type buffer, so {2} becomes "2".
      String str = Arrays.toString(licenseTypeBuff).substring(1);
      callback.invoke(null, str.substring(0, str.length() - 1));
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void setLicense(String serialNumber, Callback callback) {

    try {

      // The new serial is validated before the file is touched; a nonzero code becomes the
      // exception message and reaches the callback inside the exception text.
      int result = ru.cprocsp.ACSP.tools.license.CSPLicense.check(
              true,
              serialNumber,
              encodedLicenseDate,
              encodedExpiredThroughDays, licenseTypeBuff
              );

      if (result != 0) {

        throw new Exception(String.valueOf(result));
      } else {
        FileInputStream licenseFileInputStream = new FileInputStream("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
        int size = licenseFileInputStream.available();
        byte[] buffer = new byte[size];
        licenseFileInputStream.read(buffer, 0, size);
        licenseFileInputStream.close();

        String fileText = new String(buffer);

        // The current serial is read from the same file before rewriting, and every occurrence of
        // it is swapped for the new one; if it does not occur, the text is written back unchanged.
        String oldSerial = getSerialNumberLicense();

        fileText = fileText.replace(oldSerial, serialNumber);

        // Записываем текст в файл
        FileWriter writer = new FileWriter("cprocsp" + File.separator + "etc" + File.separator + "license.ini");

        BufferedWriter bufferWriter = new BufferedWriter(writer);
        bufferWriter.write(fileText);

        bufferWriter.close();

        callback.invoke(null, true);
      }
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }

  }

  /**
   * Finds "ProductID = ", skips it plus one further character, and keeps the text up to the next
   * double quote, so ProductID = "ABC" yields ABC. Any failure, including a missing closing quote
   * that makes substring throw, is rethrown as a plain Exception that carries the original text.
   */
  private String getSerialNumberLicense() throws Exception {
    String result;
    try {
      FileInputStream licenseFileInputStream = new FileInputStream("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
      int size = licenseFileInputStream.available();
      byte[] buffer = new byte[size];
      licenseFileInputStream.read(buffer, 0, size);
      licenseFileInputStream.close();

      String fileText = new String(buffer);

      String licenseStartString = "ProductID = ";

      int indexOfLicense = fileText.indexOf(licenseStartString);
      String licenseData = fileText.substring(indexOfLicense + licenseStartString.length() + 1);

      // The end index simplifies to licenseData.indexOf of a double quote, i.e. the position of
      // the first quote after the start.
      result = licenseData.substring(0, licenseData.length() - (licenseData.length() - licenseData.indexOf("\"")));
    } catch (Exception e) {
      throw new Exception(e.toString());
    }
    return result;
  }


  /**
   * Builds a JSON string with license, isTrial, status, expirationTime and type.
   */
  @ReactMethod
  public void getAppLicenseInfo(Callback callback) {
    try {
      JSONObject licenseInfo = new JSONObject();


      // лицензия из файла переносится в SharedPreferences
      String fromCryptoTools = getSerialNumberLicenseCT();
      // A license file found by getSerialNumberLicenseCT replaces whatever license was stored
      // before, and it is read only once because that method deletes the file.
      if (!fromCryptoTools.equals("")) {
        licenseUtils.setLicense(fromCryptoTools);
      }

      String license = licenseUtils.getLicense();
      licenseInfo.put("license", license);

      // With no stored license, status is true while now lies inside the 29 days that end at the
      // trial expiration: 2505600000 ms is 29 × 86,400,000, the same offset getTempLicense adds.
      // expirationTime here is epoch milliseconds, but in the other branch it is the verifier's
      // date text.
      if (license.equals("")) {
        licenseInfo.put("isTrial", true);
        //если старая лицензия не найдена, используем trial
        long expirationTime = licenseUtils.getTempLicense();
        //сегодняшняя дата
        Date today = Calendar.getInstance().getTime();

        //проверяем не кончилась ли пробная
        licenseInfo.put(
                "status",
                today.getTime() < expirationTime && today.getTime() > (expirationTime - 2505600000L));
        licenseInfo.put("expirationTime", String.valueOf(expirationTime));
        licenseInfo.put("type", LICENSE_TYPE_TIME);
      } else {
        licenseInfo.put("isTrial", false);
        DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(
                license,
                productGuid,
                productCodes);

        // If the productGuid check returns OK or EXPIRED, the verifier is rebuilt with
        // productGuidServer and that result decides; otherwise the first verifier's result stands.
        if (licenseVerifyer.verifyLicense() == LICENSE_STATUS_EXPIRED || licenseVerifyer.verifyLicense() == LICENSE_STATUS_OK) {
          licenseVerifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
        }

        int status = licenseVerifyer.verifyLicense();

        licenseInfo.put("status", status == 1);

        String expirationTime = licenseVerifyer.getExpirationTime();

        licenseInfo.put("expirationTime", expirationTime);


        // A passing license whose expiration text is 01-01-1970 is reported as permanent; any
        // other date is reported as time-limited.
        if (status == 1) {
          if(expirationTime.equals("01-01-1970")){
            licenseInfo.put("type", LICENSE_TYPE_PERMANENT);
          } else {
            licenseInfo.put("type", LICENSE_TYPE_TIME);
          }
        } else {
          licenseInfo.put("type", LICENSE_TYPE_EXPIRED);
        }

      }

      callback.invoke(null, licenseInfo.toString());
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void getAppLicenseExpirationTime(String license, Callback callback) {
    try {
      // Runs the same two-step verification as getAppLicenseInfo on a caller-supplied license and
      // returns only the expiration text, ignoring the status.
      DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(
              license,
              productGuid,
              productCodes);

      if (licenseVerifyer.verifyLicense() == LICENSE_STATUS_EXPIRED || licenseVerifyer.verifyLicense() == LICENSE_STATUS_OK) {
        licenseVerifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
      }

      licenseVerifyer.verifyLicense();

      callback.invoke(null, licenseVerifyer.getExpirationTime());
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void setAppLicense(String licenseString, Callback callback) {
    try {
      //API-лицензия не должна вводиться руками
      if (isApiLicense(licenseString)) {
        throw new Exception("API-лицензия не может быть введена вручную");
      }

      DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(
              licenseString,
              productGuid,
              productCodes);

      if (licenseVerifyer.verifyLicense() == LICENSE_STATUS_EXPIRED || licenseVerifyer.verifyLicense() == LICENSE_STATUS_OK) {
        licenseVerifyer = new DigtLicenseVerifyer(licenseString, productGuidServer, productCodes);
      }

      int status = licenseVerifyer.verifyLicense();

      // The license is stored in preferences only when the two-step verification yields 1; any
      // other status appears as its number in the error text.
      if (status != 1) {
        throw new Exception(String.valueOf(status));
      } else {
        //пишем лицензию в SharedPreferences
        licenseUtils.setLicense(licenseString);
        callback.invoke(null, true);
      }

    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  /**
   * Checks in order: a verifying API license, then the trial window when no license is stored,
   * then the stored license through the two-step verification. Reaching the trial branch starts
   * the trial clock if it had never been started.
   */
  public static boolean validateAppLicense() {
    // Сначала проверяем API-лицензию (если есть)
    if (validateApiLicense()) {
      return true;
    }

    String license = licenseUtils.getLicense();

    //если лицензия не сохранена, продолжаем пользоваться trial
    if (license.equals("")) {
      //дата окончания trial
      long expirationTime = licenseUtils.getTempLicense();
      //сегодняшняя дата
      Date today = Calendar.getInstance().getTime();
      //проверяем не кончилась ли пробная
      return today.getTime() < expirationTime && today.getTime() > (expirationTime - 2505600000L);
    } else {

      DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(
              license,
              productGuid,
              productCodes);

      if (licenseVerifyer.verifyLicense() == LICENSE_STATUS_OK || licenseVerifyer.verifyLicense() == LICENSE_STATUS_EXPIRED) {
        licenseVerifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
      }


      return licenseVerifyer.verifyLicense() == 1;
    }
  }

  //---------------------API-лицензирование---------------------

  /**
   * Проверяет, является ли строка API-лицензией.
   * API-лицензии имеют префикс: CU7, CB7, CT7
   */
  public static boolean isApiLicense(String license) {
    // Strings shorter than three characters return false rather than making substring throw.
    if (license == null || license.length() < 3) return false;
    String prefix = license.substring(0, 3);
    for (String code : apiProductCodes) {
      if (prefix.equals(code)) return true;
    }
    return false;
  }

  /**
   * Проверяет API-лицензию по набору productGuid.
   */
  public static boolean validateApiLicense() {
    // With no API license set, this returns false without building any verifier; otherwise it
    // stops at the first GUID whose verification yields 1.
    if (apiLicense == null || apiLicense.isEmpty()) return false;
    for (String guid : apiProductGuids) {
      DigtLicenseVerifyer verifyer = new DigtLicenseVerifyer(apiLicense, guid, apiProductCodes);
      if (verifyer.verifyLicense() == 1) return true;
    }
    return false;
  }

  @ReactMethod
  public void setApiLicense(String licenseString, Callback callback) {
    try {
      // Only a 41-character string with an API prefix is accepted. It lives in this static field
      // alone, not in preferences, so all instances share it and it lasts only while the class
      // stays loaded.
      if (licenseString != null && licenseString.length() == 41 && isApiLicense(licenseString)) {
        apiLicense = licenseString;
        callback.invoke(null, true);
      } else {
        callback.invoke("Invalid API license format", null);
      }
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void clearApiLicense(Callback callback) {
    try {
      apiLicense = null;
      callback.invoke(null, true);
    } catch (Exception e) {
      callback.invoke(e.toString(), null);
    }
  }

  //-------------------------------------------------------------

  @ReactMethod
  public void integrityCheck(Promise promise){
    // The check runs on a new thread so that the bridge call returns at once; the promise is
    // settled from that thread.
    new Thread(() -> integrityCheckThread(promise)).start();
  }
  private void integrityCheckThread(Promise promise){
    try {
      // A nonzero integrity result rejects the promise, as does any exception, with the exception
      // text as the message.
      if (CSPConfig.getCSPProviderInfo().getIntegrity().check(true) != 0) {
        throw new Exception("Integrity error.");
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("Exception", e.toString());
    }
  }

  /**
   * Reads Constants.licenseFile in full and then deletes it, so its contents are handed over only
   * once. A missing file or any error yields an empty string, which getAppLicenseInfo treats as
   * nothing to migrate.
   */
  private static String getSerialNumberLicenseCT()
  {
    try
    {
      File sn = new File(Constants.licenseFile);
      if (sn.exists())
      {
        FileInputStream serialInputStream = new FileInputStream(Constants.licenseFile);
        int size = serialInputStream.available();
        byte[] buffer = new byte[size];
        serialInputStream.read(buffer, 0, size);
        serialInputStream.close();
        sn.delete();
        return new String(buffer);
      }
    } catch (Exception e) { }

    return "";
  }

}
