/*
 * Defines the common base for HTTP request parameters and a set of fluent builders, one per
 * request kind. Each builder collects values through chained setters that return the builder
 * itself. Its build() creates a fresh parameter object and copies every collected field into it
 * through that object's setters. The only processing on the way is trimming in the two login
 * builders and the fixed strings set by SubscribeBuilder's action methods. Unset ints arrive as 0
 * and unset strings as null, unless a builder gives a default. Because build() leaves the
 * builder's fields intact and returns a new object each time, a builder can be reused to build
 * further parameters.
 */
package com.zenrevik.tskit.open.param;

/**
 * Common supertype of the concrete parameter classes. The protected constructor means instances
 * come only from subclasses or from code in this package. The builders below are static, so they
 * can be created without an HttpParam instance.
 */
public class HttpParam implements IHttpParam {
    protected HttpParam() {}

    /**
     * Collects category, classify, filter and sort values plus paging for a filtered book list. pn
     * and rn stay 0 unless setPageNum and setPageSize are called.
     */
    public static class BooksByFilterBuilder implements IParamBuilder {

        private String categoryId;
        private String classifyId;
        private String filterType;
        private String sortType;
        private int pn;
        private int rn;

        public BooksByFilterBuilder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public BooksByFilterBuilder setClassifyId(String classifyId) {
            this.classifyId = classifyId;
            return this;
        }

        public BooksByFilterBuilder setFilterType(String filterType) {
            this.filterType = filterType;
            return this;
        }

        public BooksByFilterBuilder setSortType(String sortType) {
            this.sortType = sortType;
            return this;
        }

        /**
         * Stored as pn without any range check, so zero or negative page numbers are passed on
         * unchanged.
         */
        public BooksByFilterBuilder setPageNum(int pn) {
            this.pn = pn;
            return this;
        }

        public BooksByFilterBuilder setPageSize(int rn) {
            this.rn = rn;
            return this;
        }

        /**
         * Returns a new BooksByFilterParam on each call; later setter calls on the builder only
         * reassign builder fields, so params already built keep their values.
         */
        @Override
        public BooksByFilterParam build() {
            BooksByFilterParam param = new BooksByFilterParam();
            param.setCategoryId(this.categoryId);
            param.setClassifyId(this.classifyId);
            param.setFilterType(this.filterType);
            param.setSortType(this.sortType);
            param.setPn(this.pn);
            param.setRn(this.rn);
            return param;
        }
    }



    /**
     * Contract shared by all builders here. Each implementation narrows the return type of build()
     * to its own parameter class, which compiles only because that class extends HttpParam. The
     * interface is package-private, so outside code works with the concrete builder types.
     */
    interface IParamBuilder {
        HttpParam build();
    }

    /**
     * Single-value builder; the tag id is passed through as given, null included.
     */
    public static class SearchHotWordsBuilder implements IParamBuilder {

        private String tagId;

        public SearchHotWordsBuilder setTagId(String tagId) {
            this.tagId = tagId;
            return this;
        }

        @Override
        public SearchHotWordParam build() {
            SearchHotWordParam param = new SearchHotWordParam();
            param.setTagId(this.tagId);
            return param;
        }
    }

    /**
     * The keyword is passed through untrimmed, unlike the login builders, so surrounding spaces
     * reach the parameter.
     */
    public static class SearchTipBuilder implements IParamBuilder {

        private String keyWord;

        public SearchTipBuilder setKeyWord(String keyWord) {
            this.keyWord = keyWord;
            return this;
        }

        @Override
        public SearchTipParam build() {
            SearchTipParam param = new SearchTipParam();
            param.setKeyWord(this.keyWord);
            return param;
        }
    }

    /**
     * Builds a SearchedWordParam from a search word, paging and a type string.
     */
    public static class SearchedWordBuilder implements IParamBuilder {

        private String wd;
        private int pn;
        private int rn;
        private String type;

        /**
         * Stores the search word as wd. SearchedWordParam defines TYPE_ALBUM and TYPE_ARTIST for
         * setType, but any string, or null, is accepted.
         */
        public SearchedWordBuilder setWord(String wd) {
            this.wd = wd;
            return this;
        }

        public SearchedWordBuilder setPageNum(int pn) {
            this.pn = pn;
            return this;
        }

        public SearchedWordBuilder setPageSize(int rn) {
            this.rn = rn;
            return this;
        }

        public SearchedWordBuilder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * The copy order differs from the field order without effect, since each SearchedWordParam
         * setter only assigns its own field.
         */
        @Override
        public SearchedWordParam build() {
            SearchedWordParam param = new SearchedWordParam();
            param.setPn(this.pn);
            param.setRn(this.rn);
            param.setType(this.type);
            param.setWd(this.wd);
            return param;
        }
    }


    /**
     * Paging, a notrace string and a vip value. vip is an int, so callers pass a number, and 0 is
     * sent when setVip is never called.
     */
    public static class CarRecommendBuilder implements IParamBuilder {
        /**
         * 页码
         */
        private int pn;
        /**
         * 每页条数
         */
        private int rn;
        private String notrace;
        /**
         * 是否vip
         */
        private int vip;

        public CarRecommendBuilder setPageNum(int pn) {
            this.pn = pn;
            return this;
        }

        public CarRecommendBuilder setPageSize(int rn) {
            this.rn = rn;
            return this;
        }

        public CarRecommendBuilder setNotrace(String notrace) {
            this.notrace = notrace;
            return this;
        }

        public CarRecommendBuilder setVip(int vip) {
            this.vip = vip;
            return this;
        }

        /**
         * The only getter on any builder here. It reads the value held so far, which is the last
         * setVip argument or 0.
         */
        public int getVip() {
            return vip;
        }

        @Override
        public CarRecommendParam build() {
            CarRecommendParam param =  new CarRecommendParam();
            param.setNotrace(this.notrace);
            param.setPn(this.pn);
            param.setRn(this.rn);
            param.setVip(this.vip);
            return param;
        }
    }

    /**
     * setBookId stores the book id under the field id, which build() copies through setId.
     */
    public static class BookInfoBuilder implements IParamBuilder {

        private String id;

        public BookInfoBuilder setBookId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public BookInfoParam build() {
            BookInfoParam param = new BookInfoParam();
            param.setId(this.id);
            return param;
        }
    }

    /**
     * Defaults are set here rather than left to the parameter: isOffline starts false and sortby
     * starts at ChapterListParam.SORT_TYPE_INDEX. A chapter list built without setSortByType
     * therefore still carries that sort value.
     */
    public static class ChapterListBuilder implements IParamBuilder {

        private boolean isOffline = false;

        public ChapterListBuilder setOffline(boolean isOffline) {
            this.isOffline = isOffline;
            return this;
        }

        private String albumid;
        private int pn;
        private int rn;
        private int sortby = ChapterListParam.SORT_TYPE_INDEX;

        /**
         * Stores the book id as albumid, the name ChapterListParam's setter uses.
         */
        public ChapterListBuilder setBookId(String albumid) {
            this.albumid = albumid;
            return this;
        }

        public ChapterListBuilder setPageNum(int pn) {
            this.pn = pn;
            return this;
        }

        public ChapterListBuilder setPageSize(int rn) {
            this.rn = rn;
            return this;
        }

        public ChapterListBuilder setSortByType(int sortby) {
            this.sortby = sortby;
            return this;
        }

        @Override
        public ChapterListParam build() {
            ChapterListParam param = new ChapterListParam();
            param.setAlbumid(this.albumid);
            param.setPn(this.pn);
            param.setRn(this.rn);
            param.setSortby(this.sortby);
            param.setOffline(this.isOffline);
            return param;
        }
    }

    /**
     * sort starts at NearOfTheChapterParam.SORT_TYPE_INDEX (3), while the param's own sort field
     * starts at 0. Building through this class therefore sends 3 unless setSortByType passes
     * another value, such as SORT_TYPE_REVERSE (1).
     */
    public static class NearOfTheChapterBuilder implements IParamBuilder {

        private String isContinue;
        private String mid;
        private int rn;
        private int sort = NearOfTheChapterParam.SORT_TYPE_INDEX;

        /**
         * isContinue is a String, not a boolean, and is passed through exactly as given.
         */
        public NearOfTheChapterBuilder setContinue(String isContinue) {
            this.isContinue = isContinue;
            return this;
        }

        /**
         * The fetch count is stored as rn and copied with setRn.
         */
        public NearOfTheChapterBuilder setFetchCount(int rn) {
            this.rn = rn;
            return this;
        }

        /**
         * The id passed here is stored as mid and reaches the parameter through setMid.
         */
        public NearOfTheChapterBuilder setRid(String mid) {
            this.mid = mid;
            return this;
        }

        public NearOfTheChapterBuilder setSortByType(int sort) {
            this.sort = sort;
            return this;
        }

        @Override
        public NearOfTheChapterParam build() {
            NearOfTheChapterParam param = new NearOfTheChapterParam();
            param.setIsContinue(this.isContinue);
            param.setMid(this.mid);
            param.setRn(this.rn);
            param.setSort(this.sort);
            return param;
        }
    }

    /**
     * Like BookInfoBuilder, setBookId stores its argument as id.
     */
    public static class ChargeInfoBuilder implements IParamBuilder {
        private String id;

        public ChargeInfoBuilder setBookId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public ChargeInfoParam build() {
            ChargeInfoParam param = new ChargeInfoParam();
            param.setId(this.id);
            return param;
        }
    }

    /**
     * Mobile and type are passed as given, without the trimming that LoginByVerifyCodeBuilder
     * applies to its mobile.
     */
    public static class VerifyCodeBuilder implements IParamBuilder {

        private String mobile;

        private String type;

        public VerifyCodeBuilder setMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        public VerifyCodeBuilder setType(String type) {
            this.type = type;
            return this;
        }
        @Override
        public VerifyCodeParam build() {
            VerifyCodeParam param = new VerifyCodeParam();
            param.setMobile(this.mobile);
            param.setType(this.type);
            return param;
        }
    }

    /**
     * Each setter trims its input before storing it.
     */
    public static class LoginByVerifyCodeBuilder implements IParamBuilder {
        private String mobile;
        private String tm;
        private String code;

        public LoginByVerifyCodeBuilder setMobile(String mobile) {
            // Leading and trailing whitespace is stripped, so " 123 " is stored as "123". A null
            // argument stays null instead of throwing, and an all-blank string becomes empty.
            this.mobile = mobile != null ? mobile.trim() : null;
            return this;
        }

        public LoginByVerifyCodeBuilder setTm(String tm) {
            this.tm = tm != null ? tm.trim() : null;
            return this;
        }

        public LoginByVerifyCodeBuilder setCode(String code) {
            this.code = code != null ? code.trim() : null;
            return this;
        }

        @Override
        public LoginByVerifyCodeParam build() {
            LoginByVerifyCodeParam param = new LoginByVerifyCodeParam();
            param.setCode(this.code);
            param.setMobile(this.mobile);
            param.setTm(this.tm);
            return param;
        }
    }

    public static class LoginByPassWordBuilder implements IParamBuilder {

        private String account;
        private String password;

        public LoginByPassWordBuilder setAccount(String account) {
            this.account = account != null ? account.trim() : null;
            return this;
        }

        /**
         * The password is trimmed too, so spaces at either end are removed before the parameter is
         * built.
         */
        public LoginByPassWordBuilder setPassword(String password) {
            this.password = password != null ? password.trim() : null;
            return this;
        }

        @Override
        public LoginByPassWordParam build() {
            LoginByPassWordParam param = new LoginByPassWordParam();
            param.setAccount(this.account);
            param.setPassword(this.password);
            return param;
        }
    }

    /**
     * Carries only a token into a GetQRImgParam.
     */
    public static class GetQRImgBuilder implements IParamBuilder {

        private String token;

        public GetQRImgBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        @Override
        public GetQRImgParam build() {
            GetQRImgParam param = new GetQRImgParam();
            param.setToken(this.token);
            return param;
        }
    }

    /**
     * Same single token as GetQRImgBuilder, but build() yields a CheckQrCodeLoginParam.
     */
    public static class CheckQrCodeLoginBuilder implements IParamBuilder {

        private String token;

        public CheckQrCodeLoginBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        @Override
        public CheckQrCodeLoginParam build() {
            CheckQrCodeLoginParam param = new CheckQrCodeLoginParam();
            param.setToken(this.token);
            return param;
        }
    }

    /**
     * type is chosen by the two action methods, not by setType. It stays null if neither is
     * called, and the later call wins if both are.
     */
    public static class SubscribeBuilder implements IParamBuilder {

        private String type;

        private String digest;

        private String sourceId;


        public SubscribeBuilder actionCancelSubscribe() {
            this.type = "cancel_like";
            return this;
        }

        public SubscribeBuilder actionSubscribe() {
            this.type = "click_like";
            return this;
        }

        /**
         * Stores its argument as digest; the type field is set only by actionSubscribe and
         * actionCancelSubscribe.
         */
        public SubscribeBuilder setType(String digest) {
            this.digest = digest;
            return this;
        }

        public SubscribeBuilder setSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        @Override
        public SubscribeParam build() {
            SubscribeParam param = new SubscribeParam();
            param.setDigest(this.digest);
            param.setType(this.type);
            param.setSourceId(this.sourceId);
            return param;
        }
    }

    /**
     * setType fills source and setSid fills sourceId; build() copies them through setSource and
     * setSourceId.
     */
    public static class IsSubscribeBuilder implements IParamBuilder {

        private String source;

        private String sourceId;

        public IsSubscribeBuilder setType(String source) {
            this.source = source;
            return this;
        }

        public IsSubscribeBuilder setSid(String sid) {
            this.sourceId = sid;
            return this;
        }

        @Override
        public IsSubscribeParam build() {
            IsSubscribeParam param = new IsSubscribeParam();
            param.setSource(this.source);
            param.setSourceId(this.sourceId);
            return param;
        }
    }

    /**
     * Offset paging with start and count rather than pn and rn. setType stores into digest, as
     * SubscribeBuilder.setType does.
     */
    public static class SubscribeListBuilder implements IParamBuilder {

        private int start;

        private int count;

        private String digest;

        public SubscribeListBuilder setStart(int start) {
            this.start = start;
            return this;
        }

        public SubscribeListBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public SubscribeListBuilder setType(String digest) {
            this.digest = digest;
            return this;
        }

        @Override
        public SubscribeListParam build() {
            SubscribeListParam param = new SubscribeListParam();
            param.setCount(this.count);
            param.setDigest(this.digest);
            param.setStart(this.start);
            return param;
        }
    }

    /**
     * RankParam defines TYPE_PAY (1) and TYPE_FREE (2) for this int type; left unset it is 0,
     * which matches neither.
     */
    public static class RankBuilder implements IParamBuilder{

        private int pn;

        private int rn;

        private int type;

        public RankBuilder setPageNum(int pn) {
            this.pn = pn;
            return this;
        }

        public RankBuilder setPageSize(int rn) {
            this.rn = rn;
            return this;
        }

        public RankBuilder setType(int type) {
            this.type = type;
            return this;
        }

        @Override
        public RankParam build() {
            RankParam param = new RankParam();
            param.setPn(this.pn);
            param.setRn(this.rn);
            param.setType(this.type);
            return param;
        }
    }

    /**
     * Offset paging only: start and count, both 0 until set.
     */
    public static class BoughtListBuilder implements IParamBuilder{

        private int start;

        private int count;

        public BoughtListBuilder setStart(int start) {
            this.start = start;
            return this;
        }

        public BoughtListBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        @Override
        public BoughtListParam build() {
            BoughtListParam param = new BoughtListParam();
            param.setStart(this.start);
            param.setCount(this.count);
            return param;
        }
    }

    /**
     * setType stores appType, which build() hands to VipInfoParam.setKwapp.
     */
    public static class VipInfoBuilder implements IParamBuilder{

        private String uid;

        private int appType;

        /**
         * Reads uid and appType as they are at call time, so setUid and setType must run before
         * build() for their values to be included.
         */
        @Override
        public VipInfoParam build() {
            VipInfoParam param = new VipInfoParam();
            param.setUid(this.uid);
            param.setKwapp(this.appType);
            return param;
        }

        public VipInfoBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public VipInfoBuilder setType(int appType) {
            this.appType = appType;
            return this;
        }
    }

    /**
     * Combines uid and sid strings with an int order type and offset paging; build() copies all
     * five fields.
     */
    public static class OrderInfoBuilder implements IParamBuilder{

        private String uid;

        private String sid;

        private int orderType;

        private int startPos;

        private int count;

        public OrderInfoBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public OrderInfoBuilder setSid(String sid) {
            this.sid = sid;
            return this;
        }

        public OrderInfoBuilder setOrderType(int orderType) {
            this.orderType = orderType;
            return this;
        }

        public OrderInfoBuilder setStartPos(int startPos) {
            this.startPos = startPos;
            return this;
        }

        public OrderInfoBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        @Override
        public OrderInfoParam build() {
            OrderInfoParam param = new OrderInfoParam();
            param.setUid(this.uid);
            param.setCount(this.count);
            param.setOrderType(this.orderType);
            param.setSid(this.sid);
            param.setStartPos(this.startPos);
            return param;
        }
    }

    /**
     * Takes the same categoryId and classifyId as BooksByFilterBuilder, but without sort or
     * paging.
     */
    public static class FilterBuilder implements IParamBuilder {

        private String categoryId;
        private String classifyId;

        public FilterBuilder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public FilterBuilder setClassifyId(String classifyId) {
            this.classifyId = classifyId;
            return this;
        }

        @Override
        public FilterParam build() {
            FilterParam param = new FilterParam();
            param.setCategoryId(this.categoryId);
            param.setClassifyId(this.classifyId);
            return param;
        }
    }

    /**
     * artistId is an int here, while the other builders take ids as strings. Its paging setters
     * are named setPn and setRn instead of setPageNum and setPageSize.
     */
    public static class ArtistBookBuilder implements IParamBuilder {
        
        private int artistId;
        private int pn;
        private int rn;

        public ArtistBookBuilder setArtistId(int artistId) {
            this.artistId = artistId;
            return this;
        }

        public ArtistBookBuilder setPn(int pn) {
            this.pn = pn;
            return this;
        }

        public ArtistBookBuilder setRn(int rn) {
            this.rn = rn;
            return this;
        }

        @Override
        public ArtistBookParam build() {
            ArtistBookParam param = new ArtistBookParam();
            param.setArtistId(this.artistId);
            param.setPn(this.pn);
            param.setRn(this.rn);
            return param;
        }
    }

    /**
     * A single book id passed straight to BoughtChapterIdParam.setBookId.
     */
    public static class BoughtChapterIdBuilder implements IParamBuilder {

        private String bookId;

        public BoughtChapterIdBuilder setBookId(String bookId) {
            this.bookId = bookId;
            return this;
        }

        @Override
        public BoughtChapterIdParam build() {
            BoughtChapterIdParam param = new BoughtChapterIdParam();
            param.setBookId(this.bookId);
            return param;
        }
    }

}
