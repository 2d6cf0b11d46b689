package com.zenrevik.tskit.open.bean;

parcelable ChapterBean;
