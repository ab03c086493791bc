/*
 * Encrypts a file to one or more recipient certificates and decrypts enveloped messages, exposed
 * to JavaScript through callbacks run from worker threads. Encryption reads the input through
 * Utils, adds each Base64 certificate as a key-transport recipient after checking its key usage,
 * streams the data through an EnvelopedSignature and writes the result in the requested format.
 * Decryption needs a valid license and reads stored key descriptors. It walks the message's
 * key-transport recipients, matching each by serial number and issuer common name against local
 * keys first and service keys second. A local match decrypts to a file; a service match returns a
 * JSON description for the caller.
 */
package com.allevia;

import android.util.Base64;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ZalteVio.CAdES.EncryptionKeyAlgorithm;
import ru.ZalteVio.CAdES.EnvelopedSignature;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.EnvelopedData;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.KeyTransRecipientInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.RecipientInfo;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RDNSequence;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RelativeDistinguishedName;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88._commonName_Type;

public class Encryption extends ReactContextBaseJavaModule {
    private Utils utils;
    public Encryption(ReactApplicationContext reactContext) {
        super(reactContext);
        utils = new Utils();

    }

    @Override
    public String getName() {
        return "Encryption";
    }

    @ReactMethod
    public void encrypt(ReadableArray  listCertificates, String pathToFile, String filename, String algorithmEnc, String  cipherFormatEnc, Boolean check, Callback cb) {
        // Runs the work off the bridge thread; the callback gets (null, true) on success or
        // (message, null) on failure.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    thread_Encrypt(listCertificates, pathToFile, filename, algorithmEnc, cipherFormatEnc, check);
                    cb.invoke(null,  true);
                    return;
                } catch (Exception e) { cb.invoke(e.toString(), null); }
            }
        });

        thread.start();
    }

    /**
     * The input is always read as DER; cipherFormatEnc only governs the output.
     */
    public boolean thread_Encrypt(ReadableArray  listCertificates, String pathToFile, String filename, String algorithmEnc, String  cipherFormatEnc, Boolean check) throws Exception{
        try {
            byte[] arrayByte = utils.reading_signedFile(pathToFile, "DER");

            EncryptionKeyAlgorithm typeAlgorithm = getEncryptionKeyAlgorithm(algorithmEnc);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            /* На выходе получаем зашифрованное сообщение в виде байтового потока baos. */

            EnvelopedSignature sigEnveloped = new EnvelopedSignature(typeAlgorithm);

            // Every certificate is validated before any data is written, so one unusable
            // certificate fails the whole call and no output file is produced.
            for (int i = 0; i < listCertificates.size(); i++) {
                byte[] certificate = Base64.decode(listCertificates.getString(i), Base64.DEFAULT);
                ByteArrayInputStream in = new ByteArrayInputStream(certificate); //Сертификат представлен

                /* в виде строки в кодировке Base64 без "тэгов". */
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                boolean[] keyUsage = cert.getKeyUsage();
                // Expired means the current time is past notAfter; notBefore is not checked.
                boolean isExpired = System.currentTimeMillis()  <= cert.getNotAfter().getTime() ? false : true;

                // With check set, the certificate needs key usage bit 4 (keyAgreement) and expiry
                // is not examined; without it, bit 2 (keyEncipherment) must be set and the
                // certificate must not be expired. A certificate without a key usage extension
                // yields null and is rejected either way.
                if(check) {
                    if(keyUsage != null && keyUsage[4]) {
                        sigEnveloped.addKeyTransRecipient(cert);
                    }
                    else {

                        throw new Exception("An error occurred during encryption. This certificate cannot be used as a key transport.");
                    }
                                        
                } else {
                    if(keyUsage == null || !keyUsage[2] || isExpired) {
                        throw new Exception("An error occurred during encryption. This certificate cannot be used as a key transport.");
                    } else {
                        sigEnveloped.addKeyTransRecipient(cert);
                    }
                }
            }
            // All recipients are added before open; the whole input is then pushed in one update
            // and close finishes the message into baos.
            sigEnveloped.open(baos);
            sigEnveloped.update(arrayByte, 0, arrayByte.length);
            sigEnveloped.close();

            utils.writingInFileSignData(baos.toByteArray(), filename, cipherFormatEnc);

            return true;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        }

    /**
     * Matches the exact strings only; null throws, and any other value, a misspelling included,
     * selects ekaKuznechik.
     */
    private EncryptionKeyAlgorithm getEncryptionKeyAlgorithm(String algorithm) {
        if (algorithm.equals("ГОСТ 28147-89"))
            return EncryptionKeyAlgorithm.ekaDefault;
        if (algorithm.equals("ГОСТ Р 34.12-2015 Маг.")) return EncryptionKeyAlgorithm.ekaMagma;
        return EncryptionKeyAlgorithm.ekaKuznechik;
    }

    @ReactMethod
    public void decrypt(String pathToFile, String cipherFormatEnc, String destlocation, Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = thread_decrypt(pathToFile, cipherFormatEnc, destlocation);
                    // An empty result means the file was decrypted locally and is reported as
                    // true; otherwise the JSON string for a service key is passed on.
                    cb.invoke(null,  result.equals("")? true : result);
                    return;
                } catch (Exception e) { cb.invoke(e.toString(), null); }
            }
        });
        thread.start();
    }

    public String thread_decrypt(String pathToFile, String cipherFormatEnc, String destlocation) throws Exception {
        try {
            // The license is checked before any file or key is read.
            boolean appLicense = License.validateAppLicense();
            if(appLicense == false) { throw new Exception("A license error has occurred. Please check if the license is installed."); }

            ArrayList<KeyCertificateHandlerDescriptor> certificate_list = utils.readJsonFileKeyCertHandlerDescriptor();
            ArrayList<KeyCertificateHandlerDescriptor> services = new ArrayList<>();
            ArrayList<KeyCertificateHandlerDescriptor> devices = new ArrayList<>();

            // Descriptors with store "services" go to one list and every other store to the other,
            // so device keys are tried before service keys for the same recipient.
            for (KeyCertificateHandlerDescriptor cert : certificate_list){
                if (cert.store.equals("services")) services.add(cert);
                else devices.add(cert);
            }

            byte[] arrayByte = utils.reading_signedFile(pathToFile, cipherFormatEnc);
            // The data is decoded as a ContentInfo and its content cast to EnvelopedData; a
            // message of another kind fails with a ClassCastException, which is rethrown as the
            // error text.
            Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(arrayByte);
            ContentInfo msg = new ContentInfo();
            msg.decode(asnBuf);
            asnBuf.reset();
            EnvelopedData ed = (EnvelopedData) msg.content;
            KeyTransRecipientInfo ktri =  new KeyTransRecipientInfo();

            for(int i = 0; i < ed.recipientInfos.elements.length; i++) {
                // choice 1 is the key transport recipient; other kinds of recipient are skipped
                if (ed.recipientInfos.elements[i].getChoiceID() != RecipientInfo._KTRI) {
                    continue;
                }
                ktri = (KeyTransRecipientInfo) ed.recipientInfos.elements[i].getElement();
                IssuerAndSerialNumber iss = ((IssuerAndSerialNumber)ktri.rid.getElement());
                // The serial is upper-case hex without leading zeros: serial 255 gives "FF", so a
                // stored serial of "00ff" would not match.
                String serialHex = iss.serialNumber.value.toString(16).toUpperCase();
                String CN = "";
                // If several issuer RDNs match, the last one wins; with none, CN stays empty and
                // any SN containing "CN=" matches on the serial alone.
                for (RelativeDistinguishedName rdn :((RDNSequence) iss.issuer.getElement()).elements) {
                    if (rdn.elements[0].type.toString().equals("{ 2 5 4 3 }")) {
                        CN = ((_commonName_Type) rdn.elements[0].value).getElement().toString();
                    }
                }


                for (KeyCertificateHandlerDescriptor key : devices){
                    String keySerialHex = key.serial.toUpperCase();
                    // Backslashes are stripped so escaped characters in the stored subject compare
                    // with the plain CN; the test is a substring check, not an exact field match.
                    String SN = key.SN.toUpperCase().replace("\\","");
                    if (serialHex.equals(keySerialHex) && SN.contains("CN=" + CN.toUpperCase()))
                    {
                        KeyStore ks = null;
                        if ("HDIMAGE".equals(key.store)){
                            ks = KeyStoreImpl.MY.getKeyStore();
                        }
                        else {
                            ks = KeyStore.getInstance(key.store);
                            ks.load(null, null);
                        }
                        // The key is read from the container with an empty password.
                        PrivateKey privateKey = (PrivateKey) ks.getKey(key.container, "".toCharArray());
                        Certificate certificate = ks.getCertificate(key.container);

                        // EnvelopedSignature reparses the original bytes, and the plaintext is
                        // always written as DER to destlocation.
                        EnvelopedSignature sigEnveloped = new EnvelopedSignature(new ByteArrayInputStream(arrayByte));

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        sigEnveloped.decrypt((X509Certificate) certificate, privateKey, baos);

                        baos.close();
                        utils.writingInFileSignData(baos.toByteArray(), destlocation, "DER");

                        return "";
                    }
                }

                // Service keys are not used here; the caller receives the recipient's CN, serial,
                // input path and format to decrypt elsewhere.
                for (int k = 0; k< services.size(); k++){
                    String keySerialHex = services.get(k).serial.toUpperCase();
                    String SN = services.get(k).SN.toUpperCase().replace("\\","");
                    if (serialHex.equals(keySerialHex) && SN.contains("CN=" + CN.toUpperCase()))
                    {
                        JSONObject json = new JSONObject();
                        json.put("cn", CN);
                        json.put("serial", serialHex);
                        json.put("path", pathToFile);
                        json.put("format", cipherFormatEnc);
                        return json.toString();
                    }
                }
            }
            // Reached when no key-transport recipient matches any descriptor, including a message
            // with no such recipient at all.
            throw new Exception("not Private Key");
        } catch (Exception e) { throw new Exception(e.toString()); }
    }
}
