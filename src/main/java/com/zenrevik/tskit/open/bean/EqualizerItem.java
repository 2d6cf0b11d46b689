/*
 * Holds one equalizer preset, meaning its type, names, level range, pre-level and per-band
 * settings, and converts it to and from a single-quoted JSON text. The same JSON text is the only
 * Parcel payload: writeToParcel writes createJSONString and CREATOR reads it back through
 * parseJSONString, so both ends must keep the same keys. The copy method also goes through that
 * round trip, so it builds new EQBand objects rather than sharing the source's. Bands are created
 * with createEQBand because EQBand is an inner class and needs an owning item.
 */
package com.zenrevik.tskit.open.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EqualizerItem implements Parcelable {

    public int type = 0;
    public String showName = null;  // 显示名称
    public String name = null; // 名称
    /**
     * Stays null until a band array is parsed or assigned, and createJSONString then writes no
     * eqBands key at all.
     */
    public List<EQBand> eqBands = null;     // 各段滤波器数据。
    /**
     * These three values are stored as short, so JSON values beyond -32768..32767 wrap when
     * parsed; for example, 40000 becomes -25536.
     */
    public short minLevel = 0; // band的最小范围，此范围内都认为是有效的。
    public short maxLevel = 0;
    public short preLevel = 0;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything, bands included, travels as one string, so a failed parse on the reading side
        // yields null instead of an item.
        dest.writeString(createJSONString());
    }

    public static final Creator<EqualizerItem> CREATOR = new Creator<EqualizerItem>() {
        @Override
        public EqualizerItem createFromParcel(Parcel in) {
            // An empty, missing or malformed string gives null here, not a default item.
            return parseJSONString(in.readString());
        }

        @Override
        public EqualizerItem[] newArray(int size) {
            return new EqualizerItem[size];
        }
    };

    /**
     * Deep copy through JSON; null input and any exception during the round trip both give null.
     */
    public static EqualizerItem copy(EqualizerItem src) {
        EqualizerItem dst = null;
        if (src != null) {
            try {
                dst = parseJSONString(src.createJSONString());
            } catch (Exception e) {
                // a failed copy yields null
            }
        }
        return dst;
    }

    /**
     * A non-static inner class, so each band is tied to an EqualizerItem instance and must be made
     * through createEQBand.
     */
    public class EQBand {
        public int centerFreq;
        public short level;
    }

    /**
     * The "eqBands" key is optional and leaves eqBands null when absent. Without type, showName,
     * name, minLevel, maxLevel or preLevel, this returns null.
     */
    public static EqualizerItem parseJSONString(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return null;

        JSONObject jsonObj = null;
        JSONArray bandList = null;
        try {
            jsonObj = new JSONObject(jsonStr);
            // optJSONArray gives null for a missing or non-array value, which makes the later band
            // parse a no-op.
            bandList = jsonObj.optJSONArray("eqBands");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        EqualizerItem data = new EqualizerItem();
        try {
            data.type = jsonObj.getInt("type");
            data.showName = jsonObj.getString("showName");
            data.name = jsonObj.getString("name");
            data.minLevel = (short)jsonObj.getInt("minLevel");
            data.maxLevel = (short)jsonObj.getInt("maxLevel");
            data.preLevel = (short)jsonObj.getInt("preLevel");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


        // Runs only after all scalar keys have been read, so a bad scalar returns null before any
        // bands are built.
        parseBandsJSONString(data, bandList);

        return data;
    }

    /**
     * Replaces data.eqBands with a fresh list even for an empty array. A band that is not an
     * object or lacks centerFreq or level is logged and skipped, and later bands are still read.
     */
    public static void parseBandsJSONString(EqualizerItem data, JSONArray bandList) {
        if (bandList == null || data == null)
            return;

        EQBand eee = null;
        data.eqBands = new ArrayList<EQBand>();
        for (int i = 0; i < bandList.length(); i++) {
            try {
                JSONObject band = bandList.getJSONObject(i);
                if (band != null) {
                    eee = data.createEQBand();
                    eee.centerFreq = band.getInt("centerFreq");
                    eee.level = (short) band.getInt("level");
                    data.eqBands.add(eee);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With type 1, showName Rock, name rock, levels -1500/1500/0 and one band 60000 at 300, the
     * result is {'type':1, 'showName':'Rock', 'name':'rock', 'minLevel':-1500, 'maxLevel':1500,
     * 'preLevel':0, 'eqBands':[{'centerFreq':60000, 'level':300}]}.
     */
    public String createJSONString() {

        StringBuilder ret = new StringBuilder();
        ret.append("{");
        createJSONString(ret);
        ret.append("}");

        return ret.toString();
    }

    /**
     * Writes only the key-value body; the public overload adds the surrounding braces.
     */
    protected void createJSONString(StringBuilder ret) {
        ret.append("'type':");
        ret.append(this.type);
        ret.append(", 'showName':'");
        ret.append(escapeQuoted(this.showName));
        ret.append("'");
        ret.append(", 'name':'");
        ret.append(escapeQuoted(this.name));
        ret.append("'");
        ret.append(", 'minLevel':");
        ret.append(this.minLevel);
        ret.append(", 'maxLevel':");
        ret.append(this.maxLevel);
        ret.append(", 'preLevel':");
        ret.append(this.preLevel);

        // The eqBands key is written only when the band list is set.
        if (this.eqBands != null) {
            boolean first = true;
            ret.append(", 'eqBands':[");
            for (EQBand band : eqBands) {
                // The first band gets no leading comma, so the array stays well formed.
                if (first) {
                    ret.append("{'centerFreq':");
                    ret.append(band.centerFreq);
                    first = false;
                } else {
                    ret.append(", {'centerFreq':");
                    ret.append(band.centerFreq);
                }
                ret.append(", 'level':");
                ret.append(band.level);
                ret.append("}");
            }
            ret.append("]");
        }
    }

    /**
     * Backslashes are doubled first, so the backslash added before each quote is not doubled
     * again; for example, it's becomes it\'s.
     */
    private static String escapeQuoted(String s) {
        return (s == null) ? null : s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Copies the level range, pre-level and the band list reference, but not type or names; later
     * changes to the updater's list show up here too.
     */
    public void modifyBandsInfo(EqualizerItem updater) {
        if (updater == null)
            return;

        this.minLevel = updater.minLevel;
        this.maxLevel = updater.maxLevel;
        this.preLevel = updater.preLevel;
        this.eqBands = updater.eqBands;
    }

    /**
     * Gives null for a null list or an index outside 0..size-1, so it never throws.
     */
    public EQBand getEQBand(int bandIndex) {
        if (this.eqBands == null || bandIndex < 0
                || this.eqBands.size() <= bandIndex)
            return null;

        return this.eqBands.get(bandIndex);
    }

    public short getNumberOfBands() {
        // The size is cast to short, matching the type of the band count.
        return (this.eqBands == null) ? 0 : (short)this.eqBands.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EQBand createEQBand() {
        return new EQBand();
    }
}
