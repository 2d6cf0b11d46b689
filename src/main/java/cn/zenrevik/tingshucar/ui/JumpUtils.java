/*
 * Static navigation helpers that open screens through the shared fragment controller, passing
 * arguments in Bundles under keys such as key_url, key_source and key_bean. Several entries first
 * log a source path built from PlaySourceType. The pay screens need a logged-in user and otherwise
 * show the login dialog. The gift page builds its URL from a base plus an optional query string.
 */
package cn.zenrevik.tingshucar.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.SearchHistoryUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.fragment.ArtistDetailFragment;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.PlayFragment;
import cn.zenrevik.tingshucar.ui.fragment.SearchFragment;
import cn.zenrevik.tingshucar.ui.fragment.SearchResultFragment;
import cn.zenrevik.tingshucar.ui.fragment.WebGiftFragment;
import cn.zenrevik.tingshucar.ui.fragment.WebPayFragment;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ArtistBean;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.toast.KwToast;

public final class JumpUtils {

    /**
     * Null gives an empty string; otherwise the arrow-joined path, for example "播放页" for PLAY_PAGE
     * alone.
     */
    public static String toSourceString(PlaySourceType playSourceType) {
        if (playSourceType != null) {
            return playSourceType.toPathString(true);
        } else {
            return "";
        }
    }

    public static void openSearch(Bundle bundle) {
        // The source read from key_source is logged as a path, then the same Bundle goes unchanged
        // to the search screen.
        PlaySourceType source = (PlaySourceType) bundle.getSerializable("key_source");
        ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(new PlaySourceType(source)));
        KwFragmentController.getInstance().showFragment(SearchFragment.class.getName(), SearchFragment.class, bundle);
    }

    public static void openHomeGift() {
        // The result code is ignored. Whatever URL arrives is passed on, and an empty one is
        // caught by openWebGift's toast.
        KwTsApi.getHomeGiftWebAdress((resultInfo, url) -> onHomeGiftResult(resultInfo, url), null);
    }

    private static void onHomeGiftResult(final ResultInfo resultInfo, final String url) {
        openWebGift(url, null, true);
    }

    public static void openWebPay(Context context) {
        // Both pay entries share this login check and the fixed tag "WebPayFragment"; only the URL
        // builder differs.
        if (LoginPresenter.isLoggedIn()) {
            String url = UrlManagerUtils.getVipUrl(DeviceUtils.source);
            Bundle bundle = new Bundle();
            bundle.putString("key_url", url);
            KwFragmentController.getInstance().showFragment("WebPayFragment", WebPayFragment.class, bundle);
        } else {
            DialogUtils.showLoginDialog(context);
        }
    }

    public static void openWebPayWithParams(Context context, long bookId, long goodsId, boolean showPreAlbum) {
        if (LoginPresenter.isLoggedIn()) {
            String url = UrlManagerUtils.getAlbumPayUrl(bookId, goodsId, showPreAlbum, DeviceUtils.source);
            Bundle bundle = new Bundle();
            bundle.putString("key_url", url);
            KwFragmentController.getInstance().showFragment("WebPayFragment", WebPayFragment.class, bundle);
        } else {
            DialogUtils.showLoginDialog(context);
        }
    }

    public static void openWebGift(String url, String queries, boolean showQaViews) {
        if (StringUtil.isEmpty(url)) {
            KwToast.show("url为空");
            return;
        }
        StringBuilder tag = new StringBuilder();
        Bundle bundle = new Bundle();
        String giftUrl = url;
        // Queries are joined with "&" when the URL already has a query part, otherwise with "?".
        // "p?a=1" plus "b=2" gives "p?a=1&b=2", while "p" gives "p?b=2". The inner empty check
        // always passes here, because an empty url has already returned.
        if (!TextUtils.isEmpty(queries)) {
            if (!TextUtils.isEmpty(url)) {
                if (url.contains("?")) {
                    giftUrl = url + "&" + queries;
                } else {
                    giftUrl = url + "?" + queries;
                }
            }
        }
        LogMgr.logDebug("xsp", giftUrl);
        // Copied before the sub-type is added, so the shared BOTTOM_BAR instance keeps no
        // sub-types.
        PlaySourceType from = new PlaySourceType(PlaySourceType.BOTTOM_BAR).addSubType(PlaySourceType.ACTIVITY_CENTER);
        bundle.putString("key_url", giftUrl);
        // key_name receives the raw query string, which may be null.
        bundle.putString("key_name", queries);
        bundle.putBoolean("key_show_questions", showQaViews);
        bundle.putSerializable("key_source", from);
        // The counter is bumped on every call that passes the URL check, even when the page is not
        // shown below, so each tag is unique.
        tag.append(WebGiftFragment.class.getName()).append(WebGiftFragment.giftTabIndex++);
        // If a gift page is already on top, nothing is shown or logged, so a second one does not
        // stack over it.
        if (!(KwFragmentController.getInstance().getActiveFragment() instanceof WebGiftFragment)) {
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(from));
            KwFragmentController.getInstance().showFragment(tag.toString(), WebGiftFragment.class, bundle);
        }
    }

    public static void openSearchResult(Bundle args) {
        // A null Bundle or an empty key_key does nothing, and nothing is added to the search
        // history.
        if (args == null) {
            return;
        }
        String searchKey = args.getString("key_key");
        if (TextUtils.isEmpty(searchKey)) {
            return;
        }

        SearchHistoryUtils.add(searchKey);

        // An existing result page is popped first, so repeated searches replace it instead of
        // stacking.
        if (KwFragmentController.getInstance().getActiveFragment() instanceof SearchResultFragment) {
            KwFragmentController.getInstance().popFragment();
        }
        KwFragmentController.getInstance().showFragment(SearchResultFragment.class.getName(), SearchResultFragment.class, args);
    }


    public static void openPlayPage(Bundle bundle) {
        ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.PLAY_PAGE));
        KwFragmentController.getInstance().showFragment(PlayFragment.class.getName(), PlayFragment.class, bundle);
    }

    public static void openArtistDetail(ArtistBean artistBean, PlaySourceType playSourceType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_bean", artistBean);
        bundle.putSerializable("key_source", playSourceType);
        KwFragmentController.getInstance().showFragment(ArtistDetailFragment.class.getName(), ArtistDetailFragment.class, bundle);
    }

}
