/*
 * Drives the main screen's bottom play bar from the player state in KwTsApi.getPlayHelper().
 * onCreate finds the views, sets click handling, draws the current title, cover and button, and
 * then attaches three observers to MessageManager; onDestroy detaches the same three. Player
 * callbacks in playControlObserver redraw the views, switch the loading indicator through
 * setLoading, and send a status ordinal through KwCarPlay.broadcastPlayerStatus. The view fields
 * stay null until onCreate runs, and updatePlayButton dereferences them without checks, so
 * onCreate must come first.
 */
package cn.zenrevik.tingshucar.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestBuilder;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.imageloader.glide.KwTarget;
import cn.zenrevik.base.imageloader.glide.KwTransition;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.util.loadview.LoadView;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.INeedPayObserver;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.core.observers.IWebPAyObserver;
import com.zenrevik.tskit.core.observers.ext.PlayControlObserver;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.core.play.PlayProxy.Status;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;

public class PlayController implements View.OnClickListener {
    private AnimationDrawable loadingAnimation; //加载框动画
    private ImageView bookCoverView;
    private TextView nameView;
    private TextView artistView;
    private ImageView playPauseButton;
    private ImageView nowPlayingStateView;
    private LoadView loadView;
    private LinearLayout playControlLayout;
    private RelativeLayout giftLayout;
    /**
     * Wall-clock milliseconds of the latest onPlayNext callback; it is static, so every instance
     * shares one value.
     */
    public static long lastPlayTime;
    /**
     * Holds the SystemClock.elapsedRealtime() of the last click onClick accepted; it is compared
     * against the next click to drop repeats within 500 ms.
     */
    private long lastClickTime = 0;
    /**
     * Built once, on the first cover load that has a URL, and reused for every later load.
     */
    private KwRequestOptions requestOptions;
    /**
     * Last value setLoading applied; because setLoading only acts on a change, starting at false
     * means the loader is taken as hidden until someone asks to show it.
     */
    public boolean isLoading = false;

    /**
     * Shows an empty name when there is no chapter, and falls back to the app name when the
     * chapter has no artist.
     */
    private void updateTitle() {
        String name = "";
        ChapterBean chapter = KwTsApi.getPlayHelper().getCurrentChapter();
        if (chapter != null && chapter.mName != null) {
            name = chapter.mName;
        }
        String artist = null;
        if (chapter != null && chapter.mArtist != null) {
            artist = chapter.mArtist;
        }
        if (this.nameView != null) {
            this.nameView.setText(name);
        }
        if (this.artistView != null) {
            if (artist != null) {
                this.artistView.setText(artist);
            } else {
                this.artistView.setText(R.string.app_name);
            }
        }
    }

    /**
     * With no book or no image URL it shows the placeholder and stops; otherwise one builder feeds
     * both a bitmap target and the cover view.
     */
    private void updateCover() {
        final BookBean book = KwTsApi.getPlayHelper().getCurrentBook();
        if (this.bookCoverView != null) {
            if (book == null || book.mImgUrl == null) {
                this.bookCoverView.setImageResource(R.drawable.lyric_cover_loading);
                return;
            }
            if (this.requestOptions == null) {
                this.requestOptions = GlideUtils.newOptions().setFallbackResId(R.drawable.lyric_cover_loading).setPlaceholderResId(R.drawable.lyric_cover_loading);
            }
            KwRequestBuilder builder = GlideUtils.with(this.bookCoverView.getContext()).asBitmap().loadUrl(book.mImgUrl).apply(this.requestOptions);
            builder.intoTarget(new KwTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap mImageBp, @Nullable KwTransition<? super Bitmap> transition) {
                    // Caches the decoded bitmap on the book that was current when the load
                    // started, since the final local is captured, not on whatever is current when
                    // it finishes.
                    book.mImageBp = mImageBp;
                }
            });
            builder.intoView(this.bookCoverView);
        }
    }

    /**
     * PLAYING is tested first, so mloop only matters for other statuses; for example BUFFERING
     * with mloop true takes the idle branch and hides the loader instead of showing it.
     */
    private void updatePlayButton(boolean mloop) {
        Status status = KwTsApi.getPlayHelper().getStatus();
        //播放中
        if(status == PlayProxy.Status.PLAYING) {
            this.playPauseButton.setImageResource(R.drawable.control_btn_play);
            this.nowPlayingStateView.setImageResource(R.drawable.item_currentmusic_anim_page_playing);
            // The cast expects the playing drawable resource to be an AnimationDrawable;
            // setOneShot(false) makes it loop.
            AnimationDrawable frameAnimation = (AnimationDrawable) this.nowPlayingStateView.getDrawable();
            frameAnimation.setOneShot(false);
            frameAnimation.start();
            setLoading(false);
            //暂停、停止。异常时  暂停状态
        }else if(status == PlayProxy.Status.PAUSE || status == PlayProxy.Status.INIT || mloop){
            setLoading(false);
            this.playPauseButton.setImageResource(R.drawable.control_btn_pause);
            this.nowPlayingStateView.setImageResource(R.drawable.item_currentmusic_gif_00000);
            //正在buffering。准备
        }else{
            setLoading(true);
        }
    }

    //VIP
    private void showVipDialog(long callbackRelativePosition, long bookId) {
        // Sends the VIP ordinal, shows the no-VIP toast, then opens the web pay page on
        // MainActivity.getInstance() with the failing position and book id.
        KwCarPlay.broadcastPlayerStatus(Status.VIP.ordinal());
        ToastUtils.showNoVipToast();
        JumpUtils.openWebPayWithParams(MainActivity.getInstance(), callbackRelativePosition, bookId,false);
    }

    public void setPlayControlVisibility(int visibility) {
        if (this.playControlLayout != null) {
            this.playControlLayout.setVisibility(visibility);
        }
    }

    //是否开启设置loadView
    public void setLoading(boolean isShow) {
        // Does nothing until onCreate has found both views.
        if (this.loadView != null && this.playPauseButton != null) {
            //值有变化，才去更新
            if(isLoading != isShow){
                isLoading = isShow ;
                if(isLoading){
                    this.loadView.setVisibility(View.VISIBLE);
                    if(loadingAnimation != null){
                        // The play button is hidden only when a loading animation exists; without
                        // one the loader shows next to the button.
                        this.playPauseButton.setVisibility(View.GONE);
                        loadingAnimation.start();
                    }
                }else{
                    this.loadView.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    // Re-derives the icons from the live status, like updatePlayButton but with no
                    // mloop override, so hiding the loader never leaves a stale icon.
                    if(KwTsApi.getPlayHelper().getStatus() == Status.PLAYING) {
                        this.playPauseButton.setImageResource(R.drawable.control_btn_play);
                        this.nowPlayingStateView.setImageResource(R.drawable.item_currentmusic_anim_page_playing);
                        AnimationDrawable frameAnimation = (AnimationDrawable)this.nowPlayingStateView.getDrawable();
                        frameAnimation.setOneShot(false);
                        frameAnimation.start();
                    }else{
                        this.playPauseButton.setImageResource(R.drawable.control_btn_pause);
                        this.nowPlayingStateView.setImageResource(R.drawable.item_currentmusic_gif_00000);
                    }
                    if(loadingAnimation != null){
                        loadingAnimation.stop();
                    }
                }
            }
        }
    }

    IWebPAyObserver paySuccessObserver = new IWebPAyObserver() {
        @Override
        public void onSuccess(String playurl) {
            BookBean book = KwTsApi.getPlayHelper().getCurrentBook();
            if (book != null) {
                // A failed replay is only logged, so the pay callback never throws back into the
                // observer dispatch.
                try {
                    // Restarts the current book at the stored play progress after a payment
                    // succeeds.
                    KwTsApi.getPlayHelper().play(false,false,book, KwTsApi.getPlayHelper().getPlayProgress());
                } catch (Exception e) {
                    LogMgr.logInfo("PlayController", "paySuccess replay failed: " + e);
                }
            }
        }
    };

    INeedPayObserver payObserver = new INeedPayObserver() {
    };

    private IPlayControlObserver playControlObserver = new PlayControlObserver() {

        @Override
        public void onPlayStart() {
            updateTitle();
            updateCover();
            updatePlayButton( false);

            KwCarPlay.broadcastPlayerStatus(Status.BUFFERING.ordinal());
        }

        @Override
        public void onPlayError(PlayDelegate.ErrorCode errorCode, long callbackRelativePosition, long bookId) {
            // Logs the current chapter and progress before the view is reset.
            ServiceLogUtils.logPlay(KwTsApi.getPlayHelper().getCurrentChapter(), KwTsApi.getPlayHelper().getProgress(), null);
            updatePlayButton( false);
            // Forces the loader off even when updatePlayButton just turned it on; for example, if
            // the status is still BUFFERING after the error, the icon ends as pause with no
            // spinner.
            setLoading(false);
            LogMgr.logInfo("PlayController", "IPlayControlObserver_PlayFailed: " + errorCode);
            switch (errorCode) {
                // Only these four codes open the pay flow; any other error is just logged.
                case ALBUM_VIP:
                case SONG_VIP:
                case SONG:
                case VIP:
                    showVipDialog(callbackRelativePosition, bookId);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayStateChanged(boolean playing) {
            updateTitle();
            updateCover();
            updatePlayButton( false);
        }

        @Override
        public void onPlayPause() {
            updatePlayButton( false);

            KwCarPlay.broadcastPlayerStatus(Status.PLAYING.ordinal());
        }

        @Override
        public void onPlayStop() {
            updatePlayButton( false);

            KwCarPlay.broadcastPlayerStatus(Status.PAUSE.ordinal());
        }

        @Override
        public void onPlayComplete() {
            setLoading(false);
        }

        @Override
        public void onLoopChanged(boolean mLoop) {
            ServiceLogUtils.logPlay(KwTsApi.getPlayHelper().getCurrentChapter(), KwTsApi.getPlayHelper().getProgress(), null);
            // Passing mLoop through lets a loop change show the idle look even while the status is
            // still buffering.
            updatePlayButton( mLoop);

            KwCarPlay.broadcastPlayerStatus(Status.STOP.ordinal());
        }

        @Override
        public void onPlayNext() {
            lastPlayTime = System.currentTimeMillis();
            updatePlayButton( false);

            KwCarPlay.broadcastPlayerStatus(Status.PLAYING.ordinal());
        }

        @Override
        public void onPlayPrevious() {

            // Shows the loader at once without reading the player status.
            KwCarPlay.broadcastPlayerStatus(Status.BUFFERING.ordinal());
            setLoading(true);
        }
    };

    @Override
    public void onClick(View v) {
        long timeStamp = SystemClock.elapsedRealtime();
        // Clicks inside the window are dropped without moving the window; for example, with the
        // last accepted click at 10000 ms, a click at 10300 is ignored and one at 10500 is taken.
        if (timeStamp - this.lastClickTime < 500) {
        } else {
            this.lastClickTime = timeStamp;
            switch (v.getId()) {
                case R.id.home_gift_layout:
                    JumpUtils.openHomeGift();
                break;
            case R.id.to_now_playing: //进入正在播放界面
                // Opening the play page needs both a book and a chapter; it passes BOTTOM_BAR
                // under the key "key_source".
                if (KwTsApi.getPlayHelper().getCurrentBook() == null || KwTsApi.getPlayHelper().getCurrentChapter() == null) {
                    ToastUtils.showToast(v.getResources().getString(R.string.select_book_play));
                } else {
                    PlaySourceType source = PlaySourceType.BOTTOM_BAR;
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("key_source", source);
                    JumpUtils.openPlayPage(mBundle);
                }
                break;
            case R.id.iv_next:
                if (KwTsApi.getPlayHelper().getCurrentBook() == null) {
                    ToastUtils.showToast(v.getResources().getString(R.string.no_book_play));
                } else {
                    KwTsApi.getPlayHelper().getCurrentChapter();
                    KwTsApi.getPlayHelper().playNext(false, 0);
                }
                break;
            case R.id.iv_play_pause: //悬浮播放暂停按钮
                if (KwTsApi.getPlayHelper().getCurrentBook() != null) {
                    // Any status other than PLAYING, including INIT or a buffering state, goes to
                    // resume().
                    if (KwTsApi.getPlayHelper().getStatus() == Status.PLAYING) {
                        KwTsApi.getPlayHelper().pause();
                    } else {
                        KwTsApi.getPlayHelper().resume();
                    }
                } else {
                    ToastUtils.showToast(v.getResources().getString(R.string.no_book_play));
                }
                break;
            }

        }
    }

    public void onCreate(Activity mainActivity) {
        this.playControlLayout = (LinearLayout) mainActivity.findViewById(R.id.play_control);
        this.playPauseButton = (ImageView) mainActivity.findViewById(R.id.iv_play_pause);
        this.playPauseButton.setOnClickListener(this);
        this.nowPlayingStateView = (ImageView) mainActivity.findViewById(R.id.iv_now_playing_state);
        this.giftLayout = (RelativeLayout) mainActivity.findViewById(R.id.home_gift_layout);
        this.giftLayout.setOnClickListener(this);
        this.loadView = (LoadView) mainActivity.findViewById(R.id.lv_loading);
        //设置loadview动画
        if (this.loadView.getDrawable() != null && (this.loadView.getDrawable() instanceof AnimationDrawable)) {
            this.loadingAnimation =  (AnimationDrawable) this.loadView.getDrawable();
            //加载框动画 颜色
            if(this.loadingAnimation != null){
                int color = MainActivity.getInstance().getResources().getColor(R.color.player_buffer_amin_color);
                ColorUtil.getInstance().applyColorFilter(loadingAnimation,color);
            }
        }
        // The gift entry is only ever made visible here, never hidden.
        if(DeviceUtils.isOpenH5Action()){
            this.giftLayout.setVisibility(View.VISIBLE);
        }
        mainActivity.findViewById(R.id.iv_next).setOnClickListener(this);
        mainActivity.findViewById(R.id.to_now_playing).setOnClickListener(this);
        this.bookCoverView = (ImageView) mainActivity.findViewById(R.id.iv_book_cover);
        this.nameView = (TextView) mainActivity.findViewById(R.id.tv_name);
        this.artistView = (TextView) mainActivity.findViewById(R.id.tv_artist);
        //初始化 更新状态
        updateTitle();
        updateCover();
        updatePlayButton(false);
        // The observers go on last, so every callback finds the views already set.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TINGSHUCONTROL, this.playControlObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PAY, this.payObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PAYSUCCESS, this.paySuccessObserver);
    }

    public void onDestroy() {
        // Each detach pairs with an attach in onCreate, using the same message ID and the same
        // observer instance.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TINGSHUCONTROL, this.playControlObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PAY, this.payObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PAYSUCCESS, this.paySuccessObserver);
    }
}
