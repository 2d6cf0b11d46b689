/*
 * Lists the downloaded chapters of one book in a selection mode. Each row wraps a DownloadBean
 * with a selected flag and shows a 1-based rank, the chapter name, the artist and a check box.
 * Callers prepare SelectDonwloadItem entries and pass them with setItems. onBindViewHolder reads
 * each flag at bind time, so a changed flag appears only after the next refresh. The nested item
 * and holder share names with those in SelectDownloadAdapter but are separate classes, and this
 * item holds a DownloadBean.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.download.DownloadBean;

import java.util.ArrayList;
import java.util.List;

public class SelectDownloadFinishAdapter extends BaseKuwoAdapter {

    /**
     * Empty until setItems, which replaces it with the caller's list by reference.
     */
    private List<SelectDonwloadItem> items = new ArrayList<>();
    private Context context;

    /**
     * Pairs one downloaded chapter with its selection flag, which defaults to false.
     */
    public static class SelectDonwloadItem {
        private DownloadBean download;
        private boolean selected;

        public DownloadBean getDownload() {
            return download;
        }

        public void setDownload(DownloadBean download) {
            this.download = download;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public static class selectDownloadViewHolder extends BaseKuwoViewHolder {
        private ImageView checkBox;
        private TextView rankText;
        private TextView artistText;
        private TextView nameText;
        private ImageView nowPlayingIcon;

        public selectDownloadViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check);
            nowPlayingIcon = itemView.findViewById(R.id.iv_now_playing_state);
            rankText = itemView.findViewById(R.id.text_rank);
            artistText = itemView.findViewById(R.id.text_artist);
            nameText = itemView.findViewById(R.id.text_name);

            // On vertical devices the name width is fixed to x350 once per holder, and the cast
            // requires the name's parent in that layout to be a RelativeLayout.
            if (DeviceUtils.isVertical()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
                layoutParams.width = itemView.getResources().getDimensionPixelSize(R.dimen.x350);
                nameText.setLayoutParams(layoutParams);
            }
        }
    }

    public SelectDownloadFinishAdapter(Context context) {
        this.context = context;
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context .getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Vertical and horizontal layouts differ but must both contain the ids the holder finds.
        int id = DeviceUtils.isVertical() ? R.layout.downloaddetail_item_vertical : R.layout.downloaddetail_item;
        View view = LayoutInflater.from(context).inflate(id, parent, false);
        return new selectDownloadViewHolder(view);
    }

    /**
     * Must not be null, because getItemCount and getItem call into it directly.
     */
    public void setItems(List<SelectDonwloadItem> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        selectDownloadViewHolder downloadViewHolder = (selectDownloadViewHolder) holder;
        SelectDonwloadItem item = (SelectDonwloadItem) getItem(position);
        DownloadBean download = item.getDownload();
        downloadViewHolder.nameText.setText(download.chapterName);
        // The rank is the row position plus one, so the first row always reads 1 whatever the
        // download's own data says.
        downloadViewHolder.rankText.setText((position + 1) + "");
        downloadViewHolder.artistText.setText(download.artist);
        // The check box is shown on every row, and its selected state carries the item flag.
        downloadViewHolder.checkBox.setVisibility(View.VISIBLE);
        if (item.isSelected()) {
            downloadViewHolder.checkBox.setSelected(true);
        } else {
            downloadViewHolder.checkBox.setSelected(false);
        }

    }
}
