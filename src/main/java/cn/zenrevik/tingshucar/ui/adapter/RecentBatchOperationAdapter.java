/*
 * Reuses the book-list rows for batch editing of recently played books; each row wraps a
 * RecentBean with a selected flag. The adapter's own list of wrappers drives counting, lookup and
 * binding. Each bind lets the base class bind first, then shows the checkbox, fills in name,
 * chapter, listened percentage and play position, loads the cover and copies the selected flag
 * onto the checkbox.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.utils.KwDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量操作adpter
 */
public class RecentBatchOperationAdapter extends BookListAdapter {
    private Context context;

    private KwRequestOptions coverOptions;

    public RecentBatchOperationAdapter(Context context, int hasLabel) {
        super(context, hasLabel);
        this.context = context;

        // Separate cover options with a loading placeholder, an error image and x12 rounded
        // corners, used for every cover this adapter loads.
        coverOptions = GlideUtils.getRequestOptions()
                .placeholder(R.drawable.lyric_cover_loading)
                .error(R.drawable.lyric_cover_loading)
                .transform(new GlideRoundTransform(context, context.getResources().getDimensionPixelOffset(R.dimen.x12)));
    }

    /**
     * Pairs one recent entry with whether it is picked in batch mode; the flag is kept here, not
     * in RecentBean.
     */
    public static class BatchOperateListItem {
        private RecentBean recentBean;
        private boolean selected;

        public RecentBean getRecentBean() {
            return recentBean;
        }

        public void setRecentBean(RecentBean recentBean) {
            this.recentBean = recentBean;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    private List<BatchOperateListItem> batchItems = new ArrayList<>();

    public BatchOperateListItem getBatchItem(int position) {
        return batchItems.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBatchItem(position);
    }

    /**
     * Replaces the list reference and redraws everything; changes to a wrapper's selected flag
     * show after the next refresh.
     */
    public void setBatchItems(List<BatchOperateListItem> items) {
        this.batchItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return batchItems.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        BookViewHolder bookViewHolder = (BookViewHolder) holder;
        bookViewHolder.checkBox.setVisibility(View.VISIBLE);
        BatchOperateListItem item = getBatchItem(position);
        RecentBean recentBean = item.getRecentBean();
        bookViewHolder.chapterText.setText(recentBean.mChapterTitle);
        bookViewHolder.nameText.setText(recentBean.mName);
        // The delete button carries its RecentBean as a tag, so the shared click listener can tell
        // which entry was tapped.
        bookViewHolder.deleteButton.setTag(recentBean);
        bookViewHolder.deleteButton.setOnClickListener(deleteClickListener);

        // Cast before dividing so the division is not integer division. Example: 30000 / 120000 *
        // 100 = 25.00. A duration of 0 shows 0.
        float percent = recentBean.mDuration == 0 ? 0 : (float) recentBean.mProgress / recentBean.mDuration * 100;

        // The percentage is printed with two decimals, so 25.0 shows as 25.00 followed by a
        // percent sign.
        bookViewHolder.percentText.setText("已收听：" + (String.format("%.2f", percent)) + "%");

        bookViewHolder.timeText.setText("播放至：" + new KwDate().formatDuration(recentBean.mProgress));

        GlideUtils.with(context)
                .load(recentBean.mImgUrl)
                .apply(coverOptions)
                .into(bookViewHolder.icon);

        // The flag is set both ways because holders are reused, and a reused row would otherwise
        // keep the previous row's selection.
        if (item.isSelected()) {
            bookViewHolder.checkBox.setSelected(true);
        } else {
            bookViewHolder.checkBox.setSelected(false);
        }
    }
}
