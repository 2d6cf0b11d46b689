/*
 * Presenter that runs keyword searches for books or artists, one page of 10 at a time, and
 * forwards each result to the attached view. Each search passes its own anonymous callback to the
 * model. After detach, new searches do nothing and results from searches already sent are dropped.
 */
package cn.zenrevik.tingshucar.ui.mvp.presenter;

import android.support.annotation.Nullable;

import cn.zenrevik.tingshucar.ui.mvp.contract.SearchContract;
import cn.zenrevik.tingshucar.ui.mvp.model.SearchModel;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;

public class SearchPresenter implements SearchContract.ISearchPresenter<SearchContract.IModel, SearchContract.IView> {
    private SearchContract.IView view;
    private SearchContract.IModel model;

    /**
     * Leaves model and view null, so searches do nothing until attach is called.
     */
    public SearchPresenter() {
    }

    public SearchPresenter(SearchContract.IView view) {
        attach(new SearchModel(), view);
    }

    @Override
    public void attach(SearchContract.IModel model, SearchContract.IView view) {
        this.view = view;
        this.model = model;
    }


    @Override
    public void detach() {
        model = null;
        view = null;
    }

    public void searchBooks(String keyWord, int page) {
        if (model != null) {
            // The view is checked when the result arrives, not when the request is sent, so a
            // result that comes in after detach is dropped.
            model.fetchSearchBooks(keyWord, page, 10,
                    new KwTsApi.OnFetchCallback<SearchBookInfo>() {
                        @Override
                        public void onFetched(ResultInfo resultInfo, @Nullable SearchBookInfo searchBookInfo) {
                            if (view != null) {
                                view.onBookFetched(resultInfo, searchBookInfo);
                            }
                        }
                    });
        }
    }

    public void searchArtists(String keyWord, int page) {
        if (model != null) {
            // Uses the same paging and detach handling as searchBooks, but routes the result to
            // onArtistFetched.
            model.fetchSearchArtists(keyWord, page, 10,
                    new KwTsApi.OnFetchCallback<SearchArtistInfo>() {
                        @Override
                        public void onFetched(ResultInfo resultInfo, @Nullable SearchArtistInfo searchArtistInfo) {
                            if (view != null) {
                                view.onArtistFetched(resultInfo, searchArtistInfo);
                            }
                        }
                    });
        }
    }
}
