/*
 * Serializable holder for one artist's details, filled by writing its public fields directly and
 * read back the same way; toString is the only behaviour.
 */
package com.zenrevik.tskit.open.bean;

import java.io.Serializable;

/**
 * 歌手类，表示一个歌手的基本信息
 */

public class ArtistBean implements Serializable {
	public int top;
	public String coverImg;
	public String name;
	public String verify;
	public int online;
	public int id;
	public int albumCnt;
	public String params;

	@Override
	public String toString() {
		// Prints every field, including desc although it is declared below, and ends with a
		// newline so several artists logged together appear one per line.
		return "ArtistBean{" +
				"top=" + top +
				", coverImg='" + coverImg + '\'' +
				", name='" + name + '\'' +
				", verify='" + verify + '\'' +
				", online=" + online +
				", id=" + id +
				", albumCnt=" + albumCnt +
				", params='" + params + '\'' +
				", desc='" + desc + '\'' +
				'}' + "\n";
	}

	public String desc;
}
