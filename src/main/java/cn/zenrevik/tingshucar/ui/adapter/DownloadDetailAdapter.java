/*
 * Lists the downloaded chapters of one book with a 1-based rank, the chapter name and the artist,
 * and marks the chapter playing now. Each bind asks KwTsApi's play helper for the current chapter
 * through getCurrentRid and compares that id with the row's rid. The marker therefore changes only
 * when rows are rebound, for example after setData. Each new holder gets the vertical or the
 * standard row layout, as DeviceUtils.isVertical decides at inflation time.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.ArrayList;
import java.util.List;

public class DownloadDetailAdapter extends BaseKuwoAdapter {

    private Context context;
    private List<DownloadBean> items = new ArrayList<DownloadBean>();

    /**
     * Returns -1 when the play helper has no current chapter, otherwise that chapter's mRid. It is
     * called once per bound row.
     */
    public long getCurrentRid() {
        long rid = -1;

        ChapterBean chapterBean = KwTsApi.getPlayHelper().getCurrentChapter();
        if (chapterBean != null) {
            rid = chapterBean.mRid;
        }
        return rid;
    }

    public DownloadDetailAdapter(Context context) {
        this.context = context;
    }

    public BaseKuwoViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is chosen when a holder is created, so existing holders keep their layout
        // until they are inflated again.
        int resId = DeviceUtils.isVertical() ? R.layout.downloaddetail_item_vertical : R.layout.downloaddetail_item;
        View view = LayoutInflater.from(context).inflate(resId, parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Keeps the caller's list rather than a copy, so changes the caller makes later appear at the
     * next bind.
     */
    public void setData(List<DownloadBean> chapterBeans) {
        this.items = chapterBeans;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DownloadBean itemInfo = (DownloadBean) getItem(position);
        DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
        viewHolder.nameView.setText(itemInfo.chapterName);
        // Rank is position plus one, so the first row reads "1".
        viewHolder.rankView.setText((position + 1) + "");
        viewHolder.artistView.setText(itemInfo.artist);

        if (itemInfo.rid == getCurrentRid()) {//编号==当前播放id
            // The playing row hides its rank and shows the animated icon instead.
            // setOneShot(false) makes the frames loop until the row is bound again.
            viewHolder.playingIcon.setVisibility(View.VISIBLE);
            viewHolder.rankView.setVisibility(View.GONE);
            viewHolder.playingIcon.setImageResource(R.drawable.item_currentmusic_anim_page_playing);
            AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.playingIcon.getDrawable();
            animationDrawable.setOneShot(false);
            animationDrawable.start();
        } else {
            // Other rows restore the rank and a static frame, because a recycled holder may still
            // carry the running animation from a row that was playing before.
            viewHolder.playingIcon.setVisibility(View.GONE);
            viewHolder.rankView.setVisibility(View.VISIBLE);
            viewHolder.playingIcon.setImageResource(R.drawable.item_currentmusic_gif_00000);
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }


    /**
     * Caches the name, rank, artist and playing-state views found in whichever layout
     * inflateHolder picked.
     */
    public static class DownloadViewHolder extends BaseKuwoViewHolder {
        private TextView nameView;
        private TextView rankView;
        private TextView artistView;
        private ImageView playingIcon;

        public DownloadViewHolder(View rootView) {
            super(rootView);
            playingIcon = (ImageView) rootView.findViewById(R.id.iv_now_playing_state);
            rankView = (TextView) rootView.findViewById(R.id.text_rank);
            artistView = (TextView) rootView.findViewById(R.id.text_artist);
            nameView = (TextView) rootView.findViewById(R.id.text_name);
        }

    }

}
