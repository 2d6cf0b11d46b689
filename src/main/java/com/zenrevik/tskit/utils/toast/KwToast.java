/*
 * Shows a short toast with the given text: show goes through MessageManager.asyncRun to showText,
 * which queues a second asyncRun that builds the toast from the App context and passes it to
 * showCompat. Any exception there is swallowed, so a failed toast is dropped silently.
 */
package com.zenrevik.tskit.utils.toast;

import android.os.Build;
import android.widget.Toast;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.core.messagemgr.MessageManager;

public final class KwToast {

    private KwToast() {
    }

    public static void show(final String text) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwToast.showText(text, false);
            }
        });
    }

    private static void showCompat(Toast toast) {
        // Only on API 25 is the toast's internal handler wrapped before showing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            ToastCompat.hook(toast);
        }
        toast.show();
    }

    static void showText(final String text, final boolean isLong) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                try {
                    KwToast.showCompat(Toast.makeText(App.getInstance().getApplicationContext(), text,
                            isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
                } catch (Exception e) {
                }
            }
        });
    }
}
