package cn.zenrevik.tingshucar;

public final class BuildConfig {

}
