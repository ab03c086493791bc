/*
 * Produces CMS SignedData with BouncyCastle while the token computes the signature value.
 * initSignature sets up a streaming generator whose signer is TokenContentSigner and returns the
 * stream for the data; once the caller closes it, finishSignature returns the encoded CMS.
 * BouncyCastle writes the signed attributes into TokenContentSigner and then asks for the
 * signature, made by C_SignInit and C_Sign in the constructor's session.
 */
package com.allevia.Pkcs11Caller.bcprovider;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.allevia.Pkcs11Caller.GostKeyPair;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

/** Подпись CMS (BouncyCastle), операцию закрытого ключа в которой выполняет токен (C_SignInit/C_Sign). */
public class CmsSigner {
    private final GostKeyPair.KeyType mKeyType;
    private final Pkcs11Session mSession;
    /**
     * Reset by each initSignature, so one instance builds one signature at a time and
     * finishSignature returns the latest.
     */
    private final ByteArrayOutputStream mSignature = new ByteArrayOutputStream();

    public CmsSigner(GostKeyPair.KeyType keyType, Pkcs11Session session) {
        mKeyType = Objects.requireNonNull(keyType);
        mSession = Objects.requireNonNull(session);
    }

    /** Поток для подписываемых данных; подпись готова, когда поток закрыт. */
    public OutputStream initSignature(Pkcs11PrivateKeyObject privateKey, X509CertificateHolder certificate, boolean detached)
            throws IOException, CMSException, OperatorCreationException {
        Objects.requireNonNull(privateKey, "No private key for the certificate (log in to the token first)");
        CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build())
                .build(new TokenContentSigner(privateKey), certificate));
        generator.addCertificate(certificate);
        mSignature.reset();
        // The second argument asks for the content to be encapsulated, so detached true leaves the
        // data out of the result.
        return generator.open(mSignature, !detached);
    }

    /**
     * Called before the data stream is closed, this returns incomplete output.
     */
    public byte[] finishSignature() {
        return mSignature.toByteArray();
    }

    private class TokenContentSigner implements ContentSigner {
        private final Pkcs11PrivateKeyObject mPrivateKey;
        private final ByteArrayOutputStream mData = new ByteArrayOutputStream();

        TokenContentSigner(Pkcs11PrivateKeyObject privateKey) {
            mPrivateKey = privateKey;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(mKeyType.getSignatureAlgorithm());
        }

        @Override
        public OutputStream getOutputStream() {
            return mData;
        }

        @Override
        public byte[] getSignature() {
            RtPkcs11 pkcs = mSession.getApi().getLowLevelApi();
            NativeLong session = new NativeLong(mSession.getSessionHandle());
            // The mechanism hashes with GOST R 34.11-2012 on the token, so the bytes passed are
            // the encoded signed attributes, not a digest.
            CK_MECHANISM mechanism = new CK_MECHANISM(mKeyType.getSignMechanism(), null, 0);
            throwIfNotOk(pkcs.C_SignInit(session, mechanism, new NativeLong(mPrivateKey.getHandle())), "C_SignInit");
            byte[] data = mData.toByteArray();
            // 128 bytes fits both key sizes; the token replaces length with the actual size, which
            // trims the copy.
            byte[] signature = new byte[128];
            NativeLongByReference length = new NativeLongByReference(new NativeLong(signature.length));
            throwIfNotOk(pkcs.C_Sign(session, data, new NativeLong(data.length), signature, length), "C_Sign");
            return Arrays.copyOf(signature, length.getValue().intValue());
        }
    }
}
