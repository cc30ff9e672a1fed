/*
 * Base retailer record: id, short and long name, logo, color, website and card type. It can be
 * built from SharedPreferences, JSON or a Bundle, and written back to SharedPreferences or a
 * Bundle. Every public constructor ends in the seven-argument one, which replaces a null long name
 * with the short name. The two writers finish by calling overridable hooks
 * (saveToSharedPreferencesExtra, addToBundleAdded), which is how a subclass adds its own fields to
 * the same save or Bundle.
 */
package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvafen.android.enums.CardType;

import org.json.JSONException;
import org.json.JSONObject;

public class RetailerSuper extends BaseJsonParser {
	/**
	 * The prefix applies only to SharedPreferences keys; Bundle keys are the bare key names.
	 */
	private final static String PREFIX = "RetailerSuper";
	
	private static final String idKey = "id";
	private static final String nameKey = "name";
	private static final String longNameKey = "longNameKey";
	private static final String mainLogoKey = "logo_main";
	// Alternative field name for the main logo in the JSON data
	private static final String mainLogoIdKey = "logo_main_id";
	private static final String colorKey = "color";
	private static final String cardTypeKey = "card_type";
	private static final String websiteKey = "website";
	
	private final int id;
	private final String name, longName;
	private final int mainLogo;
	private final int color;
	private final String website;
	private CardType cardType;
	
	public RetailerSuper(SharedPreferences sp) {
		// A missing long name falls back to the short name.
		this(sp.getInt(PREFIX + idKey, 0),
			sp.getString(PREFIX + nameKey, ""),
			sp.getString(PREFIX + longNameKey, null),
			sp.getInt(PREFIX + mainLogoKey, 0),
			sp.getInt(PREFIX + colorKey, 0),
			sp.getString(PREFIX + websiteKey, ""),
			CardType.values()[sp.getInt(PREFIX + cardTypeKey, 0)]
				);
	}
	
	public RetailerSuper(int id, String name, int mainLogo, int color, String webSite, CardType cardType) {
		this(id, name, name, mainLogo, color, webSite, cardType);
	}
	
	public RetailerSuper(int id, String name, String longName, int mainLogo, int color, String webSite, CardType cardType) {
		this.id = id;
		this.name = name;
		this.longName = longName!=null?longName:name;
		this.mainLogo = mainLogo;
		this.color = color;
		this.website = webSite;
		this.cardType = cardType;
	}
	
	private RetailerSuper(int id, String names[], int mainLogo, int color, String webSite, CardType cardType) {
		// With the two-element array from parseNames, the short name is names[0] and the long name
		// names[1]; a shorter array gives null, which the delegated constructor turns into the
		// short name.
		this(id, names.length>0?names[0]:null, names.length>1?names[1]:null, mainLogo, color, webSite, cardType);
	}
	
	public RetailerSuper(JSONObject json) throws JSONException {
		this(getInt(json, idKey), 
				parseNames(json),
				getInt(json, new String[] {mainLogoKey, mainLogoIdKey}),
				getColor(json, colorKey),
				getString(json, websiteKey),
				CardType.parse(getString(json, cardTypeKey))
			);
	}

    public final boolean saveToSharedPreferences(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREFIX + idKey, getId());
		editor.putString(PREFIX + nameKey, getName());
		editor.putInt(PREFIX + mainLogoKey, getMainLogo());
		editor.putInt(PREFIX + colorKey, getColor());
		editor.putString(PREFIX + longNameKey, getLongName());
		editor.putString(PREFIX + websiteKey, getWebsite());
		editor.putInt(PREFIX + cardTypeKey, cardType.ordinal());
        // && short-circuits: if the base commit fails, the subclass extras are not written and
        // false is returned.
        return editor.commit() && saveToSharedPreferencesExtra(sp);
    }

    protected boolean saveToSharedPreferencesExtra(SharedPreferences sp) {
        return true;
    }

    // Splits the name at literal "\n" sequences: the first part is the short name,
    // all parts joined by line breaks form the long name.
    private static String[] parseNames(JSONObject json) throws JSONException {
        // The regex matches a backslash followed by n in the text, not a real newline. For example
        // "Shop\nCentral" written with a literal backslash gives parts ["Shop", "Central"], so the
        // short name is "Shop" and the long name is "Shop", a line break, then "Central". A name
        // with no such sequence gives one part, and both names are equal.
        String[] parts = json.getString(nameKey).split("\\\\n");
        // The long-name slot starts as "" so the loop can append to it.
        String[] ret = new String[] {parts[0], ""};
        for(int i = 0; i<parts.length; i++) {
            ret[1] += parts[i];
            if(i < parts.length -1) {
                ret[1] += "\n";
            }
        }
        return ret;
    }
	
	public RetailerSuper(Bundle bundle) {
		// Unlike the JSON path, the stored long name is used directly. The card type must have
		// been put as a Parcelable, which addToBundle does.
		this(bundle.getInt(idKey), bundle.getString(nameKey), bundle.getString(longNameKey), bundle.getInt(mainLogoKey), bundle.getInt(colorKey),
				bundle.getString(websiteKey), (CardType)bundle.getParcelable(cardTypeKey));
	}
	
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());
		bundle.putString(nameKey, getName());
		bundle.putString(longNameKey, getLongName());
		bundle.putInt(mainLogoKey, getMainLogo());
		bundle.putInt(colorKey, getColor());
		bundle.putString(websiteKey, getWebsite());
		bundle.putParcelable(cardTypeKey, getCardType());
		// Subclasses append their own keys to the same Bundle through this hook.
		return addToBundleAdded(bundle);
	}
	
	protected Bundle addToBundleAdded(Bundle bundle) {
		return bundle;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getLongName() {
		return longName;
	}
	
	public int getMainLogo() {
		return mainLogo;
	}

	public int getColor() {
		return color;
	}
	
	public CardType getCardType() {
		return cardType;
	}

	public String getWebsite() {
		return website;
	}
}
