/*
 * Creates module singletons on first request, initializing each one before adding it to a registry
 * list, and releases them in shutdown. getShieldMgr builds the shield manager on its first call
 * and registers it. shutdown calls release on each module in registration order, prints any
 * Throwable and continues, then clears the list and sets it to null.
 */
package com.zenrevik.tskit.core.modulemgr;

import com.zenrevik.tskit.mod.shield.IShieldMgr;
import com.zenrevik.tskit.mod.shield.ShieldMgrImpl;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 模块管理器
 */
public final class ModMgr {
    private static LinkedList<IModuleBase> modules = new LinkedList<IModuleBase>();
    private static IShieldMgr shieldMgr = null;

    private ModMgr() {
    }

    public static IShieldMgr getShieldMgr() {
        if (shieldMgr == null) {
            shieldMgr = new ShieldMgrImpl();
            register(shieldMgr);
        }

        return shieldMgr;
    }

    /**
     * init runs before add, so a module whose init throws is never added and is never released by
     * shutdown.
     */
    private static void register(IModuleBase module) {
        module.init();
        modules.add(module);
    }

    public static void shutdown() {
        int count = modules.size();

        for (Iterator<IModuleBase> it = modules.iterator(); it.hasNext(); ) {
            IModuleBase module = it.next();

            try {
                module.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        modules.clear();
        modules = null;
    }
}
