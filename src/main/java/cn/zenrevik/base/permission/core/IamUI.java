/*
 * Dialog contract for permission requests: each dialog gets the permission names and reports a
 * cancel or OK tap through its own one-method listener.
 */
package cn.zenrevik.base.permission.core;

public interface IamUI {
    void showRationaleDialog(String[] perms, OnClickCancel cancelCallback, OnClickOk okCallback);

    void showSettingsDialog(String[] perms, OnClickCancel cancelCallback, OnClickOk okCallback);

    interface OnClickCancel {
        public void onClick();
    }

    interface OnClickOk {
        public void onClick();
    }
}
