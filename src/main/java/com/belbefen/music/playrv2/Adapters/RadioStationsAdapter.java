/*
 * Binds a list of ShoutcastStation objects to list rows, optionally preceded by a single ad row at
 * position 0 that shows the last searched term. getView marks the currently playing station with a
 * static or animated indicator, loads artwork through an ImageLoader, and attaches a popup menu
 * whose items depend on the stations type. For trending stations that have sources but no current
 * title, a metadata task is queued on a cached thread pool, and its result is posted to the main
 * thread only if the row still shows the same position. notifyDataSetChanged(List) swaps the list,
 * refreshes the view and replaces the pool with a new one.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SyncAction;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv2.Runnable.MetaDataRunnable;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Adapter for showing the radio stations list.
 */
public class RadioStationsAdapter extends BaseAdapter {

    /**
     * Backing list. It is replaced by notifyDataSetChanged(List) and changed in place when a
     * station is removed through the row menu.
     */
    private List<ShoutcastStation> stations;
    private LayoutInflater stationsInf;
    private Context context;
    /**
     * Is custom ad enabled.
     */
    private boolean isCustomAdEnabled = false;

    /**
     * Selects the menu contents: LIKE lists get a remove item and all others get like/unlike. It
     * also limits metadata lookups to TRENDING lists.
     */
    private Enums.StationsType type;
    private ImageLoader imageLoader;
    /**
     * Tinted drawable shown on the playing station's row when the music service's IsPng() returns
     * false.
     */
    private Drawable pause;
    /**
     * spinner image
     */
    public ImageView spinnerImage;
    /**
     * animation drawable
     */
    public AnimationDrawable frameAnimation;
    /**
     * animation drawable object
     */
    private Drawable animationDrawable;

    /**
     * Pool that runs metadata lookups. It is shut down and replaced on every
     * notifyDataSetChanged(List) call.
     */
    private ThreadPoolExecutor executor;


    /**
     * create instance of radio station adapter
     *
     * @param context
     * @param stations
     * @param isCustomAdEnabled
     * @param stationsType
     */
    public RadioStationsAdapter(Context context, List<ShoutcastStation> stations, boolean isCustomAdEnabled, Enums.StationsType stationsType) {
        stationsInf = LayoutInflater.from(context);
        this.stations = stations;
        this.context = context;
        this.isCustomAdEnabled = isCustomAdEnabled;
        this.imageLoader = new ImageLoader(this.context);

        // Both drawables are tinted with the base blue color once here. getView later replaces
        // animationDrawable with a newly loaded copy each time it binds an animated row.
        this.pause = ResourcesCompat.getDrawable(context.getResources(), R.drawable.eq_empty, null);
        Utils.applyNewColor(pause, this.context.getString(R.string.base_blue_color));

        this.animationDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.spin_animation, null);
        Utils.applyNewColor(animationDrawable, this.context.getString(R.string.base_blue_color));

        this.type = stationsType;


        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();


    }

    /**
     * Clears the ImageLoader's cache, skipping the call if no loader exists.
     */
    public void ClearImagesCache() {


        if (imageLoader != null)
            imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        // The count is the station count plus one when the ad row is enabled. For example, 10
        // stations with ads give 11 rows.
        int ret = this.stations.size();
        if (isCustomAdEnabled) {
            ret += 1;
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not identified through getItem or getItemId; getView stores the station index
        // in the position_st tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        final View stationLay;


        // When ads are enabled, position 0 is always the ad row. It is inflated fresh on each bind
        // and tagged "ad", so the station branch never reuses it.
        if (isCustomAdEnabled && position == 0) {

            final View v = stationsInf.inflate(R.layout.custom_ad_layout_playlist, parent, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.native_ad_icon_image);
            imageLoader.DisplayImage("", imageView);
            v.setTag(R.string.holder_type, "ad");


            final TextView customCTA = ((TextView) v.findViewById(R.id.call_to_action_id));
            customCTA.setText("[ad]");

            TextView findTextView = (TextView) v.findViewById(R.id.native_ad_title);
            // The ad title shows the last searched term, and the same term is also kept as a tag
            // on the row.
            String lastTerm = DataHolder.GetLastSearchedTerm(v.getContext());
            findTextView.setText(Utils.CapitalizeString(lastTerm));
            v.setTag(R.string.holder_search_term, lastTerm);

            return v;
        }

        // Shifts the position past the ad row, so row 1 maps to stations index 0.
        if (isCustomAdEnabled)
            position -= 1;


        final ShoutcastStation station = stations.get(position);
        // A recycled view is reused only if it is tagged "station". The == comparison holds
        // because the tag is set from the same interned string literal below. Ad rows and untagged
        // views are inflated anew.
        stationLay = view != null && view.getTag(R.string.holder_type) == "station" ? view :
                stationsInf.inflate(R.layout.station_row_item, parent, false);

        // Applies the theme's selectableItemBackground for touch feedback. Failures are only
        // logged.
        if (context != null) {
            try {
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackground, outValue, true);
                stationLay.setBackgroundResource(outValue.resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        stationLay.setTag(R.string.holder_type, "station");


        // Stores the station index, already shifted past the ad row, on the row view.
        stationLay.setTag(R.string.position_st, position);


        // The public spinnerImage field is overwritten on every bind, so it holds the indicator of
        // the last row bound.
        spinnerImage = ((ImageView) stationLay.findViewById(R.id.animation_frame_id));

        final TextView currentlyPlayedSongTV = ((TextView) stationLay.findViewById(R.id.radio_station_ct));
        Song currentlyPlayed = DataHolder.getCurrentlyPlayed();
        // A row counts as playing only when a music service exists and the current song's uid
        // equals the station's uid. In that case the station's currently-played text is replaced
        // by the song's artist, if the artist is not empty.
        if (DataHolder.getMusicService() != null && currentlyPlayed != null && currentlyPlayed.getUid().equals(station.getUid())) {
            if (!currentlyPlayed.getArtist().isEmpty()) {
                station.setCurrentlyPlayed(currentlyPlayed.getArtist());
            }
            spinnerImage.setVisibility(View.VISIBLE);
            // The static tinted drawable is shown when IsPng() is false. Otherwise a newly loaded
            // spin animation is started and kept in the public frameAnimation field.
            if (!DataHolder.getMusicService().IsPng()) {


                spinnerImage.setBackground(pause);
            } else {
                animationDrawable = ContextCompat.getDrawable(this.context, R.drawable.spin_animation);
                spinnerImage.setBackground(animationDrawable);
                frameAnimation = (AnimationDrawable) spinnerImage.getBackground();
                frameAnimation.start();
            }
        } else {
            // Non-playing rows get no background, which also removes an indicator left on a
            // recycled view.
            spinnerImage.setBackground(null);
        }
        currentlyPlayedSongTV.setText(Utils.CapitalizeString(station.getCurrentlyPlayed()));
        // The position tag lets the metadata callback check whether this text view still belongs
        // to the same station before writing to it.
        currentlyPlayedSongTV.setTag(position);
        TextView stationName = ((TextView) stationLay.findViewById(R.id.station_name));
        stationName.setText(Utils.CapitalizeString(station.getName()));

        TextView likesCounter = ((TextView) stationLay.findViewById(R.id.station_likes_counter));
        String likesStr = Utils.formatStringNumber(station.getLikes());
        likesCounter.setText(Utils.ArabicToRegularNumbersString(likesStr));

        TextView viewsCounter = ((TextView) stationLay.findViewById(R.id.station_views_counter));
        String viewsStr = Utils.formatStringNumber(station.getViews());
        viewsCounter.setText(Utils.ArabicToRegularNumbersString(viewsStr));

        ImageView artworkImage = (ImageView) stationLay.findViewById(R.id.artworkImage);
        imageLoader.DisplayImage(station.getImage(), artworkImage);

        // Copy of the shifted position, captured by the menu and metadata listeners.
        final int finalPosition = position;
        final ImageView menuBut = ((ImageView) stationLay.findViewById(R.id.station_row_action_open_menu));
        menuBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final PopupMenu popup = new PopupMenu(stationLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();


                // LIKE lists get remove (id 3); other lists get like or unlike (id 1), with the
                // label chosen by IsLiked(). Share (id 2) is always added, and then the items of
                // menu_player_row are inflated after these.
                if (type == Enums.StationsType.LIKE) {
                    popup.getMenu().add(Menu.FIRST, 3, 3, R.string.Button_RemoveStation);
                } else {
                    popup.getMenu().add(Menu.FIRST, 1, 1, station.IsLiked() ? stationLay.getContext().getString(R.string.Button_Unlike) : stationLay.getContext().getString(R.string.Button_Like));
                }
                popup.getMenu().add(Menu.FIRST, 2, 2, R.string.AboutPage_Share);
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case 1:
                                // Liking requires an authorized user. Without one, the login
                                // activity opens and the like state is not toggled.
                                if (!DataHolder.getAuthService().isAuthorized()) {
                                    UIManager.OpenLoginActivity(context);
                                } else {
                                    station.SetIsLikedWithEvent(!station.IsLiked());
                                }
                                break;
                            case 2:
                                // The share link arrives asynchronously in the callback. An empty
                                // link shows an error toast; otherwise a plain-text send chooser
                                // is opened, with a subject and body built from the capitalized
                                // station name and the link.
                                station.GenerateShareLink(context, new ShareRunnable() {
                                    @Override
                                    public void run() {
                                        if (context == null)
                                            return;
                                        if (link.isEmpty()) {
                                            Utils.ShowErrorToastMessage(context);
                                        } else {
                                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            String shareBodyText = String.format(context.getString(R.string.Share_Song_Body), Utils.CapitalizeString(station.getName())) + " \n" + Uri.parse(link);
                                            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(station.getName())));
                                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
                                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.AboutPage_Share)));
                                        }
                                    }
                                });

                                break;
                            case 3:

                                // Removes the station at the captured index from the shared list.
                                // If a like sync action exists for its uid, it is set to value 1
                                // with status NEW and saved. The adapter is then refreshed, which
                                // also replaces the executor, and "stations_data_source_changed"
                                // is broadcast locally. Any exception is only logged.
                                try {
                                    ShoutcastStation removedStation = stations.get(finalPosition);
                                    stations.remove(finalPosition);
                                    SyncAction syncAction = SyncAction.FindStationLikeActionByUid(removedStation.getUid());
                                    if (syncAction != null) {
                                        syncAction.setValue(1L);
                                        syncAction.setStatus(Enums.EntityStatus.NEW);
                                        syncAction.save();
                                    }
                                    notifyDataSetChanged(stations);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stations_data_source_changed"));

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;

                        }
                        return false;
                    }
                });

                popup.show(); //showing popup menu
            }
        }); //closing the setOnClickListener method

        // A lookup runs only for TRENDING lists, for stations with at least one source, and when
        // the currently-played text is empty. That text must therefore be non-null here.
        if (type.equals(Enums.StationsType.TRENDING) && station.getSources() != null && !station.getSources().isEmpty() && station.getCurrentlyPlayed().isEmpty()) {
            // A shut-down pool is skipped, because submitting to it would throw
            // RejectedExecutionException.
            if (!executor.isShutdown()) {
                MetaDataRunnable runnable = new MetaDataRunnable(station, position, new MetaDataCallbackRunnable() {
                    @Override
                    public void run() {
                        super.run();
                        if (currentlyPlayedSongTV != null) {
                            final String title = this.title;
                            // The callback runs on a pool thread. It writes the title only if the
                            // tag still equals the bound position, since a recycled row may now
                            // show another station. The write is posted to the main looper because
                            // views may only be changed on the UI thread.
                            if ((int) currentlyPlayedSongTV.getTag() == finalPosition) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentlyPlayedSongTV.setText(Utils.CapitalizeString(title));
                                        handler.removeCallbacksAndMessages(null);
                                    }
                                });

                            }
                        }
                    }
                });
                // The Thread object is only used as a Runnable. The pool calls its run() method on
                // a pool thread, and the Thread itself is never started.
                Thread th = new Thread(runnable);
                executor.execute(th);
            }
        }

        return stationLay;
    }

    /**
     * Notify data changed.
     * @param data The new list of radio stations.
     */
    public void notifyDataSetChanged(List<ShoutcastStation> data) {
        // Swaps the list and refreshes the views. It then shuts down the current pool, which
        // accepts no new tasks but lets already submitted ones finish, and creates a new pool. Any
        // exception is only logged.
        try {
            this.stations = data;
            this.notifyDataSetChanged();
            executor.shutdown();
            executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
