package com.belbefen.music.playrv2.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belbefen.music.playrv2.Adapters.HistoryListAdapter;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.SearchHistoryItem;
import com.belbefen.music.playrv2.R;

import java.util.List;

/**
 * List fragment that shows saved search history; selecting an entry hands its text to the host
 * activity and then removes this fragment.
 */
public class HistoryListFragment extends ListFragment
{
    private OnHistoryClick mListener;
    private List<SearchHistoryItem> historyItems;
    private RelativeLayout searchLayout;
    private LinearLayout historyLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment HistoryListFragment.
     */
    public static HistoryListFragment newInstance()
    {
        HistoryListFragment fragment = new HistoryListFragment();
        return fragment;
    }

    public HistoryListFragment()
    {
        // Required empty public constructor
    }

    private void setHistoryListViewAdapter()
    {
        // Populate history list
        historyItems = Utils.GetHistory();
        setListAdapter(new HistoryListAdapter(historyItems, getActivity()));
    }

    public void HideHistoryFragment(FragmentActivity fragmentActivity)
    {
        // Guards against removing a fragment that was never added; state loss is allowed so this
        // can run after the activity has saved its state.
        if(isAdded())
        {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void ShowHistoryFragment(FragmentActivity fragmentActivity)
    {
        // Adding only when not already added keeps a second add of the same instance from failing.
        if(!isAdded())
        {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.history_layout, this).commitAllowingStateLoss();
        }
    }

    /**
     * Deletes every stored history row one by one, then reloads the adapter so the list shows
     * empty.
     */
    public void clearHistory()
    {
        List<SearchHistoryItem> arr = SearchHistoryItem.listAll(SearchHistoryItem.class);
        for (SearchHistoryItem s : arr)
        {
            s.delete();
        }

        setHistoryListViewAdapter();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // The host activity must implement OnHistoryClick, otherwise attaching fails with a
            // ClassCastException.
            mListener = (OnHistoryClick) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Tell the activity to go search and play
        mListener.onHistoryClick(historyItems.get(position).getText());

        // Hide this fragment
        HideHistoryFragment(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setBackgroundColor(Color.WHITE);

        // History is reloaded on every resume, so entries saved while the fragment was hidden show
        // up.
        setHistoryListViewAdapter();

        searchLayout = (RelativeLayout) getActivity().findViewById(R.id.search_layout);
        historyLayout = (LinearLayout) getActivity().findViewById(R.id.history_layout);

        final View rootView = searchLayout.getRootView();
        // A new listener is added on every resume and none is removed, so several may run per
        // layout pass; each checks getActivity() and isAdded() first.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                if (getActivity() != null){
                    try {
                        Rect r = new Rect();
                        searchLayout.getWindowVisibleDisplayFrame(r);

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // Fit the history list into the space left above the keyboard
                        float keyboardHeight = metrics.heightPixels - r.height();
                        // Height left for the list once the keyboard is up. With an 1920 px screen
                        // and a 1200 px visible frame, the keyboard takes 720 px, so a 1000 px
                        // search layout leaves 1000 - 720 + 80 = 360 px.
                        // It never exceeds the search layout, which clips its child to its own
                        // height: a taller value would never be reached and would be set again on
                        // every layout pass (with no keyboard up, 80 px over).
                        float historyHeight = Math.min(searchLayout.getHeight(), searchLayout.getHeight() - keyboardHeight + 80);

                        // Non-positive heights are skipped, and params are only replaced when the
                        // height differs, so re-layouts do not keep resetting the same value.
                        if (historyHeight > 0 && getContext() != null && historyLayout.getHeight() != historyHeight && isAdded())
                        {
                            historyLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) historyHeight));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public interface OnHistoryClick
    {
        void onHistoryClick(String text);
    }
}
