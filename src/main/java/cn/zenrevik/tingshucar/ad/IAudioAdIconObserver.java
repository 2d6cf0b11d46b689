/*
 * Callback interface for an audio ad's small icon being shown, switched between icons and
 * positions, clicked, or hidden.
 */
package cn.zenrevik.tingshucar.ad;

import cn.zenrevik.tingshucar.ad.entity.AdIconEntity;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 音频广告小图标切换
 */
public interface IAudioAdIconObserver extends IObserverBase {

    void onIconShow(AdIconEntity showIcon);

    void onIconChanged(AdIconEntity lastIcon, int lastPosition, AdIconEntity curIcon, int curPosition);

    void onIconClick(AdIconEntity icon);

    void onIconHide(AdIconEntity virtualIcon);
}
