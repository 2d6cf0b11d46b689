/*
 * Shows artist search results as a list that only grows. addArtists appends pages of ArtistBean,
 * onCreateViewHolder inflates the artist row layout, and onBindViewHolder sets the name, a
 * description and a circle-cropped avatar. The request options are built once in the constructor
 * and shared across all binds.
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

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.zenrevik.tskit.open.bean.ArtistBean;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistItemAdapter extends BaseKuwoAdapter {
    private Context context;
    /**
     * Starts empty and is only appended to by addArtists.
     */
    private List<ArtistBean> artists;
    private KwRequestOptions requestOptions;

    public static class ArtistViewHolder extends BaseKuwoViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView desc;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            name = itemView.findViewById(R.id.tv_name);
            desc = itemView.findViewById(R.id.tv_desc);
        }
    }

    public SearchArtistItemAdapter(Context context) {
        this.context = context;
        this.artists = new ArrayList<>();
        // Uses the no-argument options factory. The circle default drawable is both placeholder
        // and fallback, and CircleCrop makes every avatar round.
        requestOptions = GlideUtils.createRequestOptions()
                .setPlaceholderResId(R.drawable.circle_def_cover)
                .setFallbackResId(R.drawable.circle_def_cover)
                .transform(new CircleCrop());

    }

    @NonNull
    @Override
    public BaseKuwoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInfalter = LayoutInflater.from(parent.getContext());
        ArtistViewHolder holder = new ArtistViewHolder(layoutInfalter.inflate(R.layout.item_search_artist, parent, false));
        return holder;
    }

    /**
     * Returns null only when the list is empty; on a non-empty list the position must be in range
     * or List.get throws.
     */
    public ArtistBean getArtist(int position) {
        if (getItemCount() > 0) {
            return artists.get(position);
        }
        return null;
    }

    /**
     * Null input is ignored with no refresh; otherwise the new artists go after the existing ones.
     */
    public void addArtists(List<ArtistBean> list) {
        if (list != null) {
            artists.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        return getArtist(position);
    }

    @Override
    public int getItemCount() {
        return artists == null ? 0 : artists.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Null here means the list is empty, so the row is left unbound.
        ArtistBean artist = getArtist(position);
        if (artist == null) {
            return;
        }
        // The cast holds because this adapter only creates ArtistViewHolder.
        ArtistViewHolder holder1 = (ArtistViewHolder) holder;
        holder1.name.setText(artist.name);
        // Without a description the name appears twice, once in the name view and once in the
        // description view.
        if (TextUtils.isEmpty(artist.desc)) {
            holder1.desc.setText(artist.name);
        } else {
            holder1.desc.setText(artist.desc);
        }
        // Each bind starts a fresh load of coverImg into the reused ImageView.
        GlideUtils.with(context)
                .load(artist.coverImg)
                .apply(requestOptions)
                .into(holder1.cover);
    }
}
