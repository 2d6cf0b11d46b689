package cn.zenrevik.base.permission.core;

import android.content.Context;
import android.content.Intent;

/**
 * Gives the settings screen where the user switches a denied permission on.
 */
public interface SysSettingProvider {
    Intent get(Context context);
}
