/*
 * A page of artist search results with the total count; the artist list starts as null.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

public class SearchArtistInfo extends ExtraBean {

    private int total;
    private List<ArtistBean> artists = null;

    public List<ArtistBean> getArtists() {
        return artists;
    }

    public int getTotal() {
        return total;
    }

    public void setArtists(List<ArtistBean> artists) {
        this.artists = artists;
    }

    public void setTotal(int total) {
        this.total = total;
    }
    
}
