/*
 * Builds and posts the single ongoing playback notification. buildNotification assembles a base
 * notification, using the platform builder from Android O on and the compat builder below it. It
 * then replaces the layouts with compact and expanded RemoteViews whose buttons carry
 * PendingIntents from the intent builder. getCurrentNotification builds from the player's current
 * chapter and book without posting. updateNotification builds from a given chapter and posts under
 * a fixed id, so every update replaces the previous one. Cover art comes from the book's cached
 * bitmap, falling back to the bundled logo.
 */
package cn.zenrevik.tingshucar.ui.notification.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.zenrevik.base.App;
import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwTarget;
import cn.zenrevik.base.imageloader.glide.KwTransition;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.LoginPresenter;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.playcontrol.PlayHelper;

public class KwNotificationManager {

    private android.app.NotificationManager systemNotificationManager;
    private Context context;
    private INotificationIntentBuilder intentBuilder;
    private long lastUpdateTime = 0l;

    public KwNotificationManager() {
        context = App.getInstance().getApplicationContext();
        intentBuilder = new NotificationIntentBuilderImpl();
        systemNotificationManager = (android.app.NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);
    }


    @SuppressLint("NewApi")
    private Notification buildNotification(Bitmap bitmap, String songName,
                                           String desc, String ticker) {
        // The compat builder is always filled in, but its result is used only below Android O,
        // where channels do not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Each id is matched by NotificationIntentBuilderImpl.createIntent; an id it does not
        // handle would yield a null PendingIntent.
        PendingIntent pendingPre = intentBuilder
                .createIntent(67334, context);
        PendingIntent pendingNext = intentBuilder
                .createIntent(67335, context);
        PendingIntent pendingPlaying = intentBuilder
                .createIntent(67336, context);
        PendingIntent pendingContent = intentBuilder
                .createIntent(67333, context);
        PendingIntent pendingExitapp = intentBuilder
                .createIntent(67343, context);
        PendingIntent pendingSubscribe = intentBuilder
                .createIntent(67338, context);
        PendingIntent pendingSubscribeLaunch = intentBuilder
                .createIntent(67493, context);

        builder.setSmallIcon(getSmallIconRes());
        builder.setContentTitle(songName);
        builder.setContentText(desc);
        builder.setTicker(ticker);

        builder.setContentIntent(pendingContent);
        builder.setOngoing(true);
        // Subscription, play status and login are read at build time, so button icons and the
        // subscribe target stay as they are until the next rebuild.
        boolean subing = KwTsApi.getSubscribeMgr().isSubscribed();


        PlayProxy.Status status = KwTsApi.getPlayHelper().getStatus();

        boolean isPlaying = status == PlayProxy.Status.PLAYING;

        boolean loggedIn = LoginPresenter.isLoggedIn();

        Notification notification;

        // May be null if decoding fails; it is used only when no cover bitmap is passed in.
        Bitmap defaultLogo = loadBitmap(context.getResources(), R.drawable.logo);
        Notification.Builder Oreobuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. Creating a channel whose id already
            // exists does not replace it, so repeating this on every build keeps the first
            // channel's settings. Low importance keeps it silent.
            NotificationChannel channel = new NotificationChannel("cn.zenrevik.kwmusiccar", "acme", android.app.NotificationManager.IMPORTANCE_LOW);
            systemNotificationManager.createNotificationChannel(channel);

            Oreobuilder = new Notification.Builder(context, "cn.zenrevik.kwmusiccar");

            Oreobuilder.setSmallIcon(getSmallIconRes());
            Oreobuilder.setContentTitle(songName);
            Oreobuilder.setContentText(desc);
            Oreobuilder.setTicker(ticker);

            Oreobuilder.setContentIntent(pendingContent);
            Oreobuilder.setOngoing(true);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = Oreobuilder.build();
        } else {
            notification = builder.build();
        }

        // Setting contentView after build replaces the standard layout made from the title and
        // text.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.statusbar);
        views.setImageViewBitmap(R.id.albumart, bitmap == null ? defaultLogo : bitmap);
        views.setTextViewText(R.id.trackname, songName);
        views.setTextViewText(R.id.artistalbum, desc);

        // While playing, the button shows the stop icon, otherwise the play icon. The same pending
        // intent is used either way, because the receiver decides from the live status.
        views.setImageViewResource(R.id.playpause, isPlaying ? R.drawable.notification_stop : R.drawable.notification_play);
        views.setImageViewResource(R.id.subscribe, subing ? R.drawable.notification_cancel_sub : R.drawable.notification_sub);

        views.setOnClickPendingIntent(R.id.playpause, pendingPlaying);
        views.setOnClickPendingIntent(R.id.next, pendingNext);
        views.setOnClickPendingIntent(R.id.exitapp, pendingExitapp);
        // Logged-in users subscribe through the broadcast; others get the intent that opens the
        // app with a subscribe extra.
        views.setOnClickPendingIntent(R.id.subscribe, loggedIn ? pendingSubscribe : pendingSubscribeLaunch);

        // The compact view has no previous button; only the expanded view below wires prev.
        notification.contentView = views;

        // Expanded views exist from Jelly Bean on, so older devices get only the compact layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews bigViews = new RemoteViews(context.getPackageName(),
                    R.layout.big_statusbar);

            bigViews.setImageViewBitmap(R.id.albumart, bitmap == null ? defaultLogo : bitmap);
            bigViews.setTextViewText(R.id.trackname, songName);
            bigViews.setTextViewText(R.id.artistalbum, desc);
            bigViews.setImageViewResource(R.id.playpause, isPlaying ? R.drawable.notification_stop : R.drawable.notification_play);
            bigViews.setImageViewResource(R.id.subscribe, subing ? R.drawable.notification_cancel_sub : R.drawable.notification_sub);

            bigViews.setOnClickPendingIntent(R.id.prev, pendingPre);

            bigViews.setOnClickPendingIntent(R.id.playpause, pendingPlaying);
            bigViews.setOnClickPendingIntent(R.id.next, pendingNext);

            bigViews.setOnClickPendingIntent(R.id.exitapp, pendingExitapp);
            bigViews.setOnClickPendingIntent(R.id.subscribe, loggedIn ? pendingSubscribe : pendingSubscribeLaunch);

            notification.bigContentView = bigViews;
        }
        return notification;
    }

    /**
     * Decodes the resource, and on OutOfMemoryError runs a collection and tries once more; returns
     * null when no bitmap results.
     */
    private Bitmap loadBitmap(Resources res, int resId) {
        Bitmap b = null;
        try {
            b = decodeBitmap(res, resId);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                b = decodeBitmap(res, resId);
            } catch (OutOfMemoryError e1) {
            }
        }
        return b;
    }

    /**
     * From Lollipop the small icon is drawn from its alpha channel only, so those versions get the
     * alpha logo and earlier ones the full logo.
     */
    private int getSmallIconRes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.alpha_logo;
        else
            return R.drawable.logo;
    }


    /**
     * Returns null instead of throwing when decoding runs out of memory.
     */
    private Bitmap decodeBitmap(Resources res, int resId) {
        Bitmap d = null;
        try {
            d = BitmapFactory.decodeResource(res, resId);
        } catch (OutOfMemoryError e) {
        }
        return d;
    }


    /**
     * Builds without posting. With no chapter it returns a placeholder using the default string;
     * with a chapter but no current book it returns null.
     */
    public Notification getCurrentNotification() {
        Notification notification = null;
        ChapterBean data = PlayHelper.getInstance().getCurChapter();
        if (data == null) {
            notification = buildNotification(null, context.getString(R.string.notification_default), "", "Acme Audio");
        } else {
            final BookBean mBookInfo = KwTsApi.getPlayHelper().getCurBook();

            if (mBookInfo != null) {
                // The cover is fetched asynchronously and cached on the book, so this build still
                // shows the logo and a later build picks up the loaded bitmap.
                if (mBookInfo.mImageBp == null) {
                    GlideUtils.with(context).asBitmap().load(mBookInfo.mImgUrl).into(new KwTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable KwTransition<? super Bitmap> transition) {
                            mBookInfo.mImageBp = resource;
                        }
                    });
                }
                notification = buildNotification(
                        mBookInfo.mImageBp,
                        data.mName,
                        data.mArtist,
                        "Acme Audio");
            }
        }

        return notification;
    }


    /**
     * Posts under a fixed id, so each call replaces the shown notification. A null chapter posts
     * the placeholder with the given ticker, and a chapter without a current book posts nothing.
     * Unlike getCurrentNotification, it never starts a cover load, so art appears only after an
     * earlier load has filled the book's bitmap.
     */
    public void updateNotification(ChapterBean chapterBean, String ticker) {
        Notification notification = null;
        if (chapterBean == null) {
            notification = buildNotification(null, context.getString(R.string.notification_default), "", ticker);
        } else {
            final BookBean mBookInfo = KwTsApi.getPlayHelper().getCurBook();
            if (mBookInfo != null) {
                notification = buildNotification(
                        mBookInfo.mImageBp,
                        chapterBean.mName,
                        chapterBean.mArtist,
                        ticker);
            }
        }
        if (notification == null) {
            return;
        }
        // Failures from the system service are printed and swallowed, so the calling player
        // callback is not interrupted.
        try {
            systemNotificationManager.notify(67331,
                    notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
