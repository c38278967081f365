/*
 * Builds the About screen's list of actions and runs the one the user taps. The list is rebuilt in
 * each onResume from a fixed string array plus optional rows. Which rows are added depends on
 * sign-in state, whether an update notification exists and the premium flag. Each row stores its
 * own text as its view tag. The click handler matches that tag against localized strings to choose
 * the action, so the choice does not depend on row positions, which shift as rows come and go.
 */
package com.belbefen.music.playrv2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Dialogs.LogOutDialog;
import com.belbefen.music.playrv2.Entities.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The About activity
 */
public class AboutActivity extends NewDrawerActivity {

	/**
	 * Relaunches this screen with the intent that started it, so a fresh instance rebuilds its
	 * whole state.
	 */
	private void Restart() {
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Returns the activity itself, so code inside anonymous listeners can pass a Context without
	 * qualifying this.
	 */
	private Context getContext() {
		return this;
	}

	/**
	 * The on create method
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Set PlaYo title
		 */
		this.setTitle(this.getString(R.string.MainPage_About));

		// The layout must contain about_list_view and version_number_text_view, because onResume
		// looks both up and uses them without null checks.
		setContentView(com.belbefen.music.playrv2.R.layout.activity_about);
	}

	/**
	 * The on options item selected method
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// The settings item is consumed with no action; every other item is handled by the parent
		// drawer activity.
		return id == com.belbefen.music.playrv2.R.id.action_settings ? true
				: super.onOptionsItemSelected(item);
	}

	/**
	 * The on resume method
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final ListView aboutListView = (ListView) this
				.findViewById(R.id.about_list_view);

		// The array is copied into an ArrayList because Arrays.asList returns a fixed-size list,
		// and the rows below are added to it.
		final List<String> stringsList = new ArrayList<String>(Arrays
				.asList(this.getResources().getStringArray(R.array.about_array)));

		// Because this runs in onResume, coming back from login or logout relabels this row to
		// match the current sign-in state.
		if (DataHolder.getAuthService().isAuthorized()) {
			stringsList.add(this.getString(R.string.AboutPage_SignOut));
		} else {
			stringsList.add(this.getString(R.string.UserLoginPage_SignInTitle));
		}

		/**
		 * Check for updates
		 */
		if (Notification.GetUpdateNotification() != null) {
			stringsList.add(this.getString(R.string.UpdateToNewVersion));
		}

		if (!Constants.IsPremium()) {
			// Inserting at index 0 puts the upgrade row first and moves every other row down by
			// one, which is why clicks are matched by tag text rather than by position.
			stringsList.add(0, this.getString(R.string.Upgrade_PlaYoPro));
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, stringsList) {
			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				final View rowView = super
						.getView(position, convertView, parent);
				// The row's text becomes its tag, and the click handler compares this tag to
				// localized strings.
				rowView.setTag(stringsList.get(position));

				final TextView txtListViewItem = (TextView) rowView
						.findViewById(android.R.id.text1);

				txtListViewItem.setTextColor(Color.BLACK);
				txtListViewItem.setTextSize(17);
				return rowView;
			}
		};

		aboutListView.setAdapter(adapter);

		aboutListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> adapter,
							final View itemView, final int position,
							final long id) {
						final String selectedValue = itemView.getTag()
								.toString();
						// If two of these resources share the same text, the first matching branch
						// wins.
						if (selectedValue.equals(getString(R.string.AboutPage_RatePLAYR))
								|| selectedValue.equals(getString(R.string.UpdateToNewVersion))) {
							final String appPackageName = AboutActivity.this
									.getPackageName();
							try {

								// The market scheme opens the store app; if no activity can handle
								// it, ActivityNotFoundException triggers the web store URL
								// instead.
								AboutActivity.this
										.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ appPackageName)));
							} catch (final ActivityNotFoundException anfe) {
								AboutActivity.this.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse("http://play.google.com/store/apps/details?id="
														+ appPackageName)));
							}
							// The rate and update rows both log this same update event label.
							Utils.SendGoogleEvent(
									"",
									"About",
									"Update to new version from about",
									"x", AboutActivity.this);

						} else if (selectedValue
								.equals(AboutActivity.this
										.getString(R.string.AboutPage_SendFeedback))) {
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { "feedback@musicapp.example" });
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											"android feedback for version "
													+ DataHolder
															.getVersionName(getApplicationContext()));
							emailIntent.putExtra(
									android.content.Intent.EXTRA_TEXT, "");

							// A chooser lets the user pick the mail app; the recipient, subject
							// with version name, and empty body are preset.
							AboutActivity.this.startActivity(Intent
									.createChooser(emailIntent, ""));

							Utils.SendGoogleEvent("", "About",
									"Send Feedback", "x", AboutActivity.this);

						} else if (selectedValue
								.equals(AboutActivity.this
										.getString(R.string.AboutPage_LicensingInfo))) {
							UIManager.OpenWebViewActivity(getContext(), "https://www.musicapp.example/terms.html", "PlaYo");
							
							Utils.SendGoogleEvent("", "About",
									"Terms/Privacy", "x", AboutActivity.this);
						} else if (selectedValue
								.equals(AboutActivity.this
										.getString(R.string.AboutPage_CopyrightInformation))) {

							// The page name takes the device's language code, so a French locale
							// requests fr_copyrights_issues.html.
							UIManager.OpenWebViewActivity(getContext(),
									   "https://www.musicapp.example/" + Locale.getDefault().getLanguage() + "_copyrights_issues.html", "PlaYo");							
							
							Utils.SendGoogleEvent("", "About",
									"Copyright Information", "x",
									AboutActivity.this);
						}
						else if (selectedValue
								.equals(AboutActivity.this
										.getString(R.string.AboutPage_Share))) {
							final Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							
							// The share text is the localized message, a newline, then the web
							// store link built from this app's package name.
							final String shareTxt = AboutActivity.this
									.getString(R.string.Share_PlaYo)
									+ " \n"
									+ Uri.parse("http://play.google.com/store/apps/details?id="
											+ AboutActivity.this
													.getPackageName());
							
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PlaYo");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									shareTxt);
							
							
							sendIntent.setType("text/plain");
							
							AboutActivity.this.startActivity(Intent
									.createChooser(sendIntent,
											"Share via"));
							
							Utils.SendGoogleEvent("", "About",
									"Share", "x", AboutActivity.this);

						}  else if (selectedValue
										.equals(getString(R.string.Upgrade_PlaYoPro))) {
							
							UIManager.OpenPlayoProActivity(AboutActivity.this);
							
						} else if (selectedValue
								.equals(getString(R.string.AboutPage_SignOut))
								|| selectedValue
										.equals(getString(R.string.UserLoginPage_SignInTitle))) {
							// Sign-in state is read again at click time rather than taken from the
							// row label. Signed-in users get a confirmation dialog; otherwise the
							// login screen opens and this screen closes.
							if (DataHolder
									.getAuthService().isAuthorized()) {
								LogOutDialog.newInstance(true)
								.Build(AboutActivity.this).show();
							} else {
								UIManager.OpenLoginActivity(AboutActivity.this);
								AboutActivity.this.finish();
							}
							// The event is logged as Sign out for both the sign-in and the
							// sign-out row.
							Utils.SendGoogleEvent("", "About",
									"Sign out", "x", AboutActivity.this);
						}
					}
				});
		final TextView versionNumberTextView = (TextView) this
				.findViewById(R.id.version_number_text_view);
		// Shows the localized label followed by the app's version name.
		versionNumberTextView.setText(this
				.getString(R.string.AboutPage_VersionNumber)
				+ " "
				+ DataHolder.getVersionName(getApplicationContext()));
	}
}
