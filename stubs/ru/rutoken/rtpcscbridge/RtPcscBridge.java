// Stand-in for Rutoken's rtpcscbridge (the USB, NFC and Bluetooth transport to the token): plain, as the token here is the software token.
package ru.rutoken.rtpcscbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class RtPcscBridge {
    private static final Transport TRANSPORT = new Transport();

    public static Transport getTransport() {
        return TRANSPORT;
    }

    public static class Transport {
        public void initialize(Context context) {
        }

        public void finalize(Context context) {
        }

        /** No NFC reader here: foreground dispatch is never on. */
        public boolean enableNfcForegroundDispatch(Activity activity) {
            return false;
        }

        public boolean disableNfcForegroundDispatch(Activity activity) {
            return false;
        }

        public void handleNfcIntent(Intent intent) {
        }
    }
}
