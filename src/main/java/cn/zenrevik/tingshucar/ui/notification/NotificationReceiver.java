/*
 * Turns taps on notification buttons into player commands. Each case matches an action string
 * built by NotificationIntentBuilderImpl. Handled actions first log the tap as a source type
 * through ServiceLogUtils, then act on the play helper or the app. Unknown actions do nothing. The
 * exit action logs under a different source than the status-bar buttons.
 */
package cn.zenrevik.tingshucar.ui.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenrevik.base.App;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.playcontrol.IPlayControl;

/**
 * 通知栏广播接收
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Holds the source type of the most recent tap; each handled action overwrites it before
     * logging.
     */
    PlaySourceType sourceType;

    @Override
    public void onReceive(Context context, Intent intent) {


        String action = intent.getAction();

        KwTsApi.getPlayHelper().getCurChapter();

        KwTsApi.getPlayHelper().getCurBook();

        IPlayControl playHelper = KwTsApi.getPlayHelper();
        // Case labels must equal the action strings set in NotificationIntentBuilderImpl,
        // otherwise the tap falls to the default branch and is ignored.
        switch (action) {
            case "kuwo.tingshu.musichd_car.pre":

                sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.PREVIOUS);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                playHelper.playPrevious();
                break;
            case "kuwo.tingshu.musichd_car.next":
                sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.NEXT);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                playHelper.skipChapter(true, 2);

                break;
            case "kuwo.tingshu.musichd_car.playing":
                // The status is read once, so at most one branch below runs for a tap even though
                // resume or pause changes the player state. PAUSE, STOP and INIT resume, and
                // PLAYING pauses; any other status does nothing. The logged subtype is PLAY only
                // when pausing, PAUSE otherwise.
                PlayProxy.Status status = playHelper.getStatus();
                if (PlayProxy.Status.PAUSE == status) {
                    sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.PAUSE);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                    playHelper.resume();
                }
                if (PlayProxy.Status.PLAYING == status) {


                    sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.PLAY);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                    playHelper.pause();
                }
                if (PlayProxy.Status.STOP == status) {
                    sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.PAUSE);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                    playHelper.resume();
                }

                if (PlayProxy.Status.INIT == status) {
                    sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.PAUSE);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                    playHelper.resume();
                }
                break;
            case "kuwo.tingshu.musichd_car.subscribe":
                sourceType = new PlaySourceType(PlaySourceType.STATUS_BAR).addSubType(PlaySourceType.SUBSCRIBE);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));

                // The notification wires this action only when the user was logged in at build
                // time; otherwise the same button opens the app.
                playHelper.subscribe();
                break;
            case "kuwo.tingshu.musichd_car.exitapp":
                // Exit is logged under the MINE source with an EXIT subtype instead of STATUS_BAR.
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.MINE.addSubType(PlaySourceType.EXIT)));

                App.getInstance().exitApp();
                break;
            default:
                break;
        }

    }
}
