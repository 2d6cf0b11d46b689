/*
 * Builds the search log line: the shared OnlineLog fields, then the search type as STYPE and the
 * keyword as SKEY, wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

public class SearchLog extends OnlineLog {
    private int searchType;
    private String keyword;

    @Override
    public String getLogTag() {
        return "TS_SEARCH_LOG";
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toLogString() {
        // Reads through the getters rather than the fields, so a subclass overriding them changes
        // what is logged.
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|STYPE:")
                .append(getSearchType()).append("|SKEY:").append(getKeyword()).append(logSuffix)
                .toString();
    }

    public int getSearchType() {
        return searchType;
    }

    public String getKeyword() {
        return keyword;
    }
}
