package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.music.playrv2.Adapters.SearchPagerAdapter;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.DeleteHistoryConfirmationDialog;
import com.belbefen.music.playrv2.Fragments.HistoryListFragment;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;

/**
 * Search screen: songs, playlists and stations tabs for the term in the search field, and the
 * search history over them while the field is being edited (extras "term" and "selectedIndex").
 */
public class SearchActivity extends NewDrawerActivity implements SystemPlaylistsFragment.OnFragmentInteractionListener,
        HistoryListFragment.OnHistoryClick {

    private SearchPagerAdapter searchPagerAdapter;
    private ViewPager viewPager;
    private AutoCompleteTextView myAutoComplete;
    private HistoryListFragment historyListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_Search));
        // The tab fragments look up the search field in this layout when they are created.
        setContentView(R.layout.activity_search);

        myAutoComplete = (AutoCompleteTextView) findViewById(R.id.action_bar_auto_complete_view);
        // This one instance is shown, hidden and cleared by the field, the history clicks and the
        // delete dialog.
        historyListFragment = HistoryListFragment.newInstance();

        searchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.search_view_pager);
        viewPager.setAdapter(searchPagerAdapter);
        // The starting tab is set before the page listener is added, so the listener runs no
        // search for it.
        viewPager.setCurrentItem(getIntent().getIntExtra("selectedIndex", 0));

        // Each tab searches the field's term when it is selected; a tab that already holds that
        // term skips it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                searchPagerAdapter.loadFragmentDataOnSection(myAutoComplete.getText().toString().trim(), getApplicationContext(), position);
            }
        });

        myAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for IME actions. A hardware Enter sends both a down and an up
                // event, so only the down event searches and one press searches once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    Search();
                    // Returning true consumes the action, so the keyboard does not handle it as
                    // well.
                    return true;
                }
                return false;
            }
        });

        // A tap on the field (it keeps the focus) shows the history again.
        myAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyListFragment.ShowHistoryFragment(SearchActivity.this);
            }
        });

        // Asks, then clears the history and the search field.
        ImageView clearHistoryButton = (ImageView) findViewById(R.id.search_clear_history_button);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteHistoryConfirmationDialog.newInstance(historyListFragment, myAutoComplete).Build(SearchActivity.this).show();
            }
        });

        String term = getIntent().getStringExtra("term");
        if (term != null) {
            myAutoComplete.setText(term);
            // The tabs' fragments are added when the pager is first laid out; they must be
            // attached before they can search.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().executePendingTransactions();
                    Search();
                }
            });
        } else {
            // With no term, the screen opens on the history.
            historyListFragment.ShowHistoryFragment(this);
        }
    }

    /**
     * Searches the field's term on the selected tab (the other tabs search it when selected). An
     * empty term shows each tab's no-items view.
     */
    private void Search() {
        String term = myAutoComplete.getText().toString().trim();

        Utils.HideKeypadGlobal(this);
        historyListFragment.HideHistoryFragment(this);

        // A term of only spaces trims to empty and also lands here.
        if (term.isEmpty()) {
            searchPagerAdapter.ShowNoItemsToShow();
            return;
        }

        // A term typed again is searched again.
        searchPagerAdapter.clearLastSearchedTerm();
        searchPagerAdapter.setPlayListName(term);
        searchPagerAdapter.loadFragmentDataOnSection(term, getApplicationContext(), viewPager.getCurrentItem());
    }

    @Override
    public void onHistoryClick(String text) {
        myAutoComplete.setText(text);
        // This puts the cursor after the inserted text.
        myAutoComplete.setSelection(text.length());
        Search();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A playlist row or its play menu opens the songs with the preloader shown.
        HideCenterPreloader();
    }

    /**
     * This method is required by the interface; these tabs send nothing that needs handling.
     */
    @Override
    public void onFragmentInteraction(String data) {
    }
}
