/*
 * Supplies the rows of a menu list. Each row pairs a title from a string array with an icon from a
 * parallel drawable array, and every getView call builds a new row without reusing convertView.
 * Positions 1, 4 and 8 are drawn as green section headers without an icon. Position 0 becomes a
 * profile row showing the stored user name and avatar. Both come from the "AppPrefs" shared
 * preferences: the name sits under a key built from the stored "uk" value, and the avatar is a
 * Base64 image string.
 */
package org.torrolia.pamplona.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.torrolia.pamplona.R;

@SuppressLint("Recycle")
public class MenuAdapter extends BaseAdapter {
    public static final String APP_PREFERENCES = "AppPrefs";
    private SharedPreferences mAppSettings;
    public static final String APP_PREFERENCES_UK = "uk";
    public static final String APP_PREFERENCES_AVATAR = "avatar";
    public static final String PACKAGE = "org.torrolia.pamplona";
    /**
     * Loaded from resources; the constructor may overwrite entry 0 with the user's name.
     */
    private final String[] mTitles;
    /**
     * Indexed by the same position as mTitles, so it must hold at least as many entries.
     */
    private final TypedArray mIcons;
    private Context c;

    public MenuAdapter(Context context) {
        c = context;
        Resources res = context.getResources();
        mTitles = res.getStringArray(R.array.actions_names);
        mIcons = res.obtainTypedArray(R.array.actions_icons);
        mAppSettings = c.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        try {
            // The key is "USER_NAME" followed by the stored "uk" value, or by "Not set" when none
            // is stored; without a saved name the profile string resource is used. Example: with
            // uk "42" the key is "USER_NAME42".
            String name = mAppSettings.getString("USER_NAME" + mAppSettings.getString(APP_PREFERENCES_UK, "Not set"), c.getString(R.string.menu_profile));
            // The literal text "null" counts as no name and leaves the resource title.
            if (!"null".equals(name))
                mTitles[0] = name;
        } catch (Exception e) {
        }

    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override
    @SuppressLint("ResourceAsColor")
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView icon = new ImageView(c);
        icon.setBackgroundDrawable(mIcons.getDrawable(position));
        TextView title = new TextView(c);

        String nameSection = mTitles[position];
        // The title is wrapped in bold tags and parsed as HTML, so markup characters in a stored
        // user name are interpreted, not shown.
        title.setText(Html.fromHtml("<b>" + nameSection + "</b>"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.parseColor("#AAFFFFFF"));
        LinearLayout row = new LinearLayout(c);

        // screen density, used to size the avatar in dip
        float mDensity = c.getResources().getDisplayMetrics().density;
        row.setPadding(10, 10, 10, 10);
        icon.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(10, 0, 10, 0);
        // Header rows get dark text on the green colour and only the title view; their icon is
        // created but never added.
        if (position == 1 || position == 4 || position == 8) {
            title.setTextColor(Color.parseColor("#AA000000"));
            row.setBackgroundColor(c.getResources().getColor(R.color.torrolia_green));
            row.addView(title, params);
        } else {
            row.addView(icon);
            row.addView(title, params);

        }

         // Position 0 is not a header, so its icon was added to the row above and getLayoutParams
         // is non-null here; running this block before addView would throw.
         if (position == 0) {
         icon.setPadding(0, 0, 0, 0);
         row.setPadding(0, 0, 10, 0);
         // The transparent background replaces the drawable taken from mIcons, so the avatar image
         // shows alone.
         icon.setBackgroundColor(c.getResources().getColor(android.R.color.transparent));
         // At a density of 1.5 this gives 135x180 px.
         icon.getLayoutParams().height = (int) (90 * mDensity);
         icon.getLayoutParams().width = (int) (120 * mDensity);
         row.setBackgroundColor(c.getResources().getColor(R.color.bottom_bar_bg));
         showAvatar(icon);

         }

        return row;
    }

    /**
     * Three cases. With no "avatar" key it shows the generic person icon. A non-empty value other
     * than "null" is Base64-decoded and shown as a bitmap. An empty or "null" value falls back to
     * a packaged drawable by resource URI.
     */
    private void showAvatar(ImageView avatarView) {

        if (!mAppSettings.contains(APP_PREFERENCES_AVATAR)) {

            avatarView.setImageResource(R.drawable.ic_person);

        } else {

            String strAvatar = mAppSettings.getString(APP_PREFERENCES_AVATAR, "android.resource://" + PACKAGE + "/drawable/profile");
            if (strAvatar != null && !strAvatar.equals("null") && !strAvatar.equals("")) {
                byte[] imageBytes = Base64.decode(strAvatar, Base64.DEFAULT);
                avatarView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));

            } else {
                Uri imageUri = Uri.parse("android.resource://" + PACKAGE + "/drawable/perfil_cuadrado");
                avatarView.setImageURI(imageUri);

            }

        }

    }

}
