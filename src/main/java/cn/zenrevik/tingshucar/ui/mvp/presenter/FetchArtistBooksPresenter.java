/*
 * Presenter that requests an artist's books one page at a time and passes each result to the
 * attached view. The constructor attaches a new FetchArtistBooksModel, and the presenter registers
 * itself as the model's fetch callback. After detach clears both references, fetchBooks does
 * nothing and late results are dropped.
 */
package cn.zenrevik.tingshucar.ui.mvp.presenter;

import android.support.annotation.Nullable;

import cn.zenrevik.tingshucar.ui.mvp.contract.FetchArtistBooksContract;
import cn.zenrevik.tingshucar.ui.mvp.model.FetchArtistBooksModel;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;

/**
 * Presenter implement
 */

public class FetchArtistBooksPresenter implements FetchArtistBooksContract.IPresenter<FetchArtistBooksContract.IModel, FetchArtistBooksContract.IView>,
        KwTsApi.OnFetchCallback<ArtistBookInfo> {
    private FetchArtistBooksContract.IView view;
    private FetchArtistBooksContract.IModel model;

    public FetchArtistBooksPresenter(FetchArtistBooksContract.IView view) {
        attach(new FetchArtistBooksModel(), view);
    }

    public void fetchBooks(int artistId, int page) {
        if (model != null) {
            // Page size is fixed at 10, which matches the 10 per page that
            // IPagePresenter.hasMorePages assumes.
            model.fetchArtistBooks(artistId, page, 10, this);
        }
    }

    @Override
    public void attach(FetchArtistBooksContract.IModel model, FetchArtistBooksContract.IView view) {
        this.model = model;
        this.view = view;
    }

    @Override
    public void detach() {
        this.model = null;
        this.view = null;
    }

    @Override
    public void onFetched(ResultInfo resultInfo, @Nullable ArtistBookInfo artistBookInfo) {
        if (view != null) {
            view.onBooksFetched(resultInfo, artistBookInfo);
        }
    }
}
