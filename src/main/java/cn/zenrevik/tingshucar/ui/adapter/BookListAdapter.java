/*
 * Renders one row layout for three kinds of record: recently played items, books and purchase
 * orders. A displayMode fixed at construction decides which text fields are visible. The runtime
 * type of each item decides which text is filled in and which image is loaded. Taps on the delete
 * button go to OnItemDeleteListener with the bound bean. Taps on recently played rows go to
 * ItemClickListener with the record's index and position, while all other rows keep the base class
 * position callback.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestBuilder;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.OrderBean;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.utils.KwDate;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter<T> extends BaseKuwoAdapter {

	private Context context;
	/**
	 * Matched against 3, 4, 11 and 6 in onBindViewHolder. Any other value leaves every view's
	 * visibility as the layout inflated it.
	 */
	private int displayMode;
	private List<T> items = new ArrayList<>();

	private OnItemDeleteListener deleteListener;
	private ItemClickListener bookClickListener;

	private KwRequestOptions requestOptions;

	public BookListAdapter(Context context, int displayMode) {
		this.context = context;
		this.displayMode = displayMode;
		requestOptions = GlideUtils.newOptions()
				.error(R.drawable.lyric_cover_loading)
				.placeholder(R.drawable.lyric_cover_loading)
				.transform(new GlideRoundTransform(context, context.getResources().getDimensionPixelOffset(R.dimen.x12)));
	}

	public BookViewHolder newViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_book_item, parent, false);
		return new BookViewHolder(view);
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.bookClickListener = listener;
	}

	public void setOnItemDeleteListener(OnItemDeleteListener listener) {
		this.deleteListener = listener;
	}

	/**
	 * Replaces the contents by copying the given list; null just empties the adapter. Either way
	 * every row is rebound.
	 */
	public void setItems(List<T> books) {
		items.clear();
		if (books != null) {
			items.addAll(books);
		}
		notifyDataSetChanged();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		BookViewHolder viewHolder = (BookViewHolder) holder;
		// Each case only hides or shows views, and nothing resets them. Recycled holders still
		// come out consistent because the mode never changes for this adapter.
		switch (displayMode) {

		case 3:
			viewHolder.chapterText.setVisibility(View.GONE);
			viewHolder.percentText.setVisibility(View.GONE);
			viewHolder.timeText.setVisibility(View.GONE);
			break;
		case 4:
			viewHolder.chapterText.setVisibility(View.VISIBLE);
			viewHolder.percentText.setVisibility(View.GONE);
			viewHolder.timeText.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(View.GONE);
			break;
		case 11:
			viewHolder.percentText.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(View.GONE);

			viewHolder.resultText.setVisibility(View.VISIBLE);
			viewHolder.itemNumText.setVisibility(View.VISIBLE);
			break;
		case 6:
			break;
		}

		KwRequestBuilder builder = null;

		// A RecentBean row replaces the click listener set by super with rowClickListener. So only
		// these rows report through ItemClickListener instead of the base callback.
		if (getItem(position) instanceof RecentBean) {
			RecentBean book = (RecentBean) getItem(position);
			viewHolder.itemView.setTag(R.id.tag_index, book.mIndex);
			viewHolder.itemView.setTag(R.id.tag_pos, position);
			viewHolder.itemView.setOnClickListener(rowClickListener);

			viewHolder.chapterText.setText(book.mChapterTitle);
			viewHolder.nameText.setText(book.mName);

			viewHolder.deleteButton.setTag(book);
			viewHolder.deleteButton.setOnClickListener(deleteClickListener);

			// The share of the duration already heard, as a percentage. A progress of 30000
			// against a duration of 120000 gives 25.0, shown as "已收听25.00%". A zero duration shows
			// 0.00.
			float read = (book.mDuration != 0) ? (float) book.mProgress / book.mDuration * 100 : 0;
			viewHolder.percentText.setText("已收听" + String.format("%.2f", read) + "%");

			KwDate date = new KwDate();
			viewHolder.timeText.setText("播放至" + date.formatDuration(book.mProgress));
			builder = GlideUtils.with(context).loadUrl(book.mImgUrl);
		} else if (getItem(position) instanceof BookBean) {
			BookBean book = (BookBean) getItem(position);
			viewHolder.nameText.setText(book.mName);
			viewHolder.deleteButton.setTag(book);
			viewHolder.deleteButton.setOnClickListener(deleteClickListener);
			// For plain books the chapter line shows the episode count, so 20 gives "已更新至20集".
			viewHolder.chapterText.setText("已更新至" + book.mCount + "集");
			builder = GlideUtils.with(context).loadUrl(book.mImgUrl);
		} else if (getItem(position) instanceof OrderBean) {

			OrderBean orderBean = (OrderBean) getItem(position);

			viewHolder.nameText.setText(orderBean.getProductName());
			viewHolder.chapterText.setText(orderBean.getCreateDate());
			// The price is stored in hundredths. An order price of 1999 with pay type 2 shows
			// "19.99听币", and with any other pay type "19.99元".
			String price = "元";
			if (orderBean.getPayType() == 2) {
				price = "听币";
			}
			viewHolder.itemNumText.setText("x" + orderBean.getItemNum());
			viewHolder.timeText.setText(String.format("%.2f", orderBean.getOrderPrice() / 100f) + price);
			viewHolder.resultText.setText("交易成功");
			// Order type 3 loads a bundled drawable instead of the order's head image URL.
			if (orderBean.getOrderType() == 3) {//vip
				builder = GlideUtils.with(context).loadResource(R.drawable.vip_item);
			} else {
				builder = GlideUtils.with(context).loadUrl(orderBean.getHeadImg());
			}
		}
		// An item of none of the three types leaves the row's text untouched and loads no image.
		if (builder == null) {
			return;
		}
		builder.apply(requestOptions).intoView(viewHolder.icon);
	}

	@Override
	public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	public static class BookViewHolder extends BaseKuwoViewHolder {

		protected ImageView icon;
		protected TextView nameText;
		protected TextView chapterText;
		protected TextView percentText;
		protected IconFontTextView deleteButton;
		protected ImageView checkBox;
		protected TextView timeText;
		protected TextView resultText;
		protected TextView itemNumText;

		public BookViewHolder(View convertView) {
			super(convertView);

			checkBox = (ImageView) convertView.findViewById(R.id.check);
			icon = (ImageView) convertView.findViewById(R.id.book_item_icon);
			nameText = (TextView) convertView.findViewById(R.id.book_item_name);
			chapterText = (TextView) convertView.findViewById(R.id.book_item_chapter);
			percentText = (TextView) convertView.findViewById(R.id.book_item_read_percent);
			deleteButton = (IconFontTextView) convertView.findViewById(R.id.delete_book);
			timeText = (TextView) convertView.findViewById(R.id.book_item_has_read_time);
			resultText = (TextView) convertView.findViewById(R.id.trading_result);
			itemNumText = (TextView) convertView.findViewById(R.id.itemNum);

		}

	}

	/**
	 * Forwards the bean stored on the delete button at bind time. It fires only when the tapped
	 * view is delete_book, the tag is non-null and a delete listener is set.
	 */
	protected View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BookBean book = null;
			try {
				book = (BookBean) v.getTag();
			} catch (NumberFormatException e) {
				book = null;
			}
			if (book != null) {
				if (v.getId() == R.id.delete_book) {
					if (deleteListener != null) {
						deleteListener.onItemDelete(BookListAdapter.this, book);
					}
				}
			}
		}
	};

	/**
	 * Reads both tags that only RecentBean rows set. If either fails to parse, both fall back to
	 * -1 and the tap is dropped.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (bookClickListener != null) {
				int index = -1;
				int pos = -1;
				try {
					index = Integer.parseInt("" + v.getTag(R.id.tag_index));
					pos = Integer.parseInt("" + v.getTag(R.id.tag_pos));
				} catch (NumberFormatException e) {
					index = -1;
					pos = -1;
				}
				if (pos >= 0) {
					// index is the record's mIndex; position is its row in this adapter.
					bookClickListener.onItemClick(BookListAdapter.this, index, pos);
				}
			}
		}
	};

	public interface OnItemDeleteListener {

		void onItemDelete(BookListAdapter adapter, BookBean info);
	}

	public interface ItemClickListener {

		public void onItemClick(BookListAdapter adapter, int index, int position);
	}
}
