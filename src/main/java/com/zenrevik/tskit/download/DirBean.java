/*
 * Book data extended with a directory id and its sort position, both zero by default.
 */
package com.zenrevik.tskit.download;

import com.zenrevik.tskit.open.bean.BookBean;

public class DirBean extends BookBean {

	/** 书目目录号 */
	public long dirId = 0;
	/** 书目目录排序号 */
	public int dirIndex = 0;
}
