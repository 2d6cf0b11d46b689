/*
 * Lays out the SQLite schema for the app's listening data: one download-detail table, one
 * download-directory table, three tables built from one shared recent-play column list, and one
 * current-chapter table. The helper is tied to the application context from App and a fixed file
 * name, and the caller picks the version. SQLiteOpenHelper calls onCreate only when it creates the
 * database file, and calls onUpgrade when the stored version is lower than the requested one.
 * Every statement uses IF NOT EXISTS, so running onCreate against tables that already exist leaves
 * them and their rows as they are.
 */
package com.zenrevik.tskit.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrevik.tskit.App;

/**
 * 听书数据库: 下载记录、下载目录、最近播放(三张表)与当前播放章节。
 * The columns are the ones DbManager reads and writes in its *ToValues / cursorTo* methods.
 */
class DbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens this file in the app's database directory, so renaming it opens a
     * new, empty database and leaves the old rows behind.
     */
    private static final String DB_NAME = "tingshu.db";

    /**
     * The string carries its own parentheses because it is appended directly after each table
     * name. Editing it changes all three recent tables at once, but only for newly created
     * databases, since onCreate does not run for an existing file.
     */
    private static final String RECENT_COLUMNS = "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "recent_lsrc TEXT,"
            + "recent_psrc TEXT,"
            + "recent_rid INTEGER,"
            + "recent_tid INTEGER,"
            + "recent_count INTEGER,"
            + "recent_title TEXT,"
            + "recent_artist TEXT,"
            + "recent_summary TEXT,"
            + "recent_position INTEGER,"
            + "recent_duration INTEGER,"
            + "recent_played_count INTEGER,"
            + "recent_book INTEGER,"
            + "recent_img TEXT,"
            + "recent_access_time INTEGER,"
            + "recent_chapter_title TEXT,"
            + "recent_Pid INTEGER,"
            + "recent_score REAL,"
            + "recent_cnt INTEGER,"
            + "recent_data_type INTEGER)";

    /**
     * App.getApplication() must already return the application when this runs. A version higher
     * than the stored one leads to onUpgrade rather than onCreate. A lower one leads to
     * SQLiteOpenHelper's default onDowngrade, which throws.
     */
    DbHelper(int version) {
        super(App.getApplication(), DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // load_detail_index is the only column with a default, so an insert that omits it stores 0
        // instead of NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS android_load_detail ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "load_detail_old_bookid INTEGER,"
                + "load_detail_tid INTEGER,"
                + "load_detail_book TEXT,"
                + "load_detail_dir TEXT,"
                + "load_detail_rid INTEGER,"
                + "load_detail_name TEXT,"
                + "load_detail_chapter_count INTEGER,"
                + "load_detail_loadlength INTEGER,"
                + "load_detail_filelength INTEGER,"
                + "load_detail_sig TEXT,"
                + "load_detail_format TEXT,"
                + "load_detail_artist TEXT,"
                + "load_detail_duration INTEGER,"
                + "load_detail_filepath TEXT,"
                + "load_detail_cachepath TEXT,"
                + "load_detail_status INTEGER,"
                + "load_detail_dtype INTEGER,"
                + "load_detail_paytype INTEGER,"
                + "load_detail_index INTEGER DEFAULT 0,"
                + "load_detail_bitrate INTEGER,"
                + "load_detail_respath TEXT,"
                + "load_detail_isclick INTEGER,"
                + "load_detail_encrypt INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS android_dir_load_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "load_dir_tid INTEGER,"
                + "load_dir_name TEXT,"
                + "load_dir_artist TEXT,"
                + "load_dir_img TEXT,"
                + "load_dir_digest TEXT,"
                + "load_dir_count INTEGER,"
                + "load_dir_hot INTEGER,"
                + "load_dir_type INTEGER,"
                + "load_dir_summary TEXT,"
                + "load_dir_updateindex INTEGER,"
                + "load_dir_pid INTEGER,"
                + "load_dir_score REAL,"
                + "load_dir_cnt INTEGER,"
                + "load_dir_isDownloadReverse INTEGER,"
                + "load_dir_istopmusic INTEGER)");
        // All three tables share RECENT_COLUMNS, so they have identical columns and a row's values
        // fit any of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS android_recent_table " + RECENT_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS android_recent_update_table " + RECENT_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS android_recent_delete_table " + RECENT_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS android_radio_cur_chapters ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "chapter_book_id INTEGER,"
                + "chapter_booke_name TEXT,"
                + "chapter_name TEXT,"
                + "chapter_duration INTEGER,"
                + "chapter_id INTEGER,"
                + "chapter_index INTEGER,"
                + "chapter_source_info TEXT,"
                + "chapter_release_data TEXT,"
                + "chapter_pay INTEGER,"
                + "chapter_artist TEXT,"
                + "chapter_playable INTEGER,"
                + "chapter_downloadable INTEGER,"
                + "chapter_canplay INTEGER,"
                + "chapter_candownload INTEGER,"
                + "chapter_is_limitfree INTEGER,"
                + "chapter_mpaytype INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DbManager opens version 1, the only schema, so there is nothing to migrate.
    }
}
