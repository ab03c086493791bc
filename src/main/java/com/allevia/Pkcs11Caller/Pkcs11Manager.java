/*
 * React Native module named Pkcs11Manager that exposes token operations to JavaScript. Each method
 * answers through its callback once, error string first and result second. getTokens runs on the
 * caller's thread; login, logout, certificate listing, signing and decryption go through
 * runWithToken, which finds the token by id and runs the operation on a new thread.
 */
package com.allevia.Pkcs11Caller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

/** Операции с токенами Рутокен для JS: список токенов, вход и выход, сертификаты, подпись и расшифрование. */
public class Pkcs11Manager extends ReactContextBaseJavaModule {
    /**
     * This is the Utils class of com.allevia, used here for reading and writing files; the
     * unqualified Utils calls refer to the class of this package.
     */
    private final com.allevia.Utils utils = new com.allevia.Utils();

    public Pkcs11Manager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Pkcs11Manager";
    }

    @ReactMethod
    public void getTokens(Callback callback) {
        try {
            WritableArray tokens = Arguments.createArray();
            for (Token token : TokenManager.getInstance().getTokens()) {
                tokens.pushMap(Utils.getTokenInfo(token));
            }
            callback.invoke(null, tokens);
        } catch (Exception e) {
            // Errors go out as the exception's toString, so JavaScript sees the class name and
            // message.
            callback.invoke(e.toString(), null);
        }
    }

    @ReactMethod
    public void setReadyToGetNotifications() {
        TokenManager.getInstance().notifyForSetReadyToGetNotifications();
    }

    @ReactMethod
    public void login(String tokenId, String pin, Callback callback) {
        runWithToken(tokenId, callback, token -> {
            token.login(pin);
            return true;
        });
    }

    @ReactMethod
    public void logout(String tokenId, Callback callback) {
        runWithToken(tokenId, callback, token -> {
            token.logout();
            return true;
        });
    }

    @ReactMethod
    public void getCertificates(String tokenId, Callback callback) {
        // The certificate array is taken from the same map that getTokens returns for the token.
        runWithToken(tokenId, callback, token -> Utils.getTokenInfo(token).getArray("certificates"));
    }

    @ReactMethod
    public void sign(String tokenId, String certificateId, String sourceFile, String signatureFile, String signEncoding,
                     boolean detached, Callback callback) {
        runWithToken(tokenId, callback, token ->
                utils.writingInFileSignData(token.sign(certificateId, sourceFile, detached), signatureFile, signEncoding));
    }

    @ReactMethod
    public void decrypt(String tokenId, String pathToFile, String cipherFormatEnc, String destlocation, Callback callback) {
        runWithToken(tokenId, callback, token -> {
            byte[] content = token.decrypt(utils.reading_signedFile(pathToFile, cipherFormatEnc));
            // An empty result is reported as a missing private key instead of writing an empty
            // file.
            if (content.length == 0) {
                throw new Exception("not Private Key");
            }
            return utils.writingInFileSignData(content, destlocation, "DER");
        });
    }

    private interface TokenOperation {
        Object run(Token token) throws Exception;
    }

    /** Операция с токеном в отдельном потоке; ответ (ошибка, результат), как у соседних модулей. */
    private void runWithToken(String tokenId, Callback callback, TokenOperation operation) {
        // A new thread starts per call with no queueing, so two calls on one token can run at the
        // same time.
        new Thread(() -> {
            try {
                Token token = TokenManager.getInstance().getTokenById(tokenId);
                if (token == null) {
                    throw new IllegalStateException("Token not found for id: " + tokenId);
                }
                callback.invoke(null, operation.run(token));
            } catch (Exception e) {
                callback.invoke(e.toString(), null);
            }
        }).start();
    }
}
