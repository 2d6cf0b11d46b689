/*
 * Runner that plays path for rid from position through PlayManager.playAt, which first posts the
 * playing state.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

class PlayAtRunner extends MessageManager.Runner {
    long rid;
    String path;
    int position;
    @Override public void call() {
    	PlayManager.getInstance().playAt(rid,path, position);
    }
}
