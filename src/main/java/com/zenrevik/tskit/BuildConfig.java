package com.zenrevik.tskit;

public final class BuildConfig {
}
