package com.zenrevik.tskit.open.bean;

parcelable PlayLogInfo;
