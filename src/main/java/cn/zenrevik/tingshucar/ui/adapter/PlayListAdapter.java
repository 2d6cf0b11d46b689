/*
 * Lists a book's chapters, showing the one whose mRid matches the player's current chapter with
 * the playing layout and all others with the normal layout. The type delegate asks KwTsApi for the
 * current chapter each time an item's type is computed, so the list must be refreshed after the
 * current chapter changes for the layouts to swap. Both kinds of item show a pay tag when charge
 * info is known and the chapter is not playable. The playing item animates while playback is
 * playing or buffering, and stopAnimation stops the last animation it started.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import cn.zenrevik.tingshucar.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.utils.ChargeUtil;

import java.util.List;

/**
 * 播放列表：正在播放的章节和普通章节使用不同的布局
 */

public class PlayListAdapter extends BaseQuickAdapter<ChapterBean, BaseViewHolder> {
    /**
     * Last animation started by bindPlayingItem; kept so stopAnimation can stop it.
     */
    private AnimationDrawable animDrawable;
    /**
     * Kept across setChapters calls that pass null; while it is null the pay tag is hidden for
     * every chapter.
     */
    private ChargeInfo chargeInfo;
    public PlayListAdapter(@Nullable List<ChapterBean> data) {
        super(data);
        // 1、根据数据来判断对应的viewType
        //数据中没有type这一项所以这里实现对应的逻辑
        setMultiTypeDelegate(new MultiTypeDelegate<ChapterBean>() {
            @Override
            protected int getItemType(ChapterBean dataBean) {
                // With no current chapter, every item uses the normal layout.
                if(KwTsApi.getPlayHelper().getCurrentChapter()!=null){
                    if(dataBean.mRid==KwTsApi.getPlayHelper().getCurrentChapter().mRid){
                        return 0;
                    }else {
                        return 1;
                    }
                }else {
                    return 1;
                }
            }
        });

        // 2、对不同的类型，分别注册对应的布局id：0 是正在播放的章节，1 是普通章节
        getMultiTypeDelegate().registerItemType(0, R.layout.item_play_list_playing);
        getMultiTypeDelegate().registerItemType(1, R.layout.item_play_list_normal);
    }

    private void bindPlayingItem(BaseViewHolder helper, ChapterBean chapterBean) {
        //章节名称
        helper.setText(R.id.chapter_name_tv,chapterBean.mName);

        //付费标签
        if (chargeInfo != null) {
            // setGone shows the view for true and hides it for false, so the tag appears only for
            // chapters that cannot be played.
            boolean playable = ChargeUtil.isChapterPlayable(chapterBean);
            helper.setGone(R.id.chapter_pay_tv, !playable);
            if (!playable) {
                helper.setText(R.id.chapter_pay_tv,"付费");
            }
        } else {
            Log.e(TAG, "convertPlaying:chargeInfo=null");
            helper.setGone(R.id.chapter_pay_tv, false);
        }

        //播放动画
        ImageView playingAnimIv = (ImageView) helper.getView(R.id.playing_anim_iv);
        PlayProxy.Status status = KwTsApi.getPlayHelper().getPlayStatus();
        // Buffering animates the same as playing; any other status shows a fixed frame.
        if (status == PlayProxy.Status.PLAYING || status == PlayProxy.Status.BUFFERING) {
            playingAnimIv.setImageResource(R.drawable.item_currentmusic_anim_page_playing);
            AnimationDrawable drawable = (AnimationDrawable) playingAnimIv.getDrawable();
            // Looping is turned on before the frame animation starts.
            drawable.setOneShot(false);
            drawable.start();
            animDrawable = drawable;
        } else {
            playingAnimIv.setImageResource(R.drawable.item_currentmusic_gif_00000);
        }
    }

    private void bindNormalItem(BaseViewHolder helper, ChapterBean item) {
        helper.setText(R.id.chapter_name_tv, item.mName);
        if (chargeInfo != null) {
            boolean playable = ChargeUtil.isChapterPlayable(item);
            helper.setGone(R.id.chapter_pay_tv, !playable);
            Log.e(TAG, "convertPlaying: "+playable+";chargeInfo.payType="+chargeInfo.payType );
            if (!playable) {
                helper.setText(R.id.chapter_pay_tv,"付费");
            }
        } else {
            helper.setGone(R.id.chapter_pay_tv, false);
            Log.e(TAG, "convertPlaying:chargeInfo=null");
        }
    }

    public void stopAnimation() {
        if (animDrawable != null) {
            animDrawable.stop();
            animDrawable = null;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, ChapterBean item) {
        // 3、根据类型分别进行显示处理
        switch (helper.getItemViewType()) {
            case 0:
                bindPlayingItem(helper, item);
                break;
            case 1:
                bindNormalItem(helper, item);
                break;
        }
    }

    /**
     * A null charge info keeps the previous one, so pay tags stay based on the last known info;
     * the chapter list itself is always replaced.
     */
    public void setChapters(@Nullable List<ChapterBean> data, ChargeInfo chargeInfo) {
        if (chargeInfo != null) {
            this.chargeInfo = chargeInfo;
        }
        super.setNewData(data);
    }
}
