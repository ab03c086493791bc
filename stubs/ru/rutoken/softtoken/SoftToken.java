// Stand-in for the Rutoken device and its PKCS#11 library rtpkcs11ecp: a software token implementing pkcs11jna's RtPkcs11,
// one slot described as a Rutoken ECP, a user PIN and a GOST R 34.10-2012 (256-bit) key pair with its certificate, kept like the
// device's memory in files/softtoken/ (made there on first use or when the certificate has expired); BouncyCastle does the
// signing and the key derivation (VKO). Functions nobody calls answer CKR_FUNCTION_NOT_SUPPORTED.
package ru.rutoken.softtoken;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.rutoken.pkcs11jna.*;

public class SoftToken implements RtPkcs11 {
    public static final String SLOT_DESCRIPTION = "Aktiv Rutoken ECP 1";
    public static final String USER_PIN = "12345678";
    private static final long SLOT_ID = 0;
    private static final int MAX_RETRY_COUNT = 10;
    private static final long TOTAL_MEMORY = 65536;
    private static final String SIGN_256 = "1.2.643.7.1.1.3.2"; // GOST R 34.11-2012-256 with GOST R 34.10-2012-256
    private static final File KEY_FILE = new File("files/softtoken/key.p8");
    private static final File CERTIFICATE_FILE = new File("files/softtoken/certificate.cer");

    private static final List<SoftToken> TOKENS = new CopyOnWriteArrayList<>();

    private final Provider bc = new BouncyCastleProvider();
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final Map<Long, Map<Long, byte[]>> objects = new HashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private long nextHandle = 1;
    private boolean initialized;
    private boolean present = true;
    private boolean slotEvent = true; // the token is inserted when the library starts
    private boolean readerTaken; // the transport took the reader away with the token in it
    private boolean loggedIn;
    private int userRetryCountLeft = MAX_RETRY_COUNT;

    private static class Session {
        Iterator<Long> found;
        Signature signature;
        int signatureLength;
    }

    public SoftToken() throws Exception {
        KeyPair keys;
        X509Certificate cert;
        try {
            keys = new KeyPair(null, KeyFactory.getInstance("ECGOST3410-2012", bc).generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(KEY_FILE.toPath()))));
            cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(new X509CertificateHolder(Files.readAllBytes(CERTIFICATE_FILE.toPath())));
            cert.checkValidity();
            keys = new KeyPair(cert.getPublicKey(), keys.getPrivate());
        } catch (Exception e) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
            generator.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
            keys = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=Rutoken Test User,O=Allevia");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 365 * 86400000L), subject, keys.getPublic());
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                    | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
            cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                    builder.build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(bc).build(keys.getPrivate())));
            save(KEY_FILE, keys.getPrivate().getEncoded());
            save(CERTIFICATE_FILE, cert.getEncoded());
        }
        keyPair = keys;
        certificate = cert;
        byte[] id = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        byte[] label = "Rutoken Test User".getBytes(StandardCharsets.UTF_8);
        byte[] rawPublicKey = ASN1OctetString.getInstance(
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).parsePublicKey()).getOctets();
        addObject(CKO_CERTIFICATE, CKA_CERTIFICATE_TYPE, CKC_X_509, false, id, label, certificate.getEncoded());
        addObject(CKO_PUBLIC_KEY, CKA_KEY_TYPE, CKK_GOSTR3410, false, id, label, rawPublicKey);
        addObject(CKO_PRIVATE_KEY, CKA_KEY_TYPE, CKK_GOSTR3410, true, id, label, null);
        TOKENS.add(this);
    }

    /** The certificates of the key pairs on the software tokens now in the reader, as CryptoPro CSP sees them there. */
    public static List<X509Certificate> certificatesInReader(String reader) {
        List<X509Certificate> certificates = new ArrayList<>();
        for (SoftToken token : TOKENS) {
            synchronized (token) {
                if (token.present && SLOT_DESCRIPTION.equals(reader)) certificates.add(token.certificate);
            }
        }
        return certificates;
    }

    private static void save(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        File temporary = new File(file.getPath() + "." + System.nanoTime());
        Files.write(temporary.toPath(), content);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The certificate on the token. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Pulls the token out of the slot. */
    public synchronized void remove() {
        present = false;
        loggedIn = false;
        sessions.clear();
        objects.values().removeIf(attributes -> !bool(attributes.get(CKA_TOKEN)));
        slotEvent = true;
        notifyAll();
    }

    /** Puts the token back. */
    public synchronized void insert() {
        present = true;
        slotEvent = true;
        notifyAll();
    }

    /** The transport takes the readers away (false) or brings back those it took, with their tokens still in (true): a slot event each. */
    public static void attachReaders(boolean attached) {
        for (SoftToken token : TOKENS) {
            synchronized (token) {
                if (attached ? token.readerTaken : token.present) {
                    token.readerTaken = !attached;
                    if (attached) token.insert(); else token.remove();
                }
            }
        }
    }

    private void addObject(long objectClass, long typeAttribute, long type, boolean isPrivate, byte[] id, byte[] label, byte[] value) {
        Map<Long, byte[]> attributes = new HashMap<>();
        attributes.put(CKA_CLASS, ulong(objectClass));
        attributes.put(typeAttribute, ulong(type));
        attributes.put(CKA_TOKEN, new byte[]{1});
        attributes.put(CKA_PRIVATE, new byte[]{(byte) (isPrivate ? 1 : 0)});
        attributes.put(CKA_ID, id);
        attributes.put(CKA_LABEL, label);
        if (value != null) attributes.put(CKA_VALUE, value);
        objects.put(nextHandle++, attributes);
    }

    private static byte[] ulong(long value) {
        Memory memory = new Memory(NativeLong.SIZE);
        memory.setNativeLong(0, new NativeLong(value));
        return memory.getByteArray(0, NativeLong.SIZE);
    }

    private static boolean bool(byte[] value) {
        return value != null && value.length == 1 && value[0] != 0;
    }

    private static NativeLong rv(long code) {
        return new NativeLong(code);
    }

    private static void pad(byte[] field, String value) {
        Arrays.fill(field, (byte) ' ');
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
    }

    private long freeMemory() {
        long used = 0;
        for (Map<Long, byte[]> attributes : objects.values()) {
            for (byte[] value : attributes.values()) used += value.length;
        }
        return TOTAL_MEMORY - used;
    }

    private Session session(NativeLong handle) {
        return initialized ? sessions.get(handle.longValue()) : null;
    }

    /** The object if the session may see it: private objects only after login. */
    private Map<Long, byte[]> visibleObject(long handle) {
        Map<Long, byte[]> attributes = objects.get(handle);
        return attributes == null || (bool(attributes.get(CKA_PRIVATE)) && !loggedIn) ? null : attributes;
    }

    private static byte[] attributeValue(CK_ATTRIBUTE attribute) {
        int length = attribute.ulValueLen.intValue();
        return attribute.pValue == null || length <= 0 ? new byte[0] : attribute.pValue.getByteArray(0, length);
    }

    /**
     * The arguments are ignored, so locking callbacks and flags such as CKF_OS_LOCKING_OK change
     * nothing here; calls are serialized by this object's monitor instead of by what those
     * arguments ask for.
     */
    public synchronized NativeLong C_Initialize(CK_C_INITIALIZE_ARGS args) {
        if (initialized) return rv(CKR_CRYPTOKI_ALREADY_INITIALIZED);
        initialized = true;
        return rv(CKR_OK);
    }

    /**
     * The reserved pointer is not checked, while PKCS#11 requires it to be NULL_PTR and answers
     * CKR_ARGUMENTS_BAD otherwise; the same holds for reserved in C_WaitForSlotEvent.
     */
    public synchronized NativeLong C_Finalize(Pointer reserved) {
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        initialized = false;
        sessions.clear();
        loggedIn = false;
        notifyAll();
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_GetSlotInfo(NativeLong slotId, CK_SLOT_INFO info) {
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        if (slotId.longValue() != SLOT_ID) return rv(CKR_SLOT_ID_INVALID);
        pad(info.slotDescription, SLOT_DESCRIPTION);
        pad(info.manufacturerID, "Aktiv Co.");
        info.flags = new NativeLong(CKF_REMOVABLE_DEVICE | CKF_HW_SLOT | (present ? CKF_TOKEN_PRESENT : 0));
        info.hardwareVersion.major = 1;
        info.firmwareVersion.major = 1;
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_GetTokenInfo(NativeLong slotId, CK_TOKEN_INFO info) {
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        if (slotId.longValue() != SLOT_ID) return rv(CKR_SLOT_ID_INVALID);
        if (!present) return rv(CKR_TOKEN_NOT_PRESENT);
        pad(info.label, "Rutoken ECP");
        pad(info.manufacturerID, "Aktiv Co.");
        pad(info.model, "Rutoken ECP 3.0");
        // Every software token reports this same label, model and serial number and a blank
        // utcTime, where a device reports its own serial number.
        pad(info.serialNumber, "000000003A5F1C27");
        pad(info.utcTime, "");
        info.flags = new NativeLong(CKF_RNG | CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED
                | (userRetryCountLeft < MAX_RETRY_COUNT ? CKF_USER_PIN_COUNT_LOW : 0)
                | (userRetryCountLeft == 1 ? CKF_USER_PIN_FINAL_TRY : 0) | (userRetryCountLeft == 0 ? CKF_USER_PIN_LOCKED : 0));
        info.ulMaxSessionCount = new NativeLong(0);
        info.ulSessionCount = new NativeLong(sessions.size());
        info.ulMaxRwSessionCount = new NativeLong(0);
        info.ulRwSessionCount = new NativeLong(0);
        info.ulMaxPinLen = new NativeLong(32);
        info.ulMinPinLen = new NativeLong(6);
        info.ulTotalPublicMemory = new NativeLong(TOTAL_MEMORY);
        info.ulFreePublicMemory = new NativeLong(freeMemory());
        info.ulTotalPrivateMemory = new NativeLong(TOTAL_MEMORY);
        info.ulFreePrivateMemory = new NativeLong(freeMemory());
        info.hardwareVersion.major = 3;
        info.hardwareVersion.minor = 0;
        info.firmwareVersion.major = 30;
        info.firmwareVersion.minor = 1;
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_EX_GetTokenInfoExtended(NativeLong slotId, CK_TOKEN_INFO_EXTENDED info) {
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        if (slotId.longValue() != SLOT_ID) return rv(CKR_SLOT_ID_INVALID);
        if (!present) return rv(CKR_TOKEN_NOT_PRESENT);
        info.ulMaxUserRetryCount = new NativeLong(MAX_RETRY_COUNT);
        info.ulUserRetryCountLeft = new NativeLong(userRetryCountLeft);
        info.ulMaxAdminRetryCount = new NativeLong(MAX_RETRY_COUNT);
        info.ulAdminRetryCountLeft = new NativeLong(MAX_RETRY_COUNT);
        info.ulTotalMemory = new NativeLong(TOTAL_MEMORY);
        info.ulFreeMemory = new NativeLong(freeMemory());
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_WaitForSlotEvent(NativeLong flags, NativeLongByReference slotId, Pointer reserved) {
        while (initialized && !slotEvent) {
            if ((flags.longValue() & CKF_DONT_BLOCK) != 0) return rv(CKR_NO_EVENT);
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return rv(CKR_FUNCTION_CANCELED);
            }
        }
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        slotEvent = false;
        slotId.setValue(new NativeLong(SLOT_ID));
        return rv(CKR_OK);
    }

    /**
     * The application pointer and notify callback are ignored, so no notification is ever made.
     * CKF_RW_SESSION is not recorded, so C_GetTokenInfo reports zero read/write sessions even
     * after such a session is opened, and a read-only session is kept from nothing.
     */
    public synchronized NativeLong C_OpenSession(NativeLong slotId, NativeLong flags, Pointer application, Callback notify,
                                                 NativeLongByReference sessionHandle) {
        if (!initialized) return rv(CKR_CRYPTOKI_NOT_INITIALIZED);
        if (slotId.longValue() != SLOT_ID) return rv(CKR_SLOT_ID_INVALID);
        if (!present) return rv(CKR_TOKEN_NOT_PRESENT);
        if ((flags.longValue() & CKF_SERIAL_SESSION) == 0) return rv(CKR_SESSION_PARALLEL_NOT_SUPPORTED);
        long handle = nextHandle++;
        sessions.put(handle, new Session());
        sessionHandle.setValue(new NativeLong(handle));
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_CloseSession(NativeLong sessionHandle) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        sessions.remove(sessionHandle.longValue());
        if (sessions.isEmpty()) loggedIn = false;
        return rv(CKR_OK);
    }

    /**
     * Only CKU_USER is accepted. PKCS#11 also defines CKU_SO and CKU_CONTEXT_SPECIFIC, which this
     * stub answers with CKR_USER_TYPE_INVALID. A PIN locked after MAX_RETRY_COUNT wrong tries
     * stays locked, since C_EX_UnblockUserPIN and C_InitPIN are unsupported.
     */
    public synchronized NativeLong C_Login(NativeLong sessionHandle, NativeLong userType, byte[] pin, NativeLong pinLength) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (userType.longValue() != CKU_USER) return rv(CKR_USER_TYPE_INVALID);
        if (loggedIn) return rv(CKR_USER_ALREADY_LOGGED_IN);
        if (userRetryCountLeft == 0) return rv(CKR_PIN_LOCKED);
        if (!USER_PIN.equals(new String(pin, 0, pinLength.intValue(), StandardCharsets.UTF_8))) {
            userRetryCountLeft--;
            return rv(CKR_PIN_INCORRECT);
        }
        userRetryCountLeft = MAX_RETRY_COUNT;
        loggedIn = true;
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_Logout(NativeLong sessionHandle) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (!loggedIn) return rv(CKR_USER_NOT_LOGGED_IN);
        loggedIn = false;
        return rv(CKR_OK);
    }

    /**
     * Starting a search while another is still active silently replaces it, where PKCS#11 answers
     * CKR_OPERATION_ACTIVE.
     */
    public synchronized NativeLong C_FindObjectsInit(NativeLong sessionHandle, CK_ATTRIBUTE[] template, NativeLong count) {
        Session session = session(sessionHandle);
        if (session == null) return rv(CKR_SESSION_HANDLE_INVALID);
        List<Long> found = new ArrayList<>();
        for (Long handle : objects.keySet()) {
            Map<Long, byte[]> attributes = visibleObject(handle);
            boolean matches = attributes != null;
            for (int i = 0; matches && i < count.intValue(); i++) {
                matches = Arrays.equals(attributes.get(template[i].type.longValue()), attributeValue(template[i]));
            }
            if (matches) found.add(handle);
        }
        session.found = found.iterator();
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_FindObjects(NativeLong sessionHandle, NativeLong[] handles, NativeLong maxCount, NativeLongByReference count) {
        Session session = session(sessionHandle);
        if (session == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (session.found == null) return rv(CKR_OPERATION_NOT_INITIALIZED);
        int n = 0;
        while (n < maxCount.intValue() && session.found.hasNext()) handles[n++] = new NativeLong(session.found.next());
        count.setValue(new NativeLong(n));
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_FindObjectsFinal(NativeLong sessionHandle) {
        Session session = session(sessionHandle);
        if (session == null) return rv(CKR_SESSION_HANDLE_INVALID);
        session.found = null;
        return rv(CKR_OK);
    }

    public synchronized NativeLong C_GetAttributeValue(NativeLong sessionHandle, NativeLong object, CK_ATTRIBUTE[] template, NativeLong count) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        Map<Long, byte[]> attributes = visibleObject(object.longValue());
        if (attributes == null) return rv(CKR_OBJECT_HANDLE_INVALID);
        long result = CKR_OK;
        for (int i = 0; i < count.intValue(); i++) {
            CK_ATTRIBUTE attribute = template[i];
            byte[] value = attributes.get(attribute.type.longValue());
            boolean sensitive = attribute.type.longValue() == CKA_VALUE && Arrays.equals(attributes.get(CKA_CLASS), ulong(CKO_PRIVATE_KEY));
            if (value == null) {
                attribute.ulValueLen = new NativeLong(-1);
                result = sensitive ? CKR_ATTRIBUTE_SENSITIVE : CKR_ATTRIBUTE_TYPE_INVALID;
            } else if (attribute.pValue == null) {
                attribute.ulValueLen = new NativeLong(value.length);
            } else if (attribute.ulValueLen.intValue() < value.length) {
                attribute.ulValueLen = new NativeLong(-1);
                result = CKR_BUFFER_TOO_SMALL;
            } else {
                attribute.pValue.write(0, value, 0, value.length);
                attribute.ulValueLen = new NativeLong(value.length);
            }
        }
        return rv(result);
    }

    /**
     * Objects with CKA_TOKEN true are never destroyed here, while PKCS#11 lets a read/write
     * session destroy token objects.
     */
    public synchronized NativeLong C_DestroyObject(NativeLong sessionHandle, NativeLong object) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        Map<Long, byte[]> attributes = visibleObject(object.longValue());
        if (attributes == null) return rv(CKR_OBJECT_HANDLE_INVALID);
        if (bool(attributes.get(CKA_TOKEN))) return rv(CKR_ACTION_PROHIBITED);
        objects.remove(object.longValue());
        return rv(CKR_OK);
    }

    private PrivateKey privateKey(NativeLong handle) {
        Map<Long, byte[]> attributes = visibleObject(handle.longValue());
        return attributes != null && Arrays.equals(attributes.get(CKA_CLASS), ulong(CKO_PRIVATE_KEY)) ? keyPair.getPrivate() : null;
    }

    /**
     * A second C_SignInit overwrites a pending operation, where PKCS#11 answers
     * CKR_OPERATION_ACTIVE. Mechanism parameters are ignored. Only the single-part C_Sign finishes
     * the operation, as C_SignUpdate and C_SignFinal are unsupported.
     */
    public synchronized NativeLong C_SignInit(NativeLong sessionHandle, CK_MECHANISM mechanism, NativeLong key) {
        Session session = session(sessionHandle);
        if (session == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (!loggedIn) return rv(CKR_USER_NOT_LOGGED_IN);
        PrivateKey privateKey = privateKey(key);
        if (privateKey == null) return rv(CKR_KEY_HANDLE_INVALID);
        if (mechanism.mechanism.longValue() != Pkcs11Tc26Constants.CKM_GOSTR3410_WITH_GOSTR3411_12_256) return rv(CKR_MECHANISM_INVALID);
        try {
            session.signature = Signature.getInstance(SIGN_256, bc);
            session.signature.initSign(privateKey);
            session.signatureLength = 64;
            return rv(CKR_OK);
        } catch (Exception e) {
            return rv(CKR_FUNCTION_FAILED);
        }
    }

    public synchronized NativeLong C_Sign(NativeLong sessionHandle, byte[] data, NativeLong dataLength, byte[] signature,
                                          NativeLongByReference signatureLength) {
        Session session = session(sessionHandle);
        if (session == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (session.signature == null) return rv(CKR_OPERATION_NOT_INITIALIZED);
        long available = signatureLength.getValue().longValue();
        signatureLength.setValue(new NativeLong(session.signatureLength));
        if (signature == null) return rv(CKR_OK);
        if (available < session.signatureLength) return rv(CKR_BUFFER_TOO_SMALL);
        try {
            session.signature.update(data, 0, dataLength.intValue());
            byte[] result = session.signature.sign();
            System.arraycopy(result, 0, signature, 0, result.length);
            return rv(CKR_OK);
        } catch (Exception e) {
            return rv(CKR_FUNCTION_FAILED);
        } finally {
            session.signature = null;
        }
    }

    /** CKM_GOSTR3410_12_DERIVE: VKO GOST R 34.10-2012 (256) of the private key with the other side's public key and UKM. */
    public synchronized NativeLong C_DeriveKey(NativeLong sessionHandle, CK_MECHANISM mechanism, NativeLong baseKey, CK_ATTRIBUTE[] template,
                                               NativeLong count, NativeLongByReference key) {
        if (session(sessionHandle) == null) return rv(CKR_SESSION_HANDLE_INVALID);
        if (!loggedIn) return rv(CKR_USER_NOT_LOGGED_IN);
        PrivateKey privateKey = privateKey(baseKey);
        if (privateKey == null) return rv(CKR_KEY_HANDLE_INVALID);
        if (mechanism.mechanism.longValue() != Pkcs11Tc26Constants.CKM_GOSTR3410_12_DERIVE) return rv(CKR_MECHANISM_INVALID);
        try {
            // parameters: kdf, public key length, public key, UKM length, UKM (32-bit little-endian lengths)
            ByteBuffer parameters = ByteBuffer.wrap(mechanism.pParameter.getByteArray(0, mechanism.ulParameterLen.intValue()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            long kdf = parameters.getInt() & 0xFFFFFFFFL;
            byte[] otherPublicKey = new byte[parameters.getInt()];
            parameters.get(otherPublicKey);
            byte[] ukm = new byte[parameters.getInt()];
            parameters.get(ukm);
            if (kdf != RtPkcs11Constants.CKD_KDF_GOSTR3411_2012_256) return rv(CKR_MECHANISM_PARAM_INVALID);
            SubjectPublicKeyInfo own = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
            PublicKey other = KeyFactory.getInstance("ECGOST3410-2012", bc).generatePublic(new X509EncodedKeySpec(
                    new SubjectPublicKeyInfo(own.getAlgorithm(), new DEROctetString(otherPublicKey)).getEncoded()));
            KeyAgreement agreement = KeyAgreement.getInstance("ECGOST3410-2012-256", bc);
            agreement.init(privateKey, new UserKeyingMaterialSpec(ukm));
            agreement.doPhase(other, true);
            Map<Long, byte[]> attributes = new HashMap<>();
            for (int i = 0; i < count.intValue(); i++) attributes.put(template[i].type.longValue(), attributeValue(template[i]));
            // CKA_TOKEN and CKA_PRIVATE from the template are overwritten with false, so the
            // derived key is always a session object readable without login, even when the
            // template asks for a token or private object. A full PKCS#11 library would honour
            // such a template or reject it.
            attributes.put(CKA_TOKEN, new byte[]{0});
            attributes.put(CKA_PRIVATE, new byte[]{0});
            attributes.put(CKA_VALUE, agreement.generateSecret());
            long handle = nextHandle++;
            objects.put(handle, attributes);
            key.setValue(new NativeLong(handle));
            return rv(CKR_OK);
        } catch (Exception e) {
            return rv(CKR_MECHANISM_PARAM_INVALID);
        }
    }

    private static NativeLong unsupported() {
        return rv(CKR_FUNCTION_NOT_SUPPORTED);
    }

    /**
     * Each function from here on returns CKR_FUNCTION_NOT_SUPPORTED without looking at its
     * arguments or at whether the library is initialized. A full PKCS#11 library carries these
     * out, among them C_GetInfo, C_GetSlotList, C_GetMechanismList and C_GenerateRandom.
     */
    public NativeLong C_GetInfo(CK_INFO a0) { return unsupported(); }
    public NativeLong C_GetFunctionList(PointerByReference a0) { return unsupported(); }
    public NativeLong C_GetSlotList(byte a0, NativeLong[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_GetMechanismList(NativeLong a0, NativeLong[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_GetMechanismInfo(NativeLong a0, NativeLong a1, CK_MECHANISM_INFO a2) { return unsupported(); }
    public NativeLong C_InitToken(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3) { return unsupported(); }
    public NativeLong C_InitPIN(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_SetPIN(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLong a4) { return unsupported(); }
    public NativeLong C_CloseAllSessions(NativeLong a0) { return unsupported(); }
    public NativeLong C_GetSessionInfo(NativeLong a0, CK_SESSION_INFO a1) { return unsupported(); }
    public NativeLong C_GetOperationState(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_SetOperationState(NativeLong a0, byte[] a1, NativeLong a2, NativeLong a3, NativeLong a4) { return unsupported(); }
    public NativeLong C_CreateObject(NativeLong a0, CK_ATTRIBUTE[] a1, NativeLong a2, NativeLongByReference a3) { return unsupported(); }
    public NativeLong C_CopyObject(NativeLong a0, NativeLong a1, CK_ATTRIBUTE[] a2, NativeLong a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_GetObjectSize(NativeLong a0, NativeLong a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_SetAttributeValue(NativeLong a0, NativeLong a1, CK_ATTRIBUTE[] a2, NativeLong a3) { return unsupported(); }
    public NativeLong C_EncryptInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_Encrypt(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_EncryptUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_EncryptFinal(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_DecryptInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_Decrypt(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DecryptUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DecryptFinal(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_DigestInit(NativeLong a0, CK_MECHANISM a1) { return unsupported(); }
    public NativeLong C_Digest(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DigestUpdate(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_DigestKey(NativeLong a0, NativeLong a1) { return unsupported(); }
    public NativeLong C_DigestFinal(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_SignUpdate(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_SignFinal(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_SignRecoverInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_SignRecover(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_VerifyInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_Verify(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLong a4) { return unsupported(); }
    public NativeLong C_VerifyUpdate(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_VerifyFinal(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_VerifyRecoverInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_VerifyRecover(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DigestEncryptUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DecryptDigestUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_SignEncryptUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_DecryptVerifyUpdate(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_GenerateKey(NativeLong a0, CK_MECHANISM a1, CK_ATTRIBUTE[] a2, NativeLong a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_GenerateKeyPair(NativeLong a0, CK_MECHANISM a1, CK_ATTRIBUTE[] a2, NativeLong a3, CK_ATTRIBUTE[] a4, NativeLong a5, NativeLongByReference a6, NativeLongByReference a7) { return unsupported(); }
    public NativeLong C_WrapKey(NativeLong a0, CK_MECHANISM a1, NativeLong a2, NativeLong a3, byte[] a4, NativeLongByReference a5) { return unsupported(); }
    public NativeLong C_UnwrapKey(NativeLong a0, CK_MECHANISM a1, NativeLong a2, byte[] a3, NativeLong a4, CK_ATTRIBUTE[] a5, NativeLong a6, NativeLongByReference a7) { return unsupported(); }
    public NativeLong C_SeedRandom(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_GenerateRandom(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_GetFunctionStatus(NativeLong a0) { return unsupported(); }
    public NativeLong C_CancelFunction(NativeLong a0) { return unsupported(); }
    public NativeLong C_EX_GetFunctionListExtended(PointerByReference a0) { return unsupported(); }
    public NativeLong C_EX_InitToken(NativeLong a0, byte[] a1, NativeLong a2, CK_RUTOKEN_INIT_PARAM a3) { return unsupported(); }
    public NativeLong C_EX_UnblockUserPIN(NativeLong a0) { return unsupported(); }
    public NativeLong C_EX_SetTokenName(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_EX_SetLicense(NativeLong a0, NativeLong a1, byte[] a2, NativeLong a3) { return unsupported(); }
    public NativeLong C_EX_GetLicense(NativeLong a0, NativeLong a1, byte[] a2, NativeLongByReference a3) { return unsupported(); }
    public NativeLong C_EX_GetCertificateInfoText(NativeLong a0, NativeLong a1, PointerByReference a2, NativeLongByReference a3) { return unsupported(); }
    public NativeLong C_EX_PKCS7Sign(NativeLong a0, byte[] a1, NativeLong a2, NativeLong a3, PointerByReference a4, NativeLongByReference a5, NativeLong a6, NativeLong[] a7, NativeLong a8, NativeLong a9) { return unsupported(); }
    public NativeLong C_EX_CreateCSR(NativeLong a0, NativeLong a1, String[] a2, NativeLong a3, PointerByReference a4, NativeLongByReference a5, NativeLong a6, String[] a7, NativeLong a8, String[] a9, NativeLong a10) { return unsupported(); }
    public NativeLong C_EX_FreeBuffer(Pointer a0) { return unsupported(); }
    public NativeLong C_EX_GetTokenName(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_EX_SetLocalPIN(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLong a4, NativeLong a5) { return unsupported(); }
    public NativeLong C_EX_LoadActivationKey(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_EX_SetActivationPassword(NativeLong a0, byte[] a1) { return unsupported(); }
    public NativeLong C_EX_GetVolumesInfo(NativeLong a0, CK_VOLUME_INFO_EXTENDED[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_EX_GetDriveSize(NativeLong a0, NativeLongByReference a1) { return unsupported(); }
    public NativeLong C_EX_ChangeVolumeAttributes(NativeLong a0, NativeLong a1, byte[] a2, NativeLong a3, NativeLong a4, NativeLong a5, byte a6) { return unsupported(); }
    public NativeLong C_EX_FormatDrive(NativeLong a0, NativeLong a1, byte[] a2, NativeLong a3, CK_VOLUME_FORMAT_INFO_EXTENDED[] a4, NativeLong a5) { return unsupported(); }
    public NativeLong C_EX_TokenManage(NativeLong a0, NativeLong a1, Pointer a2) { return unsupported(); }
    public NativeLong C_EX_GenerateActivationPassword(NativeLong a0, NativeLong a1, byte[] a2, NativeLongByReference a3, NativeLong a4) { return unsupported(); }
    public NativeLong C_EX_GetJournal(NativeLong a0, byte[] a1, NativeLongByReference a2) { return unsupported(); }
    public NativeLong C_EX_SignInvisibleInit(NativeLong a0, CK_MECHANISM a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_EX_SignInvisible(NativeLong a0, byte[] a1, NativeLong a2, byte[] a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_EX_SlotManage(NativeLong a0, NativeLong a1, Pointer a2) { return unsupported(); }
    public NativeLong C_EX_WrapKey(NativeLong a0, CK_MECHANISM a1, CK_ATTRIBUTE[] a2, NativeLong a3, CK_MECHANISM a4, NativeLong a5, CK_MECHANISM a6, byte[] a7, NativeLongByReference a8, NativeLongByReference a9) { return unsupported(); }
    public NativeLong C_EX_UnwrapKey(NativeLong a0, CK_MECHANISM a1, NativeLong a2, CK_MECHANISM a3, byte[] a4, NativeLong a5, CK_ATTRIBUTE[] a6, NativeLong a7, NativeLongByReference a8) { return unsupported(); }
    public NativeLong C_EX_PKCS7VerifyInit(NativeLong a0, Pointer a1, NativeLong a2, CK_VENDOR_X509_STORE a3, NativeLong a4, NativeLong a5) { return unsupported(); }
    public NativeLong C_EX_PKCS7Verify(NativeLong a0, PointerByReference a1, NativeLongByReference a2, PointerByReference a3, NativeLongByReference a4) { return unsupported(); }
    public NativeLong C_EX_PKCS7VerifyUpdate(NativeLong a0, byte[] a1, NativeLong a2) { return unsupported(); }
    public NativeLong C_EX_PKCS7VerifyFinal(NativeLong a0, PointerByReference a1, NativeLongByReference a2) { return unsupported(); }
}
