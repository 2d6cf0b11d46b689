/*
 * Base for one paged search list, showing either books (albums) or artists. A subclass chooses the
 * list with getSearchType (0 for books, 1 for artists) and receives each page through showBooks or
 * showArtists. onViewCreated creates a SearchPresenter, reads the keyword and source, and adds a
 * scroll listener that asks for the next page while IPagePresenter.hasMorePages(page, total)
 * allows it. The presenter answers through onBookFetched and onArtistFetched, which advance page
 * only when a page arrives with items. onDestroyView detaches the presenter and clears it, so any
 * later search call sends no request.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;
import cn.zenrevik.tingshucar.ui.mvp.contract.SearchContract;
import cn.zenrevik.tingshucar.ui.mvp.presenter.IPagePresenter;
import cn.zenrevik.tingshucar.ui.mvp.presenter.SearchPresenter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.bean.ArtistBean;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;

import java.util.List;

/**
 * 搜索结果专辑或主播列表。
 */
public class SearchResultSubFragment extends BaseOnlineFragment implements SearchContract.IView {

    protected SearchPresenter presenter;
    
    protected RecyclerView recyclerView;
    protected String keyword;
    /**
     * Count of pages loaded so far, which is also the page index requested next. It starts at 0
     * and goes up by one for each page with items, so page 0 means no data has been shown yet.
     */
    protected int page = 0;
    /**
     * Total from the latest response; hasMorePages compares it with page.
     */
    private int total;

    public SearchResultSubFragment() {
        setContentLayoutRes(R.layout.layout_content);
    }


    @Override
    public void onScreenClick() {
        // A tap on the screen repeats the search for the current page, for example after a load
        // error.
        searchByType();
    }
    
    protected void showBooks(List<BookBean> list, int page) {
        
    }
    
    protected void showArtists(List<ArtistBean> list, int page) {
        
    }
    
    protected int getSearchType() {
        // A subclass must override this; calling it unchanged throws.
        throw new IllegalArgumentException("No set search type");
    }
    
    protected void searchByType() {
        int type = getSearchType();
        // Any type other than 0 or 1 sends no request.
        switch (type) {
            case 0 : {
                searchAlbums();
                break;
            }
            case 1 : {
                searchArtists();
                break;
            }
            default:
                break;
        }
    }

    protected void searchAlbums() {
        // presenter is null after onDestroyView, so no request is sent and the loading state is
        // not shown.
        if (presenter != null) {
            showLoading();
            presenter.searchBooks(keyword, page);
        }
    }
    
    protected void searchArtists() {
        if (presenter != null) {
            showLoading();
            presenter.searchArtists(keyword, page);
        }
    }
    
    /**
     * Success means code 1000 with a non-null list. On page 0, an empty list reports 1002. A
     * failure reports result.code, or 9999 when result is null. Empty or failed later pages only
     * hide the loading state and leave the shown list as is.
     */
    @Override
    public void onArtistFetched(ResultInfo result, @Nullable SearchArtistInfo info) {
        List<ArtistBean> artistList = null;
        if (info != null) {
            artistList = info.getArtists();
            total = info.getTotal();
        }
        int resCode = 9999;
        boolean error = true;
        if (result != null && result.code == 1000 && artistList != null) {
            if (!artistList.isEmpty()) {
                // page goes up before showArtists, so the first page reaches the subclass as page
                // 1.
                page ++;
                hideState();
                showArtists(artistList, page);
                error = false;
            } else if (page == 0){
                resCode = 1002;
            } else {
                hideLoading();
                return;
            }
        } else if (page == 0){
            if (result != null) {
                resCode = result.code;
            }
        } else {
            hideLoading();
            return;
        }
        
        if (error) {
            handleLoadError(resCode);
        }
    }
    
    /**
     * Follows the same outcomes as onArtistFetched, except that a response with items calls
     * hideLoading rather than hideState. For example, with page 2 and code 1000 but an empty list,
     * loading is hidden, page stays 2 and no error is reported.
     */
    @Override
    public void onBookFetched(ResultInfo result, @Nullable SearchBookInfo info) {
        List<BookBean> bookList = null;
        if (info != null) {
            bookList = info.getBooks();
            total = info.getTotal();
        }
        int resCode = 9999;
        boolean error = true;
        if (result != null && result.code == 1000 && bookList != null) {
            // Loading is hidden for every successful response, including an empty one.
            hideLoading();
            if (!bookList.isEmpty()) {
                page ++;
                showBooks(bookList, page);
                error = false;
            } else if (page == 0){
                resCode = 1002;
            } else {
                return;
            }
        } else if (page == 0){
            if (result != null) {
                resCode = result.code;
            }
        } else {
            hideLoading();
            return;
        }
        
        if (error) {
            handleLoadError(resCode);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Detaches the presenter before dropping it, so it has no view to call back into.
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("key_key", keyword);
        // sourceType is a base-class field filled from the arguments in onViewCreated.
        outState.putSerializable("key_source", sourceType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new SearchPresenter(this);
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            // A missing keyword becomes the empty string rather than null.
            keyword = args.getString("key_key", "");
            sourceType = (PlaySourceType) args.getSerializable("key_source");
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        recyclerView.addOnScrollListener(new OnRecyclerViewScrollListener(null) {
            @Override
            protected void onLoadMore() {
                // A scroll to the end requests the next page only while more pages remain.
                if (IPagePresenter.hasMorePages(page, total)) {
                    searchByType();
                }
            }
        });
    }
}
