/*
 * Collects the X.509 certificates of one KeyStoreImpl store into a JSONArray of per-certificate
 * JSON objects. Each certificate goes to a ReadCertFromStoreTask on a small thread pool. The
 * futures are drained in submission order, so the array follows the alias enumeration order, minus
 * failed or null results. For the MY store it also rebuilds the HDIMAGE entries of the descriptor
 * list held through Utils, with one descriptor per current alias, and writes the list back.
 */
package com.allevia.IKeyStore;

import android.util.Log;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IHelper.ReadCertFromStoreTask;
import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyStoreCertificateReader {

    Utils utils = new Utils();

    /**
     * Метод читает сертификаты хранилища и возвращает JSONArray
     */
    public JSONArray readingCertsFromStore(final KeyStoreImpl keyStoreImpl, ReactContext context) throws Exception {
        // KeyStoreImpl constructors only print load failures and leave getKeyStore() null, so this
        // turns that case into an explicit error before any work starts.
        KeyStore keyStore = keyStoreImpl.getKeyStore();
        if(keyStore == null) {
            throw new IllegalStateException("KeyStore not initialized: " + keyStoreImpl);
        }

        String store = keyStoreImpl.getName();
        JSONArray jArr = new JSONArray();

        // The pool is capped at four workers: an 8-core device gets 4 threads, a 2-core device
        // gets 2.
        final int threads = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        final ExecutorService executorService = Executors.newFixedThreadPool(threads);
        final List<Future<JSONObject>> futures = new ArrayList<>();

        try {
            if (keyStoreImpl == KeyStoreImpl.MY) {
                ArrayList<KeyCertificateHandlerDescriptor> keyCertificateHandlerDescriptors = utils.readJsonFileKeyCertHandlerDescriptor();
                // Every earlier HDIMAGE descriptor is dropped, so the loop below re-adds exactly
                // one per alias present now; descriptors of other stores are kept.
                keyCertificateHandlerDescriptors.removeIf(descriptor -> "HDIMAGE".equals(descriptor.store));

                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    final String alias = enumeration.nextElement();
                    Certificate c = null;
                    try {
                        c = keyStore.getCertificate(alias);
                    } catch (Exception e) {
                        Log.e("ReadCertificate", "Failed to get certificate: " + alias, e);
                        continue;
                    }
                    if (c instanceof X509Certificate) {
                        X509Certificate x = (X509Certificate) c;
                        futures.add(executorService.submit(new ReadCertFromStoreTask(x, alias, store, "HDIMAGE", context)));
                        // The descriptor is built on this thread, so a failure here leaves the
                        // method before the list is written, while the finally block still shuts
                        // the pool down.
                        keyCertificateHandlerDescriptors.add(buildHandlerDescriptor(x, alias));
                    }
                }

                // The list is written once all aliases are enumerated, without waiting for the
                // tasks' results.
                utils.writeJsonFileKeyCertHandlerDescriptor(keyCertificateHandlerDescriptors);
            } else {
                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    final String alias = enumeration.nextElement();
                    // Получаем сертификат
                    Certificate c = null;
                    try {
                        c = keyStore.getCertificate(alias);
                    } catch (Exception e) {
                        Log.e("ReadCertificate", "Failed to get certificate: " + alias, e);
                        continue;
                    }
                    if (c instanceof X509Certificate) {
                        X509Certificate x = (X509Certificate) c;
                        // MY never reaches this branch, so SERVICES certificates are tagged
                        // "SERVICES" and those of ADDRESSBOOK, CA and ROOT are tagged "HDIMAGE".
                        String storageLocation =  KeyStoreImpl.SERVICES == keyStoreImpl ? KeyStoreImpl.SERVICES.getName() : "HDIMAGE";
                        futures.add(executorService.submit(new ReadCertFromStoreTask(x, alias, store, storageLocation, context)));

                    }
                }

            }

            // f.get() blocks until each task ends; a task's exception is logged with its cause and
            // skipped, while an InterruptedException escapes to the caller.
            for (Future<JSONObject> f : futures) {
                try {
                    JSONObject jsonObject = f.get();
                    if (jsonObject != null) {
                        jArr.put(jsonObject);
                    }
                } catch (ExecutionException e) {
                    Log.e("ReadCertificate", "Worker failed", e.getCause());
                }
            }

        } finally {
            // Runs even when an exception escapes, interrupting tasks still running so the pool
            // threads do not outlive the call.
            executorService.shutdownNow();
        }
        return jArr;
    }



    private KeyCertificateHandlerDescriptor buildHandlerDescriptor(X509Certificate certificate, String alias) throws Exception {
        KeyCertificateHandlerDescriptor keyCertificateHandlerDescriptor = new KeyCertificateHandlerDescriptor();

        keyCertificateHandlerDescriptor.store = "HDIMAGE";
        keyCertificateHandlerDescriptor.container = alias;

        byte[] certSerialNumber;
        certSerialNumber = certificate.getSerialNumber().toByteArray();
        byte[] unsigned;
        // toByteArray is two's complement and prepends 0x00 when the top bit is set; that byte is
        // stripped here.
        if (certSerialNumber.length > 1) {
            if (certSerialNumber[0] == 0x00) {
                unsigned = Arrays.copyOfRange(certSerialNumber, 1, certSerialNumber.length);
            } else {
                unsigned = certSerialNumber;
            }
        } else {
            unsigned = certSerialNumber;
        }

        // The bytes are read as a positive magnitude: serial 0x80 gives {0x00,0x80}, which becomes
        // {0x80}, value 128, stored as "80"; serial 10 is stored as "A", with no leading zeros.
        BigInteger serialNumber = new BigInteger(+1, unsigned);
        keyCertificateHandlerDescriptor.serial = serialNumber.toString(16).toUpperCase();
        X509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(certificate);
        keyCertificateHandlerDescriptor.SN = x509CertificateHolder.getIssuer().toString();

        return keyCertificateHandlerDescriptor;
    }
}
