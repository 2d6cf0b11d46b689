/*
 * Request parameters for fetching an artist's books: artistId, pn and rn, each stored by a setter
 * and returned unchanged by its getter. Nothing is validated, so unset values stay 0.
 */
package com.zenrevik.tskit.open.param;

public class ArtistBookParam extends HttpParam {
    private int artistId;
    private int pn;
    private int rn;

    public ArtistBookParam() {
    }

    public int getArtistId() {
        return this.artistId;
    }

    public int getPn() {
        return this.pn;
    }

    public int getRn() {
        return this.rn;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public void setRn(int rn) {
        this.rn = rn;
    }
}
