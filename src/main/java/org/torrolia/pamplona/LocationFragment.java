/*
 * Shows the place attached to the event in TripFragment.currentEvent: its name, HTML description,
 * image and credits, plus an action bar, an AdWhirl banner and a link to report the place. A
 * context menu builds dial, mail, web and map intents from the event's contact fields and the
 * location's coordinates. Leaving the screen replaces the R.id.content fragment with
 * EventFragment, or with MainFragment when loading fails. The static edit flag and the static
 * activity reference fa carry state into the static goBack, so goBack works only after
 * onCreateView has run.
 */
package org.torrolia.pamplona;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.markupartist.android.widget.ActionBar;

import de.madvertise.android.sdk.MadvertiseView;

import java.util.ArrayList;

import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.domain.Location;
import org.torrolia.pamplona.utils.Functions;

public class LocationFragment extends Fragment implements AdWhirlLayout.AdWhirlInterface {
  private static final String TAG = "LocationActivity";
  private RelativeLayout ll;
  private Context context;
  private Resources resources;
  private Event ev;

  /**
   * Static so the static goBack can read it; it is set from the "edit" argument when the place
   * loads and is forwarded to EventFragment so that screen opens in the same mode.
   */
  static boolean edit = false;
  /**
   * Refreshed from getActivity() on each onCreateView; static because goBack and onBackPressed are
   * static and need it for fragment transactions.
   */
  private static FragmentActivity fa = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fa = super.getActivity();
    ll = (RelativeLayout) inflater.inflate(R.layout.location, container, false);

    context = getActivity();
    resources = getResources();

    ActionBar actionBar = (ActionBar) ll.findViewById(R.id.actionbar);
    actionBar.setHomeAction(new MenuAction());
    actionBar.setTitle(getResources().getString(R.string.location_title));
    actionBar.addAction(new BackAction());
    actionBar.addAction(new ShareAction());
    actionBar.addAction(new OptionsAction());

    // Expiry of the cached AdWhirl configuration in milliseconds: 1000 * 60 * 5 = 300000, five
    // minutes.
    AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
    adWhirlLayout = (AdWhirlLayout) ll.findViewById(R.id.multi_publi);
    adWhirlLayout.setAdWhirlInterface(this);
    // Any exception while reading the current event or filling the views is logged, and the
    // content area is swapped for MainFragment, so a failed load leads back to the main screen.
    try {
      if (!TripFragment.currentEvent.equals(null)) {
        ev = TripFragment.currentEvent;
        Location location = ev.getLocation();

        TextView locationTitle = (TextView)ll.findViewById(R.id.event_title);
        locationTitle.setText(location.getName());

        WebView eventDesc = (WebView)ll.findViewById(R.id.event_description);
        eventDesc.getSettings().setDefaultTextEncodingName("utf-8");
        // The description is HTML; the charset is given both in the MIME type and as the default
        // encoding so non-ASCII text renders, and no base URL is set.
        eventDesc.loadData(location.getDescription(), "text/html; charset=UTF-8", null);
        // loadImage receives the container view and fills it itself.
        location.loadImage(ll.findViewById(R.id.image_layout));

        TextView author = (TextView)ll.findViewById(R.id.image_author);
        author.setText(location.getImageAuthor());
        TextView descAuthor = (TextView)ll.findViewById(R.id.event_description_author);
        // The literal text "null", not a null reference, marks a missing author; in that case the
        // view keeps its layout text.
        if (!location.getDescriptionAuthor().equals("null")) descAuthor.setText(location.getDescriptionAuthor());

        // The whole layout is registered, so a long press anywhere opens the contact menu built in
        // onCreateContextMenu.
        registerForContextMenu(ll);

        // When there are no arguments, getArguments returns null, the call throws, and the catch
        // falls back to non-edit mode.
        try {
          edit = getArguments().getBoolean("edit", false);
        } catch(Exception ex){
          edit = false;
        }
      }
    } catch(Exception ex){
      Log.e(TAG, "Showing the place failed", ex);
      Fragment f = new MainFragment();
      fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
    }

    LinearLayout report = (LinearLayout)ll.findViewById(R.id.report_info);
    report.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // "tipo" set to "u" together with the location id tells ReportActivity what is being
        // reported; this reads ev, which is set only when the place loaded.
        Intent i = new Intent(fa, ReportActivity.class);
        i.putExtra("tipo", "u");
        i.putExtra("id", ev.getLocation().getId());
        startActivity(i);
      }
    });
    return ll;
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_location, menu);
}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called.
    setHasOptionsMenu(true);
  }

  /**
   * Only the see-event item is handled; it opens EventFragment with edit=true when this screen is
   * in edit mode. Returns false in every case.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.textSeeEvent:
        Fragment f = new EventFragment();
        if (edit){
          Bundle bundle = new Bundle();
          bundle.putBoolean("edit", true);
          f.setArguments(bundle);
        }
        fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
        break;
    }
    return false;
  }

  /**
   * Titles of the current context menu in display order; each title's index is also its item id
   * and order.
   */
  private ArrayList<String> eventMenuItems;
  @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (v != null) {
      // The tag is forced to 0 right before the switch, so the switch always builds the contact
      // menu.
      v.setTag(0);
      switch ((Integer) v.getTag()) {
      case 0:
        eventMenuItems = new ArrayList<String>();
        menu.setHeaderTitle(ev.getName());
        // An item is added only for each non-null contact field, and view-in-map is always added
        // last; with only the fixed phone and web set, the menu has three items with ids 0, 1 and
        // 2.
        if (ev.getFixedPhone() != null) eventMenuItems.add(resources.getString(R.string.call_fixed));
        if (ev.getMobilePhone() != null) eventMenuItems.add(resources.getString(R.string.call_mobile));
        if (ev.getEmail() != null) eventMenuItems.add(resources.getString(R.string.send_email));
        if (ev.getWeb() != null) eventMenuItems.add(resources.getString(R.string.open_web));
 
        eventMenuItems.add(resources.getString(R.string.view_in_map));
        for (int i = 0; i < eventMenuItems.size(); i++) {
          menu.add(Menu.NONE, i, i, eventMenuItems.get(i));
        }
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item != null){
      String menuItemName = item.getTitle().toString();

      if (menuItemName.equals(resources.getString(R.string.call_fixed))) {

        try {
          // ACTION_DIAL opens the dialer with the number filled in but places no call; when no
          // dialer is available, the failure is only logged.
          Intent callIntent = new Intent(Intent.ACTION_DIAL);
          callIntent.setData(Uri.parse("tel:" + ev.getFixedPhone()));
          startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
          Log.e(TAG, "Call failed", e);
        }
     
      } else if (menuItemName.equals(resources.getString(R.string.call_mobile))) {

        try {
          Intent callIntent = new Intent(Intent.ACTION_DIAL);
          callIntent.setData(Uri.parse("tel:" + ev.getMobilePhone()));
          startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
          Log.e(TAG, "Call failed", e);
        }

      } else if (menuItemName.equals(resources.getString(R.string.send_email))) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail apps; when no handler exists, the
        // user sees a toast instead of a crash.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ev.getEmail()});
        try {
          startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
      } else if (menuItemName.equals(resources.getString(R.string.open_web))) {
        String url = ev.getWeb();
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);      
      } else if (menuItemName.equals(resources.getString(R.string.view_in_map))) {
        Location loc = ev.getLocation();
        String lat = loc.getLatitude();
        String lon = loc.getLongitude();
        // The geo URI centres the map on lat,lon and drops a pin labelled with the place name at
        // zoom 15. Uri.encode leaves parentheses as they are, and they would end the label early,
        // so they are escaped by hand: "Bar (Old)" becomes "Bar%20%28Old%29".
        Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("geo:"+ lat +","+ lon +"?q="+ lat +","+ lon +"("+ Uri.encode(ev.getLocation().getName()).replace("(", "%28").replace(")", "%29") +")&z=15")); 
        startActivity(intent);
      }
    }
    return true;
  }

  
  /*----------------------------------------Actions----------------------------------------*/
  class MenuAction implements ActionBar.Action {

    public MenuAction() {
      // do nothing
    }

    public int getDrawable() {
      return R.drawable.ic_menu;
    }

    public void performAction(View view) {
      // Toggles the side menu in MenuActivity: it shows the content when the actions panel is
      // open, and the actions otherwise.
      if (MenuActivity.viewActionsContentView.isActionsShown()) MenuActivity.viewActionsContentView.showContent();
      else MenuActivity.viewActionsContentView.showActions();
    }

  }

  class BackAction implements ActionBar.Action {

    public int getDrawable() {
      return R.drawable.ic_arrow;
    }

    public void performAction(View view) {
      goBack();
    }

  }

  class ShareAction implements ActionBar.Action {

    public int getDrawable() {
      return R.drawable.ic_share;
    }

    public void performAction(View view) {
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // The share link joins the slugs of the trip's city and the location name with the city id
      // and location id; the text adds the location name and two share strings.
      String url = "http://cityplanner.example/cities/" + Functions.makeSlug(TripFragment.currentTrip.getCity(fa)) + "/" + Functions.makeSlug(ev.getLocation().getName()) + "/" + TripFragment.currentTrip.getCityId() + "/" + ev.getLocation().getId();
      shareIntent.putExtra(Intent.EXTRA_TEXT, "Cityplanner: " + ev.getLocation().getName() + " " + url + " \r\n" + fa.getString(R.string.share1) + fa.getString(R.string.share2) + " www.cityplanner.example");
      startActivity(Intent.createChooser(shareIntent, fa.getString(R.string.share)));
    }

  }

  class OptionsAction implements ActionBar.Action {

    public int getDrawable() {
      return R.drawable.pattern;
    }

    public void performAction(View v) {
      // Opens the activity's context menu anchored on the tapped action view.
      fa.openContextMenu(v);
    }

  }

  /*----------------------------------------Adwhirl management----------------------------------------*/
  AdWhirlLayout adWhirlLayout;
  @Override
  public void adWhirlGeneric() {
  }

  /**
   * Custom AdWhirl event that adds a Madvertise banner centred inside the AdWhirl layout and
   * reports the outcome back to AdWhirl.
   */
  public void adWhirlMAdvertise() {
    MadvertiseView madvertiseView = new MadvertiseView(fa);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    adWhirlLayout.addView(madvertiseView, layoutParams);

    madvertiseView.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

      // On success, the rollover chain is reset and the next rotation is scheduled after a delay.
      // A missing ad, an error or an unexpected HTTP status each call rollover, so AdWhirl tries
      // the next network.
      public void onLoaded(boolean success, MadvertiseView sender) {
        if (success) {
          // ad shown
          adWhirlLayout.adWhirlManager.resetRollover();
          adWhirlLayout.rotateThreadedDelayed();
        } else {
          // no ad available
          adWhirlLayout.rollover();
        }
      }

      public void onError(Exception exception) {
        adWhirlLayout.rollover();
      }

      public void onIllegalHttpStatusCode(int statusCode, String status) {
        adWhirlLayout.rollover();
      }

      public void onApplicationPause() {
        // application paused
      }

      public void onApplicationResume() {
        // application resumed
      }

      public void onAdClicked() {
        // user clicked on the advertising banner
      }

    });
  }

  /*----------------------------------------General----------------------------------------*/
  public static void goBack() {
      // Always returns to EventFragment, carrying edit=true when this screen was in edit mode, by
      // replacing the fragment in R.id.content.
      Fragment f = new EventFragment();
      if (edit){
        Bundle bundle = new Bundle();
        bundle.putBoolean("edit", true);
        f.setArguments(bundle);
      }
      fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
  }

  /**
   * A back press from this screen goes to EventFragment, the same way as the back action in the
   * action bar.
   */
  public static void onBackPressed(){
    goBack();
  }
}
