/*
 * Lists the books of one category, sub-category, filter and sort order, fetched page by page and
 * appended as the user scrolls. onViewCreated reads these keys from the arguments, builds the
 * vertical list and its adapter, and asks for page 0. After that, the scroll listener requests the
 * next page whenever the list stops at its last row, more pages are expected and no request is
 * pending. Each successful reply is appended to the books list, which the adapter also shows, and
 * pageNum moves on. setTypeId swaps the filter and starts again from page 0.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.ClassfyAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.param.BooksByFilterParam;
import com.zenrevik.tskit.open.param.HttpParam;

import java.util.ArrayList;
import java.util.List;

public class ClassfyDetailFragment extends BaseOnlineFragment {
     /**
      * Number of the next page to request. It advances only after a page arrives with books.
      */
     private int pageNum = 0;//起始页码，默认为0
     private int pageSize = 20;//每页的书籍个数
    private String sortType;//书籍排序类型

    private String parentId;//父分类id
    private String childId;//子分类id

    private RecyclerViewWrapper recyclerView;
    private ClassfyAdapter adapter;
    private String typeId;
    /**
     * The most recent non-empty page. hasMorePages uses its size to guess whether another page
     * exists.
     */
    private List<BookBean> newBooks = new ArrayList<>();
    private List<BookBean> books = new ArrayList<>();
    /**
     * True from the moment a request is sent until its callback runs. The scroll listener will not
     * start a second request while it is set.
     */
    private volatile boolean loading = false;

    public ClassfyDetailFragment() {
        setContentLayoutRes(R.layout.fragment_rankpay);
    }


    private void loadPage(int pageNo) {
        showLoading();
        loading = true;
        // Every request carries the full filter: category, sub-category, filter type, sort order,
        // page number and page size.
        BooksByFilterParam param = new HttpParam.BooksByFilterBuilder()
                              .setCategoryId(parentId)
                              .setClassifyId(childId)
                              .setFilterType(typeId)
                              .setSortType(sortType)
                              .setPageNum(pageNo)
                              .setPageSize(pageSize).build();
        Log.e("kuwolog","load page:"+pageNo+"parentId:" +parentId+"childId:" +childId+"typeId:" +typeId+"sortType:" +sortType+"pagesize:" +pageSize);
        // The handle is kept so that setTypeId and onDestroyView can cancel this request.
        fetchTask = KwTsApi.fetchBooksByFilter(param, new KwTsApi.OnFetchCallback<List<BookBean>>() {
            @Override
            public void onFetched(ResultInfo info, @Nullable List<BookBean> data) {
                hideLoading();
                loading = false;
                // Code 1000 with at least one book counts as success. An empty page goes to
                // handleLoadError like any other failure, and newBooks keeps the previous page.
                if (info.code == 1000 && data != null && data.size()>0) {
                    newBooks = data;
                    appendBooks();
                }else{
                    handleLoadError(info.code);
                }
            }
        }, null);
    }

    /**
     * A tap on the error state asks again for the page that failed (BaseOnlineFragment.onScreenClick).
     */
    @Override
    protected void loadData() {
        loadPage(pageNum);
    }

    private void appendBooks() {
        if (newBooks != null && newBooks.size() > 0) {
            // The page counter moves on only here. A failed page is therefore asked for again with
            // the same number.
            pageNum++;
            // Rows accumulate in one list. Page 0 fills rows 0–19, page 1 fills rows 20–39, and so
            // on.
            books.addAll(newBooks);
            adapter.setBooks(books);
        }
    }

    private ListenerWrapper fetchTask;


    protected void addPagingListener(RecyclerView recyclerView) {
        // onScrolled records the last visible position, and onScrollStateChanged reads it once
        // scrolling settles.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisiblePosition = 0 ;
            private int firstVisiblePosition = 0 ;
            private int layoutType = 0;

            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
                // Reacting only when scrolling stops avoids sending a request for every scroll
                // step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    //最后一个可视的item
                    int lastPosition = lastVisiblePosition;

                    //如果最后一个可见的item的位置大于adapter的item数，这说明滑到了底部
                    if (visibleItemCount > 0 && lastPosition >= totalItemCount - 1
                            && hasMorePages() && !loading) {
                        loadPage(pageNum);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // The kind of layout manager decides which lookup methods below are used. Any kind
                // not handled here is rejected with an exception.
                if (null != layoutManager ) {
                    if (layoutManager instanceof LinearLayoutManager) {
                        layoutType = 1;
                    } else if (layoutManager instanceof GridLayoutManager) {
                        layoutType = 2;
                    }else{
                        throw new RuntimeException("请为rcycleview指定layoutmanager为LinearLayout或者GridLayout");
                    }
                }

                switch (layoutType) {
                    case 1:
                        LinearLayoutManager linearManager = (LinearLayoutManager)layoutManager;
                        firstVisiblePosition = linearManager.findFirstCompletelyVisibleItemPosition();
                        lastVisiblePosition = linearManager.findLastVisibleItemPosition();

                        break;
                    case 2:
                        GridLayoutManager gridManager = (GridLayoutManager)layoutManager;
                        lastVisiblePosition = gridManager.findLastVisibleItemPosition();
                        firstVisiblePosition = gridManager.findFirstCompletelyVisibleItemPosition();

                        break;
                    default:;
                }

            }
        });
    }




    /**
     * A new filter starts again from page 0 with an empty list, then fetches that first page. A
     * fetch still pending for the old filter is cancelled, so its books are not appended.
     */
    public void setTypeId(String typeId) {
        if (fetchTask != null) {
            fetchTask.cancel();
        }
        this.typeId = typeId;
        pageNum=0;
        books.clear();
        // The adapter shares this list, so it is told at once that the old rows are gone.
        adapter.setBooks(books);
        loadPage(pageNum);
    }

    public boolean hasMorePages() {
        // A full page suggests another may follow. If the last page held 20 books, paging
        // continues; if it held 13, paging stops.
        return newBooks!=null &&  newBooks.size() != 0 && newBooks.size() == pageSize;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fetchTask != null) {
            fetchTask.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sortType",sortType);
        outState.putString("parentId",parentId);
        outState.putString("childId",childId);
        outState.putString("typeId",typeId);
        outState.putInt("page",pageNum);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("kuwolog", "savedInstanceState ==null?:"+(savedInstanceState==null));
        // Keys missing from the arguments become empty strings.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            sortType = args.getString("sortType", "");
            parentId = args.getString("parentId", "");
            childId = args.getString("childId", "");
            typeId = args.getString("typeId", "");
        }
        recyclerView = view.findViewById(R.id.recycle_view);
        CommonScrollBar scollBar = (CommonScrollBar) view.findViewById(R.id.scrollvar);
        recyclerView.bindScrollBar(scollBar);
        // The paging listener depends on this LinearLayoutManager to find the last visible row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
        adapter = new ClassfyAdapter(getContext());
        addPagingListener(recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The position indexes the same books list that was handed to the adapter.
                BookBean book = books.get(position);
                if(book !=null){
                    // Opens the book's detail page, tagged with this fragment's page source.
                    NovelDetailFragment.open(book, new PlaySourceType(pageSource),false);
                }
            }
        });
        // Requests the first page, which is page 0 for a new fragment.
        loadPage(pageNum);
    }

}
