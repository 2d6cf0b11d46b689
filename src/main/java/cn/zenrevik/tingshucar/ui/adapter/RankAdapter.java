/*
 * Shows a ranking list of books, each row with a rank number, cover, corner tag, name and
 * description. setBooks swaps in the whole list and redraws it, and onBindViewHolder fills a row
 * from the book at that position. Covers get a placeholder, an error image and rounded corners;
 * the tag image gets x6 rounding on the corners its flags choose.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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

import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.BookBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜adapter
 */

public class RankAdapter extends BaseKuwoAdapter {
    private Context context;


    /**
     * Both image option sets are built once here with the same x6 radius, and every bind reuses
     * them.
     */
    public RankAdapter(Context context) {
        this.context = context;


        int radius = context.getResources().getDimensionPixelOffset(R.dimen.x6);
        LogMgr.i("RankAdapter", String.format("RankAdapter: offset %s", radius));
        coverOptions = GlideUtils.getRequestOptions(3)
                .placeholder(R.drawable.lyric_cover_loading)
                .error(R.drawable.lyric_cover_loading)
                .transform(new GlideRoundTransform(this.context, radius));


        tagOptions = GlideUtils.getRequestOptions()
                .transform(new GlideRoundCorners(radius, true, false, false, false));
    }

    /**
     * Starts empty so counts work before setBooks; setBooks replaces the reference, so the adapter
     * reads the caller's list directly.
     */
    private List<BookBean> books = new ArrayList<>();
    private KwRequestOptions coverOptions;
    private KwRequestOptions tagOptions;

    /**
     * Inflating against parent without attaching lets the row take layout params from the parent;
     * orientation picks the portrait or landscape row layout.
     */
    public BaseKuwoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (DeviceUtils.isVertical()){
            return new RankViewHolder(LayoutInflater.from(context).inflate(R.layout.rankhori_item_vertical, parent,false));
        }else {
            return new RankViewHolder(LayoutInflater.from(context).inflate(R.layout.rankhori_item, parent,false));
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public void setBooks(List<BookBean> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    /**
     * Returns Object to match the base adapter; onBindViewHolder casts it to BookBean.
     */
    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }



    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        BookBean bookInfo = (BookBean) getItem(position);
        RankViewHolder rankViewHolder = (RankViewHolder) holder;
        rankViewHolder.nameView.setText(bookInfo.mName);
        rankViewHolder.descView.setText(bookInfo.mTitle);

        GlideUtils.with(context)
                .load(bookInfo.mImgUrl)
                .apply(coverOptions)
                .into(rankViewHolder.coverView);
        GlideUtils.with(context)
                .load(bookInfo.superScriptImg)
                .apply(tagOptions)
                .into(rankViewHolder.tagView);
        // The rank always shows as text: the image slot is hidden and the number is position plus
        // one, so position 0 shows 1.
        rankViewHolder.rankImage.setVisibility(View.GONE);
        rankViewHolder.rankText.setVisibility(View.VISIBLE);
        rankViewHolder.rankText.setText(position + 1 + "");


    }

    /**
     * Holds the row's views, looked up once by id when the holder is created.
     */
    public static class RankViewHolder extends BaseKuwoViewHolder {

        private ImageView rankImage;
        private TextView rankText;
        private ImageView coverView;
        private ImageView tagView;
        private TextView nameView;
        private TextView descView;


        public RankViewHolder(View itemView) {
            super(itemView);
            tagView = (ImageView) itemView.findViewById(R.id.iv_item_tag);
            rankImage = (ImageView) itemView.findViewById(R.id.img_rank);
            rankText = (TextView) itemView.findViewById(R.id.text_rank);
            coverView = (ImageView) itemView.findViewById(R.id.img_cover);
            nameView = (TextView) itemView.findViewById(R.id.text_name);
            descView = (TextView) itemView.findViewById(R.id.text_desc);
        }

    }


}
