package cn.zenrevik.tingshucar.kwcarplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * 硬件媒体键接收。Key presses come from the MediaSession of MediaButtonRegister, or below API 21
 * as ACTION_MEDIA_BUTTON broadcasts to this receiver. Each press is handed to KwCarPlay in the form
 * of the car's MEDIA_BUTTON broadcast, so both paths control playback the same way.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    public interface MediaButtonHandlable {
        enum MediaButton {
            Pre, Next, Play, Pause, PlayPause
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            handleMediaButtonIntent(context, intent);
        }
    }

    public static void handleMediaButtonIntent(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first press of a key counts, not its release or repeats.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String extra;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                extra = "MEDIA_PRE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                extra = "MEDIA_NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                extra = "MEDIA_PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                extra = "MEDIA_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                extra = "MEDIA_PLAY_PAUSE";
                break;
            default:
                return;
        }
        KwCarPlay.onMediaButton(context, new Intent("cn.zenrevik.kwtingshu.action.MEDIA_BUTTON").putExtra("EXTRA", extra));
    }
}
