/*
 * Holds one chapter download task: book and chapter details, length and progress counters, file
 * paths, state and error. It is filled from a book and chapter pair or by copying another task. It
 * also rebuilds book and chapter objects from its own fields. Each of those objects is built on
 * the first request and then reused, so later field changes do not show up in it.
 */
package com.zenrevik.tskit.download;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.StringUtil;

/**
 * 缓存任务对象
 */
public class DownloadBean {
	
	/** 书目id */
	public long bookId;
	/** 书目id副本 */
	public long bookIdCopy;
	/** 书目名称 */
	public String bookName;
	
	/** 章节rid */
	public long rid;
	
	/** 目录名 */
	public String directory;
	/** 章节名 */
	public String chapterName;
	/** 文件总长度 */
	public long totalLen;
	/** 已下载长度 */
	public long downloadLen;
	/** 签名 */
	public String sig;
	/** 进度 */
	public int progress;
	/** 文件格式 */
	public String format;
	/** 艺术家名 */
	public String artist;
	/** 章节总数 */
	public int totalCount;
	/** 时长 */
	public int duration;
	/** 缓存文件保存路径 */
	public String downloadPath = "";
	/** 缓存标示文件保存路径 */
	public String cachePath = "";
	/** 下载类型 */
	public DLoadType downloadType;
	/** 下载序号 */
	public int index;
	/** 下载状态 */
	public DownloadState status;
	/** 下载异常 */
	public Exception exception;
	/** 下载错误码 */
	public DownloadError errorCode;
	/** 图片url */
	public String imgUrl = "";
	/** 简介 */
	public String summary = "";
	/** 码率 */
	public int bitrate;
	/** 章节类型 */
	public int fileType;
	/** 资源路径 */
	public String resPath = "";
	/** 下载URL */
	public String downloadUrl = "";
	/** 是否点击 */
	public boolean clicked;
	/** 下载队列中该任务的位置 */
	public int pendingCount = 0;

	/** 文件路径 */
	public String filePath;

	/** 章节对应分类ID */
	public int pid;

	/** 评分 */
	public float score;
	
	/** 评分人数 */
	public int count;

	/** 章节是否已付费（0否，1是） */
	public int paid = 0;
	
	/** 付费标记 */
	public int payType;
	
	/**
	 * Built lazily by getBook and returned unchanged afterwards; copyFrom leaves it in place.
	 */
	private BookBean bookCache;
	private ChapterBean chapterCache;
	
	public DownloadBean() {
	}
	
	/**
	 * If either argument is null, every field keeps its default, so status stays null and isActive
	 * returns false.
	 */
	public DownloadBean(BookBean book, ChapterBean chapter) {
		if (book != null && chapter != null) {
			// paid becomes 0 when ChargeUtil.getBit reports 0 for bit 0 of the chapter pay flag,
			// and 1 for any other result.
			paid = (ChargeUtil.getBit(chapter.mPayFlag, 0) == 0) ? 0 : 1;
			// The chapter artist is used unless it is empty, in which case the book artist is
			// used.
			String artist = StringUtil.isEmpty(chapter.mArtist) ? book.mArtist : chapter.mArtist;
			this.bookId = book.mBookId;
			// bookIdCopy is set only here; copyFrom does not copy it.
			this.bookIdCopy = book.mBookId;
			this.bookName = book.mName;
			this.rid = chapter.mRid;
			this.totalCount = book.mCount;
			this.pid = book.mPid;
			this.directory = book.getWholeTitle();
			this.chapterName = chapter.mName;
			// A new task starts as WAITING, with zero lengths and progress and an empty signature
			// and format.
			this.status = DownloadState.WAITING;
			this.totalLen = 0;
			this.downloadLen = 0;
			this.sig = "";
			this.progress = 0;
			this.format = "";
			this.artist = artist;
			this.duration = chapter.mDuration;
			this.index = chapter.mIndex;
			this.imgUrl = book.mImgUrl;
			this.resPath = chapter.mResPath;
			this.filePath = chapter.mFilePath;
			payType = chapter.mPayType;
		}
	}
	
	/**
	 * Builds the book view from the id, name, count, pid, artist and image fields only on the
	 * first call.
	 */
	public BookBean getBook() {
		if (bookCache == null) {
			bookCache = new BookBean();
			bookCache.mBookId = bookId;
			bookCache.mName = bookName;
			bookCache.mCount = totalCount;
			bookCache.mPid = pid;
			bookCache.mArtist = artist;
			bookCache.mImgUrl = imgUrl;
		}
		return bookCache;
	}
	
	/**
	 * Copies task fields from another bean but leaves bookIdCopy, fileType, filePath, downloadUrl,
	 * clicked, pendingCount and both cached objects as they were; a null argument throws
	 * NullPointerException.
	 */
	public void copyFrom(DownloadBean downloadBean){
		this.bookId = downloadBean.bookId;
		this.bookName = downloadBean.bookName;
		this.totalCount = downloadBean.totalCount;
		this.rid = downloadBean.rid;
		this.directory = downloadBean.directory;
		this.chapterName = downloadBean.chapterName;
		this.status = downloadBean.status;
		this.totalLen = downloadBean.totalLen;
		this.downloadLen = downloadBean.downloadLen;
		this.sig = downloadBean.sig;
		this.progress = downloadBean.progress;
		this.format = downloadBean.format;
		this.artist = downloadBean.artist;
		this.duration = downloadBean.duration;
		this.cachePath = downloadBean.cachePath;
		this.downloadPath = downloadBean.downloadPath;
		this.downloadType = downloadBean.downloadType;
		this.exception = downloadBean.exception;
		this.imgUrl = downloadBean.imgUrl;
		this.summary = downloadBean.summary;
		this.bitrate = downloadBean.bitrate;
		this.resPath = downloadBean.resPath;
		this.errorCode = downloadBean.errorCode;
		this.index = downloadBean.index;
		this.pid = downloadBean.pid;
		this.score = downloadBean.score;
		this.count = downloadBean.count;
		this.paid = downloadBean.paid;
		this.payType = downloadBean.payType;
	}
	
	/**
	 * Builds the chapter view on the first call only, so a later status change does not update its
	 * cache state.
	 */
	public ChapterBean getChapter() {
		if (chapterCache == null) {
			chapterCache = new ChapterBean();
			chapterCache.mBookId = bookId;
			chapterCache.mBookName = bookName;
			chapterCache.mRid = rid;
			chapterCache.mName = chapterName;
			chapterCache.mArtist = artist;
			chapterCache.mDuration = duration;
			chapterCache.mIndex = index;
			chapterCache.mResPath = resPath;
			chapterCache.mType = fileType;
			chapterCache.mFilePath = filePath;
			chapterCache.mPayType = payType;
			// Cache state is 2 for COMPLETED, 1 for any other non-null status, and 0 when status
			// is null.
			if (status != null) {
				chapterCache.mCacheState = (status == DownloadState.COMPLETED) ? 2 : 1;
			} else {
				chapterCache.mCacheState = 0;
			}
		}
		return chapterCache;
	}
	

	/**
	 * Returns true only for WAITING, PREPARING or DOWNLODING; a null status gives false.
	 */
	public Boolean isActive() {
		return status == DownloadState.WAITING
				|| status == DownloadState.PREPARING
				|| status == DownloadState.DOWNLODING;
	}

	@Override
	public String toString() {
		// Prints the chapter object only if getChapter has already built it; otherwise that part
		// shows null.
		return "DownloadBean{" +
				"mBookId=" + bookId +
				", mRid=" + rid +
				", mChapterName='" + chapterName + '\'' +
				", mDirectory='" + directory + '\'' +
				", mTotalLen=" + totalLen +
				", mDownloadLen=" + downloadLen +
				", mSig='" + sig + '\'' +
				", mProgress=" + progress +
				", mFormat='" + format + '\'' +
				", mArtist='" + artist + '\'' +
				", mDownloadPath='" + downloadPath + '\'' +
				", mCachePath='" + cachePath + '\'' +
				", mDuration=" + duration +
				", mDType=" + downloadType +
				", mIndex=" + index +
				", mStatus=" + status +
				", mExp=" + exception +
				", mErrorCode=" + errorCode +
				", mImgUrl='" + imgUrl + '\'' +
				", mSummary='" + summary + '\'' +
				", mBitrate=" + bitrate +
				", mResPath='" + resPath + '\'' +
				", mDownloadUrl='" + downloadUrl + '\'' +
				", isClick=" + clicked +
				", mPid=" + pid +
				", mScore=" + score +
				", mCnt=" + count +
				", mFileType=" + fileType +
                ", mFilePath='" + filePath + '\'' +
				", mChapterBean=" + chapterCache +
				'}';
	}
}
