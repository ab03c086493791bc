package com.allevia.Pkcs11Caller;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;

/** Сертификат и его ключевая пара на токене (у сертификатов CSP ключевой пары PKCS#11 нет). */
public class CertificateKeyPairInfo {
    private final Certificate mCertificate;
    private final GostKeyPair mGostKeyPair;

    public CertificateKeyPairInfo(Certificate certificate, GostKeyPair gostKeyPair) {
        mCertificate = certificate;
        mGostKeyPair = gostKeyPair;
    }

    public Certificate getCertificate() {
        return mCertificate;
    }

    public GostKeyPair getGostKeyPair() {
        return mGostKeyPair;
    }

    /** Закрытый ключ пары; null, если его нет или он не виден (не выполнен вход). */
    public Pkcs11GostPrivateKeyObject getPrivateKey(Pkcs11Session session) {
        return mGostKeyPair == null ? null : mGostKeyPair.getPrivateKey(session);
    }
}
