/*
 * Decrypts CMS EnvelopedData whose content key travels by GOST R 34.10-2012 key transport, with
 * the token doing the private-key step and BouncyCastle the rest. decrypt selects the recipient
 * entry for the first certificate of the chain and gives BouncyCastle a recipient whose
 * extractSecretKey is replaced: it parses the transport structure, has deriveKek run VKO on the
 * token with the private key handle, and unwraps the content key in Java. The session from the
 * constructor serves every token call and must stay open with the key usable.
 */
package com.allevia.Pkcs11Caller;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;
import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.security.Key;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jcajce.spec.GOST28147WrapParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11jna.RtPkcs11Constants;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

/**
 * Расшифрование CMS EnvelopedData с транспортом ключа ГОСТ Р 34.10-2012 (GostR3410-KeyTransport):
 * ключ согласования (VKO) вырабатывает токен закрытым ключом (C_DeriveKey), остальное делает BouncyCastle.
 */
public class CmsDecryptor {
    /**
     * Passed as an object rather than looked up by name, so it works whether or not it is
     * registered in Security.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private final Pkcs11Session mSession;

    public CmsDecryptor(Pkcs11Session session) {
        mSession = session;
    }

    /** Расшифровывает сообщение для первого сертификата цепочки, чей закрытый ключ на токене имеет описатель privateKeyHandle. */
    public byte[] decrypt(byte[] cms, long privateKeyHandle, List<X509Certificate> certificateChain) throws CMSException {
        // The recipient id comes from the first certificate only; an empty list throws
        // IndexOutOfBoundsException.
        RecipientInformation recipient = new CMSEnvelopedData(cms).getRecipientInfos()
                .get(new JceKeyTransRecipientId(certificateChain.get(0)));
        if (recipient == null) {
            throw new CMSException("The certificate is not a recipient of the message");
        }
        // No Java private key is given because the override never needs one; setProvider makes the
        // content cipher come from BouncyCastle too.
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(null) {
            @Override
            protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm, AlgorithmIdentifier encryptedKeyAlgorithm,
                                           byte[] encryptedEncryptionKey) throws CMSException {
                try {
                    GostR3410KeyTransport transport = GostR3410KeyTransport.getInstance(encryptedEncryptionKey);
                    GostR3410TransportParameters parameters = transport.getTransportParameters();
                    // The ephemeral key is an OCTET STRING inside the SubjectPublicKeyInfo bit
                    // string; only its raw bytes go to the token.
                    byte[] ephemeralKey = ASN1OctetString.getInstance(parameters.getEphemeralPublicKey().parsePublicKey()).getOctets();
                    byte[] kek = deriveKek(privateKeyHandle, ephemeralKey, parameters.getUkm());
                    Cipher cipher = Cipher.getInstance(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyWrap.getId(), BC);
                    // The message's UKM serves both as VKO input and as the key-wrap IV, and its
                    // parameter set selects the GOST 28147-89 parameters, so both must come from
                    // the message.
                    cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "GOST28147"),
                            new GOST28147WrapParameterSpec(parameters.getEncryptionParamSet(), parameters.getUkm()));
                    Gost2814789EncryptedKey encryptedKey = transport.getSessionEncryptedKey();
                    // The CryptoPro key-wrap cipher expects the wrapped key followed by its MAC,
                    // so the two fields are joined in that order.
                    return cipher.unwrap(Arrays.concatenate(encryptedKey.getEncryptedKey(), encryptedKey.getMacKey()),
                            "GOST28147", Cipher.SECRET_KEY);
                } catch (Exception e) {
                    throw new CMSException("Cannot unwrap the content key: " + e.getMessage(), e);
                }
            }
        }.setProvider(BC));
    }

    /** VKO ГОСТ Р 34.10-2012 на токене (CKM_GOSTR3410_12_DERIVE), значение выработанного ключа. */
    private byte[] deriveKek(long privateKeyHandle, byte[] ephemeralKey, byte[] ukm) {
        RtPkcs11 pkcs = mSession.getApi().getLowLevelApi();
        NativeLong session = new NativeLong(mSession.getSessionHandle());
        // The KDF makes the token hash the VKO result with GOST R 34.11-2012 to a 256-bit key; the
        // constant is narrowed because the helper takes an int.
        Memory parameters = UtilsPkcs11.allocateDeriveParamsGOSTR3410_2012(
                (int) RtPkcs11Constants.CKD_KDF_GOSTR3411_2012_256, ephemeralKey, ukm);
        CK_MECHANISM mechanism = new CK_MECHANISM(Pkcs11Tc26Constants.CKM_GOSTR3410_12_DERIVE, parameters, parameters.size());
        // A session object that is neither sensitive nor unextractable, since its CKA_VALUE must
        // be read back below.
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(5);
        template[0].setAttr(CKA_CLASS, CKO_SECRET_KEY);
        template[1].setAttr(CKA_KEY_TYPE, CKK_GOST28147);
        template[2].setAttr(CKA_TOKEN, false);
        template[3].setAttr(CKA_SENSITIVE, false);
        template[4].setAttr(CKA_EXTRACTABLE, true);
        NativeLongByReference kekHandle = new NativeLongByReference();
        throwIfNotOk(pkcs.C_DeriveKey(session, mechanism, new NativeLong(privateKeyHandle), template,
                new NativeLong(template.length), kekHandle), "C_DeriveKey");
        try {
            CK_ATTRIBUTE[] value = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
            // 32 bytes is the size of a GOST 28147-89 key; ulValueLen reports how many bytes the
            // token actually wrote.
            Memory kek = new Memory(32);
            value[0].setAttr(CKA_VALUE, kek, kek.size());
            throwIfNotOk(pkcs.C_GetAttributeValue(session, kekHandle.getValue(), value, new NativeLong(1)), "C_GetAttributeValue");
            return kek.getByteArray(0, value[0].ulValueLen.intValue());
        } finally {
            // The temporary key is destroyed even when reading its value fails, so derived keys do
            // not pile up in the session.
            pkcs.C_DestroyObject(session, kekHandle.getValue());
        }
    }
}
