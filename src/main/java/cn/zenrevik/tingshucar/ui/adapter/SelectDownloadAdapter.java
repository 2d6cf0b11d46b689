/*
 * Lists downloaded books in a selection mode. Each row wraps a DirBean with a selected flag and
 * shows its name, cover, program count and size, with the check box shown and the delete button
 * hidden. Callers build the SelectDonwloadItem list and hand it over with setItems. Selection is
 * read from those items at bind time, so a toggled flag shows only after a refresh. Both the row
 * layout and one margin depend on DeviceUtils.isVertical.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class SelectDownloadAdapter extends BaseKuwoAdapter {

    /**
     * Starts empty so getItemCount works before setItems; setItems swaps in the caller's list by
     * reference.
     */
    private List<SelectDonwloadItem> items = new ArrayList<>();
    private KwRequestOptions requestOptions;
    private Context context;

    /**
     * Pairs one downloaded directory with its selection flag, which defaults to false.
     */
    public static class SelectDonwloadItem {
        private DirBean dir;
        private boolean selected;

        public DirBean getDir() {
            return dir;
        }

        public void setDir(DirBean dir) {
            this.dir = dir;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public static class selectDownloadViewHolder extends BaseKuwoAdapter.BaseKuwoViewHolder {
        private IconFontTextView deleteButton;
        private TextView sizeText;
        private TextView numText;
        private ImageView coverImage;
        private TextView nameText;
        private ImageView checkBox;

        public selectDownloadViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_book);
            sizeText = itemView.findViewById(R.id.text_size);
            numText = itemView.findViewById(R.id.text_num);
            coverImage = itemView.findViewById(R.id.img_cover);
            nameText = itemView.findViewById(R.id.text_name);
            checkBox = itemView.findViewById(R.id.check);

            // Runs once per holder, not per bind, and the cast requires the size text's parent in
            // the vertical layout to be a RelativeLayout.
            if (DeviceUtils.isVertical()) {
                // 竖屏修改右边距
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sizeText.getLayoutParams();
                layoutParams.rightMargin = itemView.getResources().getDimensionPixelSize(R.dimen.x10);
                sizeText.setLayoutParams(layoutParams);
            }
        }
    }

    public SelectDownloadAdapter(Context context) {
        this.context = context;
        // Rounded corners come from GlideRoundTransform with the x6 dimension as radius, and the
        // loading drawable serves as both fallback and placeholder.
        requestOptions = GlideUtils.createRequestOptions()
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .transform(new GlideRoundTransform(context, context.getResources().getDimensionPixelOffset(R.dimen.x6)));
    }

    /**
     * Builds a size label in megabytes with at most two decimals. When dirId is 0, it sums
     * totalLen over every download of the book, a query repeated on each bind. For example,
     * 1048576 and 524288 bytes sum to 1572864 and show as 1.5M.
     */
    private String formatSize(DirBean dir) {
        long size;
        if (dir.dirId == 0) {
            size = 0;
            for (DownloadBean it : KwTsApi.getTsDownloader().getBookDownloads(dir.mBookId)) {
                size += it.totalLen;
            }
        } else {
            size = dir.dirId;
        }
        double d = (double) size;
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(d / 1024 / 1024) + "M";
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context .getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Vertical and horizontal rows use different layouts, and both must contain every id the
        // holder looks up.
        int id = DeviceUtils.isVertical() ? R.layout.downloadfinish_item_vertical : R.layout.downloadfinish_item;
        View view = LayoutInflater.from(context).inflate(id, parent, false);
        return new selectDownloadViewHolder(view);
    }

    /**
     * Keeps the caller's list rather than a copy, and the list must not be null because
     * getItemCount calls size on it.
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
        selectDownloadViewHolder uholder = (selectDownloadViewHolder) holder;
        SelectDonwloadItem item = (SelectDonwloadItem) getItem(position);
        DirBean dirBean = item.getDir();
        uholder.nameText.setText(dirBean.mName);
        GlideUtils.with(context)
                .load(dirBean.mImgUrl)
                .apply(requestOptions)
                .into(uholder.coverImage);
        // dirIndex is shown as the program count, e.g. 12 shows 12个节目.
        uholder.numText.setText(dirBean.dirIndex + "个节目");
        uholder.sizeText.setText(formatSize(dirBean));
        // Every row shows the check box. The delete button is hidden with INVISIBLE, so it still
        // takes up its space in the layout.
        uholder.checkBox.setVisibility(View.VISIBLE);
        uholder.deleteButton.setVisibility(View.INVISIBLE);

        // The check box is an ImageView, so its checked look is carried by View.setSelected
        // following the item's flag.
        if (item.isSelected()) {
            uholder.checkBox.setSelected(true);
        } else {
            uholder.checkBox.setSelected(false);
        }

    }
}
