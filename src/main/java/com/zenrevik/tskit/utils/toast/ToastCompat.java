/*
 * Wraps a toast's internal handler through reflection so exceptions thrown while it processes
 * messages are caught. The static block looks up Toast's private mTN field and that type's
 * mHandler field once; hook then replaces a toast's handler with a wrapper around the original.
 */
package com.zenrevik.tskit.utils.toast;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat {
    private static Field tnField;
    private static Field handlerField;

    static {
        // If lookup fails the fields stay null, hook throws inside its own try, and the toast
        // keeps its own handler.
        try {
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            handlerField = tnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (Exception e) {
        }
    }

    public static void hook(Toast toast) {
        try {
            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new SafelyHandlerWarpper(preHandler));
        } catch (Exception e) {
        }
    }

    private static class SafelyHandlerWarpper extends Handler {

        private Handler target;

        public SafelyHandlerWarpper(Handler target) {
            this.target = target;
        }

        /**
         * Plain messages reach handleMessage and so the original handler; anything thrown on the
         * way is discarded.
         */
        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }
}
