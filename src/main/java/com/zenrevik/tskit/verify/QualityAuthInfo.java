/*
 * Permission entries for one quality level, ordered by MusicQualityType.
 */
package com.zenrevik.tskit.verify;

import java.io.Serializable;
import java.util.List;

public abstract class QualityAuthInfo implements Serializable, Comparable {
    private MusicChargeConstant.MusicQualityType quality;

    private List<AuthInfo> authInfos;

    /**
     * Ordinal difference in the order F, S, H, L: H against F gives 2 - 0 = 2, so an ascending
     * sort runs from F to L.
     */
    public int compareQuality(QualityAuthInfo info) {
        return getQuality().ordinal() - info.getQuality().ordinal();
    }

    public final List<AuthInfo> getAuthInfos() {
        return authInfos;
    }

    public final MusicChargeConstant.MusicQualityType getQuality() {
        return quality;
    }

    @Override
    public int compareTo(Object o) {
        return compareQuality((QualityAuthInfo) o);
    }

    @Override
    public String toString() {
        // Needs both quality and the entry list to be non-null.
        return quality.name() + ":" + getAuthInfos().toString();
    }


}
