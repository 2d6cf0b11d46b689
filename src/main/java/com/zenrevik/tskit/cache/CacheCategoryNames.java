/*
 * Gives each cache category an expiry in seconds and a keep count, with each constant overriding
 * the two abstract getters. For example, 60 * 60 is 3,600 seconds (one hour), and 60 * 60 * 24 *
 * 30 is 2,592,000 seconds (30 days).
 */
package com.zenrevik.tskit.cache;

public enum CacheCategoryNames {
	
	CATEGORY_QUKU_TYPE{
		@Override
		public int getExpireSeconds() {
			return 60 * 60;
		}
		@Override
		public int getKeepCount() {
			return 6;
		}
		 
	},
	CATEGORY_LYRICS_TYPE{
		@Override
		public int getExpireSeconds() {
			return 60 * 60 * 24 * 30;
		}
		@Override
		public int getKeepCount() {
			return 2;
		}
	
	},
	CATEGORY_ARTISTPIC_TYPE{
		@Override
		public int getExpireSeconds() {
			return 60 * 60 * 24 * 30;
		}
		@Override
		public int getKeepCount() {
			return 2;
		}
	},
	CATEGORY_CONFIG_TYPE{
		@Override
		public int getExpireSeconds() {
			return 60 * 60 ;
		}
		@Override
		public int getKeepCount() {
			return 24;
		}
	},
	CATEGORY_SMALLPIC_TYPE{
		@Override
		public int getExpireSeconds() {
			// 60 * 60 * 24 is 86,400 seconds, one day.
			return 60 * 60 *24;
		}
		@Override
		public int getKeepCount() {
			return 7;
		}
	},
	CATEGORY_MVPIC_TYPE{
		@Override
		public int getExpireSeconds() {
			return 60 * 60 *24*30;
		}
		@Override
		public int getKeepCount() {
			return 6;
		}
	};
	
    public abstract int getExpireSeconds();
    public abstract int getKeepCount();

}
