/*
 * Maps a notification control id to the PendingIntent fired on tap.
 */
package cn.zenrevik.tingshucar.ui.notification.manager;

import android.app.PendingIntent;
import android.content.Context;

public interface INotificationIntentBuilder {

    PendingIntent createIntent(int notificationViewId, Context context);
}
