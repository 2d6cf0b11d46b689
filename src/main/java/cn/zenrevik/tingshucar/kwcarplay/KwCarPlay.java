/*
 * Connects outside callers to the player through static state and helpers that route incoming
 * intents, media-key broadcasts and status broadcasts. handleIntent turns start, search, play-book
 * and download-book actions into UI navigation or playback. The registered KwMediaReceiver maps
 * media-button extras onto the play helper and handles the exit action. playerStatus is cached for
 * AppInteractionReceiver, and the exiting flag set by sendExitApp silences later status
 * broadcasts. registerReceivers and unregisterReceivers act on one static receiver, so they should
 * be paired on the same Context.
 */
package cn.zenrevik.tingshucar.kwcarplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.base.App;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.playcontrol.IPlayControl;

public class KwCarPlay {

    /**
     * registerMediaReceiver and onMediaButton share this one instance, and unregistering uses the
     * same reference.
     */
    private static final KwMediaReceiver mediaReceiver = new KwMediaReceiver();

    /**
     * Records whether the last media key left playback paused: true after pause, false after play,
     * next or previous.
     */
    private static volatile boolean mediaHandled;
    /**
     * -1 means no status has been set yet; setPlayerStatus replaces it.
     */
    private static volatile int playerStatus = -1;
    /**
     * Once sendExitApp sets this, broadcastPlayerStatus sends nothing; no code here resets it.
     */
    private static boolean exiting;

    public static int getPlayerStatus(){
        return playerStatus;
    }

    public static void setPlayerStatus(int status){
        playerStatus = status;
    }

    public static void registerReceivers(Context context){
        registerMediaReceiver(context);
    }

    /**
     * A hardware media key from MediaButtonReceiver, in the form of the MEDIA_BUTTON broadcast.
     */
    static void onMediaButton(Context context, Intent intent){
        mediaReceiver.onReceive(context, intent);
    }

    /**
     * 按书名和作者搜索
     * @param bundle
     */
    private static void jumpToSearch(Bundle bundle){
        String singer = bundle.getString("name");
        String album = bundle.getString("auther");
        boolean autoPlay = bundle.getBoolean("autoPlay");


        String keyStr = "";

        if (!TextUtils.isEmpty(singer)) {
            keyStr = singer;
        }

        if (!TextUtils.isEmpty(album)) {
            if (TextUtils.isEmpty(singer)) {
                bundle.putBoolean("key_auter", true);
                keyStr = album;
            } else {
                keyStr += (" " + album);
            }
        }

        if (!TextUtils.isEmpty(keyStr)) {
            bundle.putString("key_key", keyStr);
            bundle.putSerializable("key_source", PlaySourceType.SEARCH);
            bundle.putBoolean("key_auto_play", autoPlay);
            ServiceLogUtils.logSearch(1, keyStr);
            JumpUtils.openSearchResult(bundle);
        }
    }

    private static class KwMediaReceiver extends BroadcastReceiver {

        /**
         * Always false here, so every key goes on to its default play-helper action.
         */
        private boolean isButtonHandled(final MediaButtonReceiver.MediaButtonHandlable.MediaButton button){
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("KwCarPlay","媒体键监听onReceive");
            if (action != null) {
                Log.e("KwCarPlay","媒体键监听action==" + action);
                if (action.equals("cn.zenrevik.kwtingshu.action.MEDIA_BUTTON")) {
                    LogMgr.logDebug("KwCarPlay","receive media button action");
                    // The key kind comes from the EXTRA string; an unknown value or a missing play
                    // helper drops the key without action.
                    String extral = intent.getStringExtra("EXTRA");
                    LogMgr.logDebug("KwCarPlay","action extral:" + extral);
                    IPlayControl playHelper = KwTsApi.getPlayHelper();
                    if (playHelper != null) {
                        if ("MEDIA_PRE".equals(extral)) {
                            mediaHandled = false;
                            if (!isButtonHandled(MediaButtonReceiver.MediaButtonHandlable.MediaButton.Pre)){
                                playHelper.playPre();
                            }
                        } else if ("MEDIA_NEXT".equals(extral)) {
                            mediaHandled = false;
                            LogMgr.logDebug("KwCarPlay","play next...");
                            if (!isButtonHandled(MediaButtonReceiver.MediaButtonHandlable.MediaButton.Next)){
                                playHelper.playNext(false, 2);
                            }
                        } else if ("MEDIA_PLAY".equals(extral)) {
                            mediaHandled = false;
                            if (!isButtonHandled(MediaButtonReceiver.MediaButtonHandlable.MediaButton.Play)){
                                playHelper.play();
                            }
                        } else if ("MEDIA_PAUSE".equals(extral)) {
                            // Unlike the play keys, pause sets mediaHandled after the call rather
                            // than before it.
                            if (!isButtonHandled(MediaButtonReceiver.MediaButtonHandlable.MediaButton.Pause)){
                                playHelper.pause();
                            }
                            mediaHandled = true;
                        } else if ("MEDIA_PLAY_PAUSE".equals(extral)) {
                            // Returns early and skips the whole toggle, where the other keys only
                            // skip their single call.
                            if (isButtonHandled(MediaButtonReceiver.MediaButtonHandlable.MediaButton.PlayPause)) {
                                return;
                            }
                            PlayProxy.Status status = playHelper.getStatus();
                            // Paused or stopped starts playback; any other status pauses.
                            if (PlayProxy.Status.PAUSE == status || PlayProxy.Status.STOP == status) {
                                playHelper.play();
                                mediaHandled = false;
                            } else {
                                playHelper.pause();
                                mediaHandled = true;
                            }
                        }
                    }
                } else if (action.equals("cn.zenrevik.kwtingshu.action.SET_FAVORITE_MUSIC")) {

                } else if (action.equals("cn.zenrevik.tingshucar.action.EXITAPP")) {
                    // Logs the voice-exit source before exitApp shuts the app down.
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.VOICE_EXIT));
                    App.getInstance().exitApp();
                }
            }
        }
    }

    /**
     * 处理外部传入的意图
     * @param intent intent
     * @return 是否处理成功
     */
    public static boolean handleIntent(Intent intent){
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        LogMgr.logError("MainIntentTs",action);
        // Extras are required even for the start actions, which read only auto_play.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        //启动APP
        if ("cn.zenrevik.tingshucar.action.STARTAPP".equals(action) || "cn.zenrevik.tingshucar.action.OUTSTARTAPP".equals(action) || "auto_play".equals(action)) {
            // auto_play defaults to false, so playback starts only when it is set explicitly.
            boolean autoPlay = intent.getBooleanExtra("auto_play", false);
            if (autoPlay) {
                KwTsApi.getPlayHelper().play();
            }
            return true;
        }
        //搜索
        else if ( "cn.zenrevik.tingshucar.action.SEARCH_MUSIC".equals(action) ){
            jumpToSearch(bundle);
            return true;
        }
        //播放指定书籍
        else if ( "cn.zenrevik.tingshucar.action.PLAY_BOOK".equals(action) ){
            BookBean book = bundle.getParcelable("bookbean");
            ChapterBean chapterBean = bundle.getParcelable("chapterbean");
            boolean autoPlay = bundle.getBoolean("autoPlay");
            if ( book != null ){
                // Pops an open detail page first, so the new book replaces it instead of stacking
                // on top.
                if ( KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment ){
                    KwFragmentController.getInstance().popFragment();
                }
                PlaySourceType type = new PlaySourceType(PlaySourceType.SEARCH);
                ServiceLogUtils.logSearch(1, book.mName);
                NovelDetailFragment.openWithChapter(book, chapterBean, autoPlay, false, type, false);
                // With these removed, handling the same intent again finds no book and only logs
                // the error.
                intent.removeExtra("bookbean");
                intent.removeExtra("chapterbean");
                intent.removeExtra("autoPlay");
            } else {
                LogMgr.logError("KwCarPlay", "书籍为空！");
            }
            return true;
        }
        //下载指定书籍
        else if ( "cn.zenrevik.tingshucar.action.DOWNLOAD_BOOK".equals(action) ){
            BookBean book = bundle.getParcelable("bookbean");
            ChapterBean chapterBean = bundle.getParcelable("chapterbean");
            boolean autoDownload = bundle.getBoolean("autoDownload");
            if ( book != null ){
                if ( KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment ){
                    KwFragmentController.getInstance().popFragment();
                }
                PlaySourceType type = new PlaySourceType(PlaySourceType.SEARCH);
                ServiceLogUtils.logSearch(1, book.mName);
                // Same call as PLAY_BOOK, but playback is off and autoDownload goes in the next
                // argument.
                NovelDetailFragment.openWithChapter(book, chapterBean, false, autoDownload, type, false);
                intent.removeExtra("bookbean");
                intent.removeExtra("chapterbean");
                intent.removeExtra("autoDownload");
            } else {
                LogMgr.logError("KwCarPlay", "书籍为空！");
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the status under PLAYERSTATUS from the app context; it does not update the cached
     * playerStatus, which only setPlayerStatus changes.
     */
    public static void broadcastPlayerStatus(int status){
        if (exiting) {
            return;
        }
        Intent statusBroadcast = new Intent("cn.zenrevik.kwtingshu.action.PLAYER_STATUS");
        statusBroadcast.putExtra("PLAYERSTATUS",status);
        App.getInstance().sendBroadcast(statusBroadcast);
    }

    public static void unregisterReceivers(Context context){
        unregisterMediaReceiver(context);
    }

    /**
     * A bare start broadcast with no extras, so it carries no auto_play.
     */
    public static void sendStartApp(Context context){
        Intent intent = new Intent("cn.zenrevik.tingshucar.action.STARTAPP");
        context.sendBroadcast(intent);
    }

    public static void sendExitApp(Context context){
        // Set before the broadcast goes out, so no status broadcast can follow the exit request.
        exiting = true;
        Intent intent = new Intent("cn.zenrevik.tingshucar.action.EXITAPP");
        context.sendBroadcast(intent);
    }

    /**
     * Listens for media-button, favourite, exit and locale-change actions on the one shared
     * receiver.
     */
    private static void registerMediaReceiver(Context context) {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction("cn.zenrevik.kwtingshu.action.MEDIA_BUTTON");
        mediaFilter.addAction("cn.zenrevik.kwtingshu.action.SET_FAVORITE_MUSIC");
        mediaFilter.addAction("cn.zenrevik.tingshucar.action.EXITAPP");
        mediaFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(mediaReceiver, mediaFilter);
    }

    private static void unregisterMediaReceiver(Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // exception is swallowed, so calling this without a prior register does nothing.
        try {
            context.unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
        }
    }


}
