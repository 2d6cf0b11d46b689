/*
 * Shows album search results as a list that only grows. Callers append pages of BookBean through
 * addBooks, onCreateViewHolder inflates one item layout per row, and onBindViewHolder fills the
 * title, description, artist, episode count and a rounded cover loaded through GlideUtils. Nothing
 * here removes or replaces entries. The single request-options object built in the constructor is
 * shared by every bind, so all covers get the same placeholder and corner rounding.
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

public class SearchAlbumItemAdapter extends BaseKuwoAdapter {
    private Context context;
    /**
     * Created empty in the constructor and only appended to, so in practice getItemCount never
     * sees null.
     */
    private List<BookBean> books;
    /**
     * Built once and reused for every cover load instead of being rebuilt on each bind.
     */
    private KwRequestOptions requestOptions;

    public static class AlbumViewHolder extends BaseKuwoViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView desc;
        public TextView artist;
        public TextView count;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            name = itemView.findViewById(R.id.tv_name);
            desc = itemView.findViewById(R.id.tv_desc);
            artist = itemView.findViewById(R.id.tv_artist);
            count = itemView.findViewById(R.id.tv_count);
        }
    }

    public SearchAlbumItemAdapter(Context context) {
        this.context = context;
        books = new ArrayList<>();
        // The same loading drawable serves as both placeholder and fallback, and the corner radius
        // is the x12 dimension converted to pixels.
        requestOptions = GlideUtils.createRequestOptions(3)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .transform(new RoundedCorners(context.getResources().getDimensionPixelOffset(R.dimen.x12)));
    }

    @NonNull
    @Override
    public BaseKuwoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInfalter = LayoutInflater.from(parent.getContext());
        AlbumViewHolder holder = new AlbumViewHolder(layoutInfalter.inflate(R.layout.item_search_album, parent, false));
        return holder;
    }

    /**
     * Guards only the empty case, where it returns null instead of throwing; on a non-empty list
     * the position must be in range or List.get throws.
     */
    public BookBean getBook(int position) {
        if (getItemCount() > 0) {
            return books.get(position);
        }
        return null;
    }

    /**
     * Appends rather than replaces, so successive search pages stack in order; a null list is
     * ignored and triggers no refresh.
     */
    public void addBooks(List<BookBean> list) {
        if (list != null) {
            books.addAll(list);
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

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Null only when the list is empty, and in that case the row is left unbound.
        BookBean book = getBook(position);
        if (book == null) {
            return;
        }
        // The cast holds because onCreateViewHolder only creates AlbumViewHolder.
        AlbumViewHolder holder1 = (AlbumViewHolder) holder;
        holder1.name.setText(book.mName);
        // Without a description the row falls back to the name and artist joined by a dash, e.g.
        // name "A" and artist "B" show "A-B".
        if (TextUtils.isEmpty(book.desc)) {
            holder1.desc.setText(book.mName + "-" + book.mArtist);
        } else {
            holder1.desc.setText(book.desc);
        }
        holder1.artist.setText(book.mArtist);
        // The count is wrapped as "共N集", e.g. mCount 20 shows 共20集.
        holder1.count.setText("共" + book.mCount + "集");

        // Each bind starts a new load into the cover view of the reused holder, using the
        // adapter's Context.
        GlideUtils.with(context)
                .load(book.mImgUrl)
                .apply(requestOptions)
                .into(holder1.cover);

    }
}
