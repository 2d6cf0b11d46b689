/*
 * Lists album search results in a single column with dividers, and a tap opens the book detail
 * page. onViewCreated reads the source and the autoPlay flag, builds the adapter and then starts
 * the search, whose pages arrive through showBooks. With autoPlay on, the first non-empty batch
 * fetches the first 50 chapters of its first book and plays from the start. autoPlay is saved with
 * the state, so a recreated fragment that already played does not play again.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SearchAlbumItemAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.playcontrol.PlayHelper;

import java.util.List;

/**
 * Album search results; with auto play on, the first album found starts playing.
 */

public class SearchAlbumResultFragment extends SearchResultSubFragment {
    /**
     * Read from the state bundle, cleared once auto play starts, and saved in onSaveInstanceState.
     */
    private boolean autoPlay;
    private SearchAlbumItemAdapter adapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the bundle is null, sourceType keeps its inherited value and autoPlay stays false.
        Bundle state = resolveArgs(savedInstanceState);

        if (state != null) {
            sourceType = (PlaySourceType) state.getSerializable("key_source");
            autoPlay = state.getBoolean("key_auto_play");
        }

        adapter = new SearchAlbumItemAdapter(getContext());
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // Guards a click that arrives before the adapter field is set.
                if (SearchAlbumResultFragment.this.adapter != null) {
                    BookBean bookBean = SearchAlbumResultFragment.this.adapter.getBook(position);
                    if (bookBean != null) {
                        NovelDetailFragment.open(bookBean, new PlaySourceType(sourceType), false);
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // A span count of 1 makes the grid a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration decoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(decoration);

        // The search starts only after the adapter exists, because showBooks drops results while
        // adapter is null.
        searchByType();
    }

    @Override
    protected int getSearchType() {
        // Type code handed to the shared search logic for this tab.
        return 0;
    }

    @Override
    protected void showBooks(List<BookBean> books, int total) {
        if (adapter != null) {
            adapter.addBooks(books);

            // Plays the first book of the first batch only; later pages do not start another.
            if (autoPlay && books != null && books.size() > 0) {
                // The flag is cleared before the async fetch, so a batch arriving meanwhile does
                // not start a second play.
                autoPlay = false;
                BookBean bookBean = books.get(0);

                // First page of 50 chapters, in index order.
                ChapterListParam fetchParam = new HttpParam.ChapterListBuilder()
                        .setBookId(bookBean.mBookId + "")
                        .setSortByType(ChapterListParam.SORT_TYPE_INDEX)
                        .setPageNum(0)
                        .setPageSize(50)
                        .setOffline(false)
                        .build();

                KwTsApi.fetchChapterList(fetchParam, (result, chapterListInfo) -> playAlbumBook(bookBean, result, chapterListInfo), null);
            }
        }
    }

    /**
     * The result code is ignored; playback starts only when the chapter list reports a total above
     * zero, at chapter index 0 with progress 0.
     */
    private static void playAlbumBook(BookBean bookBean, ResultInfo result, ChapterListInfo chapterListInfo) {
        if (chapterListInfo != null && chapterListInfo.getTotal() > 0) {
            PlayHelper.getInstance().playBook(bookBean, chapterListInfo.getChapterBeans(), 0, 0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("key_source", sourceType);
        // autoPlay is stored as a Boolean, which getBoolean reads back on restore.
        outState.putSerializable("key_auto_play", autoPlay);
    }
}
