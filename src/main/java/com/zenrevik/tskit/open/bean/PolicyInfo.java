/*
 * Holds a pricing policy response: a result string, a timestamp and a list of albums. Each album
 * carries its id, rights flag, name, an untyped song list and its payment rules, and each rule
 * holds a product id, policy code and price.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

public class PolicyInfo {

    /**
     * albums : [{"albumid":164324601,"albumright":0,"albumPayRules":[{"pid":10000053179,"policy":1,"price":300}]}]
     * result : succ
     */

    private String result;
    private long timestamp;
    private List<AlbumsBean> albums;

    public List<AlbumsBean> getAlbums() {
        return albums;
    }

    public String getResult() {
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAlbums(List<AlbumsBean> albums) {
        this.albums = albums;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * One album entry; in the sample, albumid 164324601 fits in the int field.
     */
    public static class AlbumsBean {
        /**
         * albumid : 164324601
         * albumright : 0
         * albumPayRules : [{"pid":10000053179,"policy":1,"price":300}]
         */

        private int albumid;
        private int albumright;
        private String name;
        /**
         * The element type is left open, so callers must cast each element themselves.
         */
        private List<?> songList;
        private List<AlbumPayRulesBean> albumPayRules;

        public List<AlbumPayRulesBean> getAlbumPayRules() {
            return albumPayRules;
        }

        public int getAlbumid() {
            return albumid;
        }

        public int getAlbumright() {
            return albumright;
        }

        public String getName() {
            return name;
        }

        public List<?> getSongList() {
            return songList;
        }

        public void setAlbumPayRules(List<AlbumPayRulesBean> albumPayRules) {
            this.albumPayRules = albumPayRules;
        }

        public void setAlbumid(int albumid) {
            this.albumid = albumid;
        }

        public void setAlbumright(int albumright) {
            this.albumright = albumright;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSongList(List<?> songList) {
            this.songList = songList;
        }

        /**
         * One payment rule; pid is a long because values such as 10000053179 exceed the int
         * maximum of 2147483647.
         */
        public static class AlbumPayRulesBean {
            /**
             * pid : 10000053179
             * policy : 1
             * price : 300
             */

            private long pid;
            private int policy;
            private int price;

            public long getPid() {
                return pid;
            }

            public int getPolicy() {
                return policy;
            }

            public int getPrice() {
                return price;
            }

            public void setPid(long pid) {
                this.pid = pid;
            }

            public void setPolicy(int policy) {
                this.policy = policy;
            }

            public void setPrice(int price) {
                this.price = price;
            }
        }
    }
}
