/*
 * Shows a growing list of books in a RecyclerView. Each row has a rounded cover, the title, and a
 * line that joins the episode count with an optional description. Callers add pages through
 * appendBooks, which grows the list and rebinds every row. Rows are bound by position through
 * getBook, and the base class turns a row tap into that position.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.tingshucar.R;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.zenrevik.tskit.open.bean.BookBean;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailItemAdapter extends BaseKuwoAdapter {

	private Context context;

	private List<BookBean> books;

	/**
	 * Built once in the constructor and shared by every row. The loading drawable serves as both
	 * placeholder and error image, and corners are rounded by the x12 dimension in pixels.
	 */
	private KwRequestOptions requestOptions;

	public ArtistDetailItemAdapter(Context context) {
		this.context = context;
		books = new ArrayList<>();
		requestOptions = GlideUtils.newOptions()
				.placeholder(R.drawable.lyric_cover_loading)
				.error(R.drawable.lyric_cover_loading)
				.transform(new RoundedCorners(context.getResources()
						.getDimensionPixelOffset(R.dimen.x12)));
	}

	@NonNull
	public BaseKuwoViewHolder newViewHolder(@NonNull ViewGroup parent, int type) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ArtistDetilViewHolder(inflater.inflate(
				R.layout.item_artist_detail, parent, false));
	}

	/**
	 * Returns null only when the list is empty. When items are present, the index goes straight to
	 * the list, so it must lie in range.
	 */
	public BookBean getBook(int index) {
		return getItemCount() > 0 ? books.get(index) : null;
	}

	/**
	 * A null page is ignored and triggers no refresh. Otherwise the whole list is rebound, not
	 * just the new range.
	 */
	public void appendBooks(List<BookBean> books) {
		if (books != null) {
			this.books.addAll(books);
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int position) {
		return getBook(position);
	}

	@Override
	public int getItemCount() {
		return books == null ? 0 : books.size();
	}

	@NonNull
	@Override
	public BaseKuwoViewHolder onCreateViewHolder(
			@NonNull ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		BookBean book = getBook(position);
		if (book == null) {
			return;
		}
		ArtistDetilViewHolder vh = (ArtistDetilViewHolder) holder;
		vh.nameText.setText(book.mName);

		// For a count of 20 and description "abc" the line reads "20集 | abc". With an empty or
		// null description it is just "20集".
		StringBuilder sb = new StringBuilder();
		sb.append(book.mCount);
		sb.append("集");
		if (!TextUtils.isEmpty(book.desc)) {
			sb.append(" | ");
			sb.append(book.desc);
		}
		vh.descText.setText(sb);

		GlideUtils.with(context).loadUrl(book.mImgUrl).apply(requestOptions).intoView(vh.coverImage);
	}

	public static class ArtistDetilViewHolder extends BaseKuwoViewHolder {

		public ImageView coverImage;

		public TextView nameText;

		public TextView descText;

		public ArtistDetilViewHolder(View convertView) {
			super(convertView);
			coverImage = (ImageView) convertView.findViewById(R.id.iv_cover);
			nameText = (TextView) convertView.findViewById(R.id.tv_name);
			descText = (TextView) convertView.findViewById(R.id.tv_desc);
		}
	}
}
