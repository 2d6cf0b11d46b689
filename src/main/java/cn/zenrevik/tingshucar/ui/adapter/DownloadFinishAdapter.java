/*
 * Shows finished downloads grouped by book. Each DirBean row gives the book name, a rounded cover,
 * the dirIndex value with a programme-count label, a size in megabytes and a delete control.
 * Tapping delete only reports the book id to the ClickListener given at construction, and the
 * caller can then call removeBook to drop the row. setData swaps in the caller's list, and a bind
 * may query KwTsApi's downloader when formatSize has to sum chapter lengths.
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
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.open.KwTsApi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadFinishAdapter extends BaseKuwoAdapter {

    private Context context;
    private List<DirBean> dirs = new ArrayList<>();
    private KwRequestOptions coverOptions;
    /**
     * Receives delete taps from every row; it is not checked for null before use.
     */
    private ClickListener clickListener;

    public DownloadFinishAdapter(Context context, ClickListener listener) {
        this.context = context;
        this.clickListener = listener;
        // Built once and shared by every bind. It uses the loading drawable as placeholder and
        // fallback, and rounds the corners by the x6 dimension in pixels.
        coverOptions = GlideUtils.createOptions()
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .transform(new GlideRoundTransform(context, context.getResources().getDimensionPixelOffset(R.dimen.x6)));
    }

    /**
     * Starts from dirId. When that is 0, it sums totalLen over every download the downloader holds
     * for the book. The total is then divided by 1048576 and printed with at most two decimals
     * plus "M": 1,572,864 gives "1.5M" and 3,145,728 gives "3M".
     */
    private String formatSize(DirBean dirBean) {
        long dirSize =  dirBean.dirId;
        if(dirSize == 0){
            List<DownloadBean> downloadBeans = KwTsApi.getTsDownloader().getBookDownloads(dirBean.mBookId);
            for(DownloadBean chapterBean : downloadBeans){
                dirSize += chapterBean.totalLen;
            }
        }

        double size = (double) dirSize;
        size = size / (1024L * 1024L);
        DecimalFormat df = new DecimalFormat("#.##");
        String result = df.format(size);
        result += "M";
        return result;
    }

    public BaseKuwoViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId =  DeviceUtils.isVertical()? R.layout.downloadfinish_item_vertical: R.layout.downloadfinish_item;
        View view = LayoutInflater.from(context).inflate(resId, parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Checks each entry's mBookId, removes any match and rebinds the whole list. An id that is not
     * present leaves the rows unchanged.
     */
    public void removeBook(long bookId) {
        //移除id为bookId的书籍, 更新界面
        for(int i = 0; i < dirs.size(); i++){
            DirBean dirBean = dirs.get(i);
            if(dirBean.mBookId == bookId){
                dirs.remove(i);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Gets the mBookId of the row whose delete control was tapped.
     */
    public interface ClickListener {
        void onClick(long bookId);
    }

    /**
     * Keeps the caller's list reference instead of copying it; removeBook later removes from that
     * same list.
     */
    public void setData(List<DirBean> dataInfo) {
        this.dirs = dataInfo;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return dirs.get(position);
    }

    @Override
    public int getItemCount() {
        return dirs.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final DirBean itemInfo = (DirBean) getItem(position);
        DownloadViewHolder viewHolder = (DownloadViewHolder) holder;

        viewHolder.nameView.setText(itemInfo.mName);
        GlideUtils.with(this.context).load(itemInfo.mImgUrl).apply(coverOptions).into(viewHolder.coverView);
        viewHolder.numView.setText(itemInfo.dirIndex + "个节目");
        // This may query the downloader on every bind when the stored value is 0.
        viewHolder.sizeView.setText(formatSize(itemInfo));

        // The listener is set again on each bind and captures the final itemInfo, so a recycled
        // holder reports the book it shows now.
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(itemInfo.mBookId);
            }
        });
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }


    /**
     * Caches the row's text, cover and delete views from whichever layout inflateHolder picked.
     */
    public static class DownloadViewHolder extends BaseKuwoViewHolder {
        private TextView nameView;
        private TextView numView;
        private TextView sizeView;
        private ImageView coverView;
        private IconFontTextView deleteView;

        public DownloadViewHolder(View rootView) {
            super(rootView);
            deleteView = (IconFontTextView) rootView.findViewById(R.id.delete_book);
            sizeView = (TextView) rootView.findViewById(R.id.text_size);
            numView = (TextView) rootView.findViewById(R.id.text_num);
            coverView = (ImageView) rootView.findViewById(R.id.img_cover);
            nameView = (TextView) rootView.findViewById(R.id.text_name);
        }

    }
}
