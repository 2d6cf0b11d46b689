/*
 * Fetches one page of an artist's books by building an HttpParam from the artist id, the page
 * number (setPn) and the page size (setRn), then handing the caller's callback straight to
 * KwTsApi.fetchArtistBook with null as the third argument.
 */
package cn.zenrevik.tingshucar.ui.mvp.model;

import cn.zenrevik.tingshucar.ui.mvp.contract.FetchArtistBooksContract;

import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;
import com.zenrevik.tskit.open.param.HttpParam;

public class FetchArtistBooksModel implements FetchArtistBooksContract.IModel {

    @Override
    public void fetchArtistBooks(int artistId, int pageNum, int pageSize, KwTsApi.OnFetchCallback<ArtistBookInfo> callback) {
        KwTsApi.fetchArtistBook(new HttpParam.ArtistBookBuilder().setArtistId(artistId).setPn(pageNum).setRn(pageSize).build(), callback, null);
    }
}
