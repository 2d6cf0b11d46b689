package cn.zenrevik.base.permission.core;

/**
 * Outcome of one permission request, reported with the request code it was started with.
 */
public interface Callback {
    void onSuccess(int requestCode);

    void onFail(int requestCode, String[] permissions, int[] grantResults);

    void onCancel(int requestCode);
}
