/*
 * Runs posted Runnables one at a time on its own looper thread. The constructor names the thread
 * and can start it. run prepares the looper, creates an async Handler and releases the latch, so
 * posting and clearing first wait until the handler exists.
 */
package com.allevia.log;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread
{
    private Handler mHandler;
    private final CountDownLatch syncLatch = new CountDownLatch(1);

    public DispatchQueue(String threadName, boolean start)
    {
        this.setName(threadName);
        if (start) {
            this.start();
        }
    }

    //region public
    public boolean postRunnable(Runnable runnable)
    {
        try {
            syncLatch.await();
        } catch (Exception ignore) {}
        return mHandler.post(runnable);
    }

    public void cleanupQueue()
    {
        try {
            syncLatch.await();
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignore) {}
    }
    //endregion

    @Override
    public void run()
    {
        Looper.prepare();
        // An async handler's messages are not held back by sync barriers on the looper.
        mHandler = HandlerCompat.createAsync(Looper.myLooper());
        syncLatch.countDown();
        Looper.loop();
    }
}
