/*
 * Shows and edits the signed-in user's profile: name, surname, gender, birth date, a
 * country/region/city chain and the app language. onCreateView builds the widgets and starts
 * LoadUserTask. That task fetches the profile, the country list and the user's regions and cities
 * into the nested places map, and populateUserData then fills the widgets from it. Picking a
 * country or region cancels any running LoadRegionsTask or LoadCitiesTask and starts a new one,
 * which adds entries to places and refills the next spinner. The save action checks the form and
 * runs SaveTask, which sends the edit to the server before writing local preferences and
 * restarting MenuActivity.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.domain.Place;
import org.torrolia.pamplona.domain.UserPreference;
import org.torrolia.pamplona.type.Gender;
import org.torrolia.pamplona.utils.Cache;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

/**
 * A profile screen hosted in a FragmentActivity whose content container is R.id.content. Every
 * view field is assigned in onCreateView, so the tasks and actions below assume that has already
 * run.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class UserFragment extends Fragment{
	public final static String PACKAGE="org.torrolia.pamplona";
	private final static String USER_REQ = "usuario_perfil";
	// Session fragments are appended to request strings, so each one starts with '&'.
	// getSessionString joins them as "&uk=<uk>&user_id=<id>".
	protected final static String USER_ID_ATTR="&user_id=";
	protected final static String UK_ATTR="&uk=";
	private final static String COUNTRY_REQ = "obtener_paises_ususario";
	private final static String REGION_REQ = "obtener_regiones_ususario";
	private final static String CITY_REQ = "obtener_ciudades_ususario";
	public final static String SESSION="session";
	private final static String NAME_FIELD = "&nombre=";
	private final static String SURNAME_FIELD = "&apellidos=";
	private final static String GENDER_FIELD = "&sexo=";
	private final static String BIRTH_FIELD = "&fecha_nacimiento=";
	private final static String CITY_FIELD = "&ciudad=";
	private static final String EDIT_USER_REQ = "editar_perfil_usuario";
	// Static copy of the most recently loaded user, set by LoadUserTask once the profile reply is
	// parsed.
	static CurrentUser currentUser = null;
	// Instance reference to the CurrentUser singleton, set again by LoadUserTask and SaveTask.
	CurrentUser cu;
	private ImageView avatar;
	private Button birth;
	private EditText name,surname;
	private Spinner country,region,city,gender,language;
	private RelativeLayout ll;
	private ActionBar actionBar;
	// Shared by LoadUserTask and SaveTask. Each task's onPreExecute replaces it, and its callbacks
	// dismiss whichever dialog is current.
	ProgressDialog pleaseWaitDialog;
	private SharedPreferences mAppSettings;
	private String sessionString;
	private FragmentActivity fa;
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_USER_ID = "user_id"; 
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	ArrayAdapter<Place> countryAdapter;
	ArrayAdapter<String> languageAdapter;
	// Place tree keyed by country id, then region id, then city id. In each inner array the key -1
	// holds the parent's own Place. places.get(c).get(-1).get(-1) is country c,
	// places.get(c).get(r).get(-1) is region r, and places.get(c).get(r).get(id) is a city.
	private SparseArray<SparseArray<SparseArray<Place>>>places;
	// -1 means no country is preselected. LoadUserTask sets it from the profile, and the country
	// listener changes it on each user pick.
	private int currentCountry = -1;
	// While true, the next country selection event is treated as the automatic one fired by
	// setting the adapter or selection, and it is skipped instead of loading regions. regionFirst
	// works the same way for the region spinner.
	private boolean countryFirst=true;
	private int currentRegion = -1;
	private boolean regionFirst=true;
	private Gender[] genders;
	private HashMap<Integer,Integer> genderPositions;
	private String []languages;
	// Both tasks start as unstarted instances, so the listeners can always call cancel on the
	// previous task before replacing it. Cancelling a task that never ran only stops it from
	// running.
	private LoadRegionsTask loadRegions = new LoadRegionsTask();
	private LoadCitiesTask loadCities = new LoadCitiesTask();

	// Builds the view and wires its widgets, then starts LoadUserTask. The spinners for country,
	// region and city stay empty until that task's populateUserData runs.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (RelativeLayout) inflater.inflate(R.layout.user, container, false);
		mAppSettings=getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// mAppSettings must be set before this line, because getSessionString reads the uk and
		// user id from it.
		sessionString = getSessionString();

		genders = Cache.getAllGenders(fa);
		// Maps each gender id to its index in the genders array, so populateUserData can select
		// the spinner row for the user's gender id. For example, ids {2, 1} give 2→0 and 1→1.
		genderPositions = new HashMap<Integer,Integer>();
		for(int i=0;i<genders.length;i++){
			genderPositions.put(genders[i].getId(),i);
		}

		//To not choose the first EditText text at start.
		fa.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		name=(EditText) ll.findViewById(R.id.user_name);
		surname=(EditText) ll.findViewById(R.id.user_surname);
		gender=(Spinner) ll.findViewById(R.id.genders);
		ArrayAdapter<Gender> genderAdapter = new ArrayAdapter<Gender>(fa,
				android.R.layout.simple_spinner_item,genders);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gender.setAdapter(genderAdapter);
		birth=(Button) ll.findViewById(R.id.birth);
		country=(Spinner) ll.findViewById(R.id.country);
		region=(Spinner) ll.findViewById(R.id.region);
		city=(Spinner) ll.findViewById(R.id.city);
		language=(Spinner) ll.findViewById(R.id.language);
		avatar=(ImageView) ll.findViewById(R.id.avatar);
		showAvatar(avatar);
		// At a density of 1.5 the avatar is 135x180 px; at a density of 3 it is 270x360 px.
		float mDensity=fa.getResources().getDisplayMetrics().density;
		//Resize avatar, relation 3/4
		avatar.getLayoutParams().height=(int)(90*mDensity);
		avatar.getLayoutParams().width=(int)(120*mDensity);
		birth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(fa.getSupportFragmentManager(), "datePicker");
			}
		});
		actionBar = (ActionBar) ll.findViewById(R.id.actionbar);
		populateActionBar();

		languages=new String[3];
		languages[0]=fa.getString(R.string.default_);
		languages[1]=fa.getString(R.string.spanish);
		languages[2]=fa.getString(R.string.english);
		languageAdapter = new ArrayAdapter<String>(fa,
				android.R.layout.simple_spinner_item,languages);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		language.setAdapter(languageAdapter);
		mAppSettings=getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The stored culture is a position in the languages array: 0 is default, 1 is Spanish and
		// 2 is English. SaveTask writes the selected position back under the same key.
		int lang=mAppSettings.getInt("USER_CULTURE", 0);
		language.setSelection(lang);
		new LoadUserTask().execute();
		return ll;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_profile, menu);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	// Replaces the content container with the fragment for the chosen profile section. It returns
	// true for every item, including ids not listed. The popup menu in OptionsMenuAction routes
	// its clicks through here too.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.textAbout:
			Fragment fr = new AboutFragment();
			fa.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, fr).commit();
			break;
		case R.id.textGeneralInterests:
			Fragment f = new GeneralFragment();
			fa.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, f).commit();
			break;
		case R.id.textActivitiesInterests:
			f = new SpecificPrefFragment();
			fa.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, f).commit();
			break;
		case R.id.textUbicationInterests:
			f = new LocationPrefFragment();
			fa.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, f).commit();
			break;
		}
		return true;
	}
	// Shows the stored avatar when the key exists. The value is decoded from Base64 into a bitmap.
	// A null, empty or literal "null" value falls back to the packaged profile drawable, and a
	// missing key shows ic_user.
	private void showAvatar(ImageView avatarView) {
		if (mAppSettings.contains(APP_PREFERENCES_AVATAR)){
			// Get String and convert to Bitmap.
			String strAvatar = mAppSettings.getString(APP_PREFERENCES_AVATAR, "android.resource://"+PACKAGE+"/drawable/profile");
			if(strAvatar!=null && !strAvatar.equals("null") && !strAvatar.equals("")){
				byte[] bytes = Base64.decode(strAvatar, Base64.DEFAULT);
				avatarView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			}
			else{
				Uri imageUri =Uri.parse("android.resource://"+PACKAGE+"/drawable/profile");
				avatarView.setImageURI(imageUri);
			}
		}
		else
			avatarView.setImageResource(R.drawable.ic_user);
	}
	// Compares with a Collator at PRIMARY strength, which ignores case and accents. "Ávila" and
	// "avila" compare equal, so the place lists sort alphabetically without accented names being
	// pushed to the end.
	public static int check(String first, String second) {
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(first, second);
	}

	// Runs on the UI thread after LoadUserTask succeeds. The user's gender id must be a key of
	// genderPositions, or unboxing the missing position fails.
	private void populateUserData() {
		CurrentUser cu = CurrentUser.getInstance();
		if (!cu.getName().equals("Guest")){
			actionBar.setTitle(cu.getName());
			name.setText(cu.getName());
		}
		surname.setText(cu.getSurname());
		gender.setSelection(genderPositions.get(cu.getGender()),false);
		birth.setText(cu.getBirth());

		// Takes each country's own Place from its [-1][-1] slot and sorts by name. The countries
		// are shown in name order, not id order.
		Place []countries=new Place[places.size()];
		for(int i=0;i<countries.length;i++)
			countries[i]=places.valueAt(i).get(-1).get(-1);
		Arrays.sort(countries, new Comparator<Place>()
		{
			@Override
			public int compare(Place entry1, Place entry2)
			{
				return check(entry1.getName(), entry2.getName());
			}
		});
		final ArrayAdapter<Place> countryAdapter = new ArrayAdapter<Place>(fa,
				android.R.layout.simple_spinner_item,countries);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// With a preselected location, the adapter is set now, and its automatic selection event
		// is swallowed by countryFirst. Otherwise the adapter is attached on the first touch
		// release. Attaching it then fires a real selection, which loads the regions for the first
		// country.
		if(countryFirst)
			country.setAdapter(countryAdapter);
		else{
			country.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						country.setAdapter(countryAdapter);
						country.setOnTouchListener(null);
					}
					return false;
				}
			});
		}
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//Preventing behavior triggered automatically
				if(countryFirst)
					countryFirst=false;
				else{
					Place place = (Place) parent.getItemAtPosition(position);
					currentCountry=place.getId();
					// Stops a region load still running for an earlier pick, so an older result
					// cannot overwrite the spinner for the new country.
					loadRegions.cancel(true);
					loadRegions = new LoadRegionsTask();
					loadRegions.execute(currentCountry);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		if(currentCountry>-1){
			country.setSelection(countryAdapter.getPosition(places.get(currentCountry).
					get(-1).get(-1)));
			SparseArray<SparseArray<Place>> regionsSA = places.get(currentCountry);
			// SparseArray keeps its keys in ascending order, so the -1 entry sits at index 0 when
			// ids are not negative. The copy skips index 0. For regions 5 and 9 of one country,
			// the keys -1, 5, 9 give size 3 and an array of 2 built from indices 1 and 2.
			Place [] regions= new Place[regionsSA.size()-1];
			for(int i=1;i<=regions.length;i++)
				regions[i-1]=regionsSA.valueAt(i).get(-1);
			Arrays.sort(regions, new Comparator<Place>()
			{
				@Override
				public int compare(Place entry1, Place entry2)
				{
					return check(entry1.getName(), entry2.getName());
				}
			});
			final ArrayAdapter<Place> regionAdapter = new ArrayAdapter<Place>(fa,
					android.R.layout.simple_spinner_item,regions);
			regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Setting the adapter fires the automatic region selection that regionFirst swallows.
			// The user's own region is then selected without starting a city load.
			region.setAdapter(regionAdapter);
			region.setSelection(regionAdapter.getPosition(
					places.get(currentCountry).get(cu.getRegionID()).get(-1)));
		}

		region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//Preventing behavior triggered automatically
				if(regionFirst)
					regionFirst=false;
				else{
					Place place = (Place) parent.getItemAtPosition(position);
					currentRegion=place.getId();
					loadCities.cancel(true);
					loadCities = new LoadCitiesTask();
					// Passes the country id along with the region id, so LoadCitiesTask knows
					// which branch of places to fill.
					loadCities.execute(currentCountry,currentRegion);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		if(currentRegion>-1){
			SparseArray<Place> citiesSA = places.get(cu.getCountryID()).get(cu.getRegionID());
			// Cities are stored directly under the region map, with that region's own Place at key
			// -1. As with regions, index 0 is skipped and the array is one shorter than the map.
			Place [] cities= new Place[citiesSA.size()-1];
			for(int i=1;i<=cities.length;i++)
				cities[i-1]=citiesSA.valueAt(i);
			Arrays.sort(cities, new Comparator<Place>()
			{
				@Override
				public int compare(Place entry1, Place entry2)
				{
					return check(entry1.getName(), entry2.getName());
				}
			});
			final ArrayAdapter<Place> cityAdapter = new ArrayAdapter<Place>(fa,
					android.R.layout.simple_spinner_item,cities);
			cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			city.setAdapter(cityAdapter);
			city.setSelection(cityAdapter.getPosition(places.get(currentCountry).get(currentRegion).
					get(cu.getCityID())));
		}
	}

	// Date dialog for the birth button. It is an inner class so it can read and write the birth
	// field directly.
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment 
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the shown birth date as the default date in the picker, or today when none is
			// shown in day/month/year form
			String shown = birth.getText().toString();
			if(!shown.matches("\\d+/\\d+/\\d+"))
				shown = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
			// Example: "05/03/1990" gives year 1990 and month 3. The dialog receives month 2
			// because DatePickerDialog months are zero-based.
			String [] parts = shown.split("/");
			int year=Integer.parseInt(parts[2]);
			int month=Integer.parseInt(parts[1]);
			int day=Integer.parseInt(parts[0]);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month-1, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Writes the date back in the same dd/MM/yyyy form that save and onCreateDialog parse.
			// Day 5 and zero-based month 2 of 1990 become "05/03/1990".
			DecimalFormat df= new DecimalFormat("00");
			birth.setText(df.format(day)+"/"+df.format(month+1)+"/"+year);
		}	
	}	
	// Home toggles the side menu; the other two actions are save and the profile section menu.
	public void populateActionBar(){
		actionBar.setHomeAction(new UserAction());
		actionBar.addAction(new SaveAction());
		actionBar.addAction(new OptionsMenuAction());
	}
	class BackAction implements ActionBar.Action{

		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			if(MenuActivity.viewActionsContentView.isActionsShown())
				MenuActivity.viewActionsContentView.showContent();
			else
				MenuActivity.viewActionsContentView.showActions();				
		}
	}
	String getSessionString(){
		String uk=mAppSettings.getString(UserFragment.APP_PREFERENCES_UK, "Not set");
		String userId=mAppSettings.getString(UserFragment.APP_PREFERENCES_USER_ID, "Not set");
		return UK_ATTR+uk+USER_ID_ATTR+userId;
	}
	// Validates the form and, when the network is up, starts SaveTask. Each failed check shows one
	// toast and stops there. Checks run in order: birth format, name, surname, gender, birth
	// before today, country, region, city.
	public void save(){
		// A birth that is empty or not in day/month/year form, as on a profile that did not
		// load, cannot be compared with today.
		if(!birth.getText().toString().matches("\\d+/\\d+/\\d+")){
			Toast.makeText(fa, getResources().getString(R.string.fill_birth), Toast.LENGTH_SHORT).show();
			return;
		}
		String [] parts = birth.getText().toString().split("/");
		int year=Integer.parseInt(parts[2]);
		int month=Integer.parseInt(parts[1]);
		int day=Integer.parseInt(parts[0]);
		Date date = new Date();
		Calendar birthDate = Calendar.getInstance();
		birthDate.set(year, month, day);
		Calendar today = Calendar.getInstance();
		// Date.getYear counts from 1900, so 2024 comes back as 124 and needs 1900 added.
		today.set(date.getYear()+1900, date.getMonth()+1, date.getDate());
		if(name.getText().toString().equals("")){
			Toast.makeText(fa, getResources().getString(R.string.fill_name), Toast.LENGTH_SHORT).show();
		}
		else if(surname.getText().toString().equals("")){
			Toast.makeText(fa, getResources().getString(R.string.fill_surname), Toast.LENGTH_SHORT).show();
		}
		else if(gender.getSelectedItem()==null){
			Toast.makeText(fa, getResources().getString(R.string.fill_gender), Toast.LENGTH_SHORT).show();
		}
		else if(birth.getText().toString().equals("")){
			Toast.makeText(fa, getResources().getString(R.string.fill_birth), Toast.LENGTH_SHORT).show();
		}
		else if(!birthDate.before(today)){
			Toast.makeText(fa, getResources().getString(R.string.year_not_correct), Toast.LENGTH_SHORT).show();
		}
		else if(country.getSelectedItem()==null){
			Toast.makeText(fa, getResources().getString(R.string.fill_country), Toast.LENGTH_SHORT).show();
		}
		else if(region.getSelectedItem()==null){
			Toast.makeText(fa, getResources().getString(R.string.fill_region), Toast.LENGTH_SHORT).show();
		}
		else if(city.getSelectedItem()==null){
			Toast.makeText(fa, getResources().getString(R.string.fill_city), Toast.LENGTH_SHORT).show();
		}
		else{
			if(MainFragment.isNetworkAvailable(fa)){
				// Passed to SaveTask as its only parameter. It decides whether the city id is
				// copied into the user and sent with the edit.
				boolean saveCity = city.getSelectedItemPosition()!=AdapterView.INVALID_POSITION;
				InputMethodManager mgr = (InputMethodManager)fa.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the please-wait dialog appears over the form.
				mgr.hideSoftInputFromWindow(getView().getWindowToken(),0);
				new SaveTask().execute(saveCity);
			}
		}
	}
	// Sends the edited profile and, only when the server answers, stores the name, the language
	// position and the user file locally. A ServerErrorException, including the one raised for a
	// null reply, cancels the task. In that case onCancelled shows the error instead of restarting
	// the menu.
	private class SaveTask extends AsyncTask<Boolean, Void, Void>{

		/**
		 * Set in doInBackground before cancel, so onCancelled can tell a server failure from the
		 * user dismissing the dialog.
		 */
		private ServerErrorException exception=null;
		@Override
		protected void onCancelled() {
			pleaseWaitDialog.dismiss();
			if(exception!=null){
				ViewUtils.showAlert(exception.getError(),fa,false);
				Toast.makeText(fa, fa.getString(R.string.save_preferences_error), Toast.LENGTH_SHORT).show();
			}
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {
			// A saved profile drops the cached preferences, answers, cities and types (they are in
			// the old language) and restarts MenuActivity, finishing the current activity.
			if(!isCancelled()){
				pleaseWaitDialog.dismiss();
				CurrentUser.getInstance().getPreferences().clear();
				MenuActivity.sessionCache.clear();
				Cache.cityLoaded = false;
				Cache.typeLoaded = false;
				Intent i = new Intent(fa, MenuActivity.class);
				startActivity(i);
				fa.finish();
			}
			else{
				if(exception!=null)
					ViewUtils.showAlert(exception.getError(),fa,false);
				Toast.makeText(fa, getResources().getString(R.string.save_preferences_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pleaseWaitDialog=ProgressDialog.show(fa, getResources().getString(R.string.wait),
					getResources().getString(R.string.wait_extended), true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog cancels the save and leaves the profile for MainFragment, with
			// the side menu shown.
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SaveTask.this.cancel(true);
					Fragment f = new MainFragment();
					fa.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, f)
					.commit();
					MenuActivity.viewActionsContentView.showActions();
				}
			});
		}
		@Override
		protected Void doInBackground(Boolean... params) {
			try {
				boolean saveCity = params[0];
				// The CurrentUser singleton is changed here, before the request. The stored
				// preferences and the "currentUser" file are written only after the server
				// replies.
				cu = CurrentUser.getInstance();

				cu.setBirth(birth.getText().toString());	
				cu.setGender(Cache.getGenderId((Gender) gender.getSelectedItem(),fa));
				cu.setName(name.getText().toString());
				cu.setSurname(surname.getText().toString());
				if(saveCity)
					cu.setCityID(((Place)city.getSelectedItem()).getId());

				// The server is updated first. If it throws ServerErrorException, or gives no reply,
				// the catch skips the local preference and file writes, so local data never gets
				// ahead of the server.
				if(MainFragment.getJson(fa, EDIT_USER_REQ,NAME_FIELD+InitialRegistrationActivity.encodeParam(cu.getName())+SURNAME_FIELD+
						InitialRegistrationActivity.encodeParam(cu.getSurname())+BIRTH_FIELD+cu.getBirth()+GENDER_FIELD+
						cu.getGender()+((saveCity)?CITY_FIELD+cu.getCityID():null)+sessionString, false,false)==null)
					throw new ServerErrorException(fa.getString(R.string.no_connection_title));

				// Save user preference settings.
				SharedPreferences.Editor editor = mAppSettings.edit();
				// The user name is stored under "USER_NAME" followed by the uk. Each uk keeps its
				// own name, for example "USER_NAMEabc".
				editor.putString("USER_NAME"
						+ mAppSettings.getString(APP_PREFERENCES_UK, "Not set")
						, cu.getName());
				editor.putInt("USER_CULTURE", language.getSelectedItemPosition());
				editor.commit();
				FileUtils.saveFile(fa, cu, "currentUser");
			}
			catch (ServerErrorException e) {
				e.printStackTrace();
				exception=e;
				cancel(true);
			}
			return null;
		}

	}
	// Loads, in order, the profile, all countries, the user's country's regions and the user's
	// region's cities, filling places along the way. A missing reply at any step sets error and
	// cancels the task. A ServerErrorException is kept in exception. onCancelled then either shows
	// the alert or falls back to MainFragment.
	private class LoadUserTask extends AsyncTask<Void, Void, ArrayList<UserPreference>>{
		private ServerErrorException exception = null;
		/**
		 * True when a reply was missing or the profile or country JSON could not be read. It
		 * selects the toast-and-MainFragment path instead of the alert.
		 */
		private boolean error=false;
		@Override
		protected void onCancelled() {
			pleaseWaitDialog.dismiss();
			if(exception!=null)
				ViewUtils.showAlert(exception.getError(),fa,false);
			else if(error)
				// a missing answer takes onPostExecute's cancelled branch: a toast, then the trips
				onPostExecute(null);
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(ArrayList<UserPreference> prefList) {
			pleaseWaitDialog.dismiss();
			// populateUserData runs only on success, because it reads places and the spinners'
			// current ids.
			if(!isCancelled())
				populateUserData();
			else{
				if(exception!=null)
					ViewUtils.showAlert(exception.getError(),fa,true);
				else if(error){
					Toast.makeText(fa, getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
					Fragment f = new MainFragment();
					fa.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, f)
					.commit();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			pleaseWaitDialog=ProgressDialog.show(fa, getResources().getString(R.string.wait),
					getResources().getString(R.string.wait_extended),  true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					LoadUserTask.this.cancel(true);
					Fragment f = new MainFragment();
					fa.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, f)
					.commit();
					MenuActivity.viewActionsContentView.showActions();
				}
			});
		}
		@Override
		protected ArrayList<UserPreference> doInBackground(Void... params) {
			CurrentUser.loadInstance(fa,true);
			try {
				Context context=fa;
				String result = MainFragment.getJson(context,USER_REQ,sessionString, false,false);
				if(result!=null){
					JSONObject jsonObj = new JSONObject(result);
					// Replaces the CurrentUser singleton with the server's copy, and the profile
					// then comes from these fields. getCountryID and getRegionID later pick which
					// regions and cities to fetch.
					CurrentUser.setInstance(jsonObj.getInt("user_id"), jsonObj.getString("nombre"),
							jsonObj.getString("apellidos"),jsonObj.getString("imagen_perfil"),
							jsonObj.getString("uk"),jsonObj.getInt("sexo_id"),
							jsonObj.getString("fecha_nacimiento"),jsonObj.getString("cities_id"),
							jsonObj.getString("regions_id"),jsonObj.getString("countries_id"));
					cu= CurrentUser.getInstance();
					currentUser=cu;
					places=new SparseArray<SparseArray<SparseArray<Place>>>();

					result = MainFragment.getJson(context,COUNTRY_REQ,"", false,false);
					if(result!=null){
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Ids arrive as strings and are parsed. A non-numeric id throws
							// NumberFormatException, which is not a JSONException and so is not
							// caught by the outer handlers.
							int id=Integer.parseInt(jsonObject.getString("id"));
							String placeName=jsonObject.getString("nombre");
							// Each country starts a branch holding only its own Place at [-1][-1].
							// Regions and cities are added later, for the user's country now and
							// for other countries by LoadRegionsTask.
							places.put(id, new SparseArray<SparseArray<Place>>());
							places.get(id).put(-1, new SparseArray<Place>());
							places.get(id).get(-1).put(-1, new Place(id,placeName));
						}
						// Failures while loading regions or cities only drop the preselected
						// location. A JSON failure in the user or country data still cancels the
						// load below, as a missing reply does.
						try{
							currentCountry=cu.getCountryID();
							result = MainFragment.getJson(context,REGION_REQ,"&pais_id="+currentCountry, false,false);
							if(result!=null){
								jsonArray = new JSONArray(result);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									int id=Integer.parseInt(jsonObject.getString("id"));
									String placeName=jsonObject.getString("nombre");
									places.get(currentCountry).put(id, new SparseArray<Place>());
									places.get(currentCountry).get(id).put(-1,new Place(id,placeName));
								}
								currentRegion=cu.getRegionID();
								result = MainFragment.getJson(context,CITY_REQ,
										"&pais_id="+currentCountry+"&region_id="+currentRegion, false,false);
								if(result!=null){
									jsonArray = new JSONArray(result);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										int id=Integer.parseInt(jsonObject.getString("id"));
										String placeName=jsonObject.getString("nombre");
										places.get(currentCountry).get(currentRegion).put(id,new Place(id,placeName));
									}
								}
								else{
									// A missing city reply cancels the whole load even though
									// regions were read. The cancel happens inside the try, so the
									// reset in the catch below does not run.
									error=true;
									cancel(true);
								}
							}
							else{
								error=true;
								cancel(true);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							//Location could not be loaded: no preselection and no skipping of the first selection events.
							countryFirst=false;
							regionFirst=false;
							currentRegion=-1;
							currentCountry=-1;
						}

						// Save user name
						SharedPreferences.Editor editor = mAppSettings.edit();
						editor.putString("USER_NAME"
								+ mAppSettings.getString(APP_PREFERENCES_UK, "Not set")
								, cu.getName());
						editor.commit();
					}
					else{
						error=true;
						cancel(true);
					}
				}
				else{
					error=true;
					cancel(true);
				}

			} catch (ServerErrorException e) {
				e.printStackTrace();
				// Dismissed here as well as in onCancelled, so the dialog is already gone when the
				// alert is shown.
				pleaseWaitDialog.dismiss();
				exception=e;
				this.cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				error=true;
				cancel(true);
			}
			return null;
		}
	}
	// Fetches the regions of a picked country into places and refills the region spinner. The city
	// spinner stays disabled until a region pick starts LoadCitiesTask. An error shows an alert
	// and leaves both spinners disabled.
	private class LoadRegionsTask extends AsyncTask<Integer, Void, Void>{
		private ServerErrorException exception = null;
		/**
		 * Kept from the parameter so onPostExecute reads the same branch of places that
		 * doInBackground filled.
		 */
		private int countryID;
		@Override
		protected void onCancelled() {
			// A superseded task leaves the spinners disabled and hides its spinner. The replacing
			// task's onPreExecute shows the progress indicator again.
			region.setEnabled(false);
			city.setEnabled(false);
			ll.findViewById(R.id.progress_region).setVisibility(View.GONE);
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {
			if(exception==null){
				SparseArray<SparseArray<Place>> regionsSA = places.get(countryID);
				Place [] regions= new Place[regionsSA.size()-1];
				for(int i=1;i<=regions.length;i++)
					regions[i-1]=regionsSA.valueAt(i).get(-1);
				Arrays.sort(regions, new Comparator<Place>()
				{
					@Override
					public int compare(Place entry1, Place entry2)
					{
						return check(entry1.getName(), entry2.getName());
					}
				});
				final ArrayAdapter<Place> regionAdapter = new ArrayAdapter<Place>(fa,
						android.R.layout.simple_spinner_item,regions);
				region.setAdapter(regionAdapter);
				region.setEnabled(true);
				// Selecting index 0 fires the region listener. Unless it is still swallowing its
				// first event, that listener starts the city load for the first region.
				region.setSelection(0);
			}
			else
				ViewUtils.showAlert(exception.getError(),fa,false);
			ll.findViewById(R.id.progress_region).setVisibility(View.GONE);
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			region.setEnabled(false);
			city.setEnabled(false);
			ll.findViewById(R.id.progress_region).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				countryID=params[0];
				String result = MainFragment.getJson(fa,REGION_REQ,
						"&pais_id="+countryID, true,true);
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id=Integer.parseInt(jsonObject.getString("id"));
					String placeName=jsonObject.getString("nombre");
					// Putting a fresh array replaces any cities loaded earlier for that region.
					// Picking the same country again leaves its regions empty of cities until one
					// is chosen.
					places.get(countryID).put(id, new SparseArray<Place>());
					places.get(countryID).get(id).put(-1,new Place(id,placeName));
				}
			}
			catch(Exception e){
				// No reply, or one that is not the expected JSON, is told as no connection.
				exception=e instanceof ServerErrorException?(ServerErrorException) e
						:new ServerErrorException(fa.getString(R.string.no_connection_title));
			}
			return null;
		}
	}
	// Fetches the cities of one region into places under the given country and refills the city
	// spinner, selecting the first city.
	private class LoadCitiesTask extends AsyncTask<Integer, Void, Void>{
		private ServerErrorException exception = null;
		/**
		 * The country id is needed only to find the region's branch in places. The request itself
		 * sends only the region id.
		 */
		private int countryID,regionID;
		@Override
		protected void onCancelled() {
			city.setEnabled(false);
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {
			if(exception==null){
				SparseArray<Place> citiesSA = places.get(countryID).get(regionID);
				Place [] cities= new Place[citiesSA.size()-1];
				for(int i=1;i<=cities.length;i++)
					cities[i-1]=citiesSA.valueAt(i);
				Arrays.sort(cities, new Comparator<Place>()
				{
					@Override
					public int compare(Place entry1, Place entry2)
					{
						return check(entry1.getName(), entry2.getName());
					}
				});
				final ArrayAdapter<Place> cityAdapter = new ArrayAdapter<Place>(fa,
						android.R.layout.simple_spinner_item,cities);
				city.setAdapter(cityAdapter);
				city.setSelection(0);
				city.setEnabled(true);
			}
			else
				ViewUtils.showAlert(exception.getError(),fa,false);
			ll.findViewById(R.id.progress_city).setVisibility(View.GONE);
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			city.setEnabled(false);
			ll.findViewById(R.id.progress_city).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				countryID=params[0];
				regionID=params[1];
				String result = MainFragment.getJson(fa,CITY_REQ,"&region_id="+regionID, true,true);
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id=Integer.parseInt(jsonObject.getString("id"));
					String placeName=jsonObject.getString("nombre");
					places.get(countryID).get(regionID).put(id,new Place(id,placeName));
				}
			}
			catch(Exception e){
				e.printStackTrace();
				// A null reply or malformed JSON is reported as no connection, the same way as in
				// LoadRegionsTask.
				exception=e instanceof ServerErrorException?(ServerErrorException) e
						:new ServerErrorException(fa.getString(R.string.no_connection_title));
			}
			return null;
		}
	}
	// Home action that toggles between the side menu and the content.
	class UserAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			if(MenuActivity.viewActionsContentView.isActionsShown())
				MenuActivity.viewActionsContentView.showContent();
			else
				MenuActivity.viewActionsContentView.showActions();			
		}
	}

	// Checks connectivity before save, which checks it again before starting SaveTask.
	class SaveAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_save;
		}

		@Override
		public void performAction(View view) {
			if(MainFragment.isNetworkAvailable(fa))
				save();
			else
				ViewUtils.showAlert(getResources().getString(R.string.no_connection),fa,false);
		}
	}

@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action {

	@Override
	public int getDrawable() {
		return R.drawable.pattern;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void performAction(View v) {
		// PopupMenu exists only from Honeycomb on, so older versions open the activity's options
		// menu. Any exception while building or showing the popup takes the same fallback.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			try { // If the popup menu fails, fall back to the general options menu
				PopupMenu popupMenu = new PopupMenu(fa, v);

				popupMenu.inflate(R.menu.menu_profile);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(
							MenuItem item
							) 
					{
						// Popup clicks reuse onOptionsItemSelected, so both menus replace the
						// content in the same way.
						return onOptionsItemSelected(item);
					}
				});

				popupMenu.show();
			} catch (Exception e) {
				fa.openOptionsMenu();
			}

		} else {
			fa.openOptionsMenu();
		}
	}
	}
}
