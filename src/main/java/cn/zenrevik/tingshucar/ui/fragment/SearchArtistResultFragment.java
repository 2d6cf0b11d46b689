/*
 * Lists artist search results in a single column with dividers, and a tap opens the artist detail
 * page. With autoPlay on, each batch of artists starts a chain that asks each artist for books in
 * turn, one request at a time, and moves to the next artist while none are found. The first artist
 * with books gets its first book's first 50 chapters fetched and played from the start, which
 * clears autoPlay and ends the chain. autoPlay and the source are saved with the state.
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
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SearchArtistItemAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ArtistBean;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.playcontrol.PlayHelper;

import java.util.List;

/**
 * Artist search results; with auto play on, the first book of the first artist
 * that has books starts playing.
 */

public class SearchArtistResultFragment extends SearchResultSubFragment {
    private boolean autoPlay;
    private SearchArtistItemAdapter adapter;
    /**
     * Chapter page size used when fetching the chapters of the book that auto play starts.
     */
    private int pageSize = 50;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the bundle is null, sourceType keeps its inherited value and autoPlay stays false.
        Bundle state = resolveArgs(savedInstanceState);

        if (state != null) {
            sourceType = (PlaySourceType) state.getSerializable("key_source");
            autoPlay = state.getBoolean("key_auto_play");
        }

        adapter = new SearchArtistItemAdapter(getContext());
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The outer field is named explicitly because the callback's adapter parameter
                // shadows it.
                ArtistBean artistBean = SearchArtistResultFragment.this.adapter.getArtist(position);
                if (artistBean != null) {
                    JumpUtils.openArtistDetail(artistBean, new PlaySourceType(sourceType));
                }
            }
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration decoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(decoration);

        // The search starts only after the adapter exists, because showArtists drops results while
        // it is null.
        searchByType();
    }

    @Override
    protected int getSearchType() {
        // Type code handed to the shared search logic for this tab.
        return 1;
    }

    @Override
    protected void showArtists(List<ArtistBean> artists, int total) {
        if (adapter != null) {
            adapter.addArtists(artists);
            if (autoPlay && artists != null && artists.size() > 0) {
                // The chain starts at the first artist of this batch, not of all results so far.
                fetchArtistBooks(artists, 0);
            }
        }
    }

    /**
     * A pos past the end stops the chain without playing. Each artist is asked for books with pn 0
     * and rn 10.
     */
    private void fetchArtistBooks(List<ArtistBean> artists, int pos) {
        if (pos < artists.size()) {
            ArtistBean artistBean = artists.get(pos);

            KwTsApi.fetchArtistBook(new HttpParam.ArtistBookBuilder().setArtistId(artistBean.id).setPn(0).setRn(10).build()
                    , (result, artistBookInfo) -> onArtistBooksFetched(pos, artists, result, artistBookInfo), null);
        }
    }

    /**
     * Walks forward only while autoPlay is still set, and the result code is not checked. For
     * example, with artists A and B, where A reports total 0 and B returns three books, pos 0
     * moves on to pos 1, and B's first book is fetched and played.
     */
    private void onArtistBooksFetched(int pos, List<ArtistBean> artists, ResultInfo result, ArtistBookInfo artistBookInfo) {
        if (artistBookInfo != null && artistBookInfo.getTotal() > 0) {
            List<BookBean> bookBeans = artistBookInfo.getBookBeans();
            if (autoPlay && bookBeans != null && bookBeans.size() > 0) {
                // Played once; later pages of artists do not start another.
                autoPlay = false;
                BookBean bookBean = bookBeans.get(0);
                ChapterListParam fetchParam = new HttpParam.ChapterListBuilder()
                        .setBookId(bookBean.mBookId + "")
                        .setSortByType(ChapterListParam.SORT_TYPE_INDEX)
                        .setPageNum(0).setPageSize(pageSize).setOffline(false)
                        .build();

                KwTsApi.fetchChapterList(fetchParam, (tempResult, tempChapterListInfo) -> playArtistBook(bookBean, tempResult, tempChapterListInfo), null);
            } else if (autoPlay) {
                // A positive total with a null or empty list also counts as no books, so the next
                // artist is tried.
                fetchArtistBooks(artists, pos + 1);
            }
        } else if (autoPlay) {
            fetchArtistBooks(artists, pos + 1);
        }
    }

    /**
     * The result code is ignored; playback starts only when the total is above zero, at chapter
     * index 0 with progress 0.
     */
    private static void playArtistBook(BookBean bookBean, ResultInfo result, ChapterListInfo chapterListInfo) {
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
