/*
 * Sound settings PlayManager keeps and hands to each player; both volumes use 100 for full.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.open.bean.EqualizerItem;

/**
 * 音效设置
 */
public class AudioEffectParam {
	public int mode = 0;
	public EqualizerItem equalizer = null;
	public int bassBoost = 0;
	public int reverb = 0;
	public int leftVolume = 100;
	public int rightVolume = 100;
}
