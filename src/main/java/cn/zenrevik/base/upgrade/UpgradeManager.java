/*
 * Static entry point that sends update checks to one shared UpgradeManagerImpl through
 * MessageManager: a background check after a 2000 ms delay, a user-forced check posted without
 * delay, and cancelling the pending request.
 */
package cn.zenrevik.base.upgrade;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

public class UpgradeManager {
    private static UpgradeManagerImpl impl = new UpgradeManagerImpl();

    public static void checkUpdateDelayed() {
        MessageManager.getInstance().runDelayed(2000, new MessageManager.Runner() {
            @Override
            public void call() {
                impl.checkUpdate(false);
            }
        });
    }

    public static void checkUpdateNow() {
        MessageManager.getInstance().run(new MessageManager.Runner() {
            @Override
            public void call() {
                impl.checkUpdate(true);
            }
        });
    }

    public static void cancelCheck() {
        impl.cancelCheck();
    }
}
