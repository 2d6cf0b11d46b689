/*
 * Playlist position data for an ad site.
 */
package cn.zenrevik.tingshucar.ad.entity;

public class PlayList {
    public long id;
    public String name;
    public int length;
    public int sequence;
    public int begin;
    public int end;

    @Override
    public String toString() {
        // Prints every field, labels length as len and quotes the name, for example PlayList{id=1,
        // name='x', len=…}.
        return "PlayList{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", len=" + length +
                ", sequence=" + sequence +
                ", begin=" + begin +
                ", end=" + end +
                '}';
    }
}
