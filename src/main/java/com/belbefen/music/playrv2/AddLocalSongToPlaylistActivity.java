/*
 * Hosts the fragment that adds local songs to playlists, with done and add buttons in a custom
 * title bar. The done button and the back key both go through doneAction. doneAction closes the
 * screen with a push-down animation and sends the local broadcast update_tracks_action_occurred so
 * listeners can refresh their track lists. The add button opens the dialog that creates a local
 * playlist.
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

import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Fragments.AddLocalSongToPlaylistFragment;
import com.belbefen.music.playrv2.Fragments.AddToPlaylistFragment;

public class AddLocalSongToPlaylistActivity extends ActionBarActivity
		implements AddToPlaylistFragment.OnFragmentInteractionListener {

	/**
	 * The add local song to playlist fragment
	 */
	private AddLocalSongToPlaylistFragment addLocalSongToPlaylistFragment;

	/**
	 * The done action
	 */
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

				// The broadcast only reaches receivers registered within this app's process.
				LocalBroadcastManager.getInstance(
						AddLocalSongToPlaylistActivity.this).sendBroadcast(
						new Intent("update_tracks_action_occurred"));
			}
		});

	}

	/**
	 * On attach fragment method
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// An exact class match is used, so a subclass of the fragment would not be stored.
		if (fragment.getClass().equals(AddLocalSongToPlaylistFragment.class)) {
			addLocalSongToPlaylistFragment = (AddLocalSongToPlaylistFragment) fragment;
		}
	}

	/**
	 * The on create method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the opening push-down animation for the transition into this screen.
		overridePendingTransition(
				com.belbefen.music.playrv2.R.anim.onen_push_down_in,
				com.belbefen.music.playrv2.R.anim.open_push_down_out);

		setContentView(com.belbefen.music.playrv2.R.layout.activity_add_local_to_playlist);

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
				
					// Unlike the online playlist screen, no sign-in or limit check runs before the
					// dialog opens.
					UIManager
							.OpenCreateLocalPlaylistDialog(AddLocalSongToPlaylistActivity.this);
				

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(
				com.belbefen.music.playrv2.R.menu.menu_add_to_playlist, menu);
		return true;
	}

	@Override
	public void onFragmentInteraction(String id) {

	}

	/**
	 * The on key down method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key calls doneAction; repeat events do nothing here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			doneAction();
		}
		return false;
	}

	/**
	 * On options item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
