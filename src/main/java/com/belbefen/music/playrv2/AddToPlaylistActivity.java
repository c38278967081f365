/*
 * Lets the user add tracks to their online playlists through the hosted fragment, and create new
 * playlists from the add button. Creating a playlist requires sign-in and is capped by a playlist
 * limit; non-premium users who reach the cap are sent to the upgrade screen. The done button and
 * the back key close the screen with a push-down animation. They also send the local broadcast
 * update_tracks_action_occurred so listeners refresh their track lists.
 */
package com.belbefen.music.playrv2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Fragments.AddToPlaylistFragment;

public class AddToPlaylistActivity extends ActionBarActivity implements
		AddToPlaylistFragment.OnFragmentInteractionListener {

	/**
	 * Set in onAttachFragment when a fragment of exactly this class attaches.
	 */
	private AddToPlaylistFragment addToPlaylistFragment;

	private void doneAction() {
		// finish comes before overridePendingTransition so the close animation applies to this
		// exit.
		finish();
		overridePendingTransition(
				com.belbefen.music.playrv2.R.anim.close_push_down_in,
				com.belbefen.music.playrv2.R.anim.close_push_down_out);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LocalBroadcastManager.getInstance(AddToPlaylistActivity.this)
						.sendBroadcast(
								new Intent("update_tracks_action_occurred"));
			}
		});
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment.getClass().equals(AddToPlaylistFragment.class)) {
			addToPlaylistFragment = (AddToPlaylistFragment) fragment;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(
				com.belbefen.music.playrv2.R.anim.onen_push_down_in,
				com.belbefen.music.playrv2.R.anim.open_push_down_out);

		setContentView(R.layout.activity_add_to_playlist);
		TextView title = (TextView) this.findViewById(R.id.navTitle);
		title.setText(R.string.PlayListPageTitle_MyPlaylists);

		ImageView doneBtn = (ImageView) this.findViewById(R.id.doneBtn);

		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doneAction();
			}
		});

		ImageView addBtn = (ImageView) this.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not signed in are sent to login and get no dialog.
				if (!DataHolder.getAuthService().isAuthorized()) {
					UIManager.OpenLoginActivity(AddToPlaylistActivity.this);
				} else {
					// The check uses greater-or-equal, so with a limit of 10 a user who has 10
					// playlists cannot create an 11th.
					if (PlayList.CountUserPlaylists() >= Constants
							.GetPlaylistsLimitNumber()) {
						Utils
								.ShowToastMessage(
										AddToPlaylistActivity.this,
										String
												.format(
														AddToPlaylistActivity.this
																.getString(R.string.PlaylistsLimit),
														Constants
																.GetPlaylistsLimitNumber()));

						// Premium users who reach the limit see only the toast.
						if (!Constants.IsPremium()) {
							// Upgrade to Premium
							UIManager
									.OpenPlayoProActivity(AddToPlaylistActivity.this);
						}
					} else {
						// A null second argument opens the create dialog with no preset data
						// passed from here.
						UIManager.OpenCreatePlaylistDialog(
								AddToPlaylistActivity.this, null);
					}
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu);
		return true;
	}

	@Override
	public void onFragmentInteraction(String id) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key calls doneAction; repeat events do nothing here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			doneAction();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
