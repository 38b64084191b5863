/*
 * A profile form, shown after registration, where the user gives name, surname, gender, birth
 * date, country, region, city and an optional new password, and weights a set of general interests
 * with sliders. On creation a background task loads the genders, the country list and the
 * interests, then builds the form. Choosing a country starts a task that loads its regions, and
 * choosing a region starts one that loads its cities; each task adds to the shared places tree and
 * then rebuilds the next spinner. Each slider sends its own change to the server as soon as it is
 * released. Saving checks the fields in a fixed order, sends one edit request with the session
 * string, writes the user to a local file and to the app preferences, and then opens the menu
 * screen.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.DecimalFormat;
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
 * Lint would otherwise flag the Integer-to-Integer HashMap in genderPositions and suggest a
 * SparseArray in its place.
 */
@SuppressLint("UseSparseArrays")
public class InitialRegistrationActivity extends FragmentActivity
{
    /**
     * Query-string pieces for the session. Each starts with "&", so pieces can be appended one
     * after another to a request's parameter string.
     */
    protected static final String USER_ID_ATTR = "&user_id=";
    protected static final String UK_ATTR = "&uk=";
    /**
     * Name of the private preferences file and the keys read from it. The uk and user_id values
     * make up the session string; activo_total is set to true after a successful save.
     */
    public static final String APP_PREFERENCES = "AppPrefs";
    public static final String APP_PREFERENCES_UK = "uk";
    public static final String APP_PREFERENCES_USER_ID = "user_id";
    public static final String APP_ACTIVE_TOTAL = "activo_total";

    /**
     * Parameter names for the profile edit request. Each also starts with "&" and is followed
     * directly by its value.
     */
    private static final String SURNAME_FIELD = "&apellidos=";
    private static final String NAME_FIELD = "&nombre=";
    private static final String GENDER_FIELD = "&sexo=";
    private static final String BIRTH_FIELD = "&fecha_nacimiento=";
    private static final String CITY_FIELD = "&ciudad=";
    private static final String PASSWORD = "&password=";
    /**
     * Request names passed to MainFragment.getJson, for the country, region and city lists, the
     * profile edit, and reading and writing the general interests.
     */
    private static final String COUNTRY_REQ = "obtener_paises_ususario";
    private static final String REGION_REQ = "obtener_regiones_ususario";
    private static final String CITY_REQ = "obtener_ciudades_ususario";
    private static final String EDIT_USER_REQ = "editar_perfil_usuario";
    private static final String GENERAL_INTERESTS_REQ = "usuario_intereses_generales";
    private static final String EDIT_GENERAL_INTERESTS_REQ = "editar_intereses_generales";

    /**
     * Shared by the initial load task and the save task; each shows a new dialog in onPreExecute
     * and dismisses it when it finishes.
     */
    ProgressDialog pleaseWaitDialog;
    private ActionBar actionBar;
    private SharedPreferences mAppSettings;
    /**
     * pass1 and pass2 point into passDialog, not into the activity layout, and stay null until the
     * dialog's confirm button is first pressed.
     */
    private EditText name, surname, pass1=null, pass2=null;
    private Spinner gender, country, region, city;
    private Button birth;
    /**
     * Filled from Cache in the load task's onPreExecute, before populateUserData sets them as the
     * gender spinner's items.
     */
    private Gender[] genders;
    /**
     * Maps each gender id to its index in genders.
     */
    private HashMap<Integer, Integer> genderPositions;
    /**
     * True until the country spinner fires its first selection, so that this first event, which
     * comes from installing the adapter, does not start a region load.
     */
    private boolean countryFirst = true;
    private Dialog passDialog;
    /**
     * Ids of the chosen country and region; -1 means none has been chosen.
     */
    private int currentCountry = -1, currentRegion = -1;
    /**
     * Three-level tree. Keys are country id, then region id, then city id. Key -1 holds the
     * level's own entry: places.get(c).get(-1).get(-1) is country c, places.get(c).get(r).get(-1)
     * is region r, and places.get(c).get(r).get(k) is city k.
     */
    private SparseArray<SparseArray<SparseArray<Place>>> places;
    /**
     * Starts as a task that has not run, so the first cancel in the spinner listeners has an
     * object to act on. An AsyncTask can run only once, so each new load replaces the object.
     */
    private LoadRegionsTask loadRegions = new LoadRegionsTask();
    private LoadCitiesTask loadCities = new LoadCitiesTask();
    /**
     * Set by save() just before SaveTask starts; SaveTask.onPostExecute opens the menu screen only
     * when it is true.
     */
    private boolean postLogin = false;
    /**
     * Set only by the password dialog's confirm button. It decides whether SaveTask sends a
     * password at all.
     */
    private boolean passwordConfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features that are requested
        // after the content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.initial_registration);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        // The action bar's save icon calls the same save() as saveData.
        actionBar.addAction(new SaveAction());

        actionBar.setTitle(R.string.register_initial);
        // Holds the uk and user_id that getSessionString reads, and receives the flags written
        // after a successful save.
        mAppSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Keeps the keyboard closed when the form opens, even though its first widgets are text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        country = (Spinner)findViewById(R.id.country);
        region = (Spinner)findViewById(R.id.region);
        city = (Spinner)findViewById(R.id.city);

        Button b = (Button)findViewById(R.id.buttonPass);
        // passDialog is assigned a few lines below, but this listener runs only on a click, after
        // onCreate has finished.
        b.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                passDialog.show();
            }
        });

        // Built once and reused, so whatever was typed stays in its fields when it is closed and
        // opened again. SaveTask reads the password from it later.
        passDialog = new Dialog(this);
        passDialog.setContentView(R.layout.password_layout);
        passDialog.setTitle(getResources().getString(R.string.change_pass));
        passDialog.setCancelable(true);

        Button button = (Button) passDialog.findViewById(R.id.buttonPass);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two fields are looked up again on every press; SaveTask also reads pass1
                // again itself.
                pass1 = (EditText) passDialog.findViewById(R.id.pass);
                pass2 = (EditText) passDialog.findViewById(R.id.pass_2);

                // The checks run in order: both empty, then mismatch, then length. For example
                // "abc12" typed twice passes the first two and fails the length check with 5 < 6.
                // One empty field and one filled field fail as a mismatch.
                if (pass1.getText().toString().equals("") && pass2.getText().toString().equals("")){
                    Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.change_pass_not_ok), Toast.LENGTH_SHORT).show();
                    passwordConfirmed = false;

                } else if (!pass1.getText().toString().equals(pass2.getText().toString())){
                    Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.change_pass_not_ok), Toast.LENGTH_SHORT).show();
                    passwordConfirmed = false;

                } else if (pass1.getText().toString().length() < 6){
                    // Each failing branch also clears an earlier confirmation, so a password is
                    // sent only if the most recent attempt passed.
                    Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.change_pass_minus_6), Toast.LENGTH_SHORT).show();
                    passwordConfirmed = false;

                } else {
                    // The dialog closes only on success; a failed attempt leaves it open so the
                    // user can correct the entry.
                    passwordConfirmed = true;
                    Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.change_pass_ok), Toast.LENGTH_SHORT).show();
                    passDialog.dismiss();
                }
            }
        });

        // populateUserData needs genders and places, so the form is built in this task's
        // onPostExecute and not here.
        new LoadGeneralInterestsTask().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Adds the about and back entries; the inflated layout is shared with other screens.
        getMenuInflater().inflate(R.menu.menu_about_back, menu);
        return true;
    }

    @Override
    public  boolean onOptionsItemSelected(MenuItem item){
        // About opens AboutActivity on top of this screen; Back finishes this screen without
        // saving.
        switch (item.getItemId()){
            case R.id.textAbout:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            case R.id.textBack:
                finish();
                break;
        }
        // Returns false in every case, even for the two items it handles.
        return false;
    }

    /**
     * Runs once, on the UI thread, after the load task has filled genders and places. Wires the
     * form's widgets, puts today's date on the birth button, fills the country spinner, and fills
     * region and city only when an id for them is already set.
     */
    private void populateUserData()
    {
        name = (EditText)findViewById(R.id.user_name);
        surname = (EditText)findViewById(R.id.user_surname);
        gender = (Spinner)findViewById(R.id.genders);
        // Uses the base context, not the activity, as the adapter's context.
        ArrayAdapter<Gender> genderAdapter = new ArrayAdapter<Gender>(getBaseContext(),
                android.R.layout.simple_spinner_item, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(genderAdapter);
        birth = (Button)findViewById(R.id.birth);
        // Calendar months are 0-based, so the month gets +1 for display. For example day 5 of
        // month index 2 shows as "05/03/" followed by the year. save() later parses this text as
        // day/month/year.
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        int month = today.get(Calendar.MONTH);
        int year = today.get(Calendar.YEAR);
        DecimalFormat df = new DecimalFormat("00");
        birth.setText(df.format(day) + "/" + df.format(month + 1) + "/" + year);

        // The shared current user; only its region, country and city ids are read here, to
        // preselect those spinners.
        CurrentUser cu = CurrentUser.getInstance();

        // Countries
        Place[] countries = new Place[places.size()];
        for (int i = 0; i < countries.length; i++) {
            // Each country's own entry sits at keys -1/-1 of its branch. valueAt walks the
            // branches in ascending country-id order.
            countries[i] = places.valueAt(i).get(-1).get(-1);
        }
        // Sorted by display name with a primary-strength collator, so that case and accents do not
        // change the order.
        Arrays.sort(countries, new Comparator<Place>() {
            @Override
            public int compare(Place entry1, Place entry2) {
                return InitialRegistrationActivity.check(entry1.getName(), entry2.getName());
            }
        });
        final ArrayAdapter<Place> countryAdapter = new ArrayAdapter<Place>(this,
                android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // On the first build the adapter is installed at once. Otherwise the list is installed
        // only when the user first lifts a finger on the spinner, and the touch listener then
        // removes itself so this happens just once.
        if(countryFirst)
            country.setAdapter(countryAdapter);
        else country.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    country.setAdapter(countryAdapter);
                    country.setOnTouchListener(null);
                }
                return false;
            }
        });
        // Each real country choice cancels any region load that is still running and starts a new
        // one for the chosen id.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Swallows only the first event, which comes from installing the adapter.
                if (countryFirst)
                    countryFirst = false;
                else {
                    Place place = (Place) parent.getItemAtPosition(position);
                    currentCountry = place.getId();
                    // cancel(true) stops an older load from delivering its regions after those of
                    // a newer choice.
                    loadRegions.cancel(true);
                    loadRegions = new LoadRegionsTask();
                    loadRegions.execute(currentCountry);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Regions
        if (currentCountry > -1) {
            // Runs only if a country id is already set when the form is built: it selects that
            // country and builds its region list from the cache.
            country.setSelection(countryAdapter.getPosition(places.get(currentCountry)
                    .get(-1).get(-1)));
            SparseArray<SparseArray<Place>> regionsSA = places.get(currentCountry);
            // SparseArray keeps its keys sorted, so key -1, the country's own entry, is at index 0
            // as long as all ids are above -1. For region keys {-1, 4, 9} the size is 3, the array
            // has 2 slots, and indexes 1 and 2 are copied.
            Place[] regions = new Place[regionsSA.size() - 1];
            for (int i = 1; i <= regions.length; i++) {
                regions[i - 1] = regionsSA.valueAt(i).get(-1);
            }
            Arrays.sort(regions, new Comparator<Place>() {
                @Override
                public int compare(Place entry1, Place entry2) {
                    return InitialRegistrationActivity.check(entry1.getName(), entry2.getName());
                }
            });
            ArrayAdapter<Place> regionAdapter = new ArrayAdapter<Place>(this,
                    android.R.layout.simple_spinner_item, regions);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            region.setAdapter(regionAdapter);
            // Preselects the current user's region, found by its entry at key -1 of that region's
            // branch.
            region.setSelection(regionAdapter.getPosition(places.get(currentCountry).get(cu.getRegionID()).get(-1)));
        }
        // Unlike the country spinner, every region selection counts, including the one made when
        // the adapter is set. It cancels the running city load and starts a new one for the chosen
        // region.
        region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) parent.getItemAtPosition(position);
                currentRegion = place.getId();
                loadCities.cancel(true);
                loadCities = new LoadCitiesTask();
                // Passes the country too, because the city task needs it to find the region's
                // branch in places.
                loadCities.execute(currentCountry, currentRegion);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Cities
        if (currentRegion > -1) {
            // Reads the branch by the current user's country and region ids, but preselects the
            // city through currentCountry and currentRegion.
            SparseArray<Place> citiesSA = places.get(cu.getCountryID())
                    .get(cu.getRegionID());
            // Index 0 is the region's own entry at key -1, so it is skipped just as in the region
            // list.
            Place[] cities = new Place[citiesSA.size() - 1];
            for (int i = 1; i <= cities.length; i++) {
                cities[i - 1] = citiesSA.valueAt(i);
            }
            Arrays.sort(cities, new Comparator<Place>() {
                @Override
                public int compare(Place entry1, Place entry2) {
                    return InitialRegistrationActivity.check(entry1.getName(), entry2.getName());
                }
            });
            ArrayAdapter<Place> cityAdapter = new ArrayAdapter<Place>(this,
                    android.R.layout.simple_spinner_item, cities);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            city.setAdapter(cityAdapter);
            city.setSelection(cityAdapter.getPosition(places.get(currentCountry).get(currentRegion).get(cu.getCityID())));
        }

        // Closes the earlier registration screen through its static reference. Any exception, for
        // example when that reference is null, is ignored.
        try
        {
            RegisterActivity.ra.finish();
        }
        catch (Exception e) {}
    }

    /**
     * Static, so that the framework can re-create it after a rotation. It writes to the birth
     * button of the activity it is shown in.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        /**
         * Always opens on today's date; it does not read the date already on the button.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar today = Calendar.getInstance();
            int day = today.get(Calendar.DAY_OF_MONTH);
            int month = today.get(Calendar.MONTH);
            int year = today.get(Calendar.YEAR);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The picker gives a 0-based month, so it gets +1 for the text, in the same day/month/year
         * form that populateUserData writes and save() parses.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            DecimalFormat df = new DecimalFormat("00");
            ((Button) getActivity().findViewById(R.id.birth)).setText(df.format(day) + "/" + df.format(month + 1) + "/" + year);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The tag "datePicker" lets the fragment
     * manager find the dialog again.
     */
    public void showDatePickerDialog(View v)
    {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * PRIMARY strength counts only base letters, so "Ávila" and "avila" compare as equal. The
     * collator follows the default locale.
     */
    public static int check(String first, String second)
    {
        Collator c = Collator.getInstance();
        c.setStrength(Collator.PRIMARY);
        return c.compare(first , second);
    }

    /**
     * Action bar button that shows the save icon and runs save() when tapped.
     */
    class SaveAction implements ActionBar.Action
    {

        public int getDrawable()
        {
            return R.drawable.ic_save;
        }

        public void performAction(View view)
        {
            save();
        }
    }

    /**
     * Missing keys fall back to the text "Not set", so the request is still sent, with that text
     * as its value.
     */
    private String getSessionString()
    {
        String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
        String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");

        // For uk "x" and user id "42" this returns "&uk=x&user_id=42".
        return UK_ATTR + uk + USER_ID_ATTR + userId;
    }

    /**
     * Encodes a free-text value for the query string. For example "Ana María" becomes
     * "Ana+Mar%C3%ADa". Ids and the gender code are appended without it.
     */
    static String encodeParam(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this should not happen; the exception
            // is wrapped because it is a checked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view is not used.
     */
    public void saveData(View v)
    {
        save();
    }

    //Metodo para verificar la valided de los datos.
    public void save()
    {
        // Expects the "dd/MM/yyyy" text that the date setters write: parts[0] is the day, parts[1]
        // the month and parts[2] the year.
        String[] parts = birth.getText().toString().split("/");
        int year = Integer.parseInt(parts[2]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[0]);

        Date date = new Date();

        // The month from the text is 1-based and goes into Calendar unchanged. today also adds 1 to
        // its month, so both sides are shifted alike before before() compares them.
        Calendar birthDate = Calendar.getInstance();
        // For the text "05/03/Y" this call is set(Y, 3, 5), which Calendar reads as the fifth of
        // its month index 3.
        birthDate.set(year,month,day);//año, mes, dia
        Calendar today = Calendar.getInstance();
        // Date.getYear counts from 1900, hence the +1900. This also resets today's time of day to
        // the current time, so both calendars carry the same clock time.
        today.set(date.getYear()+1900, date.getMonth()+1, date.getDate());

        // The first failing check shows its message and stops the save; the order is name,
        // surname, gender, birth date, country, region, city.
        if (name.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_name), Toast.LENGTH_SHORT).show();
        } else if (surname.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_surname), Toast.LENGTH_SHORT).show();
        } else if (gender.getSelectedItem() == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_gender), Toast.LENGTH_SHORT).show();
        } else if (!birthDate.before(today)){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.year_not_correct), Toast.LENGTH_SHORT).show();
        } else if (birth.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_birth), Toast.LENGTH_SHORT).show();
        } else if (country.getSelectedItem() == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_country), Toast.LENGTH_SHORT).show();
        } else if (region.getSelectedItem() == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_region), Toast.LENGTH_SHORT).show();
        } else if (city.getSelectedItem() == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_city), Toast.LENGTH_SHORT).show();
        } else {
            // With no network, save() returns without any message and without starting the task.
            if (MainFragment.isNetworkAvailable(this)) {
                // Tells SaveTask whether to read the city, country and region from the spinners.
                boolean saveCity = city.getSelectedItemPosition() != AdapterView.INVALID_POSITION;
                postLogin = true;
                new SaveTask().execute(saveCity);
            }
        }
    }

    /**
     * Loads everything the form needs before it is shown. onPreExecute shows the wait dialog and
     * reads the genders. The background step builds genderPositions and places and fetches the
     * interests. onPostExecute then builds the form and adds one labelled slider for each
     * interest.
     */
    private class LoadGeneralInterestsTask extends AsyncTask<Void, Void, ArrayList<UserPreference>>
    {
        /**
         * Holds a server error so that onCancelled can show the server's message. The error flag
         * marks a missing or malformed reply.
         */
        private ServerErrorException exception = null;
        private boolean error = false;

        @Override
        protected void onCancelled()
        {
            // A form that did not load cannot be filled in or saved, so it is left: on the
            // alert's OK, or at once after the no-connection toast.
            pleaseWaitDialog.dismiss();
            // A server error is shown as an alert; only the no-connection case finishes the
            // activity here.
            if (exception != null)
                ViewUtils
                        .showAlert(exception.getError(), InitialRegistrationActivity.this, true);
            else if (error) {
                Toast.makeText(InitialRegistrationActivity.this.getApplicationContext(),
                        InitialRegistrationActivity.this.getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onCancelled();
        }

        /**
         * AsyncTask calls this only when the task was not cancelled; a cancelled task goes to
         * onCancelled.
         */
        @Override
        protected void onPostExecute(ArrayList<UserPreference> prefList)
        {
            if (!isCancelled()) {
                // Called first, so the interest sliders are added into a form that is already
                // built.
                populateUserData();
                if (prefList != null) {
                    for (int i = 0; i < prefList.size(); i++) {
                        final UserPreference pref = prefList.get(i);
                        TextView tv = new TextView(InitialRegistrationActivity.this);
                        tv.setTextColor(getResources().getColor(R.color.label_text));
                        tv.setTypeface(null, Typeface.BOLD);
                        // Labels are numbered from 1, in the order the background step puts the
                        // interests in.
                        tv.setText(i + 1 + ". " + pref.getName());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(10, 10, 0, 0);
                        SeekBar sb = new SeekBar(InitialRegistrationActivity.this);
                        LinearLayout layout = (LinearLayout) findViewById(R.id.gen_pref_lay);
                        layout.addView(tv, lp);
                        // The slider covers getValue100times from 100 to 500: the progress is that
                        // value minus 100. For example a value of 250 gives a progress of 150 out
                        // of 400.
                        sb.setMax(400);
                        sb.setProgress(pref.getValue100times()-100);
                        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                                // Writes the value back to the preference and then sets the bar
                                // from the stored value again, so the bar shows what the
                                // preference now holds.
                                pref.setValue100times(seekBar.getProgress()+100);
                                seekBar.setProgress(pref.getValue100times() - 100);
                                // Network calls must not run on the UI thread, so each release
                                // sends its own request on a new thread. A server error is only
                                // printed.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            MainFragment
                                                    .getJson(InitialRegistrationActivity.this, EDIT_GENERAL_INTERESTS_REQ, "&interes_id=" +
                                                            pref.getId() + "&valor=" + pref.getValue() +
                                                            getSessionString(), false, false);
                                        } catch (ServerErrorException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                            }
                        });
                        // The slider goes under its label in the same container, with full width.
                        layout.addView(sb, LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
            else {
                if (exception != null)
                    ViewUtils.showAlert(exception.getError(), InitialRegistrationActivity.this,
                            true);
                else if (error)
                    Toast.makeText(InitialRegistrationActivity.this.getApplicationContext(),
                            InitialRegistrationActivity.this.getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
            }
            pleaseWaitDialog.dismiss();
        }


        @Override
        protected void onPreExecute()
        {
            // Cannot be cancelled by the user, so it stays up until the task dismisses it.
            pleaseWaitDialog = ProgressDialog.show(InitialRegistrationActivity.this,
                    getResources().getString(R.string.wait), getResources().getString(R.string.wait_extended), true, false);
            // Read on the UI thread before doInBackground starts, because the background step
            // indexes this array.
            genders = Cache.getAllGenders(InitialRegistrationActivity.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList<UserPreference> doInBackground(Void... params)
        {
            try {
                Context context = InitialRegistrationActivity.this;
                String result;
                // Gender
                genderPositions = new HashMap<Integer, Integer>();
                for (int i = 0; i < genders.length; i++) {
                    genderPositions.put(genders[i].getId(), i);
                }

                // Places
                places = new SparseArray<SparseArray<SparseArray<Place>>>();
                JSONArray jsonArray;
                JSONObject jsonObject;
                try {
                    // A null reply counts as no connection. cancel does not stop this method, so
                    // the interests are still requested, but the result then goes to onCancelled
                    // and not to onPostExecute.
                    result = MainFragment.getJson(context, COUNTRY_REQ, "", true, true);

                    if (result != null)
                    {
                        jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            int id = Integer.parseInt(jsonObject.getString("id"));
                            String name = jsonObject.getString("nombre");
                            // Builds the country's branch with its own entry at keys -1/-1, where
                            // populateUserData and the region code look for it.
                            places.put(id, new SparseArray<SparseArray<Place>>());
                            places.get(id).put(-1, new SparseArray<Place>());
                            places.get(id).get(-1).put(-1, new Place(id, name));
                        }
                    }
                    else {
                        error = true;
                        cancel(true);
                    }
                }catch (ServerErrorException e) {
                    e.printStackTrace();
                    exception = e;
                    cancel(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = true;
                    cancel(true);
                }

                ArrayList<UserPreference> prefList = new ArrayList<UserPreference>();

                // The list was just created and is empty, so the interests are always requested
                // here.
                if (prefList.isEmpty()) {
                    result = MainFragment
                            .getJson(context, GENERAL_INTERESTS_REQ, getSessionString(), false, true);
                    // Puts the interests in a fixed display order by id: 9, 7, 1, 2, 6, 5, 4, 3,
                    // 8. An id outside 1 to 9 is dropped, and a repeated id keeps the last one
                    // seen.
                    UserPreference[] ups = new UserPreference[9];
                    if (result != null)
                    {
                        jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            UserPreference pref = new UserPreference(Integer.parseInt(jsonObject
                                    .getString("id")),
                                    jsonObject.getString("nombre"),
                                    jsonObject.getString("nombre_campo"),
                                    jsonObject.getString("descripcion"),
                                    jsonObject.getString("color"),
                                    Double.parseDouble(jsonObject.getString("valor")));
                            switch (pref.getId())
                            {
                                case 1:
                                    ups[2] = pref;
                                    break;
                                case 2:
                                    ups[3] = pref;
                                    break;
                                case 3:
                                    ups[7] = pref;
                                    break;
                                case 4:
                                    ups[6] = pref;
                                    break;
                                case 5:
                                    ups[5] = pref;
                                    break;
                                case 6:
                                    ups[4] = pref;
                                    break;
                                case 7:
                                    ups[1] = pref;
                                    break;
                                case 8:
                                    ups[8] = pref;
                                    break;
                                case 9:
                                    ups[0] = pref;
                                    break;
                            }
                        }
                        // Skips the empty slots, so when only ids 1 and 9 arrive the list is [9,
                        // 1], numbered 1 and 2 on screen.
                        for (UserPreference up : ups) {
                            if (up != null)
                                prefList.add(up);
                        }
                    }
                    else {
                        error = true;
                        cancel(true);
                    }
                }
                return prefList;
            } catch (ServerErrorException e) {
                e.printStackTrace();
                pleaseWaitDialog.dismiss();
                exception = e;
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON is told as no connection, as a missing reply is.
                error = true;
                cancel(true);
            }
            return  null;
        }
    }

    /**
     * Fetches the regions of one country into places and then rebuilds the region spinner. While
     * it runs, both lower spinners are disabled and the region progress view is shown.
     */
    private class LoadRegionsTask extends AsyncTask<Integer, Void, Void> {
        private ServerErrorException exception = null;
        private int countryID;

        @Override
        protected void onCancelled() {
            // A replaced or cancelled load leaves both lower spinners disabled and hides its
            // progress view; the new load turns region back on when it finishes.
            region.setEnabled(false);
            city.setEnabled(false);
            findViewById(R.id.progress_region).setVisibility(View.GONE);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // City is disabled as well, because its list belongs to the region that is about to be
            // replaced.
            region.setEnabled(false);
            city.setEnabled(false);
            findViewById(R.id.progress_region).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            String result;
            JSONArray jsonArray;
            JSONObject jsonObject;
            try {
                // Kept in a field so that onPostExecute reads the same country branch that this
                // step wrote.
                countryID = params[0];
                result = MainFragment.getJson(InitialRegistrationActivity.this, REGION_REQ, "&pais_id=" +
                        countryID, true, true);
                jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    int id = Integer.parseInt(jsonObject.getString("id"));
                    String name = jsonObject.getString("nombre");
                    // put replaces a region that is already cached, so reloading a country clears
                    // the cities stored under its regions.
                    places.get(countryID).put(id, new SparseArray<Place>());
                    places.get(countryID).get(id).put(-1, new Place(id, name));
                }
            } catch (Exception e) {
                // No reply, or one that is not the expected JSON, is told as no connection.
                exception = e instanceof ServerErrorException ? (ServerErrorException) e
                        : new ServerErrorException(getString(R.string.no_connection_title));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the old region list stays in place but the spinner stays disabled, and an
            // alert shows the error.
            if(exception == null)
            {
                SparseArray<SparseArray<Place>> regionsSA =
                        places.get(countryID);
                // Skips index 0, the country's own entry at key -1, as populateUserData does.
                Place[] regions = new Place[regionsSA.size() - 1];
                for (int i = 1; i <= regions.length; i++) {
                    regions[i - 1] = regionsSA.valueAt(i).get(-1);
                }
                Arrays.sort(regions, new Comparator<Place>() {
                    @Override
                    public int compare(Place entry1, Place entry2) {
                        return InitialRegistrationActivity.check(entry1.getName(), entry2.getName());
                    }
                });
                ArrayAdapter<Place> regionAdapter = new ArrayAdapter<Place>(
                        InitialRegistrationActivity.this, android.R.layout.simple_spinner_item,
                        regions);
                regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                region.setAdapter(regionAdapter);
                region.setEnabled(true);
                // Selecting the first region lets the region listener start the city load for it.
                region.setSelection(0);
            }
            else {
                ViewUtils.showAlert(exception.getError(), InitialRegistrationActivity.this, false);
            }
            findViewById(R.id.progress_region).setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the cities of one region into its branch of places and then rebuilds the city
     * spinner, disabling it while the load runs.
     */
    private class LoadCitiesTask extends AsyncTask<Integer, Void, Void> {
        private ServerErrorException exception = null;
        private int countryID;
        private int regionID;

        @Override
        protected void onCancelled() {
            city.setEnabled(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            city.setEnabled(false);
            findViewById(R.id.progress_city).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            String result;
            JSONArray jsonArray;
            JSONObject jsonObject;
            try {
                countryID = params[0];
                // The request needs only the region id; the country id is used to find the
                // region's branch in places.
                regionID = params[1];
                result = MainFragment.getJson(InitialRegistrationActivity.this, CITY_REQ, "&region_id=" +
                        regionID, true, true);
                jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    int id = Integer.parseInt(jsonObject.getString("id"));
                    String name = jsonObject.getString("nombre");
                    // Cities go beside the region's own entry at key -1 in the same SparseArray.
                    places.get(countryID).get(regionID).put(id, new Place(id, name));
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e instanceof ServerErrorException ? (ServerErrorException) e
                        : new ServerErrorException(getString(R.string.no_connection_title));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(exception == null)
            {
                SparseArray<Place> citiesSA = places.get(countryID)
                        .get(regionID);
                // Index 0 is the region's own entry, so only the real cities are listed.
                Place[] cities = new Place[citiesSA.size() - 1];
                for (int i = 1; i <= cities.length; i++) {
                    cities[i - 1] = citiesSA.valueAt(i);
                }
                Arrays.sort(cities, new Comparator<Place>() {
                    @Override
                    public int compare(Place entry1, Place entry2) {
                        return InitialRegistrationActivity.check(entry1.getName(), entry2.getName());
                    }
                });
                ArrayAdapter<Place> cityAdapter = new ArrayAdapter<Place>(
                        InitialRegistrationActivity.this, android.R.layout.simple_spinner_item,
                        cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                city.setAdapter(cityAdapter);
                // Preselects the first city, so the city spinner has an item selected as soon as
                // the load succeeds.
                city.setSelection(0);
                city.setEnabled(true);
            }
            else {
                ViewUtils.showAlert(exception.getError(), InitialRegistrationActivity.this, false);
            }

            findViewById(R.id.progress_city).setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the profile; params[0] says whether city, country and region are included. A server
     * error, or no reply, cancels the task, and onCancelled then shows the server's message or
     * the no-connection one.
     */
    private class SaveTask extends AsyncTask<Boolean, Void, Void>
    {
        /**
         * Set in doInBackground and read after cancellation to show the server's or the
         * no-connection message.
         */
        private ServerErrorException exception = null;

        @Override
        protected void onCancelled()
        {
            // Shows the server's message when there is one, and the save-error toast in every
            // case.
            pleaseWaitDialog.dismiss();
            if (exception != null)
                ViewUtils.showAlert(exception.getError(), InitialRegistrationActivity.this, false);
            Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.save_preferences_error), Toast.LENGTH_SHORT).show();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Reached only after doInBackground finished without cancelling, so the request has
            // been answered.
            if (!isCancelled()) {
                pleaseWaitDialog.dismiss();
                // Read again here because it is part of the key under which the name is stored.
                String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
                SharedPreferences.Editor editor = mAppSettings.edit();
                editor.putBoolean(APP_ACTIVE_TOTAL, true);
                // Stores the name under a key built from "USER_NAME" and uk, so each session key
                // has its own entry.
                editor.putString("USER_NAME" + uk, name.getText().toString());
                // commit writes synchronously and before the menu screen starts.
                editor.commit();
                // postLogin is set by save() just before this task starts.
                if (postLogin) {
                    Intent i = new Intent(getBaseContext(), MenuActivity.class);
                    startActivity(i);
                    finish();
                }
            }
            else {
                if (exception != null)
                    ViewUtils.showAlert(exception.getError(), InitialRegistrationActivity.this, false);
                Toast.makeText(InitialRegistrationActivity.this, getResources().getString(R.string.save_preferences_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Cannot be dismissed by the user; onPostExecute or onCancelled closes it.
            pleaseWaitDialog = ProgressDialog.show(InitialRegistrationActivity.this,
                    getResources().getString(R.string.wait), getResources().getString(R.string.wait_extended), true, false);
        }

        @Override
        protected Void doInBackground(Boolean... params)
        {
            try
            {
                // Passed in from save(); when false the city, country and region ids are left
                // unset on the user object.
                boolean saveCity = params[0];
                // A new user object, not the shared CurrentUser instance; it is saved to a file
                // after a successful request.
                CurrentUser cu = new CurrentUser();
                cu.setBirth(birth.getText().toString());
                // Stores the gender id that Cache maps from the selected item; it is sent without
                // encoding.
                cu.setGender(Cache.getGenderId((Gender)gender.getSelectedItem(),
                        InitialRegistrationActivity.this));
                cu.setName(name.getText().toString());
                cu.setSurname(surname.getText().toString());
                if (saveCity)
                {
                    cu.setCityID(((Place)city.getSelectedItem()).getId());
                    cu.setCountryID(((Place)country.getSelectedItem()).getId());
                    cu.setRegionID(((Place)region.getSelectedItem()).getId());
                }
                // Sends the password only after the dialog confirmed it; otherwise the request
                // goes without a password field.
                if (passwordConfirmed) {
                    // Read from the dialog at save time, so the last text that passed the check is
                    // sent, unless it was edited later.
                    pass1 = (EditText) passDialog.findViewById(R.id.pass);
                    cu.setPassword(pass1.getText().toString());

                    // A null reply is treated as no connection and goes through the same catch as
                    // a server error, which cancels the task.
                    if (MainFragment.getJson(InitialRegistrationActivity.this, EDIT_USER_REQ, NAME_FIELD +
                            encodeParam(cu.getName()) + SURNAME_FIELD + encodeParam(cu.getSurname()) +
                            BIRTH_FIELD + encodeParam(cu.getBirth()) + GENDER_FIELD +
                            cu.getGender() + PASSWORD + encodeParam(cu.getPassword()) +
                            (saveCity ? CITY_FIELD + cu.getCityID() : null) +
                            getSessionString(), false, false) == null)
                        throw new ServerErrorException(getString(R.string.no_connection_title));

                    // The password is cleared before the object is written, so it is not stored in
                    // the "currentUser" file.
                    cu.setPassword(null);
                    FileUtils.saveFile(InitialRegistrationActivity.this, cu, "currentUser");
                }

                else if (!passwordConfirmed) {
                    // The same request as above without the password field; the user is saved to
                    // the same file after a reply.
                    if (MainFragment.getJson(InitialRegistrationActivity.this, EDIT_USER_REQ, NAME_FIELD +
                            encodeParam(cu.getName()) + SURNAME_FIELD + encodeParam(cu.getSurname()) +
                            BIRTH_FIELD + encodeParam(cu.getBirth()) + GENDER_FIELD +
                            cu.getGender() +
                            (saveCity ? CITY_FIELD + cu.getCityID() : null) +
                            getSessionString(), false, false) == null)
                        throw new ServerErrorException(getString(R.string.no_connection_title));

                    FileUtils.saveFile(InitialRegistrationActivity.this, cu, "currentUser");
                }

            }
            catch (ServerErrorException e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
            }
            return null;
        }
    }
}
