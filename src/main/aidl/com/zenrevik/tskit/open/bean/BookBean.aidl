package com.zenrevik.tskit.open.bean;

parcelable BookBean;
