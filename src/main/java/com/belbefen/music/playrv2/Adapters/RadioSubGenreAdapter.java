/*
 * Binds ShoutCastGenre subgenres to rows showing the subgenre's name, station count and image,
 * each row with a popup menu offering three auto-play modes. Choosing a mode first shows a
 * preloader on the hosting activity. A background thread then maps the menu id to an AutoPlayMode,
 * sends an analytics event and opens the station activity for that subgenre. The menu handler
 * casts the context to Activity and to NewDrawerActivity, so the adapter must be created with such
 * an activity.
 */
package com.belbefen.music.playrv2.Adapters;

import android.app.Activity;
import android.content.Context;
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

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.List;

/**
 * Adapter for showing the subgenres list.
 */
public class RadioSubGenreAdapter extends BaseAdapter {

    /**
     * Backing list, replaced by NotifyDataSetChanged(List).
     */
    private List<ShoutCastGenre> subgenres;
    private LayoutInflater radioSubGenreInf;
    private Context context;

    private ImageLoader imageLoader;

    /**
     * Create instance of subgenre adapter.
     * @param c
     * @param subgenres List of subgenres.
     */
    public RadioSubGenreAdapter(Context c, List<ShoutCastGenre> subgenres) {
        this.subgenres = subgenres;
        radioSubGenreInf = LayoutInflater.from(c);
        this.context = c;
        imageLoader = new ImageLoader(this.context);
    }

    /**
     * Swaps in the new list before asking the list view to rebind, so getCount and getView read
     * the new list.
     */
    public void NotifyDataSetChanged(List<ShoutCastGenre> subgenres) {

        this.subgenres = subgenres;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return subgenres.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null and every id is 0. The row index is kept in the
        // position_subgenre tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ShoutCastGenre sc = subgenres.get(i);

        // A row is inflated, and given the theme's selectable background, only when no recycled
        // view is passed in. Reused views keep the background they already have.
        if (view == null) {
            view = radioSubGenreInf.inflate(R.layout.subgenre_row_item, viewGroup, false);

            if (context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    view.setBackgroundResource(outValue.resourceId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        final View radioGenreLay = view;


        radioGenreLay.setTag(R.string.position_subgenre, i);

        TextView genreName = ((TextView) radioGenreLay.findViewById(R.id.radio_genre_name));
        genreName.setText(sc.getName());

        TextView stationsCounter = ((TextView) radioGenreLay.findViewById(R.id.radio_stations_counter_view));

        // The counter shows the localized label, a space, then the total, for example the label
        // followed by " 42".
        stationsCounter.setText(context.getString(R.string.RadioGenreOption_TotalStations) + " " + String.valueOf(sc.getTotalStations()));

        ImageView imageView = (ImageView) radioGenreLay.findViewById(R.id.radio_gennre_image);
        imageLoader.DisplayImage(sc.getImage(), imageView);

        ImageView menuBut = ((ImageView) radioGenreLay.findViewById(R.id.category_row_item_button));
        menuBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(radioGenreLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Items 1 to 3 select the play modes, and the items of menu_player_row are
                // inflated after them.
                popup.getMenu().add(Menu.FIRST, 1, 1, R.string.GenreOption_PlayRandom);
                popup.getMenu().add(Menu.FIRST, 2, 2, R.string.GenreOption_PlayMostPopular);
                popup.getMenu().add(Menu.FIRST, 3, 3, R.string.GenreOption_PlayMostLiked);

                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((NewDrawerActivity) context).ShowCenterPreloader();
                                popup.dismiss();
                            }
                        });

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Regular is kept when the id is not 1, 2 or 3, such as for an
                                // item coming from menu_player_row.
                                Enums.AutoPlayMode playMode = Enums.AutoPlayMode.Regular;
                                switch (item.getItemId()) {
                                    case 1:
                                        playMode = Enums.AutoPlayMode.Random;
                                        Utils.SendGoogleEvent("", "Radio", "Play random", "Click", context);
                                        break;
                                    case 2:
                                        playMode = Enums.AutoPlayMode.MostViewed;
                                        Utils.SendGoogleEvent("", "Radio", "Play most popular", "Click", context);
                                        break;
                                    case 3:
                                        playMode = Enums.AutoPlayMode.MostLiked;
                                        Utils.SendGoogleEvent("", "Radio", "Play most liked", "Click", context);
                                        break;
                                }
                                // Runs on the background thread, using the subgenre that was bound
                                // to this row when its listener was set.
                                UIManager.OpenStaionActivityWithPlayMode(context, sc.getUid(), sc.getName(), playMode);
                            }
                        }).start();
                        // Returns false after starting the work, so the click is not reported as
                        // consumed.
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            }
        }); //closing the setOnClickListener method

        return radioGenreLay;
    }
}
