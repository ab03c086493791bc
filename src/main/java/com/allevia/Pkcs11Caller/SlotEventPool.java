/*
 * Polls the PKCS#11 module for slot events on whatever thread calls run and hands each event to
 * every listener until destroy sets the stop flag. Listeners may be added from other threads while
 * the loop runs.
 */
package com.allevia.Pkcs11Caller;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

/** Ждёт событий слотов (подключение и отключение токена) и сообщает о них слушателям, пока не вызван destroy(). */
public class SlotEventPool {
    private static final long POLL_INTERVAL_MS = 100;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private volatile boolean mDestroyed = false;

    public void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    public void run() {
        try {
            RtPkcs11Library library = RtPkcs11Library.getInstance();
            while (!mDestroyed) {
                // C_WaitForSlotEvent без блокировки, чтобы destroy() мог завершить цикл
                Pkcs11Slot slot = library.waitForSlotEvent(true);
                if (slot == null) {
                    Thread.sleep(POLL_INTERVAL_MS);
                } else if (!mDestroyed) {
                    mListeners.forEach(listener -> listener.onSlotEvent(slot));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            mListeners.forEach(listener -> listener.onError(e));
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    public interface Listener {
        void onSlotEvent(Pkcs11Slot slot);

        void onError(Exception e);
    }
}
