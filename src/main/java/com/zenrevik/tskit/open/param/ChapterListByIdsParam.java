/*
 * Wraps a list of BookPayBean as a request parameter; setIds keeps the caller's list reference, so
 * later changes to that list show through getIds.
 */
package com.zenrevik.tskit.open.param;

import com.zenrevik.tskit.open.bean.BookPayBean;

import java.util.List;

public class ChapterListByIdsParam extends HttpParam {
    private List<BookPayBean> ids;

    public ChapterListByIdsParam() {
    }

    public List<BookPayBean> getIds() {
        return this.ids;
    }

    public void setIds(List<BookPayBean> ids) {
        this.ids = ids;
    }
}
