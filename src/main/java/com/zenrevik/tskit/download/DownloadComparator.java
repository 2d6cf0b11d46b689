/*
 * Orders downloaders so that null ones, or ones without a bean, come first, then by ascending bean
 * index. One shared instance is held.
 */
package com.zenrevik.tskit.download;

import java.util.Comparator;

/**
 * 下载任务比较器
 */
public class DownloadComparator implements Comparator {
	
	private static DownloadComparator INSTANCE = new DownloadComparator();
	
	/**
	 * 比较两个下载项：空任务排在前面，否则按下载序号升序
	 * @param downloader1
	 * @param downloader2
	 * @return 比较结果
	 */
	public int compareDownloaders(Downloader downloader1, Downloader downloader2) {
		int result1 = 0;
		int result2 = 0;
		if (downloader1 == null || downloader1.getBean() == null) {
			result1 = -1;
		}
		if (downloader2 == null || downloader2.getBean() == null) {
			result2 = 1;
		}
		// When both are empty, -1 + 1 gives 0, so they tie.
		if (result1 != 0 || result2 != 0) {
			return result1 + result2;
		}
		
		int index1 = downloader1.getBean().index;
		int index2 = downloader2.getBean().index;
		if (index1 > index2) {
			return 1;
		} else if (index1 == index2) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Any argument that is not a Downloader raises ClassCastException.
		return compareDownloaders((Downloader) lhs, (Downloader) rhs);
	}
	
}
