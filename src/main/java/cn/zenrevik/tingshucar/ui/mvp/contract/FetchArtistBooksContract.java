/*
 * Groups the interfaces for paging an artist's books: the model fetches one page asynchronously
 * through a KwTsApi callback, the view receives the result status with the data, and the presenter
 * adds nothing to IPagePresenter.
 */
package cn.zenrevik.tingshucar.ui.mvp.contract;

import cn.zenrevik.tingshucar.ui.mvp.presenter.IPagePresenter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;

public interface FetchArtistBooksContract {

    interface IModel {
        void fetchArtistBooks(int artistId, int pageNum, int pageSize,
                              KwTsApi.OnFetchCallback<ArtistBookInfo> callback);
    }

    interface IView {
        void onBooksFetched(ResultInfo result, ArtistBookInfo bookInfo);
    }

    interface IPresenter<M, V> extends IPagePresenter<M, V> {
    }

}
