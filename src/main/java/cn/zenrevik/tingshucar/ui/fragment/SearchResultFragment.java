/*
 * Shows search results for one keyword as a two-tab pager, album results first and artist results
 * second, under a search bar for entering a new keyword. onViewCreated reads the keyword, play
 * source, auto-play flag and artist-tab flag from the arguments or saved state before calling
 * super, and createAdapter later builds both tabs from those fields. A new keyword does not reload
 * these tabs: startSearch opens a fresh result screen through JumpUtils and leaves this one as it
 * is. The auto-play flag reaches only one tab, the one the screen opens on. onSaveInstanceState
 * writes the same keys the arguments use, so resolveArgs can restore from either.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.uilib.indicator.ui.simple.SimplePagerTitleView;
import cn.zenrevik.base.util.KeyBoardUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果的fragment，分别是专辑和主播两个tab展示。其中专辑为默认显示。
 */
public class SearchResultFragment extends ViewPagerTabFragment {

    /**
     * Keyword these results belong to; startSearch compares the trimmed input against it to reject
     * a repeat of the same search.
     */
    private String keyword;
    
    /**
     * When true, the pager opens on the artist tab (index 1), and that tab gets the auto-play flag
     * instead of the album tab.
     */
    private boolean openArtistTab;
    private boolean autoPlay;
    /**
     * Passed on to each child tab and to any new search, wrapped each time in a new PlaySourceType
     * built from this value.
     */
    private PlaySourceType playSource;
    
    private TextView searchButton;
    private TextView backButton;
    private EditText keywordInput;
    private ImageView clearButton;
    
    /**
     * Built on the first createAdapter call and returned unchanged on every later call.
     */
    private FragmentPagerAdapter pagerAdapter = null;
    /**
     * Order matches the fragments list built in createAdapter: index 0 is albums and index 1 is
     * artists.
     */
    private String[] tabTitles = {"专辑", "主播"};
    
    public SearchResultFragment() {
        setTopLayoutRes(R.layout.layout_search_top);
    }
    
    private void updateClearButton() {
        // The clear button is shown only while the input holds text. It is updated once after the
        // keyword is filled in and again after every edit.
        if (TextUtils.isEmpty("" + keywordInput.getEditableText())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            view.bringToFront();
            switch (view.getId()) {
                
                case R.id.iv_search: {
                    startSearch();
                    break;
                }
                case R.id.iv_clear_keywords: {
                    // Setting empty text fires afterTextChanged, which hides the clear button
                    // through updateClearButton.
                    keywordInput.setText("");
                    break;
                }
                case R.id.iv_back: {
                    KwFragmentController.getInstance().popFragment();
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    /**
     * Returns true only when a new result screen was opened; otherwise it shows a toast and
     * returns false. Blank or whitespace-only input gives "请输入关键字", and input whose trimmed form
     * equals the current keyword gives "请更换关键字". For example, with keyword "abc", the input " abc
     * " trims to "abc" and is rejected.
     */
    private boolean startSearch() {
        String inputText = keywordInput.getEditableText().toString();
        String message = "";
        if (TextUtils.isEmpty(inputText) || TextUtils.isEmpty(inputText.trim())) {
            message = "请输入关键字";
        } else if (!inputText.trim().equals(keyword)) {
            PlaySourceType sourceType = new PlaySourceType(playSource);
            // 统计
            int logkeytype = 0;
            // The search is logged with key type 0 before the jump.
            ServiceLogUtils.logSearch(logkeytype, inputText);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_source", sourceType);
            // The untrimmed input is passed as the new keyword, and key_auter is false, so the new
            // screen opens on the album tab.
            bundle.putString("key_key", inputText);
            bundle.putBoolean("key_auter", false);
            JumpUtils.openSearchResult(bundle);
            return true;
        } else {
            message = "请更换关键字";
        }
        ToastUtils.showToast(message);
        return false;
    }
    
    @Override
    protected CharSequence getTabTitle(int position) {
        // Position must be 0 or 1, the length of tabTitles.
        return tabTitles[position];
    }
    
    @Override
    protected PagerAdapter createAdapter() {
        if (pagerAdapter == null) {
            List<BaseKuwoFragment> fragments = new ArrayList<>();
            Bundle args = new Bundle();
            PlaySourceType psType = new PlaySourceType(playSource);
            args.putString("key_key", keyword);
            args.putSerializable("key_source", psType);
            // Only one tab receives autoPlay. For example, autoPlay true with openArtistTab true
            // gives the album tab false and the artist tab true.
            args.putSerializable("key_auto_play", openArtistTab ? false : autoPlay);
            BaseKuwoFragment fragment = new SearchAlbumResultFragment();
            fragment.setSavedArgs(args);
            fragments.add(fragment);
            Bundle artistArgs = new Bundle();
            artistArgs.putString("key_key", keyword);
            artistArgs.putSerializable("key_auto_play", openArtistTab ? autoPlay : false);
            artistArgs.putSerializable("key_source", new PlaySourceType(playSource));
            BaseKuwoFragment artistFragment = new SearchArtistResultFragment();
            artistFragment.setSavedArgs(artistArgs);
            fragments.add(artistFragment);
            // The child fragment manager makes both tab fragments children of this fragment.
            pagerAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments);
        }
        return pagerAdapter;
    }

    @Override
    protected SimplePagerTitleView createTitleView() {
        SimplePagerTitleView titleView = new SimplePagerTitleView(
                getContext()) {

            @Override
            public void onDeselected(int index, int totalCount) {
                super.onDeselected(index, totalCount);
                // Copies the indicator's selection into the view's selected state so the
                // classtify_tab_selector background can switch drawables.
                setSelected(false);
            }

            @Override
            public void onSelected(int index, int totalCount) {
                super.onSelected(index, totalCount);
                setSelected(true);
            }
        };
        int normalColorId = R.color.text_color;
        // Both colours are the same resource, so a selected tab looks different only through its
        // background selector.
        int selectedColorId = R.color.text_color;
        // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX and is not
        // scaled a second time.
        float textSize = getResources().getDimension(R.dimen.text_size_5x);//px
        titleView.setNormalColor(normalColorId);
        titleView.setSelectedColor(selectedColorId);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setBackgroundResource(R.drawable.classtify_tab_selector);
        int x = getResources().getDimensionPixelOffset(R.dimen.x47);
        int y = getResources().getDimensionPixelOffset(R.dimen.y6);
        titleView.setPadding(x, y, x, y);
        return titleView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Saved state uses the same keys as the arguments, so either source fills the same four
        // fields.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            keyword = args.getString("key_key");
            playSource = (PlaySourceType) args.getSerializable("key_source");
            autoPlay = args.getBoolean("key_auto_play");
            openArtistTab = args.getBoolean("key_auter");
        }
        // Runs after the fields are set, because createAdapter reads keyword, playSource, autoPlay
        // and openArtistTab.
        super.onViewCreated(view, savedInstanceState);
        searchButton = (TextView) view.findViewById(R.id.iv_search);
        searchButton.setOnClickListener(clickListener);
        view.findViewById(R.id.iv_clear_keywords).setOnClickListener(clickListener);
        backButton = (TextView) view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);
        clearButton = (ImageView) view.findViewById(R.id.iv_clear_keywords);
        clearButton.setOnClickListener(clickListener);
        keywordInput = (EditText) view.findViewById(R.id.et_keywords);
        // The text watcher is not attached yet, so updateClearButton is called directly on the
        // next line.
        keywordInput.setText(keyword);
        updateClearButton();
        
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard when the input loses focus.
                    KeyBoardUtils.hideKeyboard(v);
                }
            }
        });
        
        keywordInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For the search key, the event counts as handled only when startSearch rejected
                // the input. When a new screen was opened, false lets the editor's default
                // handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 拦截软键盘
                    return !startSearch();
                }
                
                return false;
            }
        });
        int upWidth = getResources().getDimensionPixelOffset(R.dimen.x15);
        int upHeight = getResources().getDimensionPixelOffset(R.dimen.y14);
        // viewPager belongs to the base class and is used only after super.onViewCreated has run.
        viewPager.setPadding(upWidth, upHeight, 0, 0);
        if (openArtistTab) {
            // Switches to the artist tab once the pager is set up.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_key", keyword);
        outState.putSerializable("key_source", playSource);
        outState.putBoolean("key_auter", openArtistTab);
        outState.putBoolean("key_auto_play", autoPlay);
    }

}
