/*
 * Shows the signed-in user's avatar, name and sign-in button in the navigation drawer header, and
 * builds the toolbar toggle that opens and closes the drawer. The host activity must call setUp
 * with its DrawerLayout, Toolbar and ImageLoader; setUp binds the header widgets, which live in
 * the drawer layout rather than in this fragment's own view, creates the toggle and registers the
 * auth receiver. setUser runs on every resume and on each "auth_state_changed" local broadcast. It
 * sets the sign-in button's visibility from the auth service and fills in the name. It then starts
 * DownloadImageTask, which looks the avatar up in the image loader's cache off the UI thread and
 * shows either that bitmap or the bundled avatar. The receiver is registered in onStart and in
 * setUp, and unregistered in onStop.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.LocalAccountData;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Fields **/
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private CircleImageView circleImageView;
    private TextView userNameTextView;
    private TextView mSignInButton;
    private LinearLayout userDataLayoutButton;
    // Users image loaded
    private Bitmap userAvatar = null;
    // Images loader
    private ImageLoader imageLoader;

    /** Broadcast receivers **/
    // Receiver for notify that user authorization state was changed
    private BroadcastReceiver authStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries nothing that is used; the current account is fetched again
            // through LocalAccountData.get, so the header reflects whatever state the sender left
            // behind.
            LocalAccountData user = LocalAccountData.get(context);
            NavigationDrawerFragment.this.setUser(user);
        }
    };

    /********************************************************** Methods ***************************************************************/

    ////////////////////////////////////////
    /// SYSTEM

    private void registerBroadcastReceivers(){

        // Only in-process local broadcasts are delivered, and the action string must match the one
        // the sender uses exactly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authStateChanged,
                new IntentFilter("auth_state_changed"));
    }

    private void unRegisterBroadcastReceivers(){

        // Called from onStop, so the header stops reacting to auth changes while the fragment is
        // not visible.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authStateChanged);
    }

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// OVERRIDDEN

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume already runs on the main thread, so the Runnable executes immediately. setUp
        // must have run before the first resume, because setUser touches the widgets that setUp
        // binds.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalAccountData user = LocalAccountData.get(getActivity());
                NavigationDrawerFragment.this.setUser(user);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterBroadcastReceivers();
    }

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// ACTIONS

    public ActionBarDrawerToggle setUp(DrawerLayout drawerLayout, Toolbar toolbar ,ImageLoader imageLoader) {

        //// Init images loader
        this.imageLoader = imageLoader;

        // Kept so the toggle, the drawer listener and the posted syncState can all reach the same
        // layout.
        mDrawerLayout = drawerLayout;

        // Find header button for open user data fragment
        LinearLayout drawerTopHeaderLayout = (LinearLayout)drawerLayout.findViewById(R.id.drawer_top_header_view);
        // Click on header listener
        drawerTopHeaderLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // When already authorized, tapping the header does nothing; otherwise it opens the
                // login screen.
                if(!DataHolder.getAuthService().isAuthorized())
                    UIManager.OpenLoginActivity(getActivity());
            }
        });

        // Find navigation panel widgets
        circleImageView = (CircleImageView)drawerLayout.findViewById(R.id.circleView);
        userNameTextView = (TextView) drawerLayout.findViewById(R.id.account_user_name);
        mSignInButton = (TextView) drawerLayout.findViewById(R.id.account_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIManager.OpenLoginActivity(getActivity());
            }
        });
        //If is authorized - hide the sign in button
        if(DataHolder.getAuthService().isAuthorized()) {
            // INVISIBLE rather than GONE keeps the button's space in the header, so the layout
            // does not shift when the auth state flips.
            mSignInButton.setVisibility(View.INVISIBLE);
        }

        /// Initialize action bar toggle
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been detached, when
                // getActivity returns null.
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Besides refreshing the menu, opening the drawer announces "open_drawer_action"
                // to local receivers elsewhere in the app.
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                // Send broadcast that drawer was opened
                if (getActivity() != null)
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("open_drawer_action"));
            }
        };

        // Set drawer listener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Register custom click listener
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            // Set new click listener on drawer toggle btn
            public void onClick(View v) {
                // And perform return function for this btn
                ((NewDrawerActivity)getActivity()).cancelLastAction();
            }
        });

        // syncState is posted so it runs after the layout pass, once the DrawerLayout knows
        // whether it is open, and the toolbar icon then matches that state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        /// Register receivers
        registerBroadcastReceivers();

        // The toggle is returned so the host can keep it and use it.
        return mDrawerToggle;
    }

    /**
     * user must be non-null. The button's visibility follows the auth service, not the data in
     * user, while the avatar and name come from user.
     */
    public void setUser(LocalAccountData user){

        // Open or close additional menu items
        if(!DataHolder.getAuthService().isAuthorized()) {
            mSignInButton.setVisibility(View.VISIBLE);
        } else {
            mSignInButton.setVisibility(View.INVISIBLE);
        }

        // Set image
        this.setUserIcon(user.getAvatar());

        // Set user full name
        this.setUserName(user.getName());
    }

    /**
     * A null source becomes an empty string, which the task treats as "no avatar" and answers with
     * the bundled image.
     */
    public void setUserIcon(String userImageSrc) {
        // Check image resource
        if (userImageSrc == null)
            userImageSrc = "";

        // Execute avatar loader
        new DownloadImageTask().execute(userImageSrc);
    }

    /**
     * A null name clears the label instead of leaving the previous user's name showing.
     */
    public void setUserName(String fullName){
        if (fullName != null)
            userNameTextView.setText(fullName);
        else
            userNameTextView.setText("");
    }

    /**
     * The background step returns only the key "custom" or "default". The bitmap itself travels
     * through the userAvatar field to onPostExecute on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String profile = "default";

            try{
                // A custom avatar is tried only when the account has a token and a non-empty
                // source; any exception is printed and leaves the result at "default".
                if (LocalAccountData.get(getActivity()).getToken() != null && !urls[0].isEmpty())
                {
                    // Only the loader's cache is consulted; nothing is fetched over the network in
                    // this task.
                    userAvatar = imageLoader.getImageFromCache(urls[0]);
                    // Without a bitmap the header shows the built-in avatar.
                    if (userAvatar != null)
                        profile = "custom";
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            return profile;
        }
        @Override
        public void onPostExecute(String result) {
            // For example, a cache hit returns "custom" and shows the cached bitmap, while a
            // signed-out user returns "default" and shows avatar_100.
            switch (result){
                case "custom":
                    circleImageView.setImageBitmap(userAvatar);
                    break;
                case "default":
                    circleImageView.setImageResource(R.drawable.avatar_100);
                    break;
            }
        }
    }
}
