/*
 * Builds navigation drawer rows from a list of titles. Each position has a fixed icon, and the row
 * whose position belongs to the current screen's layout id is shown in blue. The positions are: 0
 * trending, 1 radio, 2 explore, 3 playlists, 4 search, 5 my music, 6 a disabled spacer sized to
 * fill the screen height left over, and 7 about. Each icon is loaded once in the constructor along
 * with a mutated copy tinted with the base blue, so highlighting swaps drawables instead of
 * recoloring them. The context must be an Activity, because the spacer row reads the window
 * manager.
 */
package com.belbefen.music.playrv2.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;
import java.util.Collections;

public class DrawerListAdapter extends BaseAdapter {
    /**
     * A fresh list filled from the constructor's array, so later writes to that array do not
     * change the rows.
     */
    ArrayList<String> menuTitles;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The parsed form of blueColorString, used for title text. The string form goes to
     * Utils.applyNewColor for icons, and Color.parseColor throws if the resource string is not a
     * valid color.
     */
    private int blueColor;
    private String blueColorString;
    /**
     * The layout resource id of the screen that hosts the drawer. The second switch in getView
     * compares it to choose which row to highlight.
     */
    private int currentLayoutResID;
    private Drawable whiteMyMusic;
    private Drawable blueMyMusic;
    private Drawable whiteRadio;
    private Drawable blueRadio;
    private Drawable whiteExplore;
    private Drawable blueExplore;
    private Drawable whiteSearch;
    private Drawable blueSearch;
    private Drawable whitePlaylists;
    private Drawable bluePlaylists;
    private Drawable whiteTrending;
    private Drawable blueTrending;
    private Drawable whiteAbout;
    private Drawable blueAbout;

    // Prepares the inflater, the titles and the white/blue icon variants
    public DrawerListAdapter(Context c, int currentLayoutResID, String[] menuTitles) {
        inflater= LayoutInflater.from(c);
        this.context = c;
        blueColorString = this.context.getString(R.string.base_blue_color);
        blueColor = Color.parseColor(blueColorString);
        this.currentLayoutResID = currentLayoutResID;

        this.menuTitles = new ArrayList<String>();
        Collections.addAll(this.menuTitles, menuTitles);

        whitePlaylists = ResourcesCompat.getDrawable(c.getResources(), R.drawable.playlist, null);
        // newDrawable().mutate() gives the blue copy its own state. Without mutate, tinting it
        // could also change the white drawable that shares the same constant state.
        bluePlaylists = whitePlaylists.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(bluePlaylists, blueColorString);

        whiteSearch = ResourcesCompat.getDrawable(c.getResources(), R.drawable.search_gray, null);
        blueSearch = whiteSearch.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueSearch, blueColorString);

        whiteExplore = ResourcesCompat.getDrawable(c.getResources(), R.drawable.explore, null);
        blueExplore = whiteExplore.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueExplore, blueColorString);

        whiteTrending = ResourcesCompat.getDrawable(c.getResources(), R.drawable.trending, null);
        blueTrending = whiteTrending.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueTrending, blueColorString);

        whiteAbout = ResourcesCompat.getDrawable(c.getResources(), R.drawable.about, null);
        blueAbout = whiteAbout.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueAbout, blueColorString);

        whiteMyMusic = ResourcesCompat.getDrawable(c.getResources(), R.drawable.my_music, null);
        blueMyMusic = whiteMyMusic.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueMyMusic, blueColorString);

        whiteRadio = ResourcesCompat.getDrawable(c.getResources(), R.drawable.broadcast, null);
        blueRadio = whiteRadio.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueRadio, blueColorString);
    }

    // return the size of the menuTitle arrays
    @Override
    public int getCount() {
        return this.menuTitles.size();
    }

    // items are not exposed
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    // ids are not used
    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    // implementation of inflating a layout into the listView
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. The spacer's height
        // change and the badge visibility therefore never carry over into another row.
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.drawer_list_item, parent, false);

        ImageView selectIcon = (ImageView) rowView.findViewById(R.id.drawer_select_icon);
        // The radio row shows a "new" badge until DataHolder reports that radio has been used;
        // every other row starts with the badge hidden.
        if (position == 1 && !DataHolder.GetIsRadioNewUsed(this.context)){
            selectIcon.setVisibility(View.VISIBLE);
            Drawable selectNewIcon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.new_icon, null);
            selectIcon.setImageDrawable(selectNewIcon);
        }
        else{
            selectIcon.setVisibility(View.INVISIBLE);
        }

        // Title and icon views of the row
        TextView txtTitle = (TextView) rowView.findViewById(R.id.drawer_text_view);
        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.drawer_image_view);

        rowView.setSelected(false);

        // Set text to the title based on out position
        if (this.menuTitles.size() > position)
            txtTitle.setText(this.menuTitles.get(position));

        // Position 6 gets no icon, only a height, and positions past 7 get neither an icon nor a
        // height change.
        switch (position){
            case 0:
                imgIcon.setImageDrawable(whiteTrending);
                break;
            case 1:
                imgIcon.setImageDrawable(whiteRadio);
                break;
            case 2:
                imgIcon.setImageDrawable(whiteExplore);
                break;
            case 3:
                imgIcon.setImageDrawable(whitePlaylists);
                break;
            case 4:
                imgIcon.setImageDrawable(whiteSearch);
                break;
            case 5:
                imgIcon.setImageDrawable(whiteMyMusic);
                break;
            case 6:
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) rowView.getLayoutParams();
                // themeBlock height is 420
                // menu block
                int layoutHeight = Utils.GetScreenHeightOnPx(((Activity)context).getWindowManager()) - (int) Utils.ConvertDpToPixel(420, context) - (int) Utils.ConvertDpToPixel(147, context);

                // Before KitKat the status bar height is also taken away from the space available
                // to the spacer.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    layoutHeight -= Utils.GetStatusBarHeight(context);
                }

                // On screens too short for the fixed blocks the result goes negative, so it is
                // clamped to a zero-height spacer.
                if(layoutHeight < 0)
                    layoutHeight = 0;
                layoutParams.height = layoutHeight;
                rowView.setLayoutParams(layoutParams);
                break;
            case 7:
                imgIcon.setImageDrawable(whiteAbout);
                break;
        }

        // Black is the default set before the highlight switch, which may then override it with
        // blue for one row.
        txtTitle.setTextColor(Color.BLACK);

        // At most one case matches, and it highlights only when the position is that screen's row.
        // On the radio screen the select image replaces the "new" badge set above.
        switch (currentLayoutResID){
            case R.layout.activity_my_music:
                if (position == 5){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(blueMyMusic);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_radio_genres:
                if (position == 1){

                    selectIcon.setVisibility(View.VISIBLE);
                    Drawable selectIconDrawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.select, null);
                    selectIcon.setImageDrawable(selectIconDrawable);

                    imgIcon.setImageDrawable(blueRadio);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_explore:
                if (position == 2){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(blueExplore);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_search:
                if (position == 4){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(blueSearch);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_play_lists:
                if (position == 3){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(bluePlaylists);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.trending_playlists:
                if (position == 0){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(blueTrending);
                    txtTitle.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_about:
                if (position == 7){
                    selectIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(blueAbout);
                    txtTitle.setTextColor(blueColor);
                }
                break;
        }
        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The spacer at position 6 cannot be clicked or selected; every other position can.
        return position == 6 ? false : true;
    }
}
