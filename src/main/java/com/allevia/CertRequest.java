/*
 * Exposes GOST key generation and certificate creation to React Native JavaScript through
 * callback-based methods. Both public flows build a subject name string from form fields, reject
 * an alias already present in a key store, generate a key pair inside a named HDIMAGE container,
 * and build a signed GostCertificateRequest with key usages, extensions, policies and validity
 * dates. The self-signed flow turns the request into an X.509 certificate and stores it in the MY
 * and ROOT stores. The request flow writes a PEM file and appends a request-alias pair to a JSON
 * bindings file. Each helper rethrows failures as a plain Exception that carries the original
 * toString, and that text reaches JavaScript as the first callback argument.
 */
package com.allevia;

import android.util.Base64;

import com.allevia.IHelper.WrapperJson;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1DerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1UTF8String;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ZalteVio.JCP.ASN.CA_Definitions.CertificateTemplate;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Extension;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.ExportableParameterSpec;
import ru.ZalteVio.JCP.params.OID;
import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCPRequest.GostCertificateRequest;

public class CertRequest extends ReactContextBaseJavaModule {
    public CertRequest(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module's methods under this name, so changing it breaks every
        // caller on the JavaScript side.
        return "CertRequest";
    }


    /**
     * Reports to JavaScript as (error, result): (null, true) on success, or (exception text, null)
     * on any failure.
     */
    @ReactMethod
    public void generateSelfSignedCert(String keyParams, String alias, int containerType, boolean isServerAuth, boolean isClient, boolean isCoder, boolean isEncode, boolean isExported, String commonName, String organizationName,
                                       String oGRN, String snils, String iNN, String organizationUnit, String title , String locality, String state, String country, String email,
                                       String intExtValue, String stringExtValue, String policyCount, String notBefore, String notAfter, String oid, Callback callback) {
        try {
            // The subject name is built and checked first, so an empty common name or country
            // fails before any store access or key generation.
            String subjectName = concatenationSubjectName(commonName, organizationName, oGRN, snils, iNN, organizationUnit, title, locality, state, country, email);
            KeyStore store = KeyStoreImpl.MY.getKeyStore();
            // The alias must be free in the MY store, because the new key and certificate are
            // saved under it both there and in ROOT.
            if (store.isKeyEntry(alias) || store.isCertificateEntry(alias)) {
                throw new Exception("This alias is already in use. Type in a different alias.");
            }
            // The algorithm is resolved before key generation, so unknown key parameters throw
            // here and generateKeyPair is never reached with a value it would turn into null.
            String algorithm = getSignAlgorithmCSP(keyParams);
            KeyPair keyPair = generateKeyPair(alias, keyParams, containerType, isExported);
            GostCertificateRequest req = generateGOSTCertificateRequest(subjectName, keyPair, algorithm, containerType, isServerAuth, isClient, isCoder, isEncode, intExtValue, stringExtValue, policyCount, notBefore, notAfter, oid, true);
            // The request is passed isSelf=true so that it carries the self-signed key usage
            // values; the already signed request then produces the certificate bytes from the same
            // key pair and subject.
            byte[] encodedSelfCert = req.getEncodedSelfCert(keyPair, subjectName, algorithm);
            X509Certificate certSelf = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(new ByteArrayInputStream(encodedSelfCert));
            // The private key is stored with a one-element chain that holds only the self-signed
            // certificate.
            KeyStoreImpl.MY.setKeyEntry(alias, keyPair.getPrivate(), new Certificate[]{certSelf});
            // The same certificate is also added to ROOT under the same alias, and ROOT is saved
            // right after so the entry persists.
            KeyStoreImpl.ROOT.setCertificateEntry(alias, certSelf);
            KeyStoreImpl.ROOT.save();
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Same callback convention as generateSelfSignedCert. It additionally takes fileName, the path
     * where the PEM-framed request is written.
     */
    @ReactMethod
    public void generateRequest(String keyParams, String alias, int containerType, boolean isServerAuth, boolean isClient, boolean isCoder, boolean isEncode, boolean isExported, String commonName, String organizationName,
                                String oGRN, String snils, String iNN, String organizationUnit, String title , String locality, String state, String country, String email,
                                String fileName, String intExtValue, String stringExtValue, String policyCount, String notBefore, String notAfter, String oid, Callback callback) {
        try {
            String subjectName = concatenationSubjectName(commonName, organizationName, oGRN, snils, iNN, organizationUnit, title, locality, state, country, email);
            // Checks the alias against a freshly loaded HDIMAGE store, the same container
            // namespace that generateKeyPair writes to.
            KeyStore store = KeyStore.getInstance("HDIMAGE", "JCSP");
            store.load(null, null);
            if (store.isKeyEntry(alias) || store.isCertificateEntry(alias)) {
                throw new Exception("This alias is already in use. Type in a different alias.");
            }
            String algorithm = getSignAlgorithmCSP(keyParams);
            KeyPair keyPair = generateKeyPair(alias, keyParams, containerType, isExported);
            // isSelf=false selects the request key usage values, for example 67 instead of 99 for
            // containerType 2.
            GostCertificateRequest req = generateGOSTCertificateRequest(subjectName, keyPair, algorithm, containerType, isServerAuth, isClient, isCoder, isEncode, intExtValue, stringExtValue, policyCount, notBefore, notAfter, oid, false);
            FileOutputStream fout = new FileOutputStream(fileName);
            try {
                String beginRequest = "-----BEGIN CERTIFICATE REQUEST-----\n";
                fout.write(beginRequest.getBytes(), 0, beginRequest.getBytes().length);
                // With Base64.DEFAULT the output is wrapped into 76-character lines and ends with
                // a newline, so the END marker starts on its own line.
                byte[] base64Request = Base64.encode(req.getEncoded(), Base64.DEFAULT);
                fout.write(base64Request, 0, base64Request.length);
                String endRequest = "-----END CERTIFICATE REQUEST-----\n";
                fout.write(endRequest.getBytes(), 0, endRequest.getBytes().length);

                // The same PEM text that went to the file is rebuilt as a string and stored in the
                // bindings file alongside the alias.
                String reqFileString = beginRequest + (new String(base64Request)) + endRequest;

                addToFileNewBindReqWithKey(reqFileString, alias);
            } catch (Exception e) {
                throw new Exception(e.toString());
            } finally {
                fout.close();
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * On failure the callback gets (error text, false), unlike the other methods, which pass null
     * as the result.
     */
    @ReactMethod
    public void asyncGenerateLongTimeKeyAndRemove(Callback callback) {
        try {
            generateLongTimeKeyAndRemove();
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), false);
        }
    }

    /**
     * Creates a GOST 2012 256-bit exchange key in a container named "alias" and deletes it at
     * once. It throws if that alias already exists. The returned empty string is not used by the
     * caller.
     */
    private static String generateLongTimeKeyAndRemove() throws Exception {
        try {
            KeyStore store = KeyStore.getInstance("HDIMAGE", "JCSP");
            store.load(null, null);
            String alias = "alias";
            if (store.isKeyEntry(alias) || store.isCertificateEntry(alias)) {
                throw new Exception("This alias is already in use. Type in a different alias.");
            }
            String keyParams = "GOST R 34.10-2012 256-bit";
            int containerType = 0;
            boolean isExported = false;
            generateKeyPair(alias, keyParams, containerType, isExported);
            // The store is loaded again so that it lists the container just created; only then can
            // deleteEntry find it.
            store.load(null, null);
            store.deleteEntry(alias);
            return "";
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Maps the user-facing key parameter label to the signature algorithm name. Only the three
     * exact labels are accepted; any other label, including a different letter case, throws "The
     * algorithm is not defined.".
     */
    public static String getSignAlgorithmCSP(String keyParams) throws Exception {
        try {
            String algorithm = "";
            switch (keyParams) {
                case "GOST R 34.10-2012 512-bit":
                    algorithm = "GOST3411_2012_512withGOST3410_2012_512";
                    break;
                case "GOST R 34.10-2012 256-bit":
                    algorithm = "GOST3411_2012_256withGOST3410_2012_256";
                    break;
                case "GOST R 34.10-2001":
                    algorithm = "GOST3411withGOST3410EL";
                    break;
                default:
                    throw new Exception("The algorithm is not defined.");
            }
            return algorithm;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Joins the non-empty fields into a comma-separated DN string in fixed order: CN, O, the three
     * numeric-OID attributes, OU, T, L, S, E, and C last. For example, commonName "Test", country
     * "RU" and all others empty gives "CN=Test, C=RU". A null field throws NullPointerException,
     * which is wrapped like every other error.
     */
    private String concatenationSubjectName(String commonName, String organizationName,
                                            String oGRN, String snils, String iNN, String organizationUnit,
                                            String title, String locality, String state, String country, String email) throws Exception {
        try {
            String subjectName = "";
            if (!commonName.equals("")) {
                subjectName = "CN=" + commonName;
            } else {
                throw new Exception("SubjectName can not be empty.");
            }
            if (!organizationName.equals("")) {
                subjectName = subjectName + ", O=" + organizationName;
            }
            if (!oGRN.equals("")) {
                subjectName = subjectName + ", 1.2.643.100.5=" + oGRN;
            }
            if (!snils.equals("")) {
                subjectName = subjectName + ", 1.2.643.100.3=" + snils;
            }
            if (!iNN.equals("")) {
                subjectName = subjectName + ", 1.2.643.3.131.1.1=" + iNN;
            }
            if (!organizationUnit.equals("")) {
                subjectName = subjectName + ", OU=" + organizationUnit;
            }
            if (!title.equals("")) {
                subjectName = subjectName + ", T=" + title;
            }
            if (!locality.equals("")) {
                subjectName = subjectName + ", L=" + locality;
            }
            if (!state.equals("")) {
                subjectName = subjectName + ", S=" + state;
            }
            if (!email.equals("")) {
                subjectName = subjectName + ", E=" + email;
            }
            // Country is required even though it is checked last, so every other field is
            // processed before an empty country is rejected.
            if (!country.equals("")) {
                subjectName = subjectName + ", C=" + country;
            } else {
                throw new Exception("Country can not be empty.");
            }

            return subjectName;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * containerType 2 creates a signature key with the signature parameter set; any other value
     * creates a key-exchange key with the exchange parameter set. The container is named by
     * prefixing the alias with the HDIMAGE path. Unknown keyParams return null instead of
     * throwing.
     */
    public static KeyPair generateKeyPair(String alias, String keyParams, int containerType, boolean isExported) throws Exception {
        try {
            KeyPair keyPair = null;

            // Defaults are the 256-bit parameter sets; only the 512-bit case overrides them, and
            // the 2001 case keeps them.
            OID paramsSig = AlgIdSpec.OID_PARAMS_SIG_2012_256;
            OID paramsExc = AlgIdSpec.OID_PARAMS_EXC_2012_256;

            String signAlgorithm = "";
            String exchangeAlgorithm = "";
            switch (keyParams) {
                case "GOST R 34.10-2012 512-bit":
                    signAlgorithm = "GOST3410_2012_512";
                    exchangeAlgorithm = "GOST3410DH_2012_512";
                    paramsSig = AlgIdSpec.OID_PARAMS_SIG_2012_512;
                    paramsExc = AlgIdSpec.OID_PARAMS_EXC_2012_512;
                    break;
                case "GOST R 34.10-2012 256-bit":
                    signAlgorithm = "GOST3410_2012_256";
                    exchangeAlgorithm = "GOST3410DH_2012_256";
                    break;
                case "GOST R 34.10-2001":
                    signAlgorithm = "GOST3410EL";
                    exchangeAlgorithm = "GOST3410DHEL";
                    break;
                default:
                    return null;
            }

            KeyPairGenerator generator;
            NameAlgIdSpec asp;
            if (containerType == 2) {
                generator = KeyPairGenerator.getInstance(signAlgorithm, "JCSP");
                asp = new NameAlgIdSpec(paramsSig, "\\\\.\\HDIMAGE\\" + alias);
            } else {
                generator = KeyPairGenerator.getInstance(exchangeAlgorithm, "JCSP");
                asp = new NameAlgIdSpec(paramsExc, "\\\\.\\HDIMAGE\\" + alias);
            }

            if (isExported) {
                generator.initialize(new ExportableParameterSpec());
            }
            generator.initialize(asp);
            keyPair = generator.generateKeyPair();

            return keyPair;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Builds and signs a certificate request. Key usage depends on containerType and isSelf: 2
     * gives 99 (self) or 67; 1 gives 28 either way; anything else gives 127 (self) or 95. Each
     * true flag adds one extended key usage. All fields and extensions must be set before
     * encodeAndSign, which is the last step.
     */
    private GostCertificateRequest generateGOSTCertificateRequest(String subjectName, KeyPair keyPair, String algorithm, int containerType, boolean isServerAuth,
                                                                  boolean isClient, boolean isCoder, boolean isEncode, String intExtValue, String stringExtValue,
                                                                  String policyCount, String notBefore, String notAfter, String oidTemplate, boolean isSelf) throws Exception {
        try {
            GostCertificateRequest gr = new GostCertificateRequest("JCSP");
            int keyUsage = 95;
            if (containerType == 2) {
                if (isSelf) {
                    keyUsage = 99;
                } else {
                    keyUsage = 67;
                }
            } else if (containerType == 1) {
                keyUsage = 28;
            } else {
                if (isSelf) {
                    keyUsage = 127;
                } else {
                    keyUsage = 95;
                }
            }
            gr.setKeyUsage(keyUsage);
            if (isServerAuth) {
                gr.addExtKeyUsage(GostCertificateRequest.INTS_PKIX_SERVER_AUTH);
            }

            if (isClient) {
                gr.addExtKeyUsage(GostCertificateRequest.INTS_PKIX_CLIENT_AUTH);
            }

            if (isCoder) {
                gr.addExtKeyUsage(GostCertificateRequest.INTS_PKIX_CODE_SIGNING);
            }

            if (isEncode) {
                gr.addExtKeyUsage(GostCertificateRequest.INTS_PKIX_EMAIL_PROTECTION);
            }
            PublicKey publicKey = keyPair.getPublic();
            gr.setPublicKeyInfo(publicKey);
            gr.setSubjectInfo(subjectName);

            // An empty string skips this extension. A non-empty value must parse as an int; for
            // example "abc" throws NumberFormatException. The integer is BER-encoded and wrapped
            // as the octet-string value of the extension.
            if (intExtValue.length() > 0) {
                OID OID_INTEGER_EXTENSION = new OID("1.2.643.100.114");
                Asn1Integer value = new Asn1Integer(Integer.parseInt(intExtValue));
                Asn1BerEncodeBuffer buffer = new Asn1BerEncodeBuffer();
                value.encode(buffer);
                byte[] encdat = buffer.getMsgCopy();
                gr.addExtension(new Extension(new Asn1ObjectIdentifier(OID_INTEGER_EXTENSION.value),
                        new Asn1OctetString(encdat)));
            }
            // Same pattern as the integer extension, but the text is encoded as a UTF8String.
            if (stringExtValue.length() > 0) {
                OID OID_STRING_EXTENSION = new OID("1.2.643.100.111");
                Asn1UTF8String value = new Asn1UTF8String(stringExtValue);
                Asn1BerEncodeBuffer buffer = new Asn1BerEncodeBuffer();
                value.encode(buffer);
                byte[] encdat = buffer.getMsgCopy();
                gr.addExtension(new Extension(new Asn1ObjectIdentifier(OID_STRING_EXTENSION.value),
                        new Asn1OctetString(encdat)));
            }
            // The policies extension is always added. Its size is policyCount plus one; for
            // example "2" gives three policies ending in .1, .2 and .3, and "0" gives only .1.
            // policyCount must be numeric.
            OID OID_CERT_POLICIES = new OID("2.5.29.32");
            int addPolicyCount = Integer.parseInt(policyCount) + 1;
            PolicyInformation[] policies = new PolicyInformation[addPolicyCount];
            for (int i = 0; i < policies.length; i++) {
                policies[i] = new PolicyInformation(new ASN1ObjectIdentifier("1.2.643.100.113." + (i + 1)));
            }
            CertificatePolicies certPolicies = new CertificatePolicies(policies);
            gr.addExtension(new Extension(new Asn1ObjectIdentifier(OID_CERT_POLICIES.value),
                    new Asn1OctetString(certPolicies.getEncoded())));

            // Dates must match this pattern, with milliseconds. A trailing "Z" is rewritten to
            // "+0000" because the Z pattern letter parses only numeric offsets. Input without
            // milliseconds throws ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            GregorianCalendar gC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            gC.setTime(Objects.requireNonNull(sdf.parse(notBefore.replaceAll("Z$", "+0000"))));
            gr.setNotBeforeDate(gC);
            // A new calendar is used for notAfter, so the calendar already passed to
            // setNotBeforeDate is not changed.
            gC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            gC.setTime(Objects.requireNonNull(sdf.parse(notAfter.replaceAll("Z$", "+0000"))));
            gr.setNotAfterDate(gC);

            // The template extension is added only when a template OID is given. It is DER-encoded
            // with the integers 1 and 0 after the OID.
            if (!oidTemplate.equals("")) {
                OID OID_CERTIFICATE_TEMPLATE = new OID("1.3.6.1.4.1.311.21.7");
                OID OID_TEMPLATE_VALUE = new OID(oidTemplate);
                CertificateTemplate template = new CertificateTemplate(new Asn1ObjectIdentifier(OID_TEMPLATE_VALUE.value), new Asn1Integer(1L), new Asn1Integer(0L));
                Asn1DerEncodeBuffer buffer = new Asn1DerEncodeBuffer();
                template.encode(buffer);
                byte[] encdat = buffer.getMsgCopy();
                Asn1OctetString value = new Asn1OctetString(encdat);
                gr.addExtension(new Extension(new Asn1ObjectIdentifier(OID_CERTIFICATE_TEMPLATE.value), value));
            }

            gr.encodeAndSign(keyPair.getPrivate(), algorithm);

            return gr;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Appends a {request, alias} pair to the bindings JSON array, creating the file if it is
     * absent. The existing array is read with Gson and rebuilt with only the request and alias
     * fields, and the whole file is then rewritten. Duplicate aliases are not checked.
     */
    public void addToFileNewBindReqWithKey(String request, String alias) throws Exception {
        try {
            File file = new File(Constants.REQUEST_WITH_KEY);
            if (!(new File(Constants.REQUEST_WITH_KEY).exists())) {
                file.createNewFile();
            }
            JSONObject newBinding = new JSONObject();
            newBinding.put("request", request);
            newBinding.put("alias", alias);

            JSONArray jsonArray = new JSONArray();
            // An empty file is treated as no earlier bindings; non-empty content must be a JSON
            // array of WrapperJson, or parsing throws.
            if (file.length() != 0) {
                WrapperJson[] bindings;
                try (BufferedReader br = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY))) {
                    Gson gson = new Gson();
                    bindings = gson.fromJson(br, WrapperJson[].class);
                }
                for (int i = 0; i < bindings.length; i++) {
                    JSONObject binding = new JSONObject();
                    binding.put("request", bindings[i].request);
                    binding.put("alias", bindings[i].alias);

                    jsonArray.put(binding);
                }
            }

            jsonArray.put(newBinding);

            // false makes the writer truncate the file, which is why every earlier binding was
            // copied into jsonArray first.
            FileWriter fileWriter = new FileWriter(Constants.REQUEST_WITH_KEY, false);
            try {
                fileWriter.write(jsonArray.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }
}
