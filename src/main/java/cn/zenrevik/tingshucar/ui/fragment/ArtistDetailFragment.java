/*
 * Lists an artist's books page by page and opens a book's detail page when one is tapped.
 * onViewCreated reads the artist and source type from saved state or preset arguments, fills the
 * title bar, wires up the list and asks for the first page. loadData sends the artist id and
 * pageIndex to the presenter, and onBooksFetched appends each returned page and advances
 * pageIndex. The scroll listener calls loadData again near the end of the list while
 * IPagePresenter.hasMorePages allows it. Only a failure on the first page replaces the list with
 * an error state; later failures keep what is already shown.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.adapter.ArtistDetailItemAdapter;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;
import cn.zenrevik.tingshucar.ui.mvp.contract.FetchArtistBooksContract;
import cn.zenrevik.tingshucar.ui.mvp.presenter.FetchArtistBooksPresenter;
import cn.zenrevik.tingshucar.ui.mvp.presenter.IPagePresenter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.bean.ArtistBean;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;
import com.zenrevik.tskit.open.bean.BookBean;

public class ArtistDetailFragment extends BaseOnlineFragment implements FetchArtistBooksContract.IView {

    /**
     * These keys are used both for the saved instance state and for the preset arguments read
     * through resolveArgs.
     */
    private static final String KEY_SOURCE = "key_source";
    private static final String KEY_BEAN = "key_bean";

    public ArtistDetailFragment() {
        setTopLayoutRes(R.layout.artist_detail_title_top);
        setContentLayoutRes(R.layout.artist_detail_content);
    }

    private FetchArtistBooksPresenter presenter;
    private ArtistBean artist;
    private ArtistDetailItemAdapter adapter;

    /**
     * Index of the next page to request. It only moves forward after a reply that brought books.
     */
    private int pageIndex = 0;
    /**
     * Total reported by the last successful reply; it stays 0 until one arrives.
     */
    private int totalCount;


    @Override
    protected void loadData() {
        // Loading is shown for every page, later ones included. onBooksFetched either hides it or
        // hands over to handleLoadError, which shows an error state in its place.
        showLoading();
        // Needs presenter and artist, which onViewCreated sets before it makes its own call here.
        presenter.fetchBooks(artist.id, pageIndex);
    }

    @Override
    public void onBooksFetched(ResultInfo info, ArtistBookInfo result) {
        // Only code 1000 with a non-null result is handled as data. On page 0, a reply with 20
        // books moves pageIndex to 1 and appends them. On page 0, an empty list ends in
        // handleLoadError(1002), which shows the no-data state. An empty list on a later page
        // stops with loading already hidden. A failed reply on a later page hides loading and
        // keeps the list. A failed reply on page 0 passes info.code, or 9999 when info is null, to
        // handleLoadError.
        int code;
        if (info!=null && info.code==1000 && result!=null) {
            hideLoading();
            this.totalCount = result.getTotal();
            List<BookBean> beans = result.getBookBeans();
            if (beans!=null && !beans.isEmpty()) {
                ++pageIndex;
                adapter.appendBooks(beans);
                return;
            }
            if (pageIndex!=0) {
                return;
            }
            code = 1002;
        } else {
            if (pageIndex!=0) {
                hideLoading();
                return;
            }
            code = info!=null ? info.code : 9999;
        }
        handleLoadError(code);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is detached and dropped along with the view; onViewCreated makes a new one
        // if the view is rebuilt.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored under the keys onViewCreated reads, so a restored fragment shows
        // the same artist and source.
        outState.putSerializable(KEY_SOURCE, sourceType);
        outState.putSerializable(KEY_BEAN, artist);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The saved instance state takes precedence over the arguments set through setSavedArgs.
        Bundle args = resolveArgs(savedInstanceState);
        if (args!=null) {
            sourceType = (PlaySourceType) args.getSerializable(KEY_SOURCE);
            artist = (ArtistBean) args.getSerializable(KEY_BEAN);
        }
        // The presenter is created after artist is known and before the first loadData call at the
        // end of this method.
        presenter = new FetchArtistBooksPresenter(this);
        View back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KwFragmentController.getInstance().popFragment();
            }
        });
        TextView name = view.findViewById(R.id.tv_title_name);
        TextView desc = view.findViewById(R.id.tv_title_desc);
        if (artist!=null) {
            name.setText(artist.name);
            // An empty description hides its view; otherwise the description is shown with a dash
            // prefix.
            if (TextUtils.isEmpty(artist.desc)) {
                Utils.hideView(desc);
            } else {
                desc.setText("-" + artist.desc);
            }
        }
        RecyclerView rv = view.findViewById(R.id.rv_content);
        rv.addOnScrollListener(new OnRecyclerViewScrollListener(null) {
            @Override
            protected void onLoadMore() {
                // Further pages are requested only while hasMorePages reports more for the current
                // pageIndex and totalCount.
                if (IPagePresenter.hasMorePages(pageIndex, totalCount)) {
                    loadData();
                }
            }
        });
        adapter = new ArtistDetailItemAdapter(getContext());
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The book is read from the fragment's own adapter field, and a null bean at that
                // position is ignored.
                if (ArtistDetailFragment.this.adapter!=null) {
                    BookBean bean = ArtistDetailFragment.this.adapter.getBook(position);
                    if (bean != null) {
                        NovelDetailFragment.open(bean, sourceType, false);
                    }
                }
            }
        });
        rv.setAdapter(adapter);
        // With one span, the grid acts as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        rv.addItemDecoration(itemDecoration);
        // The first page is requested last, so the adapter that onBooksFetched appends to already
        // exists.
        loadData();
    }
}
