/*
 * Stores and reads this app's download records, per-book directory rows, recent-play history and
 * the current chapter list in a local SQLite database, through one shared instance from
 * getInstance. Download rows in android_load_detail are keyed by rid and grouped by book tid. Each
 * book also gets one row in android_dir_load_table, written when its first download row is
 * inserted and removed when its last download row is deleted by rid. Recent history lives in one
 * of three tables picked by a dataType of 1, 2 or 3. Private converters map beans to ContentValues
 * and cursor rows back to beans.
 */
package com.zenrevik.tskit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenrevik.tskit.download.DLoadType;
import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.RecentBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every public data method holds the monitor of the static dbHelper, and most are also
 * synchronized on this instance. Java monitors are reentrant, so a method that calls another
 * locked method, as deleteDownloadByRid does with getDownloadByRid, does not block itself. The
 * chapter methods near the end lock only dbHelper.
 */
public class DbManager {

    private static final String TAG = "DbManager";

    /**
     * Both the source of database handles and the lock object for every database block, so its
     * identity must not change while the instance is in use.
     */
    private static DbHelper dbHelper;
    private static DbManager instance;

    /**
     * Returns the shared instance, creating the helper (constructed with the argument 1) and the
     * instance together only when both static fields are still null.
     */
    public static synchronized DbManager getInstance() {
        if (instance == null && dbHelper == null) {
            dbHelper = new DbHelper(1);
            instance = new DbManager();
        }
        return instance;
    }

    /**
     * 关闭DB
     */
    public final void close() {
        // Closes the helper but leaves both static fields set, so getInstance keeps returning this
        // same object after close.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Removes every download row whose status is not COMPLETED, across all books, in one
     * transaction; directory rows are left untouched.
     */
    public final synchronized boolean deleteUnfinishedDownloads() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // The status column holds the enum ordinal, so reordering DownloadState constants
            // would change the meaning of rows already stored.
            String where = "load_detail_status<>" + DownloadState.COMPLETED.ordinal();
            try {
                db.delete("android_load_detail", where, null);
                db.setTransactionSuccessful();
                // True means the delete ran without an exception, even if no row matched.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return false;
    }

    /**
     * Removes only the completed rows of one book, leaving its unfinished rows and its directory
     * row in place.
     */
    public final synchronized boolean deleteCompletedByTid(long tid) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            String where = "load_detail_tid=" + tid + " AND load_detail_status=" + DownloadState.COMPLETED.ordinal();
            try {
                db.delete("android_load_detail", where, null);
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return false;
    }

    /**
     * Rewrites each bean's row, matched by rid, inside one transaction. An exception from any bean
     * rolls back all earlier updates in the batch, and the caller gets no signal because the
     * method returns nothing.
     */
    public final synchronized void updateDownloadList(List<DownloadBean> beans) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder whereBuilder = new StringBuilder("load_detail_rid=");
            db.beginTransaction();
            ContentValues values;
            try {
                for (DownloadBean bean : beans) {
                    values = downloadToValues(bean);
                    // Cuts the builder back to the 16-character prefix before appending the next
                    // rid. For example, after "load_detail_rid=42" the next bean with rid 7 yields
                    // "load_detail_rid=7", not "load_detail_rid=427".
                    whereBuilder.setLength("load_detail_rid=".length());
                    whereBuilder.append(bean.rid);
                    db.update("android_load_detail", values, whereBuilder.toString(), null);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Rejects a null bean or a rid of 0, then overwrites every column downloadToValues produces on
     * the row with that rid.
     */
    public final synchronized boolean updateDownload(DownloadBean download) {
        if (download == null || download.rid == 0) {
            return false;
        }
        ContentValues values = downloadToValues(download);
        boolean updated = updateDetailRow(download.rid, values);
        return updated;
    }

    /**
     * Updates only the total file length column of the row with this rid; a rid of 0 returns false
     * without touching the database.
     */
    public final synchronized boolean updateFileLength(long rid, long length) {
        if (rid == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("load_detail_filelength", length);
        boolean updated = updateDetailRow(rid, values);

        return updated;
    }

    /**
     * 根据rid删除下载记录
     */
    public final synchronized boolean deleteDownloadByRid(long rid) {
        // A rid of 0, or a rid with no stored row, returns false before any write.
        if (rid == 0) {
            return false;
        }
        synchronized (dbHelper) {
            // The row is read first because its book id is needed after the row is gone, to decide
            // whether the directory row must go too.
            DownloadBean bean = getDownloadByRid(rid);
            if (bean == null) {
                return false;
            }
            long bookId = bean.bookId;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                String where = "load_detail_rid=" + rid;
                db.delete("android_load_detail", where, null);
                // This query runs on the same connection inside the open transaction, so it
                // already sees the delete above. If the book has no other rows, the result is
                // null.
                List<DownloadBean> remains = getDownloadsByTid(bookId);
                if (remains == null || remains.size() == 0) {
                    // The book's directory row is dropped in the same transaction once its last
                    // download row is removed, so a rollback restores both.
                    deleteDirByTid(bookId);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return false;
    }

    /**
     * 获取下载记录列表
     */
    public final synchronized List<DownloadBean> getDownloadList() {
        // Returns every download row across all books, or null rather than an empty list when the
        // table is empty or the query fails. Callers must handle null.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = null;
            try {
                // Ordered by _id ascending, so the list follows row creation order.
                c = db.query("android_load_detail", null, null, null, null, null, " _id ASC");
                if (c == null || c.getCount() < 1) {
                    return null;
                }
                List<DownloadBean> array = new ArrayList<>();
                DownloadBean download;
                while (c.moveToNext()) {
                    download = cursorToDownloadBean(c);
                    array.add(download);
                }
                return array;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * 保存最近播放记录
     */
    public synchronized boolean saveRecent(RecentBean recent, int dataType) {
        // A null bean returns false; otherwise the result is true unless the query, update or
        // insert throws.
        if (recent == null) return false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values;
            Cursor cursor = null;
            boolean changed = false;
            String tableName = "android_recent_table";
            // dataType 1 selects the main table, 2 the delete table and 3 the update table; any
            // other value falls back to the main table.
            switch (dataType) {
                case 1:
                    tableName = "android_recent_table";
                    break;
                case 2:
                    tableName = "android_recent_delete_table";
                    break;
                case 3:
                    tableName = "android_recent_update_table";
                    break;
                default:
                    break;
            }
            try {
                // An existing entry is found by book tid, so each book has at most one entry per
                // table as long as rows only enter through this method.
                cursor = db.query(tableName, null, "recent_tid=" + recent.mBookId, null, null, null, null);
                if (cursor != null && cursor.getCount() >= 1) {
                    // Only the first matching row is read for the comparisons below, but the
                    // update's where clause hits every row with this tid.
                    if (cursor.moveToNext()) {
                        RecentBean dbRecent = cursorToRecentBean(cursor);
                        String where = "recent_tid=" + recent.mBookId;
                        // The update path rewrites counts, indexes, sources, access time, rid,
                        // data type and chapter title. It never rewrites title, summary or image,
                        // which keep the values from first insertion.
                        values = new ContentValues();
                        values.put("recent_count", recent.mCount);
                        values.put("recent_played_count", recent.mIndex);
                        values.put("recent_book", recent.mType);
                        values.put("recent_Pid", recent.mPid);
                        values.put("recent_cnt", recent.mCnt);
                        values.put("recent_score", recent.mScore);
                        values.put("recent_lsrc", recent.lsrc);
                        values.put("recent_psrc", recent.psrc);
                        // A zero access time is replaced with the current time in seconds and
                        // written back into the caller's bean as well.
                        if (recent.mLastAccessTime == 0) {
                            recent.mLastAccessTime = currentTimeSeconds();
                        }
                        values.put("recent_access_time", recent.mLastAccessTime);
                        // The stored artist is replaced only when it is empty or equals the
                        // literal on this line, and only with a non-empty new artist, so a real
                        // stored artist is never overwritten.
                        if (TextUtils.isEmpty(dbRecent.mArtist) || "佚名".equals(dbRecent.mArtist)) {
                            if (!TextUtils.isEmpty(recent.mArtist)) {
                                values.put("recent_artist", recent.mArtist);
                            }
                        }
                        values.put("recent_data_type", recent.dataType);
                        // Position is written only when it differs from the stored value.
                        if (dbRecent.mProgress != recent.mProgress) {
                            values.put("recent_position", recent.mProgress);
                        }
                        // Duration is written only when the new value is nonzero and differs. For
                        // example, stored 300 and new 0 keeps 300, while stored 300 and new 320
                        // writes 320.
                        if ((recent.mDuration != 0) && (dbRecent.mDuration != recent.mDuration)) {
                            values.put("recent_duration", recent.mDuration);
                        }
                        values.put("recent_rid", recent.mRid);
                        values.put("recent_chapter_title", recent.mChapterTitle);
                        db.update(tableName, values, where, null);
                    }
                } else {
                    // An insert is the only path that sets changed, so pruning runs only when the
                    // table may have grown.
                    db.insert(tableName, null, recentToValues(recent));
                    changed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (changed) {

                // Pruning always works on android_recent_table, whichever table dataType chose,
                // and runs while the dbHelper lock is still held.
                deleteOverLimitRecent();
            }
            // Both the update and insert paths reach this return true.
            return true;
        }
    }

    /**
     * 插入多条下载任务
     */
    public final synchronized boolean insertDownloadList(List<DownloadBean> items) {
        // A null or empty list returns false. All items are assumed to belong to the first item's
        // book, because that book alone is used for the directory row and the duplicate check.
        if (items == null || items.size() <= 0) return false;
        synchronized (dbHelper) {
            long bookId = items.get(0).bookId;
            // The directory row is written before the transaction starts, so it stays even if the
            // inserts below roll back.
            saveDirFromDownload(items.get(0));
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The set of existing rids is read once, before any insert, so it covers only rows
            // stored before this call.
            HashSet<Integer> rids = queryRidSet(db, "load_detail_tid=" + bookId);
            db.beginTransaction();
            try {
                for (DownloadBean item : items) {
                    // Stored and incoming rids are compared as int, matching how queryRidSet reads
                    // them.
                    if (rids.contains((int) item.rid)) {
                        continue;
                    }
                    db.insert("android_load_detail", null, downloadToValues(item));
                }
                // Skipped duplicates do not fail the batch; any exception rolls back every insert
                // of this call and returns false.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
        return true;
    }

    /**
     * 单条插入下载任务，同时保存目录信息
     */
    public final synchronized boolean insertDownloadIfAbsent(DownloadBean item) {
        // Looks up the rid across all books. An existing row returns true with no change;
        // otherwise the directory row is saved and then the download row is inserted.
        if (item == null) return false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "load_detail_rid=" + item.rid;
            Cursor cursor = null;
            try {
                cursor = db.query("android_load_detail", null, where, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    saveDirFromDownload(item);
                    db.insert("android_load_detail", null, downloadToValues(item));
                } else {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // The cursor is closed here before returning, and the finally block then sees
                    // it already closed and skips closing it again.
                    return true;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return false;
        }
    }

    /**
     * 获取所有最近播放记录
     */
    public final synchronized List<RecentBean> getRecentList(int dataType) {
        // Returns up to 50 recent entries from the table chosen by dataType, newest access first,
        // or null when the table is empty or the query fails.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tableName = "android_recent_table";
            switch (dataType) {
                case 1:
                    tableName = "android_recent_table";
                    break;
                case 2:
                    tableName = "android_recent_delete_table";
                    break;
                case 3:
                    tableName = "android_recent_update_table";
                    break;
                default:
                    break;
            }
            String limit = Integer.toString(50);
            Cursor cursor = null;
            RecentBean recent;
            try {
                // The limit argument caps the rows SQLite returns, so older entries beyond 50 are
                // never loaded even if pruning has not trimmed them.
                cursor = db.query(tableName, null, null, null, null, null, "recent_access_time DESC", limit);
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                List<RecentBean> array = new ArrayList<>();
                while (cursor.moveToNext()) {
                    recent = cursorToRecentBean(cursor);
                    array.add(recent);
                }
                return array;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Deletes entries by book tid from the table chosen by dataType, all in one transaction. A
     * null or empty list returns false, and any exception rolls back every delete of the call.
     */
    public final synchronized boolean deleteRecentList(List<RecentBean> items, int dataType) {
        if (items == null || items.size() == 0) return false;
        String tableName = "android_recent_table";
        switch (dataType) {
            case 1:
                tableName = "android_recent_table";
                break;
            case 2:
                tableName = "android_recent_delete_table";
                break;
            case 3:
                tableName = "android_recent_update_table";
                break;
            default:
                break;
        }
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            String where;
            try {
                for (RecentBean item : items) {
                    where = "recent_tid=" + item.mBookId;
                    db.delete(tableName, where, null);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
        return true;
    }


    /**
     * 批量保存最近播放记录
     */
    public final synchronized boolean insertRecentBatch(LinkedHashMap<Long, RecentBean> items) {
        // Inserts each map value into the main recent table in the map's iteration order. It does
        // not check for existing tids, ignores the map keys and never calls pruning.
        if (items == null || items.size() == 0) return false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                Iterator<Map.Entry<Long, RecentBean>> it = items.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, RecentBean> entry = it.next();
                    db.insert("android_recent_table", null, recentToValues(entry.getValue()));
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                // The exception is neither printed nor logged; the transaction ends unsuccessful,
                // so the whole batch is rolled back.
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 获取所有目录记录
     */
    public final synchronized List<DirBean> getDirList() {
        // Returns every directory row, newest _id first, or null when none exist; this is the only
        // list query that asks for a readable database.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.query("android_dir_load_table", null, null, null, null, null, " _id DESC");
                if (c == null || c.getCount() < 1) {
                    return null;
                }
                List<DirBean> array = new ArrayList<>();
                DirBean dir;
                while (c.moveToNext()) {
                    dir = cursorToDirBean(c);
                    array.add(dir);
                }

                return array;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * 获取指定目录下所有下载
     */
    public final synchronized List<DownloadBean> getDownloadsByTid(long bookId) {
        // A book id of 0 returns null without a query. Otherwise the result is the book's rows in
        // _id order, or null when it has none.
        if (bookId == 0) return null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "load_detail_tid=" + bookId;
            Cursor cursor = null;
            DownloadBean beanBean;
            try {
                cursor = db.query("android_load_detail", null, where, null, null, null, " _id ASC");
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                List<DownloadBean> array = new ArrayList<>();
                while (cursor.moveToNext()) {
                    beanBean = cursorToDownloadBean(cursor);
                    array.add(beanBean);
                }
                // The cursor is already closed here, so the finally block's check skips closing it
                // a second time.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return array;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 根据rid获取下载记录
     */
    public final synchronized DownloadBean getDownloadByRid(long rid) {
        // A rid of 0 or no match returns null, and so does an exception thrown before the first
        // row is read.
        if (rid == 0) return null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "load_detail_rid=" + rid;
            Cursor cursor = null;
            DownloadBean downloadBean = null;
            try {
                cursor = db.query("android_load_detail", null, where, null, null, null, " _id ASC");
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                // Only the first row in _id order is converted if several share the rid.
                if (cursor.moveToNext()) {
                    downloadBean = cursorToDownloadBean(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return downloadBean;
        }
    }


    /**
     * 根据bookId删除目录记录
     */
    public synchronized boolean deleteDirByTid(long bookId) {

        // A book id of 0 returns false. The delete opens no transaction of its own, so inside
        // deleteDownloadByRid it joins the caller's transaction.
        if (bookId == 0) return false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                String where = "load_dir_tid=" + bookId;
                db.delete("android_dir_load_table", where, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Empties only the main recent table; the delete and update tables are untouched. A null where
     * clause removes every row.
     */
    public synchronized boolean clearRecent() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                String where = null;
                db.delete("android_recent_table", where, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Rebuilds a download bean from the current cursor row. Ids and lengths are read through
     * getIntColumn and then widened to long.
     */
    private DownloadBean cursorToDownloadBean(Cursor cursor) {

        DownloadBean downloadBean = new DownloadBean();
        downloadBean.directory = getStringColumn(cursor, "load_detail_dir");
        downloadBean.bookIdCopy = (long) getIntColumn(cursor, "load_detail_old_bookid");
        downloadBean.bookId = (long) getIntColumn(cursor, "load_detail_tid");
        // A stored copy id of 0 falls back to the book id, so bookIdCopy is nonzero whenever the
        // row has a nonzero tid.
        if (downloadBean.bookIdCopy == 0L) {
            downloadBean.bookIdCopy = downloadBean.bookId;
        }

        downloadBean.bookName = getStringColumn(cursor, "load_detail_book");
        downloadBean.rid = (long) getIntColumn(cursor, "load_detail_rid");
        downloadBean.chapterName = getStringColumn(cursor, "load_detail_name");
        downloadBean.totalCount = getIntColumn(cursor, "load_detail_chapter_count");
        // Any stored status other than the COMPLETED ordinal comes back as PAUSE, so a row saved
        // mid-download reloads as paused.
        downloadBean.status = getIntColumn(cursor, "load_detail_status") == DownloadState.COMPLETED.ordinal() ? DownloadState.COMPLETED : DownloadState.PAUSE;
        downloadBean.downloadLen = (long) getIntColumn(cursor, "load_detail_loadlength");
        downloadBean.totalLen = (long) getIntColumn(cursor, "load_detail_filelength");
        downloadBean.sig = getStringColumn(cursor, "load_detail_sig");
        downloadBean.format = getStringColumn(cursor, "load_detail_format");
        downloadBean.artist = getStringColumn(cursor, "load_detail_artist");
        downloadBean.duration = getIntColumn(cursor, "load_detail_duration");
        downloadBean.downloadPath = getStringColumn(cursor, "load_detail_filepath");
        downloadBean.cachePath = getStringColumn(cursor, "load_detail_cachepath");
        downloadBean.bitrate = getIntColumn(cursor, "load_detail_bitrate");
        // A stored type of 0 maps to DLoadType.Download; any other value is resolved through
        // DLoadType.fromValue.
        downloadBean.downloadType = getIntColumn(cursor, "load_detail_dtype") == 0 ? DLoadType.Download : DLoadType.fromValue(getIntColumn(cursor, "load_detail_dtype"));
        downloadBean.payType = getIntColumn(cursor, "load_detail_paytype");
        downloadBean.index = getIntColumn(cursor, "load_detail_index");
        downloadBean.resPath = getStringColumn(cursor, "load_detail_respath");
        // Only the value 1 counts as clicked; 0, any other number and the missing-column result -1
        // all read as false.
        downloadBean.clicked = getIntColumn(cursor, "load_detail_isclick") == 1 ? true : false;
        downloadBean.paid = getIntColumn(cursor, "load_detail_encrypt");
        return downloadBean;
    }

    /**
     * Builds the column values for both insert and update of a download row. Status is stored as
     * its ordinal and downloadType as its getValue code.
     */
    private ContentValues downloadToValues(DownloadBean download) {

        ContentValues values = new ContentValues();
        values.put("load_detail_old_bookid", download.bookIdCopy);
        values.put("load_detail_tid", download.bookId);
        values.put("load_detail_book", download.bookName);
        values.put("load_detail_dir", download.directory);
        values.put("load_detail_rid", download.rid);
        values.put("load_detail_name", download.chapterName);
        values.put("load_detail_chapter_count", download.totalCount);
        // The stored downloaded length is capped at the total length. For example, downloadLen
        // 1500 with totalLen 1000 stores 1000, while downloadLen 400 stores 400.
        values.put("load_detail_loadlength", download.downloadLen >= download.totalLen ? download.totalLen : download.downloadLen);
        values.put("load_detail_filelength", download.totalLen);
        values.put("load_detail_sig", download.sig);
        values.put("load_detail_format", download.format);
        values.put("load_detail_artist", download.artist);
        values.put("load_detail_duration", download.duration);
        values.put("load_detail_filepath", download.downloadPath);
        values.put("load_detail_cachepath", download.cachePath);
        values.put("load_detail_status", download.status.ordinal());
        values.put("load_detail_dtype", download.downloadType.getValue());
        values.put("load_detail_paytype", download.payType);
        // An index of 0 is left out, so an update keeps the stored index and an insert gets the
        // column's table default.
        if (download.index != 0) {
            values.put("load_detail_index", download.index);
        }
        values.put("load_detail_bitrate", download.bitrate);
        values.put("load_detail_respath", download.resPath);
        values.put("load_detail_isclick", download.clicked ? 1 : 0);
        values.put("load_detail_encrypt", download.paid);
        return values;
    }

    /**
     * Rebuilds a recent bean from the current row. Ids are read as long, while access time and the
     * other numeric fields are read as int.
     */
    private RecentBean cursorToRecentBean(Cursor cursor) {

        RecentBean recent = new RecentBean();
        recent.lsrc = getStringColumn(cursor, "recent_lsrc");
        recent.psrc = getStringColumn(cursor, "recent_psrc");
        recent.mRid = getLongColumn(cursor, "recent_rid");
        recent.mBookId = getLongColumn(cursor, "recent_tid");
        recent.mCount = getIntColumn(cursor, "recent_count");
        recent.mName = getStringColumn(cursor, "recent_title");
        recent.mProgress = getIntColumn(cursor, "recent_position");
        recent.mDuration = getIntColumn(cursor, "recent_duration");
        recent.mIndex = getIntColumn(cursor, "recent_played_count");
        recent.mType = getIntColumn(cursor, "recent_book");
        recent.mArtist = getStringColumn(cursor, "recent_artist");
        recent.mSummary = getStringColumn(cursor, "recent_summary");
        recent.mImgUrl = getStringColumn(cursor, "recent_img");
        recent.mLastAccessTime = getIntColumn(cursor, "recent_access_time");
        recent.mChapterTitle = getStringColumn(cursor, "recent_chapter_title");
        recent.mPid = getIntColumn(cursor, "recent_Pid");
        recent.mCnt = getIntColumn(cursor, "recent_cnt");
        recent.mScore = getIntColumn(cursor, "recent_score");
        recent.dataType = getIntColumn(cursor, "recent_data_type");
        return recent;
    }

    /**
     * Builds the full column set for inserting a recent entry, including title, summary and image,
     * which the update path in saveRecent never rewrites.
     */
    private ContentValues recentToValues(RecentBean recent) {

        ContentValues values = new ContentValues();
        values.put("recent_lsrc", recent.lsrc);
        values.put("recent_psrc", recent.psrc);
        values.put("recent_rid", recent.mRid);
        values.put("recent_tid", recent.mBookId);
        values.put("recent_count", recent.mCount);
        values.put("recent_title", recent.mName);
        values.put("recent_artist", recent.mArtist);
        values.put("recent_summary", recent.mSummary);
        values.put("recent_position", recent.mProgress);
        values.put("recent_duration", recent.mDuration);
        values.put("recent_played_count", recent.mIndex);
        values.put("recent_book", recent.mType);
        values.put("recent_img", recent.mImgUrl);
        // As in saveRecent, a zero access time is stamped with the current second and also stored
        // back into the caller's bean.
        if (recent.mLastAccessTime == 0) {
            recent.mLastAccessTime = currentTimeSeconds();
        }
        values.put("recent_access_time", recent.mLastAccessTime);
        values.put("recent_chapter_title", recent.mChapterTitle);
        values.put("recent_Pid", recent.mPid);
        values.put("recent_score", recent.mScore);
        values.put("recent_cnt", recent.mCnt);
        values.put("recent_data_type", recent.dataType);
        return values;
    }

    /**
     * Rebuilds a directory bean from the current row, reading some columns, such as digest, hot
     * index and update index, that dirToValues never writes.
     */
    private DirBean cursorToDirBean(Cursor cursor) {

        DirBean dir = new DirBean();
        dir.mBookId = getLongColumn(cursor, "load_dir_tid");
        dir.mName = getStringColumn(cursor, "load_dir_name");
        dir.mArtist = getStringColumn(cursor, "load_dir_artist");
        dir.mImgUrl = getStringColumn(cursor, "load_dir_img");
        dir.mDigest = getStringColumn(cursor, "load_dir_digest");
        dir.mCount = getIntColumn(cursor, "load_dir_count");
        dir.mHotIndex = getLongColumn(cursor, "load_dir_hot");
        // The type is always set to 3 here, whatever load_dir_type holds for the row.
        dir.mType = 3;
        dir.mSummary = getStringColumn(cursor, "load_dir_summary");
        dir.mNewChapter = getIntColumn(cursor, "load_dir_updateindex");
        dir.mPid = getIntColumn(cursor, "load_dir_pid");
        dir.mScore = getIntColumn(cursor, "load_dir_score");
        dir.mCnt = getIntColumn(cursor, "load_dir_cnt");
        // Only the stored value 1 reads as true; dirToValues writes 1 or 0.
        dir.isDownloadReverse = getIntColumn(cursor, "load_dir_isDownloadReverse") == 1;
        dir.dataType = getIntColumn(cursor, "load_dir_istopmusic");
        return dir;
    }

    /**
     * 目录信息转为ContentValues
     */
    private ContentValues dirToValues(DirBean dir) {
        // Writes the directory columns for an insert; digest, hot index and update index are
        // absent, so new rows get their table defaults for those.
        ContentValues values = new ContentValues();
        values.put("load_dir_name", dir.mName);
        values.put("load_dir_tid", dir.mBookId);
        values.put("load_dir_artist", dir.mArtist);
        values.put("load_dir_img", dir.mImgUrl);
        values.put("load_dir_count", dir.mCount);
        values.put("load_dir_summary", dir.mSummary);

        values.put("load_dir_type", dir.mType);
        values.put("load_dir_pid", dir.mPid);
        values.put("load_dir_score", dir.mScore);
        values.put("load_dir_cnt", dir.mCnt);
        values.put("load_dir_isDownloadReverse", dir.isDownloadReverse ? 1 : 0);
        values.put("load_dir_istopmusic", dir.dataType);
        return values;
    }

    /**
     * 插入目录信息
     */
    private synchronized boolean insertDirIfAbsent(DirBean dir) {
        // Inserts the directory row only when no row exists for its book tid; an existing row is
        // kept as it is, and the method still returns true.
        if (dir == null) return false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                String where = "load_dir_tid=" + dir.mBookId;
                cursor = db.query("android_dir_load_table", null, where, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    // 不存在，则插入
                    db.insert("android_dir_load_table", null, dirToValues(dir));
                } else {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return true;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Replaces the whole current-chapter table with the given list in one transaction. Rows of
     * every book are deleted first, and a null list just empties the table.
     */
    public void replaceCurChapters(List<ChapterBean> chapters) {
        LogMgr.logInfo(TAG, "updateCurChapterList: " + (chapters == null ? 0 : chapters.size()));
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Clearing and inserting share one transaction, so an exception part way leaves
                // the previous list in place.
                db.delete("android_radio_cur_chapters", null, null);
                if (chapters != null) {
                    for (ChapterBean bean : chapters) {
                        db.insert("android_radio_cur_chapters", null, chapterToValues(bean));
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the stored chapters of one book in _id order, or null when none match or the query
     * fails.
     */
    public List<ChapterBean> getCurChapterList(long bookID) {
        List<ChapterBean> array = null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "chapter_book_id =?";
            Cursor cursor = null;
            try {
                // The book id is passed as a bound argument rather than concatenated into the
                // where text.
                cursor = db.query("android_radio_cur_chapters", null, where, new String[]{bookID + ""}, null, null, " _id ASC");
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                array = new ArrayList<ChapterBean>();
                while (cursor.moveToNext()) {
                    ChapterBean bean = cursorToChapterBean(cursor);
                    array.add(bean);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Reached only after at least one row was converted, since the empty and failure cases
        // return earlier, so array is non-null here.
        LogMgr.logInfo(TAG, "listCurChapterList: " + array.size());
        return array;
    }

    // Names PlayHelper uses for the three current-chapter methods.
    public List<ChapterBean> getChapters(long bookID) {
        return getCurChapterList(bookID);
    }

    /**
     * Replaces the entire current chapter table, not only the rows of the book these chapters
     * belong to.
     */
    public void saveChapters(List<ChapterBean> chapters) {
        replaceCurChapters(chapters);
    }

    /**
     * Appends to the current chapter table without clearing it first.
     */
    public void insertChapters(List<ChapterBean> chapters) {
        insertCurChapterList(chapters);
    }

    /**
     * Appends chapters in one transaction without clearing or checking for rows already stored; a
     * null list commits an empty transaction.
     */
    public void insertCurChapterList(List<ChapterBean> chapters) {
        LogMgr.logInfo(TAG, "insertCurChapterList: " + (chapters == null ? 0 : chapters.size()));
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (chapters != null) {
                    for (ChapterBean bean : chapters) {
                        // SQLiteDatabase.insert returns the new row id, or -1 when the row is not
                        // inserted; the value is only logged.
                        long index = db.insert("android_radio_cur_chapters", null, chapterToValues(bean));
                        Log.i("艾迦号", "INDEX: " + index + "bean:" + bean.mName);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }


    /**********************************************************************************************************************************************************************
     * UTIL method
     **********************************************************************************************************************************************************************/
    private int currentTimeSeconds() {
        // Wall-clock time truncated to whole seconds and narrowed to int; for example 12,345,678
        // ms gives 12,345.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 删除最近播放表中超过50条的数据
     */
    private void deleteOverLimitRecent() {
        // Trims the main recent table to its 50 most recently accessed entries. Errors are only
        // logged, so a failed prune never fails the save that triggered it.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The count test makes the statement do nothing at 50 rows or fewer. With 53 rows, the
            // offset 50 selects the tids of the 3 oldest rows by access time, and every row with
            // one of those tids is deleted.
            String sql = "delete from android_recent_table where (select count(recent_tid) from android_recent_table)> 50 and recent_tid in (select recent_tid from android_recent_table order by recent_access_time desc limit (select count(recent_tid) from android_recent_table) offset 50 )";
            LogMgr.logError("sql", "deleteOverLimit -->>" + sql);
            db.execSQL(sql);
        } catch (Exception e) {
            LogMgr.logError(TAG, "deleteOverLimitRecent:" + e);
        }

    }

    /**
     * A null cursor gives an empty string while a missing column gives null, so the two cases are
     * told apart by the result.
     */
    private String getStringColumn(Cursor cursor, String colName) {
        if (cursor == null) return "";
        int idx = cursor.getColumnIndex(colName);
        if (idx == -1) return null;
        return cursor.getString(idx);
    }

    /**
     * A null cursor gives 0 and a missing column gives -1.
     */
    private long getLongColumn(Cursor cursor, String colName) {
        if (cursor == null) return 0L;
        int idx = cursor.getColumnIndex(colName);
        if (idx == -1) return -1L;
        return cursor.getLong(idx);
    }

    /**
     * Same fallbacks as getLongColumn; values larger than int range are narrowed by Cursor.getInt.
     */
    private int getIntColumn(Cursor cursor, String colName) {
        if (cursor == null) return 0;
        int idx = cursor.getColumnIndex(colName);
        if (idx == -1) return -1;
        return cursor.getInt(idx);
    }

    /**
     * 更新下载记录，并需要填充rid字段
     */
    private synchronized boolean updateDetailRow(long rid, ContentValues cv) {
        // Shared by updateDownload and updateFileLength. A rid of 0 or null values returns false,
        // and only the given columns of the matching row change.
        if (rid == 0 || cv == null) {
            return false;
        }
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                String where = "load_detail_rid=" + rid;
                // The affected-row count is ignored, so true means no exception even when no row
                // has this rid.
                db.update("android_load_detail", cv, where, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 查询某个书籍下所有rid集合
     */
    private HashSet<Integer> queryRidSet(SQLiteDatabase db, String where) {
        // Collects the rids of rows matching the given where clause, using the caller's database
        // handle. An empty set comes back when nothing matches or the query fails.
        HashSet<Integer> array = new HashSet<>();
        Cursor c = null;
        try {
            c = db.query("android_load_detail", null, where, null, null, null, null);
            if (c == null) {
                return array;
            }
            while (c.moveToNext()) {
                // Rids are read as int, so insertDownloadList compares against these narrowed
                // values.
                int rid = getIntColumn(c, "load_detail_rid");
                array.add(rid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return array;
    }

    private void saveDirFromDownload(DownloadBean download) {
        // Derives a directory bean from a download's book fields, setting only name, book id,
        // artist, image, chapter count and pid.
        DirBean dirBean = new DirBean();
        dirBean.mName = download.bookName;
        dirBean.mBookId = download.bookId;
        dirBean.mArtist = download.artist;
        dirBean.mImgUrl = download.imgUrl;
        dirBean.mCount = download.totalCount;
        dirBean.mPid = download.pid;
        // Adds nothing if the book already has a directory row, so later downloads of the same
        // book do not refresh its name or artist.
        insertDirIfAbsent(dirBean);
    }

    /**
     * Maps a chapter to the current-chapter table's columns; cursorToChapterBean reads the same
     * column names back.
     */
    private ContentValues chapterToValues(ChapterBean chapter) {
        ContentValues values = new ContentValues();
        values.put("chapter_book_id", chapter.mBookId);
        values.put("chapter_booke_name", chapter.mBookName);
        values.put("chapter_name", chapter.mName);
        values.put("chapter_duration", chapter.mDuration);
        values.put("chapter_id", chapter.mRid);
        values.put("chapter_index", chapter.mIndex);
        values.put("chapter_source_info", chapter.sourceInfo);
        values.put("chapter_release_data", chapter.releaseData);
        values.put("chapter_pay", chapter.mPayFlag);
        values.put("chapter_artist", chapter.mArtist);
        values.put("chapter_playable", chapter.playable);
        values.put("chapter_downloadable", chapter.downloadable);
        values.put("chapter_canplay", chapter.canplay);
        values.put("chapter_candownload", chapter.candownload);
        values.put("chapter_is_limitfree", chapter.isLimitFree);
        values.put("chapter_mpaytype", chapter.mPayType);
        return values;
    }

    /**
     * Reads the columns by index without the missing-column checks used by the helper getters.
     * Each boolean field is true only when its stored value is 1.
     */
    private ChapterBean cursorToChapterBean(Cursor cursor) {
        ChapterBean chapterBean = new ChapterBean();
        chapterBean.mBookId = cursor.getInt(cursor.getColumnIndex("chapter_book_id"));
        chapterBean.mBookName = cursor.getString(cursor.getColumnIndex("chapter_booke_name"));
        chapterBean.mName = cursor.getString(cursor.getColumnIndex("chapter_name"));
        chapterBean.mDuration = cursor.getInt(cursor.getColumnIndex("chapter_duration"));
        chapterBean.mRid = cursor.getLong(cursor.getColumnIndex("chapter_id"));
        chapterBean.mIndex = cursor.getInt(cursor.getColumnIndex("chapter_index"));
        chapterBean.sourceInfo = cursor.getString(cursor.getColumnIndex("chapter_source_info"));
        chapterBean.releaseData = cursor.getString(cursor.getColumnIndex("chapter_release_data"));
        chapterBean.mPayFlag = cursor.getInt(cursor.getColumnIndex("chapter_pay"));
        chapterBean.mArtist = cursor.getString(cursor.getColumnIndex("chapter_artist"));
        chapterBean.playable = cursor.getInt(cursor.getColumnIndex("chapter_playable")) == 1;
        chapterBean.downloadable = cursor.getInt(cursor.getColumnIndex("chapter_downloadable")) == 1;
        chapterBean.canplay = cursor.getInt(cursor.getColumnIndex("chapter_canplay")) == 1;
        chapterBean.candownload = cursor.getInt(cursor.getColumnIndex("chapter_candownload")) == 1;
        chapterBean.isLimitFree = cursor.getInt(cursor.getColumnIndex("chapter_is_limitfree")) == 1;
        chapterBean.mPayType = cursor.getInt(cursor.getColumnIndex("chapter_mpaytype"));
        return chapterBean;
    }
}
