/*
 * Parses a semicolon-separated list of audio variants, each written as level, bitrate, format and
 * size, into NetResource objects. The parsers read the fields by their position in the entry, not
 * by their key, and strip each key prefix with a replace.
 */
package com.zenrevik.tskit.open.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/*
* level:H,bitrate:128,format:aac,size:7.16M;level:L,bitrate:48,format:aac,size:2.69M
* */

public class NetResource {

    private int bitrate;
    private String format;
    private String level;
    private String size;

    /**
     * Uses only the last entry. For the sample in the comment above, this gives level L, bitrate
     * 48, format aac and size 2.69M. A last entry without exactly four fields returns an empty
     * resource, not null.
     */
    public static NetResource parseLowerNetResource(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] items = data.split(";");
        // String.split never returns null, but input made only of separators, such as ";", yields
        // an empty array.
        if (items == null || items.length == 0) {
            return null;
        }
        NetResource resource = new NetResource();
        String[] arr = items[items.length - 1].split(",");
        if (arr.length != 4) {
            return resource;
        }

        String level = arr[0].replace("level:", "");
        String bitRate = arr[1].replace("bitrate:", "");
        String format = arr[2].replace("format:", "");
        String size = arr[3].replace("size:", "");

        // Integer.parseInt throws NumberFormatException if the bitrate text is not a plain
        // integer.
        resource.setBitrate(Integer.parseInt(bitRate));
        resource.setFormat(format);
        resource.setLevel(level);
        resource.setSize(size);

        return resource;
    }

    /**
     * Returns null for empty input; entries without exactly four comma-separated fields are
     * skipped, so the list can be empty.
     */
    public static List<NetResource> parseNetResource(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] items = data.split(";");
        List<NetResource> resources = new ArrayList<>();
        for (String item : items) {
            String[] arr = item.split(",");
            if (arr.length != 4) {
                continue;
            }
            String level = arr[0].replace("level:", "");
            String bitRate = arr[1].replace("bitrate:", "");
            String format = arr[2].replace("format:", "");
            String size = arr[3].replace("size:", "");

            NetResource resource = new NetResource();
            resource.setBitrate(Integer.parseInt(bitRate));
            resource.setFormat(format);
            resource.setLevel(level);
            resource.setSize(size);
            resources.add(resource);
        }
        return resources;
    }


    public int getBitrate() {
        return bitrate;
    }

    public String getFormat() {
        return format;
    }

    public String getLevel() {
        return level;
    }

    public String getSize() {
        return size;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
