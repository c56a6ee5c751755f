/*
 * Holds static checks of the calling context. MainThread.check throws unless the current thread's
 * looper is the main looper. A thread with no looper fails too, because myLooper then returns
 * null.
 */
package com.obreno.apps.pregnancy.util;

import android.os.Looper;

/**
 * Checks of the calling context.
 */
public final class Assertions {

    private Assertions() {
    }

    public static final class MainThread {

        private MainThread() {
        }

        /**
         * Throws IllegalStateException when called off the main looper.
         */
        public static void check() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Must be called on the main thread");
            }
        }
    }
}
