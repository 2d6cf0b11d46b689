/*
 * Shows books as rows of cover, name and an optional detail title, using a portrait or landscape
 * layout chosen by orientation. Books only arrive through addBooks, which appends them and redraws
 * the whole list. The cover request options are created on the first addBooks call and then reused
 * for every row.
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
import cn.zenrevik.tingshucar.R;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.zenrevik.tskit.open.bean.BookBean;

import java.util.ArrayList;
import java.util.List;

public class NewsClassifyItemsAdapter extends BaseKuwoAdapter {
    private Context context;
    private KwRequestOptions requestOptions;
    /**
     * Only grows: nothing here removes or replaces entries.
     */
    private List<BookBean> books = new ArrayList<BookBean>();


    public NewsClassifyItemsAdapter(Context context) {
        this.context = context;
    }

    public BaseClassfyItemHolder createItemHolder(ViewGroup parent, int viewType) {
        if (DeviceUtils.isVertical()) {
            return new BaseClassfyItemHolder(LayoutInflater.from(context).inflate(R.layout.news_classfy_item_vertical, parent, false));
        }
        return new BaseClassfyItemHolder(LayoutInflater.from(context).inflate(R.layout.news_classfy_item, parent, false));
    }

    public BookBean getBook(int position) {
        return books.get(position);
    }

    /**
     * Appends without checking for duplicates, so calling it twice with the same page shows those
     * books twice.
     */
    public void addBooks(List<BookBean> bookBeans) {
        books.addAll(bookBeans);
        // Options are built only on the first call. The list is empty until then, so no row is
        // bound while requestOptions is still null.
        if (requestOptions == null) {
            requestOptions = GlideUtils.createOptions()
                    .setFallbackResId(R.drawable.cover_loading)
                    .setPlaceholderResId(R.drawable.cover_loading)
                    .transform(new RoundedCorners(context.getResources().getDimensionPixelOffset(R.dimen.x3)));
        }

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BaseClassfyItemHolder baseClassfyItemHolder = (BaseClassfyItemHolder) holder;
        BookBean book = getBook(position);
        // A null entry leaves the holder showing whatever it displayed before.
        if (book == null) {
            return;
        }
        baseClassfyItemHolder.titleText.setText(book.mName);
        // tv_detail may be absent from one of the layouts, in which case findViewById left this
        // null.
        if (null != baseClassfyItemHolder.detailText) {
            baseClassfyItemHolder.detailText.setText(book.mTitle);
        }
        GlideUtils.with(context)
                .load(book.mImgUrl)
                .apply(requestOptions)
                .into(baseClassfyItemHolder.imageView);

    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Looks up the cover, title and detail views once per inflated row.
     */
    public static class BaseClassfyItemHolder extends BaseKuwoViewHolder {
        private ImageView imageView;
        private TextView titleText;
        private TextView detailText;

        public BaseClassfyItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_news);
            titleText = itemView.findViewById(R.id.text);
            detailText = itemView.findViewById(R.id.tv_detail);
        }
    }
}
