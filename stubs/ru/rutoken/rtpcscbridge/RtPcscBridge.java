// Stand-in for Rutoken's rtpcscbridge (the USB, NFC and Bluetooth transport to the token), over the software token: as on a device,
// finalize takes the reader away and initialize brings it back with the token still in, each a slot event as a reader change gives
// (the token leaves its slot, then is back); initialize brings back only what finalize took, so the first start gives no second event.
package ru.rutoken.rtpcscbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.rutoken.softtoken.SoftToken;

public class RtPcscBridge {
    private static final Transport TRANSPORT = new Transport();

    public static Transport getTransport() {
        return TRANSPORT;
    }

    public static class Transport {
        public void initialize(Context context) {
            SoftToken.attachReaders(true);
        }

        public void finalize(Context context) {
            SoftToken.attachReaders(false);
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
