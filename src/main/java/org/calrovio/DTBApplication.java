/*
 * Keeps app-wide state in static fields set up when the process starts: preferences, the storage
 * folder, a device UID, the chosen language and locale, and a font cache. attachBaseContext and
 * each DTBCompatActivity run contexts through applyLocale, which applies the locale that
 * setLanguage derives from the "pref_language" preference. onCreate sets instance and prefs before
 * language, UID and the update check, because all of these read them. It also provides blocking
 * HTTP helpers, font scaling, toasts in the custom font, and an UpdateCheckTask that fetches
 * version data in the background and posts a notification once per newer version.
 */
package org.calrovio;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DTBApplication extends Application {

    /**
     * Default shared preferences, assigned in onCreate; the helpers that read settings need it set
     * first.
     */
    public static SharedPreferences prefs;
    /**
     * Set to getResources() in onCreate and replaced by applyLocale on API 24+ with the localized
     * context's resources.
     */
    public static Resources resources;
    public static String packageName;
    /**
     * Package name with ".debug" removed.
     */
    public static String baseName;
    /**
     * Context used by the static helpers; set in attachBaseContext if still null, and again in
     * onCreate.
     */
    public static DTBApplication instance;
    /**
     * "DTB" folder in external storage; stays null when storage was not mounted at startup.
     */
    public static File dtbDir;
    public static String dtbPath;
    public static boolean startupFlag = true;

    /**
     * Cleared when initDeviceUid finds a stored UID, or by the first consumeFirstLaunch call.
     */
    private static boolean firstLaunch = true;
    /**
     * Empty until initDeviceUid runs.
     */
    private static String deviceId = "";
    /**
     * Full stored code such as "ar_EG", while currentLang holds only the language part such as
     * "ar"; both start as "ar" until setLanguage runs.
     */
    private static String langCode = "ar";
    private static String currentLang = "ar";
    /**
     * Created on first getFont call.
     */
    private static LruCache<String, Typeface> fontCache;
    private static boolean customFontEnabled;

    /*
     * Default locale at startup as language followed by country, e.g. "enUS".
     */
    private static String localeTag = Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
    /**
     * Device language name plus its tag, e.g. "English (enUS)".
     */
    private static String localeDisplayName = Locale.getDefault().getDisplayLanguage() + " ("
                                       + Locale.getDefault().getLanguage() + Locale.getDefault().getCountry().toUpperCase() + ")";

    /**
     * Codes that setLanguage accepts; region variants use an underscore, e.g. "ar_EG".
     */
    private static final Set<String> supportedLocales = new HashSet<>(
            Arrays.asList("en", "ar", "so", "ar_EG", "fa_AF", "ar_MA", "in", "ps", "tr", "ur_IN", "ur_PK", "sw"));

    /**
     * Matched against the full langCode, so "ur_PK" counts as right-to-left and "ur_IN" does not.
     */
    private static final Set<String> rtlLocales = new HashSet<>(
            Arrays.asList("ar", "ar_EG", "fa_AF", "ar_MA", "ps", "ur_PK"));

    /**
     * App locale that applyLocale applies; systemLocale keeps the device locale as it was when the
     * application object was built.
     */
    private Locale defaultLocale = Locale.getDefault();
    private Locale systemLocale = Locale.getDefault();

    private static String readStream(InputStream stream) throws IOException {
        // Joins lines without separators, so line breaks in the response are dropped.
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);
        StringBuilder responseStrBuilder = new StringBuilder();
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            responseStrBuilder.append(inputStr);
        }
        String result = responseStrBuilder.toString();
        streamReader.close();
        return result;
    }

    /**
     * GET with no body, no header and a plain (non-HTTPS) connection.
     */
    public static HttpResponse httpGet(String url) throws IOException {
        return httpRequest(url, "GET", "", "", false, null);
    }

    public static HttpResponse httpRequest(String url, String method, String contentType, String content,
                                           boolean secure) throws IOException {
        return httpRequest(url, method, contentType, content, secure, null);
    }

    /*
     *  Simple blocking HTTP request. Supports setting the method, secure connections,
     *  content, and a single header.
     */
    public static HttpResponse httpRequest(String url, String method, String contentType, String content,
                                           boolean secure, String[] header) throws IOException {
        InputStream stream = null;
        HttpResponse httpResponse = new HttpResponse();
        try {
            HttpURLConnection connection;
            URL netURL = new URL(url);
            if (secure) {
                // secure must only be true for https URLs; otherwise this cast throws
                // ClassCastException.
                connection = (HttpsURLConnection) netURL.openConnection();
            } else {
                connection = (HttpURLConnection) netURL.openConnection();
            }
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            if (header != null) {
                // header must hold exactly a name at index 0 and a value at index 1.
                connection.setRequestProperty(header[0], header[1]);
            }
            // An empty string means no request body; content must not be null, since equals is
            // called on it.
            if (!content.equals("")) {
                byte[] contentBA = content.getBytes("UTF-8");
                connection.setDoOutput(true);
                // The fixed length is the UTF-8 byte count, not the character count; e.g. "é"
                // sends 2 bytes.
                connection.setFixedLengthStreamingMode(contentBA.length);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream os = connection.getOutputStream();
                os.write(contentBA);
                os.close();
            }
            connection.connect();
            httpResponse.statusCode = connection.getResponseCode();
            // HttpURLConnection throws IOException here for error statuses such as 404, so those
            // reach the caller as exceptions; finally closes the stream only if it was obtained.
            stream = connection.getInputStream();
            // Only a 200 response has its body read; for other successful statuses the body is
            // left as the new HttpResponse holds it.
            if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                httpResponse.body = readStream(stream);
            }
            connection.disconnect();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return httpResponse;
    }

    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void initStorage() {
        if (isStorageMounted()) {
            dtbDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "DTB");
            if (!dtbDir.exists()) {
                // Creates a single directory level; the mkdir result is not checked.
                dtbDir.mkdir();
            }
            dtbPath = dtbDir.getAbsolutePath();
        }
    }

    /**
     * A stored UID means the app ran before, so firstLaunch is cleared; otherwise a random UUID is
     * created and written synchronously with commit.
     */
    private void initDeviceUid() {
        String uuid = prefs.getString("deviceUID", "");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceUID", uuid);
            editor.commit();
        } else {
            firstLaunch = false;
        }
        deviceId = uuid;
    }

    /**
     * Returns 0 when the package is not found; needs instance and packageName already set.
     */
    private static int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = instance.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return versionCode;
    }

    public static String getAppVersionName() {
        String versionName = "";
        PackageManager packageManager = instance.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public static void deleteDtbFile(String file) {
        File f = new File(dtbDir, file);
        if (f.exists()) {
            f.delete();
        }
    }

    public static Context applyLocale(Context baseContext) {
        // Resets the JVM default locale to the app locale each time, so a system locale change
        // does not leak into formatting.
        Locale.setDefault(instance.defaultLocale);
        Resources resources = baseContext.getResources();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Example: langCode "ar_EG" on a device whose tag is "arEG" matches, so the system
            // locale is used. For "en" on an en_US device it also matches, because onCreate
            // shortens localeTag to "en".
            if (langCode.replace("_", "").equals(DTBApplication.localeTag)) {
                /*
                 * The chosen language is the device's own locale, so use the system locale.
                 */
                configuration.setLocale(instance.systemLocale);
                Locale.setDefault(instance.systemLocale);
                instance.defaultLocale = instance.systemLocale;
            } else {
                configuration.setLocale(instance.defaultLocale);
            }
            Context newContext = baseContext.createConfigurationContext(configuration);
            // Updating the static resources makes later lookups through DTBApplication.resources
            // use the localized strings.
            DTBApplication.resources = newContext.getResources();
            return newContext;
        } else {
            // Before API 24 the shared Resources are changed in place and the original context is
            // returned.
            configuration.locale = instance.defaultLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return baseContext;
        }
    }

    private static boolean isMarshmallowOrLater() {
        // Greater than API 22 means API 23 or later, where runtime permissions exist.
        return  Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasStoragePermission() {
        // Before API 23 permissions are granted at install, so true is returned without checking.
        if ( (!isMarshmallowOrLater()) ||
                (ContextCompat.checkSelfPermission(instance.getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCustomFontEnabled() {
        return customFontEnabled;
    }

    /**
     * Picks the asset by currentLang: Scheherazade for "ps", Noto Nastaliq Urdu for "ur", Tahoma
     * otherwise; bold is ignored for Tahoma.
     */
    public static Typeface getFont(Boolean bold) {
        String fileName = "tahoma.ttf";
        if (getCurrentLang().equals("ps")) {
            if (bold) {
                fileName = "Scheherazade-Bold.ttf";
            } else {
                fileName = "Scheherazade-Regular.ttf";
            }
        } else if (getCurrentLang().equals("ur")) {
            if (bold) {
                fileName = "NotoNastaliqUrdu-Bold.ttf";
            } else {
                fileName = "NotoNastaliqUrdu-Regular.ttf";
            }
        }

        // The cache is keyed by asset file name, so each font file is loaded from assets only once
        // while it stays cached.
        if (fontCache == null) {
            fontCache = new LruCache<>(12);
        }
        Typeface font = fontCache.get(fileName);
        if (font == null) {
            font = Typeface.createFromAsset(instance.getApplicationContext().getAssets(), fileName);
            fontCache.put(fileName, font);
        }
        return font;
    }

    public static Typeface getDefaultFont() {
        return getFont(false);
    }

    public static void applyToolbarFont(Toolbar toolbar) {
        if (isCustomFontEnabled()) {
            try {
                // getDeclaredField only sees fields declared by the toolbar's own runtime class;
                // if it is missing or inaccessible, the exception is swallowed and the title keeps
                // its default font.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView titleTextView = (TextView) f.get(toolbar);
                titleTextView.setTypeface(getDefaultFont());
                titleTextView.setTextSize(24);
            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
        }
    }

    public static void showToast(CharSequence text) {
        Toast toast;
        if (isCustomFontEnabled()) {
            // A custom layout is inflated so the toast text can take the custom typeface;
            // otherwise the standard toast is used.
            LayoutInflater inflater = (LayoutInflater) instance.getSystemService(LAYOUT_INFLATER_SERVICE);
            View toastView =  inflater.inflate(R.layout.toast, null);
            TextView toastText = toastView.findViewById(R.id.text);
            toastText.setText(text);
            toastText.setTypeface(getDefaultFont());
            toastText.setTextSize(20);
            toast = new Toast(instance);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
        } else {
            toast = Toast.makeText(instance, text, Toast.LENGTH_LONG);
        }

        toast.show();
    }

    /**
     * Null or non-numeric text returns def, since Integer.parseInt throws NumberFormatException
     * for both.
     */
    private static int parseIntOr(String str, int def) {
        int result;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            result = def;
        }
        return result;
    }

    /**
     * Scale the given font size based on the current font size and current language.
     *
     * @param fontSize The base (regular size) font size
     * @return The font size, scaled based on current language and font size preference
     */
    public static float scaleFont(float fontSize) {
        return scaleFontSize(fontSize, false);
    }

    /**
     * Scale the given font size based on the font size preference and, unless skipped, the
     * current language.
     *
     * @param fontSize  The base (regular size) font size
     * @param rawConfig true to skip the language specific scaling
     * @return The font size, scaled based on the current language and the font size setting
     */
    public static float scaleFontSize(float fontSize, boolean rawConfig) {
        // The preference is stored as a string; a missing or unparsable value counts as setting 2.
        int fontSizeSetting = parseIntOr(prefs.getString("pref_fontsize", "2"), 2);
        // ps uses larger scale factors than the other languages
        float fontScaleFactor = 1.3f;
        if (getCurrentLang().equals("ps") && !rawConfig) {
            switch (fontSizeSetting) {
                case 1:
                    fontScaleFactor = 1.3f;
                    break;
                case 3:
                    fontScaleFactor = 1.7f;
                    break;
                case 4:
                    fontScaleFactor = 1.9f;
                    break;
                case 5:
                    fontScaleFactor = 2.1f;
                    break;
                default:
                    fontScaleFactor = 1.5f;
            }
        } else {
            switch (fontSizeSetting) {
                case 1:
                    fontScaleFactor = 0.9f;
                    break;
                case 2:
                    fontScaleFactor = 1.1f;
                    break;
                case 3:
                    break;
                case 4:
                    fontScaleFactor = 1.5f;
                    break;
                case 5:
                    fontScaleFactor = 1.7f;
                    break;
                default:
                    fontScaleFactor = 1.0f;
            }
        }
        // Dividing by scaledDensity turns a pixel size into sp; e.g. 42 px at density 3 with
        // setting 2 outside "ps" gives 42 / 3 * 1.1 = 15.4.
        return fontSize / getScaledDensity() * fontScaleFactor;
    }

    public static int resolveThemeAttr(int attrResId, Context context) {
        // resolves a theme attribute to its data value for the applied theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;
    }

    public static float getScaledDensity() {
        // scaledDensity already includes the user's system font scale.
        return instance.getResources().getDisplayMetrics().scaledDensity;
    }

    public static boolean isInvertEnabled() {
        return prefs.getBoolean("pref_invert", false);
    }

    public static String getDeviceUid() {
        return deviceId;
    }

    /**
     * Sets the app language and the locale derived from it.
     *
     * @param lang language code to set
     */
    private static void setLanguage(String lang) {
        Configuration config = instance.getBaseContext().getResources().getConfiguration();
        // An unsupported code, including the empty string onCreate passes when nothing is saved,
        // falls back to the current configuration language, even if that language is not in the
        // set.
        if (supportedLocales.contains(lang)) {
            langCode = lang;
            currentLang = lang;
            // The locale is rebuilt only when the code differs from the configuration language;
            // otherwise defaultLocale is left unchanged.
            if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
                // Codes longer than two characters are split at the underscore; e.g. "ur_PK" gives
                // Locale("ur", "PK") and currentLang "ur".
                if (lang.length() > 2) {
                    String[] langs = lang.split("_");
                    instance.defaultLocale = new Locale(langs[0], langs[1]);
                    currentLang = langs[0];
                } else {
                    instance.defaultLocale = new Locale(lang, "");
                    currentLang = lang;
                }
            }
        } else {
            langCode = config.locale.getLanguage();
            currentLang = langCode;
        }

        // Custom fonts are switched on only for Pashto and for the "ur_PK" code.
        if (getCurrentLang().equals("ps") || getLangCode().equals("ur_PK")) {
            customFontEnabled = true;
        } else {
            customFontEnabled = false;
        }
    }

    public static String getLocaleDisplayName() {
        return localeDisplayName;
    }

    public static String getLanguageName() {
        // E.g. "English (EN)" for an English locale.
        return instance.defaultLocale.getDisplayLanguage() + " ("
                + instance.defaultLocale.getLanguage().toUpperCase() + ")";
    }

    public static String getLocaleTag() {
        return localeTag;
    }

    public static String getLangCode() {
        return langCode;
    }

    public static String getCurrentLang() {
        return currentLang;
    }

    public static boolean isRtlLocale() {
        return rtlLocales.contains(DTBApplication.langCode);
    }

    public static void applyTheme(Context c) {
        if (isInvertEnabled()) {
            c.setTheme(R.style.AppDarkTheme);
        } else {
            c.setTheme(R.style.AppTheme);
        }
    }

    public static String readAssetText(String fileName) {
        String result = "";

        try {
            BufferedReader streamReader = new BufferedReader(
                    new InputStreamReader(instance.getAssets().open("text-ar/" + fileName)), 8192);
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            result = responseStrBuilder.toString();
            streamReader.close();
        } catch (IOException ignored) {
        }

        return result;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a network and a live connection are required; a null active network means offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean hasBluetooth() {
        // A null default adapter means the device has no Bluetooth hardware.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean consumeFirstLaunch() {
        // only the first call after a first launch returns true
        if (DTBApplication.firstLaunch) {
            DTBApplication.firstLaunch = false;
            return true;
        }
        return false;
    }

    /**
     * Task to check if the version of the app available for update is newer than the app that's
     * running, and if so/when appropriate, to offer the update to the user.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Void, String> {
        /**
         * The parser must be on the START_TAG of tag; on success it is left on the matching
         * END_TAG, so the caller's next() moves past the element. It returns "" when the element
         * has no text or parsing fails.
         */
        private String readTagText(XmlPullParser parser, String tag) {
            String result = "";
            try {
                parser.require(XmlPullParser.START_TAG, "", tag);
                if (parser.next() == XmlPullParser.TEXT) {
                    result = parser.getText();
                }
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, "", tag);
            } catch (XmlPullParserException | IOException ignored) {
            }
            return result;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread, so the blocking httpGet is allowed here.
            if (isNetworkAvailable()) {
                try {
                    HttpResponse httpResponse = DTBApplication.httpGet("http://appserver.example/dtbappver/");
                    // Any status other than 200, a failed request and having no network all yield
                    // null, which onPostExecute ignores.
                    return httpResponse.statusCode == HttpURLConnection.HTTP_OK ? httpResponse.body : null;
                } catch (IOException e) {
                    return null;
                }    // network request failed
            }
            return null;    // no network
        }

        @Override
        protected void onPostExecute(String updateXML) {
            if (updateXML != null) {
                int lastUpdateOffered = prefs.getInt("LastUpdateOffered", 0);
                int versionCode = getVersionCode();
                int latestVersion = 0;
                String newLanguages = "";

                // Raises the floor to the installed version, so a version the app already has is
                // never offered.
                if (lastUpdateOffered < versionCode) {
                    lastUpdateOffered = versionCode;
                }
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(updateXML));
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.nextTag();
                    // The root element must be <r>; otherwise parsing stops and the catch swallows
                    // the error.
                    parser.require(XmlPullParser.START_TAG, "", "r");
                find:
                    while (parser.next() != XmlPullParser.END_TAG) {
                        String tag = parser.getName();
                        if (tag == null) continue;
                        switch (tag) {
                            case "v":
                                latestVersion = parseIntOr(readTagText(parser, "v"), 0);
                                // A newer version keeps the loop going to collect <l> entries;
                                // otherwise parsing stops, since there is nothing to offer.
                                if (lastUpdateOffered < latestVersion) continue;
                                break find;
                            case "l":
                                String lStr = parser.getAttributeValue(null, "v");
                                int minimumVersion = parseIntOr(lStr, 0);
                                String newLang = readTagText(parser, "l");
                                // Only languages that need a version above the installed one are
                                // listed, as HTML-escaped bullet lines.
                                if (minimumVersion > versionCode) {
                                    newLanguages += "&nbsp;&nbsp;&nbsp;&nbsp;\u2022&nbsp;" + TextUtils.htmlEncode(newLang) + "<br>";
                                }
                                break;
                        }
                    }
                } catch (XmlPullParserException|IOException ignored) {
                }

                // Example: installed 40 and stored 38 give a floor of 40. Server version 42
                // triggers the notification and stores 42, so a later check that still finds 42
                // stays silent.
                if (latestVersion > lastUpdateOffered) {
                    String msg = newLanguages.equals("") ? getString(R.string.newVersion) :
                                                            getString(R.string.newLanguages);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(instance)
                                    .setSmallIcon(R.drawable.ic_info_outline_white_24dp)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentText(msg);

                    Intent resultIntent = new Intent(instance, UpgradeActivity.class);
                    // The HTML list goes to UpgradeActivity; an empty string means there are no
                    // new languages.
                    resultIntent.putExtra("newLanguages", newLanguages);

                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setAutoCancel(true);
                    mBuilder.setColor(ContextCompat.getColor(instance, R.color.colorPrimary));

                    // Sets an ID for the notification
                    int mNotificationId = 1;
                    mBuilder.setContentIntent(resultPendingIntent);

                    // Gets an instance of the NotificationManager service
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = mBuilder.build();

                    // Builds the notification and issues it.
                    mNotifyMgr.notify(mNotificationId, notification);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Saving the offered version ensures each version is offered only once.
                    editor.putInt("LastUpdateOffered", latestVersion);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, and applyLocale reads instance.defaultLocale, so instance must be
        // set here first.
        if (instance == null) {
            instance = this;
        }
        if (base == null) {
            super.attachBaseContext(this);
            return;
        }
        Context newBase = applyLocale(base);
        super.attachBaseContext(newBase);
    }

    public void saveLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_language", language);
        editor.commit();
        // Only recomputes the language fields; contexts that already exist keep their locale until
        // applyLocale runs again.
        reloadLanguage();
    }

    public static void reloadLanguage() {
        // Defaults to "en" here, while onCreate reads "" so that the system language is used when
        // nothing is saved.
        String lang = prefs.getString("pref_language", "en");
        setLanguage(lang);
    }

    /**
     * Re-applies the app locale after a configuration change.
     *
     * @param configuration configuration
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A system configuration change would otherwise reset the app's resources to the device
        // locale.
        applyLocale(this);
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the static helpers have a context from the start.
        instance = this;
        super.onCreate();

        initStorage();

        // prefs must be set before setLanguage and initDeviceUid, which both read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setLanguage(prefs.getString("pref_language", ""));

        initDeviceUid();

        resources = getResources();
        packageName = this.getPackageName();
        baseName = packageName.replace(".debug", "");
        // Started after packageName is set, because onPostExecute calls getVersionCode.
        new UpdateCheckTask().execute();

        /*
         * check the availability of locale tag in supported tags and if not found take the main
         * language (ie first 2 characters xx part)
         */
        String updatedLocaleTag = DTBApplication.localeTag;
        // Normalizes localeTag; e.g. "enUS" becomes "en_US", which is not supported, so it
        // shortens to "en". "arEG" stays, since "ar_EG" is supported, and "deDE" stays, since
        // neither form is supported.
        if (DTBApplication.localeTag.length() > 2) {
            updatedLocaleTag = new StringBuilder(DTBApplication.localeTag).insert(2, "_").toString();
        }
        if (!DTBApplication.supportedLocales.contains(updatedLocaleTag)) {
            if (DTBApplication.supportedLocales.contains(DTBApplication.localeTag.substring(0, 2))) {
                DTBApplication.localeTag = DTBApplication.localeTag.substring(0, 2);
            }
        }
    }
}
