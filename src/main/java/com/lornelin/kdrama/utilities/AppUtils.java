/*
 * Static helpers shared by the app's screens: an encrypted file cache, the search history, badge
 * count, settings and device token kept in it, activity launch and exit with a fade, keyboard
 * control, number and date formatting, and screen-based sizing. The cache is the shared state:
 * writeCache and readCache pair each key with a file in the app's files directory, named by the
 * key's hash, and encrypt its text with a key built from the package name. The search, badge,
 * settings and token methods all read or write through that pair. formatCount, addPressEffect and
 * registerDeviceToken are instance methods, reached through getInstance.
 */
package com.lornelin.kdrama.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.MyNetworkRequest;
import com.lornelin.kdrama.ActivityHome;
import com.google.firebase.iid.FirebaseInstanceId;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUtils {

	/**
	 * Created on the first getInstance call; the class keeps no instance fields, so the object
	 * only gives access to the instance methods.
	 */
	private static AppUtils instance;

	public static AppUtils getInstance(){
		if(instance == null)
			instance = new AppUtils();
		return instance;
	}

	/**
	 * Parses a yyyy-MM-ddTHH:mm:ss timestamp and returns only its yyyy-MM-dd part; null input
	 * gives an empty string, and text that doesn't match the pattern throws, is caught and also
	 * gives an empty string.
	 */
	public static String formatDateOnly( String inputDate) {

		try{

			String newDate = "";

			if( inputDate != null ){

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Date date = sdf.parse(inputDate);
				sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				// Formatting with the date-only pattern and parsing the result again drops the
				// time of day, so only the calendar day reaches the final format.
				date = sdf.parse( sdf.format(date) );
				sdf.setTimeZone(TimeZone.getDefault());
				newDate = sdf.format(date);
			}

			return newDate;

		}catch (Exception e){
			return "";
		}
	}

	/**
	 * Encrypts jsonFile with the package-name key and overwrites the file for keyOriginal;
	 * readCache undoes both steps with the same key. Every failure is swallowed, so callers can't
	 * tell whether the write happened.
	 */
	public static void writeCache(Context context, String keyOriginal, String jsonFile){

		try{
			File file;
			Writer osw;

			String key = AppUtils.buildCacheKey(context);

			file = getCacheFile(context, keyOriginal);
			if( file != null ){
				osw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				osw = new BufferedWriter( osw);
				try{
					// encrypt returns an empty string when the cipher throws, so a failed
					// encryption still overwrites the file, with empty text.
					osw.write( encrypt(jsonFile, key) );
				}finally{
					osw.close();
				}
			}

		}catch(Exception e){
		}
	}

	private static String encrypt( String stringToEncrypt, String key){

		try{

			return StringCipher.encrypt(stringToEncrypt, key);

		}catch(Exception e){
			return "";
		}
	}

	/**
	 * An empty result here is what readCache hands back when the stored text can't be decrypted,
	 * and callers treat it as nothing cached.
	 */
	private static String decrypt(String encrypted, String key){

		try{

			return StringCipher.decrypt(encrypted, key);

		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Reads back the map that startActivityWithExtras stored under "map". A null intent or a
	 * missing extra gives null, and a value that isn't a HashMap fails the cast, which is caught
	 * and also gives null.
	 */
	public static HashMap<String, String> getMapExtra(Intent intent){

		try{
			if( intent != null )
				return (HashMap<String, String>) intent.getSerializableExtra("map");
			else return null;

		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns the terms saved by saveSearch, oldest first, or newest first when reverse is true,
	 * since saveSearch appends new terms at the end. It gives null with no connection, with an
	 * empty or unparsable cache, or when context isn't an ActivityHome, because the cast throws
	 * and is caught.
	 */
	public static JSONArray getSearchHistory(Context context, boolean reverse){

		String cache;

		try{

			if( isNetworkConnected( (ActivityHome) context) )
				cache = readCache(context, "search");
			else
				return null;

			if( cache.length() > 0 ) {
				JSONArray    arrayJson = new JSONArray(cache);
				if( reverse ) {
					JSONArray newArrayJson = new JSONArray();
					for (int i = arrayJson.length() - 1; i >= 0; i--) {
						newArrayJson.put(arrayJson.getJSONObject(i));
					}
					return newArrayJson;
				}
				else{
					return arrayJson;
				}
			}else{
				return null;
			}

		}catch(Exception e){
			return null;
		}
	}

	/**
	 * overridePendingTransition has to come right after finish for the fade to apply to this exit;
	 * a context that isn't an Activity throws and is ignored.
	 */
	public static void finishWithFade(Context context){

		try{

			((Activity) context).finish();
			((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		}catch(Exception e){
		}
	}

	/**
	 * With type 1 the stored count goes up by one (a cached "3" becomes 4, an empty cache becomes
	 * 1); any other type resets it to 0. The launcher badge and the "notification" cache both get
	 * the new value, and a stored value that isn't a number throws before either is touched.
	 */
	public static void updateBadge(Context context, int type){

		int badge = 0;

		try{
			if( type == 1 ){
				String notify = readCache( context, "notification");
				if( notify.length() > 0 ){
					badge = Integer.parseInt(notify);
				}
				badge = badge + 1;
			}
			ShortcutBadger.applyCount(context, badge);
			AppUtils.writeCache(context, "notification", String.valueOf(badge));

		}catch(Exception e){
		}

	}

	/**
	 * The map travels under "map" for getMapExtra to read in the started screen; the fade is set
	 * right after startActivity so it applies to this launch.
	 */
	public static void startActivityWithExtras(Context context, Class<?> activity, HashMap<String, String> map){

		try{
			Intent intent = new Intent( context, activity );
			if( map != null ){
				intent.putExtra("map", map);
			}
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		}catch(Exception e){
		}
	}

	/**
	 * Reads the file for key, trims every line and joins the lines without line breaks, then
	 * decrypts with the package-name key that writeCache used. A null key or a missing file gives
	 * an empty string, and so does text that fails to decrypt.
	 */
	public static String readCache( Context context, String key){

		String theJson = "";

		try{

			File f = getCacheFile(context, key);
			if( f==null || !f.exists())
				return "";

			FileInputStream fis = new FileInputStream(f);
			InputStreamReader is = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();
			String line;
			try{
				while ((line = reader.readLine()) != null) {
					sb.append(line.trim());
				}
			}finally{
				reader.close();
				fis.close();
			}

			theJson =  sb.toString();

			return decrypt(theJson, AppUtils.buildCacheKey(context));

		}catch(Exception e){
			// Reached only if something throws; theJson is still empty unless the failure came
			// after the file text was gathered.
			return theJson;
		}
	}

	/**
	 * The file name is the key's hashCode as a number, so the key itself never appears on disk; a
	 * null key gives null, which readCache and writeCache both treat as no file.
	 */
	private static File getCacheFile( Context context, String key ){

		File file = null;

		if( key != null )
			file=new File(context.getFilesDir(), ""+key.hashCode());

		return file;
	}

	/**
	 * The result depends only on the package name, so every cache file is encrypted and decrypted
	 * with the same key.
	 */
	private static String buildCacheKey(Context context){

		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < 4; i++) {	// repeat the package name, then keep the first 32 characters
			sb.append(context.getPackageName());
		}
		return sb.substring(0, 32);
	}

	/**
	 * Flips the soft keyboard between shown and hidden, showing it with SHOW_FORCED and hiding
	 * with HIDE_IMPLICIT_ONLY; without an input service nothing happens.
	 */
	public static void toggleKeyboard(Activity activity){

		try{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if( imm != null )
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		}catch(Exception e){
		}
	}

	/**
	 * Hiding needs the focused view's window token, so with nothing focused the keyboard stays as
	 * it is.
	 */
	public static void hideKeyboard(Activity activity){

		try{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if( imm != null ){
				View currentView;
				currentView = activity.getCurrentFocus();
				if( currentView != null )
					imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
			}

		}catch(Exception e){
		}
	}

	/**
	 * Stores the current StringKeys.enabled value as JSON in the "setting" cache; loadSettings
	 * reads it back into the same static field, so this has to run after the flag changes.
	 */
	public static void saveSettings(Context context) {

		try {

			JSONObject keys = new JSONObject();
			keys.put(StringKeys.keys[66], StringKeys.enabled);
			writeCache(context, "setting", keys.toString());

		} catch (Exception e) {
		}
	}

	/**
	 * An empty or missing "setting" cache leaves StringKeys.enabled untouched.
	 */
	public static void loadSettings(Context context) {

		try {

			JSONObject keys;
			String val = readCache(context, "setting");
			if( !val.equals("") ){
				keys = new JSONObject(val);
				if( keys.has(StringKeys.keys[66]) ){
					// Accepts a boolean or a "true"/"false" string. An unusable value throws and is
					// caught below, so StringKeys.enabled keeps its previous value.
					StringKeys.enabled = keys.getBoolean(StringKeys.keys[66]);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Moves val to the end of the history: entries with the same text are removed and a fresh one
	 * is appended, which is the order getSearchHistory relies on.
	 */
	public static void saveSearch(Context context, String val){

		try{

			// Read from the cache whatever the network or screen, so no earlier term is lost. An
			// empty cache starts a history that holds only this term.
			String cache = AppUtils.readCache(context, "search");
			JSONArray   arrayJson = cache.length() > 0 ? new JSONArray(cache) : null;
			JSONObject   keys;

			if( arrayJson == null ){
				arrayJson = new JSONArray();
				keys = new JSONObject().put(StringKeys.keys[62], val).put(StringKeys.keys[53], "0");
				arrayJson.put(keys);
				AppUtils.writeCache(context, "search", arrayJson.toString());
			}else{
				for( int i = 0; i < arrayJson.length(); i++){
					if( arrayJson.getJSONObject(i).getString(StringKeys.keys[62]).equals(val) ){
						arrayJson.remove(i);
					}
				}
				keys = new JSONObject().put(StringKeys.keys[62], val).put(StringKeys.keys[53], "0");
				arrayJson.put(keys);
				if( arrayJson.length() >= 21 ){	// delete oldest if more than 20 terms
					arrayJson.remove(0);
				}
				AppUtils.writeCache( context, "search", arrayJson.toString() );
			}

		}catch(Exception e){
		}
	}

	/**
	 * True only when the connectivity service exists and reports an active network that is
	 * connected; no active network gives false.
	 */
	public static boolean isNetworkConnected(Activity activity){

		boolean isNetworkAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {

			if(connectivity.getActiveNetworkInfo() != null){
				isNetworkAvailable = connectivity.getActiveNetworkInfo().isConnected();
			}
		}
		return isNetworkAvailable;
	}

	/**
	 * Shortens a count with a K, M, G, T, P or E suffix and at most one decimal. 1500 finds the
	 * 1000 entry, divides by 100 to get 15 and shows 1.5K; 123456 gives 1234, which is 100 or
	 * more, so it shows 123K; 2000 gives 20, whose tenth has no fraction, so it shows 2K. Values
	 * under 1000 print unchanged.
	 */
	public final String formatCount(long value) {

		NavigableMap<Long, String> suffixes = new TreeMap<Long, String>();

		suffixes.put(1000L, "K");
		suffixes.put(1000000L, "M");
		suffixes.put(1000000000L, "G");
		suffixes.put(1000000000000L, "T");
		suffixes.put(1000000000000000L, "P");
		suffixes.put(1000000000000000000L, "E");

		// Long.MIN_VALUE has no positive counterpart, so it moves up by one before negation; other
		// negatives get a minus sign in front of their absolute value.
		if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
		if (value < 0) return "-" + formatCount(-value);
		if (value < 1000) return Long.toString(value);

		Map.Entry<Long, String> e = suffixes.floorEntry(value);
		Long divideBy = e.getKey();
		String suffix = e.getValue();

		// Dividing by a tenth of the unit keeps one extra digit, the tenths, in truncated.
		long truncated = value / (divideBy / 10);

		boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);

		return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;

	}

	/**
	 * Groups digits with commas in the US style, so "1234567" becomes "1,234,567"; any text
	 * BigInteger can't parse, null included, gives an empty string.
	 */
	public static String formatNumber(String value){

		String s = "";

		try{

			BigInteger big;

			big = new BigInteger(value);
			s = NumberFormat.getNumberInstance(Locale.US).format(big);

		}catch(Exception e){
		}

		return s;
	}

	/**
	 * Returns the keys[25] string from the JSON that readSettingsJson loads, or null when that
	 * JSON or the field is absent.
	 */
	public static String getStoredFieldOne(Context context){

		String field = null;

		try{

			JSONObject    keys = readSettingsJson(context);
			if( keys != null )
				field = keys.getString(StringKeys.keys[25]);

		}catch(Exception e){
		}

		return field;
	}

	/**
	 * The same lookup as getStoredFieldOne, for the keys[26] field.
	 */
	public static String getStoredFieldTwo(Context context){

		String field = null;
		JSONObject keys;

		try{

			keys = readSettingsJson(context);
			if( keys != null )
				field = keys.getString(StringKeys.keys[26]);

		}catch(Exception e){
		}

		return field;
	}

	/**
	 * The cache key is the hash of several StringKeys entries joined together, turned into text,
	 * and getCacheFile hashes that text again to name the file. Empty or unparsable content gives
	 * null.
	 */
	private static JSONObject readSettingsJson(Context context){

		JSONObject	keys = null;
		String 		  json;

		try{

			json = AppUtils.readCache(context, String.valueOf((StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[15]).hashCode()));
			if( json.length() > 0 ){
				keys = new JSONObject(json);
			}else{
				keys = null;
			}

		}catch(Exception e){
		}

		return keys;
	}

	/**
	 * Dims target to half opacity while it is pressed and restores it on release or cancel;
	 * zero-duration AlphaAnimations with fillAfter hold each alpha until the next one replaces it.
	 */
	public final void addPressEffect(final View target){	// button press effect

		try{

			target.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event){

					AlphaAnimation animation1;

					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							try{
								animation1 = new AlphaAnimation(0.5f, 0.5f);
								animation1.setDuration(0);
								animation1.setFillAfter(true);
								target.startAnimation(animation1);
							}catch( Exception e ){
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							try{
								animation1 = new AlphaAnimation(1f, 1f );
								animation1.setDuration(0);
								animation1.setFillAfter(true);
								target.startAnimation(animation1);
							}catch(Exception e ){
							}
							break;
					}
					// Returning false leaves the touch unconsumed, so the view's own click
					// handling still runs.
					return false;
				}
			});

		}catch( Exception e ){
		}
	}

	/**
	 * Reverses a per-character shift: each character is lowered by the current key, and the key
	 * for the next character comes from the previous one through computeKey. The first key and
	 * every later one depend only on the package name, so one input always gives the same output
	 * under one package. Any exception gives an empty string.
	 */
	public static String decodeString(Context context, String v){	//v is a string to decode

		String s = "";

		try{

			int key = computeKey(context, "" + hashWithPackage(context, context.getPackageName()));
			char[] chars = v.toCharArray();
			int code;
			for(int j = 0; j < chars.length; j++){
				code = (int)chars[j];
				code = code - key;
				key = computeKey(context, String.valueOf(key));
				chars[j] = (char)(code);
			}
			s = String.valueOf(chars);

		}catch(Exception e){
		}

		return s;

	}

	/**
	 * Polynomial hash of v: each character is added to the running result multiplied by
	 * sumPackageChars(context, 2, 4), in int arithmetic that wraps on overflow. An empty v gives
	 * 0.
	 */
	private static int hashWithPackage(Context context, String v){

		int result = 0;

		if( v.length() > 0 ){
			char val[] = v.toCharArray();
			for( int i = 0, k = 0; i < v.length(); i++, k++ ){
				result = ( 1 * (int)sumPackageChars  (context, 2, 4) * result + val[k] );
			}
		}

		return result;

	}

	// derives the next shift value from the package name characters
	private static int computeKey(Context context, String v){

		// With A, B, C and D the sums for (2, 4), (4, 6), (0, 3) and (1, 2), the key is ((hash * A
		// + B) mod C) / C * D in double math, truncated. The remainder over C is above -1 and
		// below 1, so the key lies strictly between -D and D.
		int result;

		int hs = hashWithPackage(context, v);
		result = (int)( (((double) hs * sumPackageChars(context, 2, 4)) +
				sumPackageChars(context, 4, 6)) %
				sumPackageChars(context, 0, 3) /
				sumPackageChars(context, 0, 3) * sumPackageChars(context, 1, 2) );

		return result;

	}

	/**
	 * Adds package-name character codes from index from to the end of the name; to matters only
	 * when it equals from, and then only the character at from is added.
	 */
	private static long sumPackageChars(Context context, int from, int to){

		String pn = context.getPackageName();
		long   sum = 0;
		char[] chars = pn.toCharArray();

		for( int i = from; i < pn.length(); i++ ){
			sum = sum + (long)chars[i];
			if( from == to ) break;
		}

		return sum;

	}

	/**
	 * Reads the named asset as UTF-8 and joins its lines without line breaks; if opening or
	 * reading throws, the text read so far is returned, which is empty when the asset can't be
	 * opened.
	 */
	public static String readAsset(Context context, String name){

		StringBuilder buf = null;
		BufferedReader in = null;
		InputStream json;

		try{

			buf = new StringBuilder();
			json = context.getAssets().open(name);
			in =
					new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

			in.close();

		}catch(Exception e){
		}

		return (buf != null)
				? buf.toString()
				: "";
	}

	/**
	 * Returns item width and height for divider columns with spacing before, between and after
	 * them: 1080 px, 3 columns and 12 spacing give (1080 - 48) / 3 = 344 wide and 344 * 180 / 320
	 * = 193 high. A zero divider throws and gives two zeros.
	 */
	public static int[] getGridSize(Context context, int divider, int spacing){

		try {

			int[] vals = new int[2];
			vals[0] = (getScreenWidth(context) - ((divider + 1) * spacing)) / divider;
			vals[1] = scaleValue(180, vals[0], 320);
			return vals;

		} catch(Exception e){
			return new int[2];
		}
	}

	/**
	 * The full screen width, with a height of 210/350 of it, so a 700 px screen gives 420.
	 */
	public static int[] getCardSize(Context context)
	{
		try {

			int[] dim = new int[2];
			dim[0] = getScreenWidth(context);
			dim[1] = scaleValue(210, dim[0], 350);
			return dim;

		} catch(Exception e){
			return new int[2];
		}
	}

	/**
	 * getVersionName and getVersionCode fall back to an empty string and 0 when the package info
	 * lookup fails.
	 */
	public static String getVersionName(Context context){

		String versionName = "";

		try{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch(Exception e){
		}

		return versionName;
	}

	public static int getVersionCode(Context context){

		int versionCode = 0;

		try{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch(Exception e){
		}

		return versionCode;
	}

	/**
	 * Scales newWidth, a size meant for a screen original pixels wide, by deviceWidth / original
	 * and truncates toward zero.
	 */
	private static int scaleValue(int newWidth, int deviceWidth, int original){
		return (int)(newWidth * ((double)deviceWidth / original));
	}

	/**
	 * 0 when the display metrics can't be read.
	 */
	public static int getScreenWidth(Context context){

		int width = 0;

		try{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			width = dm.widthPixels;
		}catch(Exception e){
		}

		return width;
	}

	/**
	 * Sends the Firebase instance ID and uuid to a URL built from StringKeys entries. The "token"
	 * cache then holds "1" when the answer is exactly "1", and uuid after any other answer or an
	 * error, so a stored "1" shows that answer came back.
	 */
	public final void registerDeviceToken(final Context context, final String uuid){

		try{

			HashMap<String, String> params = new HashMap<>();
			String tokenKey = StringKeys.keys[5];
			params.put(tokenKey, FirebaseInstanceId.getInstance().getId());
			params.put(StringKeys.keys[6], uuid);
			String url = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[2] + StringKeys.keys[4];

			MyNetworkRequest.getInstance().makeStringRequest(context, url, null, params, new Response.Listener<String>(){
				@Override
				public void onResponse(String result){
					if( result != null && result.equals("1") )
						AppUtils.writeCache(context, "token", "1");
					else
						AppUtils.writeCache(context, "token", uuid);
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error){
					AppUtils.writeCache(context, "token", uuid);
				}
			}, false);

		}catch(Exception e){
		}
	}
}
