/*
 * Holds one category read from JSON or a Bundle: id, title, description, parent id, image id and
 * two dates. Neither source carries children; CategoryRoot fills the child list when it builds a
 * tree. Static helpers convert a JSON array or a flat Bundle into an array and back.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private final static String idKey = "id";
    private final static String titleKey = "title";
    private final static String descriptionKey = "description";
    private final static String parentIdKey = "parent_id";
    private final static String imageIdKey = "image_id";
    private static final String createdDateKey = "created_at";
    private static final String updatedDateKey = "updated_at";

    private final int mId;
    private final String mTitle;
    private final String mDescription;
    /**
     * Not final, because the JSON constructor sets both after delegating and setParentId changes
     * the parent. CategoryRoot treats parent id 0 as a root.
     */
    private int mParentId;
    private int mImageId;
    private final Calendar mCreatedDate;
    private final Calendar mUpdatedDate;

    /**
     * Created on first use by getSubCategory and filled by CategoryRoot. It is never written to a
     * Bundle, so children are lost in a Bundle round trip.
     */
    private ArrayList<Category> mSubCategory;

    private final static String categoryPrefix = "category";
    private final static String categoryInBundleKey = "categoryInBundle";

    public Category(int id, String title, String description, int parentId,
                    int imageId, Calendar createdDate, Calendar updatedDate) {
        mId = id;
        mTitle = title;
        mDescription = description;
        this.mParentId = parentId;
        this.mImageId = imageId;
        this.mCreatedDate = createdDate;
        this.mUpdatedDate = updatedDate;
    }

    /**
     * Both dates are required: a missing date throws JSONException, and one that fails to parse
     * surfaces as ParseException.
     */
    public Category(JSONObject json) throws JSONException, ParseException {
        this(json.getInt(idKey), json.getString(titleKey), json
                        .getString(descriptionKey), 0, 0, DataUtilities
                        .parseDate(json.getString(createdDateKey)), DataUtilities
                        .parseDate(json.getString(updatedDateKey)));

        // isNull is true for a missing key and for JSON null; both become 0, so such a category is
        // a root.
        mParentId = json.isNull(parentIdKey) ? 0 : json.getInt(parentIdKey);
        mImageId = json.isNull(imageIdKey) ? 0 : json.getInt(imageIdKey);
    }

    public Category(Bundle bundle) {
        this(bundle.getInt(idKey), bundle.getString(titleKey), bundle
                        .getString(descriptionKey), bundle.getInt(parentIdKey),
                bundle.getInt(imageIdKey), DataUtilities.getCalendar(bundle
                                .getLong(createdDateKey)), DataUtilities.getCalendar(bundle
                                .getLong(updatedDateKey)));

    }

    /**
     * @return the mId
     */
    public int getId() {
        return this.mId;
    }

    /**
     * @return the mTitle
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * @return the mDescription
     */
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * @return the mParentId
     */
    public int getParentId() {
        return this.mParentId;
    }

    /**
     * @param value the new mParentId
     */
    public void setParentId(int value) {
        this.mParentId = value;
    }

    public int getImageId() {
        return this.mImageId;
    }

    public Calendar getCreatedDate() {
        return this.mCreatedDate;
    }

    public Calendar getUpdatedDate() {
        return this.mUpdatedDate;
    }

    public ArrayList<Category> getSubCategory() {
        // Because the list is created lazily, this never returns null; callers get the live list
        // and may change it.
        if (this.mSubCategory == null) {
            this.mSubCategory = new ArrayList<Category>();
        }
        return mSubCategory;
    }

    /**
     * Builds one Category per element, in order; the first failing element ends the call.
     */
    public static Category[] getCategoryFromJSON(JSONArray json)
            throws JSONException, ParseException {
        Category[] ret = new Category[json.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Category(json.getJSONObject(i));
        }
        return ret;
    }

    /**
     * Expects the layout that addCategoriesToBundle writes: the count under categoryInBundle and
     * each category under "category" plus its index, e.g. "category0". No count gives an empty
     * array.
     */
    public static Category[] getCategoriesFromBundle(Bundle bundle) {
        Category[] ret = new Category[bundle.getInt(categoryInBundleKey)];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Category(bundle.getBundle(categoryPrefix + i));
        }
        return ret;
    }

    public static Bundle addCategoriesToBundle(
            Category category[], Bundle bundle) {
        // Each category gets its own child bundle, so their identical key names don't clash.
        bundle.putInt(categoryInBundleKey, category.length);

        for (int i = 0; i < category.length; i++) {
            Bundle b = new Bundle();
            category[i].addToBundle(b);
            bundle.putBundle(categoryPrefix + i, b);
        }
        return bundle;

    }

    /**
     * Writes the keys the Bundle constructor reads. A null date is stored as 0 milliseconds, and
     * the child list is left out.
     */
    public Bundle addToBundle(Bundle bundle) {
        bundle.putInt(idKey, this.getId());
        bundle.putString(titleKey, this.getTitle());
        bundle.putString(descriptionKey, this.getDescription());
        bundle.putInt(parentIdKey, this.getParentId());
        bundle.putInt(imageIdKey, this.getImageId());
        bundle.putLong(createdDateKey,
                getCreatedDate() != null ? getCreatedDate().getTimeInMillis()
                        : 0);
        bundle.putLong(updatedDateKey,
                getUpdatedDate() != null ? getUpdatedDate().getTimeInMillis()
                        : 0);
        return bundle;
    }
}
