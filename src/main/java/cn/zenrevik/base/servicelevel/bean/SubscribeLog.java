/*
 * Builds the subscribe log line from a BookBean: the shared OnlineLog fields, then book name, id,
 * PSRC and content type, wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

import com.zenrevik.tskit.open.bean.BookBean;

public class SubscribeLog extends OnlineLog {
    private BookBean book;
    private int contentType;
    private String psrc;

    @Override
    public String getLogTag() {
        return "TS_COLL_LOG";
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setBook(BookBean book) {
        this.book = book;
    }

    public void setPsrc(String psrc) {
        this.psrc = psrc;
    }

    @Override
    public String toLogString() {
        // STYPE and SUCC are always written as 1; setBook must be called first, because mName and
        // mBookId are read from book and a null book throws NullPointerException.
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|NA:")
                .append(book.mName).append("|STYPE:").append(1).append("|ID:").append(book.mBookId)
                .append("|PSRC:").append(psrc).append("|SUCC:").append(1).append("|CTYPE:")
                .append(contentType).append(logSuffix).toString();
    }
}
