/*
 * Keeps process-wide lookup tables keyed by server id: city names, plus trip types, professions,
 * genders, marital statuses, children numbers, id types, price types and currencies. Every getter
 * first calls a start-if-needed helper, which launches the matching AsyncTask when its loading and
 * loaded flags are both false, and then reads the static SparseArray at once. Both tasks get their
 * body through getJson, which asks the server when a network is reported and otherwise falls back
 * to the copy FileUtils stored under the same request name. The city task fills cityCache, and the
 * type task rebuilds all eight type tables from one response. The getAll methods for cities, trip
 * types and genders wait on the loading flag, while the other getAll methods return whatever the
 * tables hold.
 */
package org.torrolia.pamplona.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.torrolia.pamplona.LoginActivity;
import org.torrolia.pamplona.MainFragment;
import org.torrolia.pamplona.domain.Currency;
import org.torrolia.pamplona.type.ChildrenNumber;
import org.torrolia.pamplona.type.Gender;
import org.torrolia.pamplona.type.IdType;
import org.torrolia.pamplona.type.MaritalStatus;
import org.torrolia.pamplona.type.PriceType;
import org.torrolia.pamplona.type.Profession;
import org.torrolia.pamplona.type.TripType;

public class Cache implements Serializable {
	
	private static final long serialVersionUID = -5407343611669762839L;
	/**
	 * Query parameter placed after the key parameter and followed by the device language code, so
	 * the server can localize names.
	 */
	protected static final String PHONE_LANGUAJE_2 = "&culture=";
	/**
	 * Request names are appended to the API path and are also the keys under which getJson stores
	 * and looks up the offline copy.
	 */
	private static final String CITY_REQ = "obtener_ciudades_viaje";
	private static final String TYPE_REQ = "obtener_tipos";
	
	private static final String JSON_ID_FIELD = "id";
	/**
	 * Each element of the city response is an object read through these two fields: the numeric id
	 * becomes the key and the name becomes the value.
	 */
	private static final String JSON_NAME_FIELD = "nombre_ciudad";
	
	/**
	 * Top-level keys of the type response, one array per table. Every array except the currency
	 * one holds objects with id, type name, order, value, abbreviation and visible name.
	 */
	private static final String JSON_TRIP_TYPE_ARRAY = "tipo_viaje";
	private static final String JSON_PROFESSION_ARRAY = "profesion";
	private static final String JSON_GENDER_ARRAY = "sexo";
	private static final String JSON_MARITAL_STATUS_ARRAY = "estado_civil";
	private static final String JSON_CHILDREN_NUMBER_ARRAY = "numero_hijos";
	private static final String JSON_ID_TYPE_ARRAY = "tipo_id";
	private static final String JSON_PRICE_TYPE_ARRAY = "tipo_precio";
	private static final String JSON_CURRENCY_ARRAY = "moneda";
	
	private static final String JSON_ORDER_FIELD = "orden";
	private static final String JSON_VALUE_FIELD = "valor";
	private static final String JSON_NAME_TYPE_FILED = "nombre_tipo";
	private static final String JSON_ABBREVIATION_FILED = "abreviacion";
	private static final String JSON_VISIBLE_NAME_FIELD = "nombre_visible";
	private static final String JSON_ISO_CODE_FIELD = "cod_iso";
	private static final String JSON_SYMBOL_FIELD = "simbolo";
	
	/**
	 * Each table is replaced with a fresh SparseArray by its load task rather than cleared, so a
	 * reader that took the old reference keeps the old contents.
	 */
	private static SparseArray<String> cityCache = new SparseArray<String>();
	private static SparseArray<TripType> typeCache = new SparseArray<TripType>();
	private static SparseArray<Profession> professionCache = new SparseArray<Profession>();
	private static SparseArray<Gender> genderCache = new SparseArray<Gender>();
	private static SparseArray<MaritalStatus> maritalCache = new SparseArray<MaritalStatus>();
	private static SparseArray<ChildrenNumber> childrenCache = new SparseArray<ChildrenNumber>();
	private static SparseArray<IdType> idCache = new SparseArray<IdType>();
	private static SparseArray<PriceType> priceCache = new SparseArray<PriceType>();
	private static SparseArray<Currency> currencyCache = new SparseArray<Currency>();
	/**
	 * loaded becomes true only after a complete parse, and loading covers the time from task start
	 * to the end of the background work. They are volatile so the spinning getters see the
	 * background thread's writes.
	 */
	public static volatile boolean cityLoaded = false;
	public static volatile boolean cityLoading = false;
	public static volatile boolean typeLoaded = false;
	public static volatile boolean typeLoading = false;
	/**
	 * Rebuilt on every getAllCities call; the array that method returns is this shared field.
	 */
	private static String[] cityNames = null;

	private static class loadCityAsyncTask extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			/*if any preparation load is required which is usually not
			*known at this point. make it false,so that any call while loading
			*will wait till the load is complete*/
			cityLoaded = false;
			// onPreExecute runs inside execute on the calling thread, so the flag is set before
			// execute returns. A second startCityLoadIfNeeded call, or the spin in getAllCities,
			// therefore sees a load in progress.
			cityLoading = true;
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			JSONArray array;
			// The only argument is the Context passed by startCityLoadIfNeeded, which getJson uses
			// for the locale, the network check and the file copy.
			Context context = (Context) params[0];
			try {
				String result = getJson(context, CITY_REQ);
				// A new table is made before parsing, so a parse failure leaves an empty or partly
				// filled table instead of the previous data.
				cityCache = new SparseArray<String>();
				// An empty or malformed body throws a JSONException here, which the catch handles,
				// leaving cityLoaded false.
				array = new JSONArray(result);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// If two elements share an id, put overwrites the first, so the later name
					// wins.
					cityCache.put(obj.getInt(JSON_ID_FIELD), obj.getString(JSON_NAME_FIELD));
				}
				
				cityLoading = false;
				cityLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Releases getAllCities spinners after a failure; cityLoaded stays false so the
				// next getter starts a retry.
				cityLoading = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread even after a failed load. Only a successful load has set
			// cityLoaded, so after a failed one startCityLoadIfNeeded starts another.
			cityLoading = false;
		}
	}
	
	/**
	 * Returns the raw response body for req. Online a 200 answer refreshes the stored file copy.
	 * Offline it returns that copy, or null if no String was stored.
	 */
	private static String getJson(Context context, String req) throws IOException, URISyntaxException {
		String result;
		// Only the language code is sent. The stored copy is keyed by req alone, so offline it
		// holds whatever language the last 200 answer used.
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if (MainFragment.isNetworkAvailable(context)) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			String url;
			
			// requests always go over https
			URI uri = new URI("https", "www.travel-api.example", "/index.php/api.json/" + req, "key=YOUR_API_KEY" 
					+ PHONE_LANGUAJE_2 + language, null);
			// toASCIIString percent-encodes any non-ASCII characters, such as those in the
			// language code, so the string is valid for HttpGet.
			url = uri.toASCIIString();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == HttpStatus.SC_OK) {
			    HttpEntity entity = response.getEntity();
			    InputStream content = entity.getContent();
			    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			    String line;
			    // readLine drops line terminators, so the body is joined without newlines, which
			    // JSON parsing does not need.
			    while((line = reader.readLine()) != null) {
			        builder.append(line);
			    }
			} else {
			    Log.e(LoginActivity.class.toString(), "Failed to download file");
			}
			// Shuts down this request's own client, since a new DefaultHttpClient is created on
			// every call.
			client.getConnectionManager().shutdown();
			// After a non-200 status the body is empty, so the load fails; only a 200 answer
			// replaces the offline copy.
			result = builder.toString();
			if(statusCode == HttpStatus.SC_OK)
				FileUtils.cacheObject(context, result, req);
		} else {
			// No network: the stored copy is used only if it is a String, and anything else yields
			// null.
			Object obj = FileUtils.getCachedObject(context, req);
			if(obj instanceof String) {
				result = (String) obj;
			} else {
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Only starts both loads when needed and returns without waiting; use the getters to read the
	 * data.
	 */
	public static void load(Context context) throws ClientProtocolException, IOException, URISyntaxException {
		startCityLoadIfNeeded(context);
		startTypeLoadIfNeeded(context);
	}
	
	/**
	 * Returns null for an id the server did not send, or while no load has filled the cache yet.
	 */
	public static String getCity(int id, Context context) {
		startCityLoadIfNeeded(context);
		return cityCache.get(id);
	}
	
	public static int getCityId(String name, Context context) {
		startCityLoadIfNeeded(context);
		// SparseArray.indexOfValue does a linear search comparing with ==, so name must be the
		// same String instance the cache holds, such as an element returned by getAllCities.
		return cityCache.keyAt(cityCache.indexOfValue(name));
	}
	
	public static String[] getAllCities(Context context) {
		startCityLoadIfNeeded(context);
		//make sure the data is loaded
		while (cityLoading) {}
		cityNames = new String[cityCache.size()];
		for(int i = 0; i < cityNames.length; i++) {
			// SparseArray keeps keys sorted, so names come out in ascending id order. For example,
			// ids 7 and 3 give the name for 3 first.
			cityNames[i] = cityCache.get(cityCache.keyAt(i));
		}
		return cityNames;
	}
	
	/**
	 * Starts the load at most once per flag state and never blocks. Callers that need complete
	 * data must spin on cityLoading.
	 */
	private static void startCityLoadIfNeeded(Context context) {
		// No new task starts while one runs or after a success. After a failure both flags are
		// false, so the next call retries.
		if (!cityLoading && !cityLoaded) {
			new loadCityAsyncTask().execute(context);
		}
	}
	
	public static TripType getType(int id, Context context) {
		startTypeLoadIfNeeded(context);
		// Returns null until the type task has filled typeCache, or for an id the server did not
		// send.
		return typeCache.get(id);
	}
	
	public static int getTypeId(TripType type, Context context) {
		startTypeLoadIfNeeded(context);
		// As with cities, indexOfValue compares by ==, so pass a TripType instance obtained from
		// this cache.
		return typeCache.keyAt(typeCache.indexOfValue(type));
	}
	
	public static TripType[] getAllTypes(Context context) {
		startTypeLoadIfNeeded(context);
		// Same wait as getAllCities, but on typeLoading, which covers all eight type tables at
		// once.
		while (typeLoading) {}
		TripType[] ret = new TripType[typeCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = typeCache.get(typeCache.keyAt(i));
		}
		return ret;
	}
	
	public static Profession getProfession(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return professionCache.get(id);
	}
	
	public static int getProfessionId(Profession type, Context context) {
		startTypeLoadIfNeeded(context);
		return professionCache.keyAt(professionCache.indexOfValue(type));
	}
	
	/**
	 * Unlike getAllTypes and getAllGenders, this does not spin on typeLoading and returns whatever
	 * professionCache holds at the moment.
	 */
	public static Profession[] getAllProfessions(Context context) {
		startTypeLoadIfNeeded(context);
		Profession[] ret = new Profession[professionCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = professionCache.get(professionCache.keyAt(i));
		}
		return ret;
	}
	
	public static Gender getGender(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return genderCache.get(id);
	}
	
	public static int getGenderId(Gender type, Context context) {
		startTypeLoadIfNeeded(context);
		return genderCache.keyAt(genderCache.indexOfValue(type));
	}
	
	public static Gender[] getAllGenders(Context context) {
		startTypeLoadIfNeeded(context);
		// Waits like getAllTypes; the marital, children, id, price and currency lists below do
		// not.
		while (typeLoading) {}
		Gender[] ret = new Gender[genderCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = genderCache.get(genderCache.keyAt(i));
		}
		return ret;
	}
	
	public static MaritalStatus getMaritalStatus(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return maritalCache.get(id);
	}
	
	public static int getMaritalStatusId(MaritalStatus type, Context context) {
		startTypeLoadIfNeeded(context);
		return maritalCache.keyAt(maritalCache.indexOfValue(type));
	}
	
	public static MaritalStatus[] getAllMaritalStatuses(Context context) {
		startTypeLoadIfNeeded(context);
		// No wait here, so during a load this may return an empty array.
		MaritalStatus[] ret = new MaritalStatus[maritalCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = maritalCache.get(maritalCache.keyAt(i));
		}
		return ret;
	}
	
	public static ChildrenNumber getChildrenNumber(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return childrenCache.get(id);
	}
	
	public static int getChildrenNumberId(ChildrenNumber type, Context context) {
		startTypeLoadIfNeeded(context);
		return childrenCache.keyAt(childrenCache.indexOfValue(type));
	}
	
	public static ChildrenNumber[] getAllChildrenNumbers(Context context) {
		startTypeLoadIfNeeded(context);
		ChildrenNumber[] ret = new ChildrenNumber[childrenCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = childrenCache.get(childrenCache.keyAt(i));
		}
		return ret;
	}
	
	public static IdType getIdType(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return idCache.get(id);
	}
	
	public static int getIdTypeId(IdType type, Context context) {
		startTypeLoadIfNeeded(context);
		return idCache.keyAt(idCache.indexOfValue(type));
	}
	
	public static IdType[] getAllIdTypes(Context context) {
		startTypeLoadIfNeeded(context);
		IdType[] ret = new IdType[idCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = idCache.get(idCache.keyAt(i));
		}
		return ret;
	}
	
	public static PriceType getPriceType(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return priceCache.get(id);
	}
	
	public static int getPriceTypeId(PriceType type, Context context) {
		startTypeLoadIfNeeded(context);
		return priceCache.keyAt(priceCache.indexOfValue(type));
	}
	
	public static PriceType[] getAllPriceTypes(Context context) {
		startTypeLoadIfNeeded(context);
		PriceType[] ret = new PriceType[priceCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = priceCache.get(priceCache.keyAt(i));
		}
		return ret;
	}
	
	public static Currency getCurrency(int id, Context context) {
		startTypeLoadIfNeeded(context);
		return currencyCache.get(id);
	}
	
	public static int getCurrencyId(Currency type, Context context) {
		startTypeLoadIfNeeded(context);
		return currencyCache.keyAt(currencyCache.indexOfValue(type));
	}
	
	public static Currency[] getAllCurrencies(Context context) {
		startTypeLoadIfNeeded(context);
		Currency[] ret = new Currency[currencyCache.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = currencyCache.get(currencyCache.keyAt(i));
		}
		return ret;
	}
	
	private static void startTypeLoadIfNeeded(Context context) {
		// One flag pair guards all eight type tables, so any type getter triggers the single
		// request that fills all of them.
		if (!typeLoading && !typeLoaded) {
			new loadTypeAsyncTask().execute(context);
		}
	}

	private static class loadTypeAsyncTask extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			/*if any preparation load is required which is usually not
			*known at this point. make it false,so that any call while loading
			*will wait till the load is complete*/
			typeLoaded = false;
			// Set synchronously in execute for the same reason as in the city task, so type
			// getters called right after do not start a second load.
			typeLoading = true;
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			JSONObject jObj;
			Context context = (Context) params[0];
			
			String result = null;
			try {
				// I/O and URI errors are only logged; result stays null and the code still goes on
				// to parsing, which fails and leaves typeLoaded false.
				result = getJson(context, TYPE_REQ);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			// All eight tables are replaced before parsing. Sections are then filled in a fixed
			// order, so a failure in a later section leaves the earlier tables filled and the
			// later ones empty.
			typeCache = new SparseArray<TripType>();
			professionCache = new SparseArray<Profession>();
			genderCache = new SparseArray<Gender>();
			maritalCache = new SparseArray<MaritalStatus>();
			childrenCache = new SparseArray<ChildrenNumber>();
			idCache = new SparseArray<IdType>();
			priceCache = new SparseArray<PriceType>();
			currencyCache = new SparseArray<Currency>();
			
			try {
				// An unparsable body throws here and skips every section.
				jObj = new JSONObject(result);
				
				JSONArray array = jObj.getJSONArray(JSON_TRIP_TYPE_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// The id is read twice: once as the table key and once as the stored object's
					// own id, so getTypeId and the object agree.
					typeCache.put(obj.getInt(JSON_ID_FIELD), new TripType(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_PROFESSION_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					professionCache.put(obj.getInt(JSON_ID_FIELD), new Profession(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_GENDER_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					genderCache.put(obj.getInt(JSON_ID_FIELD), new Gender(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_MARITAL_STATUS_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					maritalCache.put(obj.getInt(JSON_ID_FIELD), new MaritalStatus(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_CHILDREN_NUMBER_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					childrenCache.put(obj.getInt(JSON_ID_FIELD), new ChildrenNumber(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_ID_TYPE_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					idCache.put(obj.getInt(JSON_ID_FIELD), new IdType(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_PRICE_TYPE_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					priceCache.put(obj.getInt(JSON_ID_FIELD), new PriceType(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_NAME_TYPE_FILED), obj.getInt(JSON_ORDER_FIELD), 
							obj.getString(JSON_VALUE_FIELD), obj.getString(JSON_ABBREVIATION_FILED), 
							obj.getString(JSON_VISIBLE_NAME_FIELD)));
				}
				
				array = jObj.getJSONArray(JSON_CURRENCY_ARRAY);
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// Currency objects use their own fields, symbol and ISO code, instead of the
					// shared six-field layout.
					currencyCache.put(obj.getInt(JSON_ID_FIELD), new Currency(obj.getInt(JSON_ID_FIELD), 
							obj.getString(JSON_SYMBOL_FIELD), obj.getString(JSON_ISO_CODE_FIELD)));
				}
				
				// Set only after every section parses, so a missing array key in any section makes
				// the next getter reload everything.
				typeLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared whether or not parsing succeeded, so spinning callers are released even after
			// a failure; typeLoaded stays false after one, so the next getter loads again.
			typeLoading = false;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clears the flag again on the UI thread after the background work, matching what the
			// city task does.
			typeLoading = false;
		}
	}
}
