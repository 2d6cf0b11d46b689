/*
 * Shows a list of sub-category entries, each row with a title and a circle-cropped cover image
 * loaded through GlideUtils. setData appends entries and builds the shared image options, then
 * RecyclerView asks onCreateViewHolder for rows, which inflates them through inflateHolder, and
 * onBindViewHolder fills each row from the entry at that position. The list starts empty and only
 * setData adds to it, so the cover options already exist by the time any row is bound.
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
import cn.zenrevik.tingshucar.R;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.zenrevik.tskit.open.bean.SubClassifyInfo;

import java.util.ArrayList;
import java.util.List;

public class ClassfyItemsAdapter extends BaseKuwoAdapter{

    /**
     * Used both to inflate rows and as the Glide context for cover loads.
     */
    private Context context;
    private List<SubClassifyInfo> items= new ArrayList<SubClassifyInfo>();
    private KwRequestOptions coverOptions;


    public ClassfyItemsAdapter(Context context) {
        this.context = context;
    }

    public BaseClassfyItemHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.classfy_item, parent, false);
        return new BaseClassfyItemHolder(view);
    }

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    public SubClassifyInfo getInfo(int position ){
        return items.get(position);
    }

    /**
     * Appends rather than replaces, so calling it twice with the same 5 entries gives 10 rows. The
     * cover options are built on the first call only and reused by every later bind.
     */
    public void setData(List<SubClassifyInfo> data){
        items.addAll(data);
        if(coverOptions==null)coverOptions =GlideUtils.createOptions()
                .setFallbackResId(R.drawable.cover_loading)
                .setPlaceholderResId(R.drawable.cover_loading)
                .transform(new CircleCrop());

        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        // The base adapter's bind runs first, before this row's views are filled.
        super.onBindViewHolder(holder,position);
        final BaseClassfyItemHolder viewHolder =(BaseClassfyItemHolder)holder;
        final SubClassifyInfo itemInfo = getInfo(position);
        // A null entry skips the rest of binding, so the row's views keep what they held before.
        if(itemInfo==null){
            return;
        }
        //设置标题和封面
        viewHolder.textView.setText(itemInfo.className);

        // Loading the cover through coverOptions shows the loading drawable while the image is
        // pending and when the URL gives nothing, then crops the result to a circle.
        GlideUtils.with(context).load(itemInfo.classifyImg).apply(coverOptions).into(viewHolder.imageView);
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }

    /**
     * Holds the title text and cover image views looked up once from the inflated classfy_item
     * layout.
     */
    public static class BaseClassfyItemHolder extends BaseKuwoViewHolder{

        private TextView textView;
        private ImageView imageView,coverView;

        public BaseClassfyItemHolder(View rootView) {
            super(rootView);
            coverView = (ImageView) rootView.findViewById(R.id.img_cover);
            imageView = (ImageView) rootView.findViewById(R.id.img);
            textView = (TextView) rootView.findViewById(R.id.text);
        }
    }

}
