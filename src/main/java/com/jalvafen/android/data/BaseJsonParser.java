/*
 * Static helpers that subclasses use to read typed values from a JSONObject without throwing. Each
 * reader returns a fixed default when the object, key or value is null or the key is absent.
 * Conversion failures are caught, their stack trace is printed and the default is returned, so one
 * bad field never stops parsing. Colors, dates, booleans, barcode formats and locations are read
 * as JSON values first and then converted here or in DataUtilities and Location.
 */
package com.jalvafen.android.data;

import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonParser {
	private static final int DEFAULT_INT = -1;
	private static final String DEFAULT_STRING = "";
	private static final int DEFAULT_COLOR = 0;
	private static final boolean DEFAULT_BOOLEAN = false;
	private static final int DEFAULT_DOUBLE = 0;
	/**
	 * Prices default to -1 so a missing price can be told apart from a real 0, which getDouble
	 * would return.
	 */
	public static final int DEFAULT_DOUBLE_PRICE = -1;

	protected static int getInt(JSONObject j, String key) {
		return getInt(j, key, DEFAULT_INT);
	}

	protected static int getInt(JSONObject j, String key, int defaultValue) {
		int ret = defaultValue;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					ret = j.getInt(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns an empty list when the key is absent or null. If an element is not an int, the
	 * exception ends the loop and the elements read so far are kept, e.g. [1, 2, "x"] gives [1,
	 * 2].
	 */
	protected static ArrayList<Integer> getIntArray(JSONObject j, String key) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					JSONArray arr = j.getJSONArray(key);
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							ret.add(arr.getInt(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The first key present wins even if its value cannot be converted, including a JSON null.
	 * Then -1 is returned without trying later keys.
	 */
	protected static int getInt(JSONObject j, String... keys) {
		int ret = DEFAULT_INT;
		if (j != null && keys != null && keys.length > 0) {
			for (String key : keys) {
				if (j.has(key)) {
					try {
						ret = j.getInt(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		return ret;
	}

	protected static String getString(JSONObject j, String key) {
		return getString(j, key, DEFAULT_STRING);
	}

	protected static String getString(JSONObject j, String key, String defaultValue) {
		String ret = defaultValue;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					ret = j.getString(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * getString(j, "a", "b") binds to the default-value overload, not here, because Java tries
	 * fixed-arity methods before varargs. Passing three or more keys or a String[] reaches this
	 * lookup.
	 */
	protected static String getString(JSONObject j, String... keys) {
		String ret = DEFAULT_STRING;
		if (j != null && keys != null && keys.length > 0) {
			for (String key : keys) {
				if (j.has(key)) {
					try {
						ret = j.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		return ret;
	}

	protected static BarcodeFormat getBarcodeFormat(JSONObject j, String key) {
		// Returns CODE_128 when the key is missing or the text is not exactly the name of a
		// BarcodeFormat constant. valueOf is case-sensitive, and its IllegalArgumentException is
		// caught here.
		BarcodeFormat ret = BarcodeFormat.CODE_128;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					ret = BarcodeFormat.valueOf(j.getString(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;

	}

	protected static int getColor(JSONObject j, String key) {
		int ret = DEFAULT_COLOR;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					String textValue = j.getString(key);

					if (textValue != null) {
						// Only the first '#' is removed. Non-hex digits make parseInt throw
						// NumberFormatException, an IllegalArgumentException, so the result stays
						// 0, a fully transparent color.
						ret = parseColor(textValue.replaceFirst("#", ""));
					}
				}
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	protected static double getDouble(JSONObject j, String key) {
		double ret = DEFAULT_DOUBLE;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					ret = j.getDouble(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	protected static double getDoublePrice(JSONObject j, String key) {
		double ret = DEFAULT_DOUBLE_PRICE;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					ret = j.getDouble(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	protected static Calendar getDate(JSONObject j, String key) {
		// Missing, null or unparsable dates yield the current time rather than null.
		Calendar ret = Calendar.getInstance();
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					String textValue = j.getString(key);
					if (textValue != null) {
						ret = DataUtilities.parseDate(textValue);
					}
				}
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	protected static Calendar getDateTime(JSONObject j, String key) {
		Calendar ret = Calendar.getInstance();
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					String textValue = j.getString(key);
					if (textValue != null) {
						ret = DataUtilities.parseDateTime(textValue);
					}
				}
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	protected static boolean getBoolean(JSONObject j, String key) {
		boolean ret = DEFAULT_BOOLEAN;
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {
					// The value is read as text for DataUtilities.parseBoolean, and a
					// ParseException gives false.
					String textValue = j.getString(key);
					if (textValue != null) {
						ret = DataUtilities.parseBoolean(textValue);
					}
				}
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	protected static Location[] getLocation(JSONObject j, String key) {
		Location[] ret = new Location[0];
		if (j != null && key != null) {
			try {
				if (j.has(key) && !j.isNull(key)) {	
					ret = Location.getLocationsFromJSON(j.getJSONArray(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	// parses an RRGGBB hex string (without '#') into an opaque color
	private static int parseColor(String hex) {
		int ret = 0;
		int r = 0, g = 0, b = 0;

		try {
			// Each channel is read only if the string is long enough. So "FF" gives red 255 with
			// green and blue 0, and characters past the sixth are ignored. "#FF8000" arrives as
			// "FF8000" and gives 0xFFFF8000.
			if (2 <= hex.length()) {
				r = Integer.parseInt(hex.substring(0, 2), 16);
			}
			if (4 <= hex.length()) {
				g = Integer.parseInt(hex.substring(2, 4), 16);
			}
			if (6 <= hex.length()) {
				b = Integer.parseInt(hex.substring(4, 6), 16);
			}
			ret = Color.argb(0xFF, r, g, b);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
