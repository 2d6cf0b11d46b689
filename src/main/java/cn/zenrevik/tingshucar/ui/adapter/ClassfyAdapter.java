/*
 * Shows a ranked list of books, numbering each row from 1 by its position. Each row draws the
 * book's cover and a superscript image. The row layout is picked from DeviceUtils.isVertical() for
 * each new holder, and RankViewHolder looks up the same ids in either layout. setBooks swaps in a
 * new list and rebinds every row; the base class reports row taps by position.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundCorners;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.open.bean.BookBean;

import java.util.ArrayList;
import java.util.List;

public class ClassfyAdapter extends BaseKuwoAdapter {
	private Context context;
	private List<BookBean> books = new ArrayList<>();

	private KwRequestOptions requestOptions;
	/**
	 * Rounded by the x6 dimension with only the first of GlideRoundCorners' four corner flags set,
	 * unlike the cover, which uses GlideRoundTransform.
	 */
	private KwRequestOptions superScriptOptions;

	public ClassfyAdapter(Context context) {
		this.context = context;
		requestOptions = GlideUtils.newOptions()
				.error(R.drawable.lyric_cover_loading)
				.placeholder(R.drawable.lyric_cover_loading)
				.transform(new GlideRoundTransform(context, context.getResources()
						.getDimensionPixelOffset(R.dimen.x6)));
		superScriptOptions = GlideUtils.newOptions()
				.transform(new GlideRoundCorners(context.getResources()
						.getDimensionPixelOffset(R.dimen.x6), true, false, false, false));
	}

	public BaseKuwoViewHolder newViewHolder(ViewGroup parent, int type) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Checked each time a holder is created, not on bind, so existing holders keep the layout
		// they were built with.
		int layoutRes = DeviceUtils.isVertical() ? R.layout.rank_item_vertical : R.layout.rank_item;
		View convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		return new RankViewHolder(convertView);
	}

	/**
	 * Keeps the caller's list itself, not a copy. Later changes to that list alter what the
	 * adapter reports and reach the screen only after a notify.
	 */
	public void setBooks(List<BookBean> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public int getItemCount() {
		return books.size();
	}

	@Override
	public BaseKuwoViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		BookBean book = (BookBean) getItem(position);
		RankViewHolder vh = (RankViewHolder) holder;

		vh.nameText.setText(book.mName);

		GlideUtils.with(context).loadUrl(book.mImgUrl).apply(requestOptions).intoView(vh.coverImage);

		GlideUtils.with(context).loadUrl(book.superScriptImg).apply(superScriptOptions).intoView(vh.tagImage);

		// The rank image is always hidden here and the number shown instead, so position 0 reads
		// "1" and position 9 reads "10".
		vh.rankImage.setVisibility(View.GONE);
		vh.rankText.setVisibility(View.VISIBLE);
		vh.rankText.setText("" + (position + 1));
	}

	public static class RankViewHolder extends BaseKuwoViewHolder {
		private ImageView rankImage;
		private TextView rankText;
		private ImageView coverImage;
		private TextView nameText;
		private ImageView tagImage;

		public RankViewHolder(View convertView) {
			super(convertView);
			rankImage = (ImageView) convertView.findViewById(R.id.img_rank);
			rankText = (TextView) convertView.findViewById(R.id.text_rank);
			coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
			nameText = (TextView) convertView.findViewById(R.id.text_name);
			tagImage = (ImageView) convertView.findViewById(R.id.iv_item_tag);
		}
	}
}
