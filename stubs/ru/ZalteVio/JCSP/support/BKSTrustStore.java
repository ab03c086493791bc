// Stand-in for CryptoPro JCSP ru.CryptoPro.JCSP.support.BKSTrustStore: the password of the BKS "cacerts" trust store.
package ru.ZalteVio.JCSP.support;

public class BKSTrustStore {
    public static final char[] STORAGE_PASSWORD = "1".toCharArray();
}
