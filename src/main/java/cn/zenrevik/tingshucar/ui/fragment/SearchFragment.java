/*
 * Provides the search entry page: a keyword box, a row of hot words and a row of past searches.
 * Hot words are fetched when the view is created and each time the user asks for a new batch, then
 * sampled at random down to at most 10. History is reloaded from SearchHistoryUtils on every
 * resume. The search button, the keyboard's search action and any label tap all go through
 * startSearch, which opens the result page with the keyword and the current source and logs the
 * search.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.KeyBoardUtils;
import cn.zenrevik.base.util.SearchHistoryUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.view.LabelsView;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.HotWord;
import com.zenrevik.tskit.open.bean.SearchWordsInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.SearchHotWordParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SearchFragment extends BaseKuwoFragment {
    private ImageView clearButton;
    private EditText keywordsEdit;
    private LabelsView hotWordsView;
    private LabelsView historyView;

    /**
     * Holds exactly the labels shown, so a label's click position indexes straight into it; the
     * same holds for historyList.
     */
    private List<String> hotWords;
    private List<String> historyList;
    /**
     * Shared by all instances and seeded once, when the class loads.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    public SearchFragment() {
        // The content layout is chosen once at construction from the screen orientation.
        setContentLayoutRes(DeviceUtils.isVertical() ? R.layout.layout_search_content_vertical : R.layout.layout_search_content);
        setTopLayoutRes(R.layout.layout_search_top);
    }

    private void updateClearButton() {
        // Called once at setup and after each edit, so the clear button shows only while the box
        // has text.
        int visibility = !TextUtils.isEmpty(keywordsEdit.getEditableText() + "") ? View.VISIBLE : View.GONE;
        clearButton.setVisibility(visibility);
    }

    private void showHotWords(List<HotWord> words) {
        // A null list keeps the labels already shown.
        if (words != null) {
            hotWords = pickRandomWords(words);
            hotWordsView.setLabels(hotWords);
        }
    }

    /**
     * Returns the words in order when there are 5 or fewer, all of them in random order when there
     * are 6 to 9, and 10 distinct random ones when there are 10 or more. Null entries and empty
     * words are skipped, so the result can be shorter. For example, 30 words with 3 empty ones
     * still give 10 words unless the draws reach the empty ones.
     */
    private static List<String> pickRandomWords(List<HotWord> words) {
        List<String> rWords = new ArrayList<>();
        int pickCount = 10;
        if (pickCount > words.size()) {
            if (5 >= words.size()) {
                for (HotWord w : words) {
                    if (w != null && !TextUtils.isEmpty(w.word)) {
                        rWords.add(w.word);
                    }
                }
                return rWords;
            }
            pickCount = words.size();
        }

        Set<Integer> indexes = new HashSet<>();
        // Stop once every index has been tried, so empty words cannot stall the loop
        while (rWords.size() < pickCount && indexes.size() < words.size()) {
            int index = random.nextInt(words.size());
            if (!indexes.contains(index)) {
                indexes.add(index);
                HotWord w = words.get(index);
                if (w != null && !TextUtils.isEmpty(w.word)) {
                    rWords.add(w.word);
                }
            }

        }
        return rWords;
    }

    private void startSearch(String keywords) {
        Bundle bundle = new Bundle();
        // The source is wrapped in a new PlaySourceType before it goes into the bundle under
        // key_source.
        bundle.putSerializable("key_source", new PlaySourceType(sourceType));
        bundle.putString("key_key", keywords);
        JumpUtils.openSearchResult(bundle);
        ServiceLogUtils.logSearch(0,keywords);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // resumeTimeMs is set in onFragmentResume, so this is the time on the page in
        // milliseconds.
        long dur = SystemClock.elapsedRealtime() - resumeTimeMs;
        ServiceLogUtils.logPage(pageName, dur, pageSource);//页面停留时长
        ServiceLogUtils.saveCurrentPage(null);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        resumeTimeMs = SystemClock.elapsedRealtime();//单位ms
        // Reloading here shows searches added since the page was last visible.
        loadHistory();

    }

    private void loadHistory() {
        historyList = SearchHistoryUtils.getHistoryList();
        if (historyList == null) {
            // A null history becomes an empty list, so setLabels and label clicks still have a
            // list to use.
            historyList = new ArrayList<>();
        }
        historyView.setLabels(historyList);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source is saved; the typed keyword is not.
        outState.putSerializable("key_source", sourceType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle state = resolveArgs(savedInstanceState);
        if (state != null) {
            sourceType = (PlaySourceType) state.getSerializable("key_source");
        }

        hotWordsView = view.findViewById(R.id.rv_hotwords);
        historyView = view.findViewById(R.id.rv_search_history);

        // Portrait allows two label lines per row, landscape one.
        if (DeviceUtils.isVertical()) {
            hotWordsView.setMaxLines(2);
            historyView.setMaxLines(2);
        } else {
            hotWordsView.setMaxLines(1);
            historyView.setMaxLines(1);
        }

        TextView btSearch = view.findViewById(R.id.iv_search);
        btSearch.setOnClickListener(clickListener);

        View historyButton = view.findViewById(R.id.ll_search_history);
        // By the switch in clickListener, this container clears the stored history rather than
        // opening it.
        historyButton.setOnClickListener(clickListener);

        View changeHotwordsButton = view.findViewById(R.id.ll_chanage_hotwords);//换一批
        changeHotwordsButton.setOnClickListener(clickListener);

        TextView backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);

        clearButton = view.findViewById(R.id.iv_clear_keywords);
        clearButton.setOnClickListener(clickListener);
        keywordsEdit = view.findViewById(R.id.et_keywords);

        hotWordsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                String keywords = hotWords.get(position);
                startSearch(keywords);
            }
        });

        historyView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                String keywords = historyList.get(position);
                startSearch(keywords);
            }
        });

        // Hot words load once for each created view; later batches come only from the change
        // buttons.
        fetchHotWords();

        // Sets the button for the initial text before the watcher is attached.
        updateClearButton();
        keywordsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 失去焦点后隐藏软键盘
                if (!hasFocus) {
                    KeyBoardUtils.hideKeyboard(v);
                }
            }
        });
        keywordsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });

        keywordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumeEvent = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty search keeps the event; a started search hides the keyboard
                    consumeEvent = !submitSearch();
                    if (consumeEvent == false) {
                        KeyBoardUtils.hideKeyboard(v);
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyBoardUtils.hideKeyboard(v);
                }
                return consumeEvent;
            }
        });
    }

    /**
     * A field initializer, so it already exists when onViewCreated assigns it to the buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_search: {
                    submitSearch();
                    break;
                }
                case R.id.ll_search_history:
                // Each of these ids clears the stored history and then reloads, which leaves the
                // history row empty.
                case R.id.iv_clear_history:
                case R.id.tv_clear_history:
                    SearchHistoryUtils.clean();
                    loadHistory();
                    break;
                case R.id.ll_chanage_hotwords:
                case R.id.iv_chanage_hotwords:
                case R.id.tv_chanage_hotwords:
                    // A new batch is fetched and sampled again, so the labels usually change.
                    fetchHotWords();
                    break;
                case R.id.iv_clear_keywords:
                    // Clearing the text fires the watcher, which hides the clear button.
                    keywordsEdit.setText("");
                    break;
                case R.id.iv_back:
                    KwFragmentController.getInstance().popFragment();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rejects empty and whitespace-only input with a toast, but passes the untrimmed text on. The
     * box is emptied only when a search starts, and the result is true only then.
     */
    private boolean submitSearch() {
        String keywords = keywordsEdit.getEditableText().toString();
        if (!TextUtils.isEmpty(keywords) && !TextUtils.isEmpty(keywords.trim())) {
            startSearch(keywords);
            keywordsEdit.setText("");
            return true;
        } else {
            ToastUtils.showToast("请输入关键字");
        }
        return false;
    }

    /**
     * Requests hot words for tag "1". Success needs code 1000 and a non-empty list; anything else
     * shows a toast and keeps the current labels.
     */
    private void fetchHotWords() {
        SearchHotWordParam param = new HttpParam.SearchHotWordsBuilder()
                .setTagId("1")
                .build();

        KwTsApi.fetchSearchHotWords(param, new KwTsApi.OnFetchCallback<SearchWordsInfo>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable SearchWordsInfo searchWordsInfo) {
                if (result != null && result.code == 1000 && searchWordsInfo != null
                        && searchWordsInfo.hotWords != null && !searchWordsInfo.hotWords.isEmpty()) {
                    showHotWords(searchWordsInfo.hotWords);
                } else {
                    ToastUtils.showToast("获取热词失败");
                }
            }
        }, null);
    }
}
