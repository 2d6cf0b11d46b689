/*
 * Turns notification control ids into PendingIntents. Two ids open WelcomeActivity with an extra
 * telling it where the launch came from. The rest send an explicit broadcast to
 * NotificationReceiver carrying the action string it switches on. Unknown ids return null. Every
 * intent uses FLAG_UPDATE_CURRENT, so rebuilding the notification refreshes the extras of an
 * existing PendingIntent rather than creating another.
 */
package cn.zenrevik.tingshucar.ui.notification.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.zenrevik.tingshucar.WelcomeActivity;
import cn.zenrevik.tingshucar.ui.notification.NotificationReceiver;

public class NotificationIntentBuilderImpl implements INotificationIntentBuilder {
    @Override
    public PendingIntent createIntent(int notificationViewId, Context context) {
        Intent intent;
        switch (notificationViewId) {
            // tap on the notification: open the app
            case 67333: {
                intent =
                        new Intent(context, WelcomeActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("extra_key_jump_from_notify",
                        2);
                // This request code differs from the subscribe launch below. Both intents share
                // component, action and category and differ only in extras, which PendingIntent
                // matching ignores. With equal codes they would be the same PendingIntent, and one
                // extra would overwrite the other.
                return PendingIntent.getActivity(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case 67334: {
                intent =
                        new Intent("kuwo.tingshu.musichd_car.pre");
                // Setting the class makes the broadcast explicit, so it is delivered only to
                // NotificationReceiver.
                intent.setClass(context, NotificationReceiver.class);
                // All broadcasts share request code 0 but differ by action, which PendingIntent
                // matching compares, so each button keeps its own intent.
                return PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }


            case 67335: {
                intent =
                        new Intent("kuwo.tingshu.musichd_car.next");
                intent.setClass(context, NotificationReceiver.class);

                return PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case 67336: {
                intent =
                        new Intent(
                                "kuwo.tingshu.musichd_car.playing");
                intent.setClass(context, NotificationReceiver.class);

                return PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }


            case 67343: {
                intent =
                        new Intent("kuwo.tingshu.musichd_car.exitapp");
                intent.setClass(context, NotificationReceiver.class);

                return PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case 67338: {
                intent =
                        new Intent("kuwo.tingshu.musichd_car.subscribe");
                intent.setClass(context, NotificationReceiver.class);

                return PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // subscribe while not logged in: open the app instead
            case 67493: {
                intent = new Intent(context, WelcomeActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                // WelcomeActivity receives extra_key_subscribe set to 1 instead of the
                // notification-jump extra.
                intent.putExtra("extra_key_subscribe",
                        1);
                return PendingIntent.getActivity(context, 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            default:
                break;
        }

        return null;
    }
}
