/*
 * Request categories that pair a type name with a cache flag and a cache lifetime in hours:
 * RECOMMEND, RAKING and CLASSIFY cache for 1 hour, while DEFAULT turns caching off and reports 0.
 */
package com.zenrevik.tskit.open;

public enum KwTsApiRequestType {
    RECOMMEND("recommend", true) {
        @Override
        public int getCacheHours() {
            return 1;
        }
    },

    /**
     * 排行榜数据
     */
    RAKING("ranking", true) {
        @Override
        public int getCacheHours() {
            return 1;
        }
    },

    /**
     * 分类数据
     */
    CLASSIFY("calssify", true) {
        @Override
        public int getCacheHours() {
            return 1;
        }
    },

    /**
     * 默认缓存时间0，也即是不用缓存
     */
    DEFAULT("default", false) {
        @Override
        public int getCacheHours() {
            return 0;
        }
    };


    private String typeName; // 请求类型名
    private boolean useCache; // 请求是否使用缓存

    KwTsApiRequestType(String typeName, boolean useCache) {
        this.typeName = typeName;
        this.useCache = useCache;
    }

    /**
     * The 12-hour fallback applies only to constants without their own override; each of the four
     * declared constants overrides it.
     */
    public int getCacheHours() { // 缓存时间（小时）
        return 12;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isUseCache() {
        return useCache;
    }
}
