/*
 * Static helpers that parse server strings into dates, amounts and booleans, and format dates and
 * euro amounts for display. They also read HTTP response bodies and launch browser, dialer and map
 * intents, with a toast when one cannot start. Parsing uses fixed patterns and a French number
 * format held in static fields. Display formats follow the device's default locale as captured
 * when the class loads. No state is kept between calls beyond those shared formatter instances.
 */
package com.jalvafen.android.utility;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Location;
import com.jalvafen.android.data.ServerResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DataUtilities {

    private static final String CALL_PREFIX = "tel:";
    /**
     * Geo URI template of latitude, longitude and query. For example, 1.5, 2.25 and the address
     * Main St give geo:1.500000,2.250000?q=Main+St.
     */
    private static final String LOCATION_FORMAT = "geo:%f,%f?q=%s";
    private static final String ENCODING = "UTF-8";

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
            Locale.getDefault());
    private static final DateFormat mediumFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
            Locale.getDefault());
    private static final DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT,
            Locale.getDefault());

    private static final NumberFormat US_FORMAT = DecimalFormat.getInstance(Locale.US);
    // for parsing amounts coming from the server
    private static final NumberFormat SERVER_FORMAT = DecimalFormat.getInstance(Locale.FRANCE);
    private static final NumberFormat LOCAL_FORMAT = DecimalFormat.getInstance();

    /**
     * An empty string yields the current time; otherwise the text must match yyyy-MM-dd HH:mm:ss,
     * or ParseException propagates to the caller.
     */
    public static Calendar parseDateTime(String date) throws ParseException {
        Calendar ret;
        if (date.isEmpty())
            ret = Calendar.getInstance();
        else {
            ret = Calendar.getInstance();
            ret.setTime(dateTimeFormat.parse(date));
        }
        return ret;
    }

    public static double parseAmount(String json) {
        return parseAmount(json, 0.0);
    }

    /**
     * Returns fallback when no number can be read. NumberFormat.parse reads only a leading number,
     * so 12.50 stops at the dot and yields 12.0 instead of failing.
     */
    public static double parseAmount(String json, double fallback) {
        double result = fallback;
        try {
            result = SERVER_FORMAT.parse(json).doubleValue();
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Null, empty and unparseable text all give the current time, because the ParseException is
     * caught here.
     */
    public static Calendar parseDate(String date) throws ParseException {
        Calendar result = Calendar.getInstance();
        if (date != null) {
            try {
                if (!date.isEmpty()) {
                    result = Calendar.getInstance();
                    result.setTime(dateFormat.parse(date));
                }
            } catch (ParseException e) {
            }
        }
        return result;
    }

    /**
     * 0 and 1 map to false and true. Anything else goes through Boolean.parseBoolean, so only true
     * in any letter case gives true, while null, yes or 2 give false.
     */
    public static boolean parseBoolean(String value) throws ParseException {
        boolean result;
        if ("0".equals(value))
            result = false;
        else if ("1".equals(value))
            result = true;
        else
            result = Boolean.parseBoolean(value);
        return result;
    }

    /**
     * Null yields an empty string; otherwise the yyyy-MM-dd pattern that parseDate reads back.
     */
    public static String toDateString(Calendar calendar) {
        return calendar == null ? "" : dateFormat.format(calendar.getTime());
    }

    /**
     * The argument is milliseconds since the epoch, placed in a calendar of the default time zone.
     */
    public static Calendar getCalendar(long timeMillis) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(timeMillis);
        return ret;
    }

    /**
     * True only for a non-null response whose status is 200.
     */
    public static boolean isOk(ServerResponse resp) {
        return (resp != null && resp.getStatusCode() == HttpStatus.SC_OK);
    }

    public static int getStatusCode(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    public static String getStatusMessage(HttpResponse response) {
        return response.getStatusLine().getReasonPhrase();
    }

    /**
     * Reads the entity body as UTF-8 line by line. readLine strips line terminators, so a body a
     * newline b comes back as ab. On an I/O or state error the text read so far is returned, and
     * the reader is closed in either case.
     */
    public static String getMessage(HttpResponse resp) {
        BufferedReader reader = null;
        String line;
        StringBuilder messageBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(
                    resp.getEntity().getContent(), ENCODING));
            for (line = reader.readLine(); line != null; line = reader
                    .readLine()) {
                messageBuilder.append(line);
            }
        } catch (IllegalStateException | IOException ex) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        return messageBuilder.toString();
    }

    /**
     * Null or empty website shows the no_website toast instead of launching a browser.
     */
    public static void startWebsiteIntent(Context context, String website) {
        if (website != null && !website.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            context.startActivity(intent);
        } else
            Toast.makeText(context, R.string.no_website, Toast.LENGTH_SHORT).show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, for example 555 becomes
     * tel:555; it does not place the call.
     */
    public static void startCallIntent(Context context, String tel) {
        if (tel != null && !tel.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(CALL_PREFIX + tel));
            context.startActivity(intent);
        } else
            Toast.makeText(context, R.string.no_phone, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception is shown as a long toast with its message, from a null location to no app
     * handling geo URIs.
     */
    public static void startLocationIntent(Context context, Location loc) {
        try {
            String uri = String.format(Locale.ENGLISH, LOCATION_FORMAT,
                    loc.getLatitude(), loc.getLongitude(), URLEncoder.encode(loc.getAddress(), ENCODING));
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void startLocationIntent(Context context, String address) {
        try {
            // Zero coordinates leave the encoded address query to locate the place.
            String uri = String.format(Locale.ENGLISH, LOCATION_FORMAT,
                    0.0, 0.0, URLEncoder.encode(address, ENCODING));
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the default locale's currency pattern with the euro as currency, which also sets the
     * fraction digits to the euro's two.
     */
    public static String toCurrency(double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance("EUR"));
        return format.format(amount);
    }

    /**
     * Medium and short date styles follow the default locale captured when the class loaded.
     */
    public static String toMediumDate(Calendar calendar) {
        return mediumFormat.format(calendar.getTime());
    }

    public static String toShortDate(Calendar calendar) {
        return shortFormat.format(calendar.getTime());
    }

    /**
     * Null or empty input is rejected; otherwise Patterns.EMAIL_ADDRESS must match the whole
     * sequence.
     */
    public static boolean isValidEmail(CharSequence cs) {
        return cs != null && !TextUtils.isEmpty(cs) && Patterns.EMAIL_ADDRESS.matcher(cs).matches();
    }

    /**
     * The view supplies the window token that the input method service needs; flags 0 puts no
     * condition on hiding.
     */
    public static void hideKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Length is the only rule: abcde fails and abcdef passes.
     */
    public static boolean isValidPassword(String password) {
        // Put here password policy
        return (password.length() >= 6);
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
