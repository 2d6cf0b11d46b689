/*
 * Audio quality tiers, each constant overriding getName with its own display label; declaration
 * order gives FLUENT ordinal 0 up to LOSSLESS 3.
 */
package com.zenrevik.tskit.verify;

/**
 * 音质口径等级
 */
public enum MusicQuality {
    FLUENT {
        @Override
        public String getName() {return "流畅音质";}
    },
    HIGHQUALITY {
        @Override
        public String getName() {return "高品音质";}
    },
    PERFECT {
        @Override
        public String getName() {return "超品音质";}
    },
    LOSSLESS {
        @Override
        public String getName() {return "无损音质";}
    };

    public abstract String getName();
}
