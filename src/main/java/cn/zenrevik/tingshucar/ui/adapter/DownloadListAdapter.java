/*
 * Lists a book's chapters for picking downloads; each row has a tick image, the chapter name, a
 * size text and a price marker. Chapters are copied into the adapter's own list at construction
 * and add appends more, while the selection is a list the caller owns and passes in through
 * setSelectedChapters. Each bind checks three things in turn: whether the downloader already has
 * the chapter, whether the chapter is in the selection, and the chapter's download icon type,
 * which shows or hides the price marker. The size text is parsed from the chapter's sourceInfo
 * each time a row is bound.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.bean.NetResource;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseKuwoAdapter {

    private Context context;
    private List<ChapterBean> chapters = new ArrayList<>();
    /**
     * Compared with chapters by List.contains, so a match depends on how ChapterBean defines
     * equality.
     */
    private List<ChapterBean> selectedChapters = new ArrayList<>();
    private ChargeInfo chargeInfo;
    private List<String>  extraIds;


    /**
     * @param chapters 章节数组
     * @param chargeInfo 收费信息
     */
    public DownloadListAdapter(Context context, List<ChapterBean> chapters, ChargeInfo chargeInfo, List<String> chapterSize) {
        // Copies the given chapters into the adapter's own list, so later changes to the caller's
        // list do not alter the rows. add is the way to extend it.
        this.context = context;
        this.chapters.clear();
        this.chapters.addAll(chapters);
        this.extraIds = chapterSize;
        this.chargeInfo = chargeInfo;
    }

    public MusicViewHolder inflateHolder(ViewGroup parent, int viewType) {
        int resId = R.layout.item_download;
        View view = View.inflate(context,resId, null);
        return new MusicViewHolder(view);
    }

    @Override
    public Object getItem(int position) {
        return getChapter(position);
    }

    public ChapterBean getChapter(int position) {
        ChapterBean chapter = chapters.get(position);
        return chapter;
    }

    /**
     * Stores the caller's list reference and rebinds every row. Later edits to that list show only
     * after another call or a refresh.
     */
    public void setSelectedChapters(List<ChapterBean> selectedChapters) {
        this.selectedChapters = selectedChapters;
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored. New chapters go after the existing ones, and the whole list is
     * rebound.
     */
    public void add(List<ChapterBean> chapters) {
        if (chapters == null) {
            return;
        }
        this.chapters.addAll(chapters);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }


    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MusicViewHolder viewHolder = (MusicViewHolder) holder;
        // The first row gets no top padding, and later rows get x28 above and below. Between two
        // rows the gap is then twice x28, while the first row sits flush with the top.
        if (position == 0) {
            viewHolder.contentView.setPadding(0,0,0,context.getResources().getDimensionPixelOffset(R.dimen.x28));
        }else{
            viewHolder.contentView.setPadding(0,
                    context.getResources().getDimensionPixelOffset(R.dimen.x28),0,
                    context.getResources().getDimensionPixelOffset(R.dimen.x28));
        }
        ChapterBean chapter = getChapter(position);
        // A chapter the downloader already holds gets the done image even if it is also in the
        // selection, so the downloaded state wins.
        if (KwTsApi.getTsDownloader().getDownload(chapter.mRid) != null) {
            viewHolder.checkBox.setImageResource(R.drawable.select_download_layerlist_alr);
        } else {
            if (selectedChapters.contains(chapter)) {
                viewHolder.checkBox.setImageResource(R.drawable.select_download_layerlist_sel);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.select_download_layerlist_nol);
            }
        }
        viewHolder.nameView.setText(chapter.mName);
        // 设置章节大小
        NetResource netResource = NetResource.parseLowerNetResource(chapter.sourceInfo);
        if (netResource != null && netResource.getSize() != null) {
            viewHolder.sizeView.setText(netResource.getSize());
        } else {
            viewHolder.sizeView.setText("");
        }
        // The tick image does not take clicks itself; the selection changes only through
        // setSelectedChapters.
        viewHolder.checkBox.setClickable(false);

        ChapterBean.DownIconType iconType = (chapter == null ? null : chapter.getDownIcon());
        // Only the NORMAL icon type hides the marker, and any other type, including null, shows
        // it. INVISIBLE keeps the marker's space, so the row layout stays the same.
        if (ChapterBean.DownIconType.NORMAL == iconType) {
            viewHolder.priceView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.priceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    /**
     * Caches the row's content container, tick image, name, size and price views from
     * item_download.
     */
    public static class MusicViewHolder extends BaseKuwoViewHolder {
        private ImageView checkBox;
        private TextView nameView;
        private TextView sizeView;
        private View contentView;
        private TextView priceView;

        public MusicViewHolder(View rootView) {
            super(rootView);
            contentView = rootView.findViewById(R.id.linear_content);
            checkBox = (ImageView) rootView.findViewById(R.id.checkbox);
            nameView = (TextView) rootView.findViewById(R.id.tv_song_name);
            sizeView = (TextView) rootView.findViewById(R.id.tv_size);
            priceView = (TextView) rootView.findViewById(R.id.prices);
        }

    }
}
