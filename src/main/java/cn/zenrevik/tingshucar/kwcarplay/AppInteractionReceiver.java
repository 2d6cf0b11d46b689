/*
 * Answers a liveness probe: on the alive action it broadcasts that same action to one fixed
 * package, with KwCarPlay's current player status in the alive extra. The status is -1 until one
 * is set, and every other action is ignored.
 */
package cn.zenrevik.tingshucar.kwcarplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppInteractionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent result;
        if ("kuwo.tingshucar.alive".equals(intent.getAction())) {

            result = new Intent();
            result.setAction("kuwo.tingshucar.alive");
            result.setPackage("cn.zenrevik.kwmusiccar");
            result.putExtra("alive", KwCarPlay.getPlayerStatus());
            context.sendBroadcast(result);
            Log.e("kuwolog","mybug ALIVEA_ACTION:" + KwCarPlay.getPlayerStatus());
        }
    }
}
