/*
 * Declares the search contract: the model runs paged searches for books and for artists through
 * KwTsApi callbacks. The view gets one callback per kind, each with the result status and
 * possibly-null data. The presenter adds nothing to IPagePresenter.
 */
package cn.zenrevik.tingshucar.ui.mvp.contract;

import android.support.annotation.Nullable;

import cn.zenrevik.tingshucar.ui.mvp.presenter.IPagePresenter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;

public interface SearchContract {

    interface IModel {
        void fetchSearchBooks(String word, int pageNum, int pageSize, KwTsApi.OnFetchCallback<SearchBookInfo> listener);

        void fetchSearchArtists(String word, int pageNum, int pageSize,
                                KwTsApi.OnFetchCallback<SearchArtistInfo> listener);
    }

    interface IView {
        /**
         * The data may be null, so the view has to check it before reading it.
         */
        void onArtistFetched(ResultInfo result, @Nullable SearchArtistInfo artistInfo);

        void onBookFetched(ResultInfo result, @Nullable SearchBookInfo bookInfo);
    }

    interface ISearchPresenter<M, V> extends IPagePresenter<M, V> {
    }
}
