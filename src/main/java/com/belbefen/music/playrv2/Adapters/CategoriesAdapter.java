/*
 * Shows categories as list rows, each with an image fetched from the API root joined to the
 * category's image path, the category name and a playlist count. Each row's action button opens a
 * popup with three play choices. Picking one shows a preloader, then finds a playlist on a
 * background thread, starts it and opens its tracks screen. The context must be a
 * NewDrawerActivity, since the popup handler casts it to both Activity and NewDrawerActivity. The
 * single image loader made in the constructor serves every row, and ClearImageLoaderCache clears
 * it.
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

import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CategoriesAdapter extends BaseAdapter {

    /**
     * Assigned by reference in the constructor, so changes the caller makes to this list show up
     * after the adapter is refreshed.
     */
    private ArrayList<Category> categories;
    private LayoutInflater categoryInf;
    private ImageLoader imageLoader;
    private Context context;

    public CategoriesAdapter(Context context, ArrayList<Category> categories){
        this.categories=categories;
        categoryInf=LayoutInflater.from(context);
        this.context = context;
        imageLoader = new ImageLoader(context);
    }

    /**
     * Clears the cache of the one loader that every row of this adapter uses.
     */
    public void ClearImageLoaderCache(){
        this.imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Rows expose no item object, so callers must identify a row through getItemId, which
        // returns the category id.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        Category category=categories.get(arg0);
        return category.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Category category = categories.get(position);
        // The root and the image path are joined with no separator added, so the stored path must
        // fit directly after the root.
        String categoryImage =  UrlHelper.getApiRoot(this.context) + category.getImage();
        View categoryLay;
        if(convertView==null){
            categoryLay = categoryInf.inflate
                    (R.layout.category_row_item, parent, false);
            // The ripple background is resolved only for a freshly inflated row; a recycled row
            // already has it. If resolving fails, the error is printed and the row keeps the
            // background from its layout.
            if (this.context != null){
                try{
                    TypedValue outValue = new TypedValue();
                    this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    categoryLay.setBackgroundResource(outValue.resourceId);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        else{
            categoryLay = convertView;
        }
        ImageView categoryArtwork = (ImageView)categoryLay.findViewById(R.id.category_image);
        // The image is requested on every bind, including recycled rows, so a reused view is given
        // this row's image rather than the one it showed before.
        this.imageLoader.DisplayImage(categoryImage, categoryArtwork);

        final View rowView = categoryLay;
        ImageView rowActionButton = (ImageView) categoryLay.findViewById(R.id.category_row_item_button);
        // The listener is set again on every bind so that a recycled button acts on the category
        // captured for the current position.
        rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupMenu popup = new PopupMenu(rowView.getContext(), view);
                MenuInflater popupMenuInflater = popup.getMenuInflater();

                Menu rootMenu = popup.getMenu();
                // Ids 1 to 3 are the values the switch below tests. Items from menu_player_row are
                // added after them with their own ids and fall through the switch.
                rootMenu.add(1, 1, 1, R.string.GenreOption_PlayRandom);
                rootMenu.add(1, 2, 2, R.string.GenreOption_PlayMostPopular);
                rootMenu.add(1, 3, 3, R.string.GenreOption_PlayMostLiked);
                popupMenuInflater.inflate(R.menu.menu_player_row, popup.getMenu());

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
                        // Playlist lookup runs off the UI thread. The preloader shown above is hidden
                        // by the screen that opens next, or here when nothing opens.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SystemPlayList systemPlayList = null;
                                // The full playlist list is fetched on the background thread for
                                // every choice, although only choice 1 reads it.
                                List<SystemPlayList> systemPlayLists = category.getAllPlaylists(context);
                                switch (item.getItemId()) {
                                    case 1: {
                                        int totalPlaylists = systemPlayLists.size();
                                        if(totalPlaylists!=0) {
                                            Random rand = new Random();
                                            // nextInt(n) returns 0 to n-1, so a total of 5 gives
                                            // an index from 0 to 4. The zero check above matters
                                            // because nextInt(0) throws.
                                            int index = rand.nextInt(totalPlaylists);
                                            systemPlayList = systemPlayLists.get(index);

                                            Utils.SendGoogleEvent("", "Explore", "Play random", "Click", context);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        systemPlayList = SystemPlayList.GetMostPopular(category.getUid());

                                        Utils.SendGoogleEvent("", "Explore", "Play most popular", "Click", context);
                                        break;
                                    }
                                    case 3: {
                                        systemPlayList = SystemPlayList.GetMostLiked(category.getUid());

                                        Utils.SendGoogleEvent("", "Explore", "Play most liked", "Click", context);
                                        break;
                                    }
                                }
                                // Ids from the inflated menu and a random pick on an empty list
                                // both leave this null, so nothing starts and the preloader goes.
                                if (systemPlayList != null) {
                                    // Playback starts and the tracks screen opens from the
                                    // background thread, with the chosen playlist's id and the
                                    // category name as its title.
                                    systemPlayList.StartPlayPlaylist(false);
                                    UIManager.OpenSystemTracksActivity(context, systemPlayList.getId(), category.getName());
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
                        // Returning false reports the click as not consumed; the popup was already
                        // dismissed on the UI thread above.
                        return false;
                    }
                });
                popup.show();
            }
        });


        TextView categoryName = (TextView)categoryLay.findViewById(R.id.category_name);
        categoryName.setText(category.getName());

        TextView playlistsCounter = (TextView)categoryLay.findViewById(R.id.category_playlists_counter_view);
        // The text is the label, a space, then the total, so a category with 12 playlists ends in
        // " 12".
        playlistsCounter.setText(context.getString(R.string.GenreOption_TotalPlaylists) + " " + String.valueOf(category.getTotal()));

        return categoryLay;
    }
}
