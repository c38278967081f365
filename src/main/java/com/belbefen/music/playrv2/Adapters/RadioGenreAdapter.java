/*
 * Shows genre rows with a name, a station count and artwork loaded from the API root plus the
 * genre's image path. Each row's overflow button opens a popup with three added play options plus
 * the menu_player_row items. Choosing any item first shows the host's center preloader on the UI
 * thread. A background thread then picks a sub-genre and opens the station screen in the matching
 * play mode, or hides the preloader when no sub-genre is found. The context must be a
 * NewDrawerActivity, because the menu handler casts it to Activity and to NewDrawerActivity. Rows
 * keep no view holder, so every bind looks its views up again.
 */
package com.belbefen.music.playrv2.Adapters;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.List;
import java.util.Random;

public class RadioGenreAdapter extends BaseAdapter {
    /**
     * Final reference: the adapter never swaps the list it was given.
     */
    private final List<ShoutCastGenre> genres;
    private LayoutInflater radioGenreInf;
    private Context context;
    private ImageLoader imageLoader;

    public RadioGenreAdapter(Context context, List<ShoutCastGenre> genres) {
        this.genres = genres;
        this.radioGenreInf = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured by the button listener below, so each bind ties the button to the genre the row
        // currently shows.
        final ShoutCastGenre genre = genres.get(position);

        if (convertView == null) {
            // Only new rows are inflated and styled; recycled rows keep their background and are
            // refilled below.
            convertView = radioGenreInf.inflate(R.layout.radio_genre_row_item, parent, false);

            // Set Background Ripple Effect
            if (context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ((TextView)convertView.findViewById(R.id.radio_genre_name)).setText(genre.getName());
        ((TextView)convertView.findViewById(R.id.radio_stations_counter_view)).
                setText(context.getString(R.string.RadioGenreOption_TotalStations) + " "
                        + String.valueOf(genre.getTotalStations()));

        ImageView genreImage = (ImageView)convertView.findViewById(R.id.radio_gennre_image);
        // The URL is the API root joined directly to the genre's image path, with no separator
        // added.
        imageLoader.DisplayImage(UrlHelper.getApiRoot(context) + genre.getImage(), genreImage);


        final View radioGenreLay = convertView;
        ((ImageView)convertView.findViewById(R.id.category_row_item_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(radioGenreLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Item ids 1, 2 and 3 drive the switch below. An item with any other id takes no
                // branch, so genreToPlay stays null and the preloader is hidden again.
                popup.getMenu().add(1, 1, 1, R.string.GenreOption_PlayRandom);

                popup.getMenu().add(1, 2, 2, R.string.GenreOption_PlayMostPopular);

                popup.getMenu().add(1, 3, 3, R.string.GenreOption_PlayMostLiked);

                inflater.inflate(R.menu.menu_player_row, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            ((NewDrawerActivity)context).ShowCenterPreloader();
                            popup.dismiss();
                            }
                        });

                        // The lookups run on a new thread each time an item is chosen; the
                        // sub-genre list is fetched before the switch and is used only by the
                        // Random branch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ShoutCastGenre genreToPlay = null;
                                Enums.AutoPlayMode mode = Enums.AutoPlayMode.Regular;

                                List<ShoutCastGenre> childGenres = ShoutCastGenre.GetSubGenresOfTopGenre(genre.getUid());

                                switch (item.getItemId()) {
                                    //Random
                                    case 1:
                                        mode = Enums.AutoPlayMode.Random;

                                        int totalGenres = childGenres.size();
                                        if (totalGenres != 0) {
                                            // Uniform pick among sub-genres: with 5 children,
                                            // nextInt(5) gives an index from 0 to 4.
                                            genreToPlay = childGenres.get(new Random().nextInt(totalGenres));
                                        } else {
                                            // With no sub-genres the switch ends here: no event is
                                            // sent and no station opens.
                                            break;
                                        }

                                        Utils.SendGoogleEvent("", "Radio", "Play random", "Click", context);
                                        break;
                                    //Most Popular
                                    case 2:
                                        mode = Enums.AutoPlayMode.MostViewed;
                                        genreToPlay = genre.GetSubGenreWithTopViewedStation();
                                        Utils.SendGoogleEvent("", "Radio", "Play most popular", "Click", context);
                                        break;
                                    //Most liked
                                    case 3:
                                        mode = Enums.AutoPlayMode.MostLiked;
                                        genreToPlay = genre.GetSubGenreWithTopLikedStation();
                                        Utils.SendGoogleEvent("", "Radio", "Play most liked", "Click", context);
                                        break;
                                }

                                // Most-viewed or most-liked may give null, in which case nothing
                                // opens and the preloader is hidden.
                                if (genreToPlay != null) {
                                    // Called from the worker thread with the chosen mode; this
                                    // branch does not hide the preloader itself.
                                    UIManager.OpenStaionActivityWithPlayMode(context, genreToPlay.getUid(), genreToPlay.getName(), mode);
                                } else {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((NewDrawerActivity)context).HideCenterPreloader();
                                        }
                                    });
                                }
                            }
                        }).start();

                        return false;
                    }
                });

                popup.show();
            }
        });

        //return the view
        return convertView;
    }
}
