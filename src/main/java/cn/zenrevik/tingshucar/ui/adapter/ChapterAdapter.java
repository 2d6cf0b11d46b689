/*
 * Lists a book's chapters, marks the one the player is on and shows each chapter's download state.
 * Chapters are replaced with setChapters or extended at either end with add, and each call rebinds
 * every row. Binding asks KwTsApi's play helper for the current chapter and play status. It also
 * asks the downloader for any download record by the chapter's mRid. Taps on the download label
 * report the row position to OnDownLoadListener; taps elsewhere on the row go through the base
 * position callback.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.util.StringUtils;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.ArrayList;
import java.util.List;

public class ChapterAdapter extends BaseKuwoAdapter {

	private Context context;
	private OnDownLoadListener downloadListener;

	private List<ChapterBean> chapters = new ArrayList<>();

	public ChapterAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Reads the position stored on the download label during bind. The tap is ignored when the tag
	 * fails to parse and pos stays -1, when the view is not iv_download_state, or when no listener
	 * is set.
	 */
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = -1;
			try {
				pos = Integer.parseInt("" + v.getTag());
			} catch (NumberFormatException e) {
			}
			if (pos > -1) {
				if (v.getId() == R.id.iv_download_state) {
					if (downloadListener != null) {
						downloadListener.onDownload(ChapterAdapter.this, pos);
					}
				}
			}

		}
	};

	/**
	 * Applies one color to the four text views and leaves the index text and playing icon
	 * unchanged.
	 */
	private void setTextColors(MusicViewHolder viewHolder, int color) {
		viewHolder.artistText.setTextColor(color);
		viewHolder.songNameText.setTextColor(color);
		viewHolder.releaseDateText.setTextColor(color);
		viewHolder.downloadStateText.setTextColor(color);
	}

	/**
	 * A download record takes priority over the chapter's icon type: a completed record shows the
	 * success label and any other status shows the in-progress label. Without a record the label
	 * follows the icon type, and DISABLE hides it.
	 */
	private void updateDownloadIcon(MusicViewHolder viewHolder, ChapterBean.DownIconType downType, ChapterBean chapter) {
		viewHolder.downloadStateText.setVisibility(View.VISIBLE);
		DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(chapter.mRid);
		if (downloadBean == null) {
			if (ChapterBean.DownIconType.NORMAL == downType) {
				viewHolder.downloadStateText.setText(R.string.list_download);
			} else if (ChapterBean.DownIconType.VIP == downType) {
				viewHolder.downloadStateText.setText(R.string.list_download_vip);
			} else if (ChapterBean.DownIconType.MONEY == downType) {
				viewHolder.downloadStateText.setText(R.string.chapter_pay);
			} else if (ChapterBean.DownIconType.DISABLE == downType) {
				viewHolder.downloadStateText.setVisibility(View.GONE);
			}
		} else {
			if (downloadBean.status == DownloadState.COMPLETED) {
				viewHolder.downloadStateText.setText(R.string.list_download_success);
			} else {
				viewHolder.downloadStateText.setText(R.string.list_downloading);
			}
		}
	}

	public MusicViewHolder newViewHolder(ViewGroup parent, int type) {
		return new MusicViewHolder(View.inflate(context, R.layout.item_music, null));
	}

	public ChapterBean getChapter(int index) {
		return chapters.get(index);
	}

	/**
	 * Returns the adapter's own list. Changes made through it show on screen only after the caller
	 * notifies the adapter.
	 */
	public List<ChapterBean> getChapters() {
		return chapters;
	}

	public void setOnDownLoadListener(OnDownLoadListener listener) {
		this.downloadListener = listener;
	}

	public void setChapters(List<ChapterBean> list) {
		chapters.clear();
		chapters.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * With atTail false the new chapters go before the current first one, keeping their own order.
	 * A null list is ignored without a refresh.
	 */
	public void add(List<ChapterBean> chapters, boolean atTail) {
		if (chapters == null) {
			return;
		}
		if (atTail) {
			this.chapters.addAll(chapters);
		} else {
			this.chapters.addAll(0, chapters);
		}
		notifyDataSetChanged();
	}

	public interface OnDownLoadListener {

		void onDownload(ChapterAdapter adapter, int position);
	}

	@Override
	public Object getItem(int position) {
		return getChapter(position);
	}

	@Override
	public int getItemCount() {
		return chapters.size();
	}

	@Override
	public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		MusicViewHolder viewHolder = (MusicViewHolder) holder;
		ChapterBean chapter = getChapter(position);

		viewHolder.downloadStateText.setOnClickListener(downloadClickListener);
		viewHolder.downloadStateText.setTag(position);

		// Matches with ChapterBean.equals against the player's current chapter, so the highlight
		// depends on how that method compares chapters.
		if (chapter.equals(KwTsApi.getPlayHelper().getCurrentChapter())) {
			setTextColors(viewHolder, ContextCompat.getColor(context, R.color.text_color_playing));
			viewHolder.indexText.setVisibility(View.GONE);
			viewHolder.playingIcon.setVisibility(View.VISIBLE);

			// The pressed state on the background marks the playing row. The else branch clears it
			// because holders are reused for other rows.
			viewHolder.itemBg.setPressed(true);
			PlayProxy.Status status = KwTsApi.getPlayHelper().getPlayStatus();
			// Buffering is treated the same as playing, so the animation runs in both states.
			boolean isPlaying = (status == PlayProxy.Status.PLAYING || status == PlayProxy.Status.BUFFERING);
			if (isPlaying) {
				viewHolder.playingIcon.setImageResource(R.drawable.item_currentmusic_anim_page_playing);
				AnimationDrawable anim = (AnimationDrawable) viewHolder.playingIcon.getDrawable();
				// Forced to loop whatever the drawable's own one-shot setting is, then started.
				anim.setOneShot(false);
				anim.start();
			} else {
				viewHolder.playingIcon.setImageResource(R.drawable.item_currentmusic_gif_00000);
			}
		} else {
			setTextColors(viewHolder, ContextCompat.getColor(context, R.color.text_color));
			viewHolder.indexText.setVisibility(View.VISIBLE);
			viewHolder.playingIcon.setVisibility(View.GONE);

			viewHolder.itemBg.setPressed(false);
		}
		viewHolder.artistText.setText(chapter.mArtist);
		viewHolder.indexText.setText("" + chapter.mIndex);
		viewHolder.songNameText.setText(chapter.mName);

		// recycled holders may have hidden the date for an earlier row
		viewHolder.releaseDateText.setVisibility(View.VISIBLE);
		// releaseData is preferred. Otherwise a recordTime of at least 10 characters shows only
		// its first 10, so "YYYY-MM-DD hh:mm" becomes "YYYY-MM-DD". A shorter or empty recordTime
		// hides the date.
		if (StringUtils.isNotEmpty(chapter.releaseData)) {
			viewHolder.releaseDateText.setText(chapter.releaseData);
		} else {
			if (StringUtils.isNotEmpty(chapter.recordTime) && chapter.recordTime.length() >= 10) {
				viewHolder.releaseDateText.setText(chapter.recordTime.substring(0, 10));
			} else {
				viewHolder.releaseDateText.setVisibility(View.GONE);
			}
		}

		updateDownloadIcon(viewHolder, chapter == null ? null : chapter.getDownIcon(), chapter);
	}

	@Override
	public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	public static class MusicViewHolder extends BaseKuwoViewHolder {

		private ImageView playingIcon;
		private TextView downloadStateText;
		private TextView artistText;
		private TextView indexText;
		private TextView songNameText;
		private TextView releaseDateText;
		private View itemBg;

		public MusicViewHolder(View convertView) {
			super(convertView);

			playingIcon = (ImageView) convertView.findViewById(R.id.iv_playing);
			downloadStateText = (TextView) convertView.findViewById(R.id.iv_download_state);
			artistText = (TextView) convertView.findViewById(R.id.tv_artist);
			indexText = (TextView) convertView.findViewById(R.id.tv_index);
			songNameText = (TextView) convertView.findViewById(R.id.tv_song_name);
			releaseDateText = (TextView) convertView.findViewById(R.id.tv_release_data);
			itemBg = convertView.findViewById(R.id.item_bg);
		}
	}
}
