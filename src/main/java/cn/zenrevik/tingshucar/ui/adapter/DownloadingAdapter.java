/*
 * Shows a list of download tasks, each row with a cover, book name, chapter name, a status line, a
 * progress bar and delete and download/pause buttons. Rows are matched by rid: setDownloads
 * installs the whole list, while updateItem, removeByRid and removeBean change one entry in place
 * and notify only the affected positions. On each bind the row is redrawn from the bean's status.
 * Button taps go to the ClickListener as a flag plus the row's rid, so the listener decides what
 * to do with the task.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.download.DownloadBean;

import java.util.ArrayList;
import java.util.List;

public class DownloadingAdapter extends BaseKuwoAdapter {
    private Context context;
    /**
     * Built once in the constructor and shared by every row: a loading cover as placeholder and
     * fallback, with corners rounded by the x6 dimension.
     */
    private KwRequestOptions requestOptions;
    private ClickListener clickListener;
    /**
     * Starts empty, so getItemCount is 0 until setDownloads runs. setDownloads stores the caller's
     * list reference itself, so later removals here also change that list.
     */
    private List<DownloadBean> downloads = new ArrayList<DownloadBean>();
    public DownloadingAdapter(final Context context, ClickListener clickListener){
        this.context = context;
        this.clickListener = clickListener;
        requestOptions = GlideUtils.createOptions()
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .transform(new GlideRoundTransform(context,context.getResources().getDimensionPixelOffset(R.dimen.x6)));
    }
    public BaseKuwoViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
        // The portrait and landscape layouts must both contain every id that DownloadViewHolder
        // looks up.
        if (DeviceUtils.isVertical()) {
            v = LayoutInflater.from(context).inflate(R.layout.downloading_item_vertical, parent, false);
        }else {
            v = LayoutInflater.from(context).inflate(R.layout.downloading_item, parent, false);
        }
        return new DownloadViewHolder(v);
    }

    /**
     * Looks up the row's views once per inflated layout, so binding a recycled row needs no
     * further searches.
     */
    public static  class  DownloadViewHolder extends  BaseKuwoViewHolder {
        private ImageView coverImage;
        private TextView nameText;
        private TextView numText,   sizeText;
        private IconFontTextView deleteButton, downloadButton;
        private ProgressBar progressBar;
        private ImageView vipTipsImage;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_book);
            sizeText = itemView.findViewById(R.id.text_size);
            numText = itemView.findViewById(R.id.text_num);
            coverImage = itemView.findViewById(R.id.img_cover);
            nameText = itemView.findViewById(R.id.text_name);
            downloadButton = itemView.findViewById(R.id.download_book);
            progressBar = itemView.findViewById(R.id.progressbar);
            vipTipsImage =itemView.findViewById(R.id.iv_vipTips);


        }
    }
    public interface ClickListener {
        /**
         * flag 为 0 表示删除，为 1 表示下载或暂停
         */
        void onClick(int flag,long rid);
    }
    /**
     * Removes each entry whose rid matches. notifyItemRemoved(i) animates the removal, then
     * notifyItemRangeChanged(0, size) rebinds every remaining row. For example, removing index 2
     * of 5 leaves 4 rows and refreshes positions 0 to 3.
     */
    public void removeByRid(long rid){
        for (int i =0;i<downloads.size();i++){
            if (downloads.get(i).rid == rid){
                Log.e("kuwolog","notifyItem delete i:"+i+"mRid:"+downloads.get(i).rid);
                downloads.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(0,downloads.size());
            }
        }
    }
    /**
     * Swaps in the new bean object at the position of the matching rid and rebinds only that row.
     * A bean whose rid is not in the list changes nothing.
     */
    public void updateItem(DownloadBean bean){
        for (int i =0;i<downloads.size();i++){
            if (bean.rid == downloads.get(i).rid){
                Log.e("kuwolog","notifyItemi:"+i+"mRid:"+bean.rid);
               downloads.set(i,bean);
                notifyItemChanged(i);
            }
        }

    }
    /**
     * Replaces the data with no per-item diff, so every visible row is rebound.
     */
    public void setDownloads(List<DownloadBean> downloads){
        this.downloads = downloads;
        notifyDataSetChanged();
    }
    @Override
    public Object getItem(int position) {
        return downloads.get(position);
    }
    /**
     * Works like removeByRid, taking the rid from the given bean.
     */
    public void  removeBean(DownloadBean bean){
        for (int i =0;i<downloads.size();i++){
            if (bean.rid == downloads.get(i).rid){
                Log.e("kuwolog","deleteItemi:"+i+"mRid:"+bean.rid);
                downloads.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(0,downloads.size());
            }
        }
    }
    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
         // getItem is declared to return Object, so the entry has to be cast back to DownloadBean.
         final DownloadBean  download = (DownloadBean) getItem(position);
        DownloadViewHolder downloadViewHolder = (DownloadViewHolder) holder;
        downloadViewHolder.nameText.setText(download.bookName);
        GlideUtils.with(context)
                .load(download.imgUrl)
                .apply(requestOptions)
                .into(downloadViewHolder.coverImage);
        downloadViewHolder.numText.setText(download.chapterName);
        // Holders are recycled, and NEEDVIP hides the bar and shows the VIP image. Every bind
        // therefore first restores the bar to visible and the VIP image to hidden before the
        // switch sets state-specific views.
        downloadViewHolder.progressBar.setVisibility(View.VISIBLE);
        downloadViewHolder.vipTipsImage.setVisibility(View.GONE);
        // WAITING, PAUSE, FAILED, DELET and NEEDVIP label the button as download, while PREPARING,
        // DOWNLODING and COMPLETED label it as pause. Paused, failed and cancelled rows use the pause-style
        // drawable.
        switch (download.status) {
            case WAITING:
                downloadViewHolder.sizeText.setText("等待中");
                downloadViewHolder.progressBar.setProgress(0);
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_download));
                break;
            case PREPARING:
                downloadViewHolder.sizeText.setText("等待中。");
                downloadViewHolder.progressBar.setProgress(0);
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_pause));
                break;
            case DOWNLODING:
                // The same progress value drives the label and the bar. For example, a progress of
                // 42 shows "已下载：42%" and sets the bar value to 42.
                downloadViewHolder.sizeText.setText("已下载：" + download.progress + "%");
                downloadViewHolder.progressBar.setProgress(download.progress);
             downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_pause));
                break;
            case COMPLETED:
                downloadViewHolder.sizeText.setText("下载完成");
                // Fills the bar to its own maximum rather than using download.progress, so a
                // finished row always looks full.
                downloadViewHolder.progressBar.setProgress(downloadViewHolder.progressBar.getMax());
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_pause));
                break;
            case FAILED:
                downloadViewHolder.sizeText.setText("下载失败");
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_download));
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_pause_drawable));
                // Failed, paused and cancelled rows keep their last progress value and only switch
                // to the pause-style drawable.
                downloadViewHolder.progressBar.setProgress(download.progress);
                break;
            case PAUSE:
                downloadViewHolder.sizeText.setText("暂停");
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_pause_drawable));
                downloadViewHolder.progressBar.setProgress(download.progress);
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_download));
                break;
            case DELET:
                downloadViewHolder.sizeText.setText("取消下载");
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_download));
                downloadViewHolder.progressBar.setProgress(download.progress);
                downloadViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_pause_drawable));
                break;
            case NEEDVIP:
                 downloadViewHolder.sizeText.setText("请购买会员后下载");
                downloadViewHolder.downloadButton.setText(context.getResources().getString(R.string.list_download));
                // The NEEDVIP case sets no progress value because the bar is hidden and the VIP
                // tip image takes its place.
                downloadViewHolder.progressBar.setVisibility(View.GONE);
                 downloadViewHolder.vipTipsImage.setVisibility(View.VISIBLE);
        }
        // Listeners are reassigned on every bind and capture this bind's bean, so a recycled
        // holder reports the rid of the bean it now shows. clickListener is called with no null
        // check and must be provided.
        downloadViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(0,download.rid);

            }
        });
        downloadViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(1,download.rid);
            }
        });

    }

    /**
     * View creation is delegated to createItemHolder, which picks the layout by orientation.
     */
    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }
}
