/*
 * Runs book and artist searches through KwTsApi. Both build the same SearchedWord param from page
 * number, page size and the search word, and differ only in the type string and in which API call
 * receives the param. Results go straight to the caller's listener.
 */
package cn.zenrevik.tingshucar.ui.mvp.model;

import cn.zenrevik.tingshucar.ui.mvp.contract.SearchContract;

import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;
import com.zenrevik.tskit.open.param.HttpParam;

public class SearchModel implements SearchContract.IModel {

    @Override
    public void fetchSearchBooks(String searchWord, int pageNum, int pageSize, KwTsApi.OnFetchCallback<SearchBookInfo> listener) {
        // The "album" type pairs with the book search, and the artist search uses "artist".
        KwTsApi.fetchSearchedWordForBook(new HttpParam.SearchedWordBuilder().setPageNum(pageNum).setPageSize(pageSize).setWord(searchWord).setType("album").build(), listener, null);
    }

    @Override
    public void fetchSearchArtists(String searchWord, int pageNum, int pageSize, KwTsApi.OnFetchCallback<SearchArtistInfo> listener) {
        KwTsApi.fetchSearchedWordForArtist(new HttpParam.SearchedWordBuilder().setPageNum(pageNum).setPageSize(pageSize).setWord(searchWord).setType("artist").build(), listener, null);

    }
}
