/*
 * Holds one voucher: numeric ids, a state, a code and date strings kept as text. A related
 * retailer and voucher template are attached only when present in the JSON or Bundle. addToBundle
 * writes those nested objects only when they are set, and the Bundle constructor checks
 * containsKey, so an absent retailer or template stays null after a round trip. The CardGetter
 * methods pass through to the retailer and fall back to 0 or null without one. The array helpers
 * use a count under "vouchersInBundle" and child Bundles "voucher0", "voucher1" and so on.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.interfaces.CardGetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold Voucher data.
 * The related Retailer and VoucherTemplate are provided
 * if they appeared in the json object or bundle.
 */
public class Voucher extends BaseJsonParser implements CardGetter {
	
	private final static String idKey = "id";
	private final static String retailerIdKey = "retailerId";
	private final static String consumerIdKey = "consumerId";
	private final static String voucherTemplateIdKey = "voucherTemplateId";
	private final static String campaignIdKey = "campaignId";
	private final static String stateKey = "state";
	private final static String codeKey = "code";
	private final static String validStartKey = "validStart";
	private final static String validEndKey = "validEnd";
	private final static String createdAtKey = "createdAt";
	private final static String updatedAtKey = "updatedAt";
	private final static String retailerKey = "retailer";
    private final static String voucherTemplateKey = "voucherTemplate";

    private final static String voucherInBundleKey = "vouchersInBundle";

    private static final String voucherPrefix = "voucher";
	
	
	/** Private member variable for a local Retailer instance.
		Initialized with null.
	*/
	private RetailerSuper mRetailer = null;
    private VoucherTemplate mVoucherTemplate = null;


    private int id;
    private int retailerId;
    private int consumerId;
    private int voucherTemplateId;
    private int campaignId;
    private String state;
    private String code;
    private String validStart;
    private String validEnd;
    private String createdAt;
    private String updatedAt;
    
	/**
	 * Constructor to create a new Voucher Object.
	 */
    public Voucher(int id, int retailerId,
			int consumerId, int voucherTemplateId, int campaignId,
			String state, String code, String validStart, String validEnd,
			String createdAt, String updatedAt) {
		this.id = id;
		this.retailerId = retailerId;
		this.consumerId = consumerId;
		this.voucherTemplateId = voucherTemplateId;
		this.campaignId = campaignId;
		this.state = state;
		this.code = code;
		this.validStart = validStart;
		this.validEnd = validEnd;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}
    
    /**
     * Create an instance from a single JSON object.
     */
    public Voucher(JSONObject json) throws JSONException {
		// The scalar fields are read with the BaseJsonParser helpers; the nested objects are then
		// attached through the setters.
		this(getInt(json, idKey),
				getInt(json, retailerIdKey),
				getInt(json, consumerIdKey),
				getInt(json, voucherTemplateIdKey),
				getInt(json, campaignIdKey),
				getString(json, stateKey),
				getString(json, codeKey),
				getString(json, validStartKey),
				getString(json, validEndKey),
				getString(json, createdAtKey),
				getString(json, updatedAtKey));
		// An absent "retailer" key leaves mRetailer null; if the key is present, its value must be
		// a JSON object, or getJSONObject throws.
		if(json.has(retailerKey)) {
			setRetailer(new RetailerSuper(json.getJSONObject(retailerKey)));
		}
		if(json.has(voucherTemplateKey)) {
			setVoucherTemplate(new VoucherTemplate(json.getJSONObject(voucherTemplateKey)));
		}
	}
    
    public Voucher(Bundle bundle) {
    	this(bundle.getInt(idKey), bundle.getInt(retailerIdKey), bundle.getInt(consumerIdKey), bundle.getInt(voucherTemplateIdKey),
    			bundle.getInt(campaignIdKey), bundle.getString(stateKey), bundle.getString(codeKey), bundle.getString(validStartKey), 
    			bundle.getString(validEndKey), bundle.getString(createdAtKey), bundle.getString(updatedAtKey));
    	if(bundle.containsKey(retailerKey)) {
    		// Always rebuilt as a plain RetailerSuper, so any subclass fields written by
    		// addToBundleAdded are not read back here.
    		setRetailer(new RetailerSuper(bundle.getBundle(retailerKey)));
    	}
    	if(bundle.containsKey(voucherTemplateKey)) {
    		setVoucherTemplate(new VoucherTemplate(bundle.getBundle(voucherTemplateKey)));
    	}
    }
    
    public final Bundle addToBundle(Bundle bundle) {
    	bundle.putInt(idKey, getId());
    	bundle.putInt(retailerIdKey, getRetailerId());
    	bundle.putInt(consumerIdKey, getConsumerId());
    	bundle.putInt(voucherTemplateIdKey, getVoucherTemplateId());
    	bundle.putInt(campaignIdKey, getCampaignId());
    	bundle.putString(stateKey, getState());
    	bundle.putString(codeKey, getCode());
    	bundle.putString(validStartKey, getValidStart());
    	bundle.putString(validEndKey, getValidEnd());
    	bundle.putString(createdAtKey, getCreatedAt());
    	bundle.putString(updatedAtKey, getUpdatedAt());
    	// Written only when set, which keeps the containsKey check in the Bundle constructor
    	// matching what was saved.
    	if(mRetailer != null) {
			Bundle retailerBundle = new Bundle();
			mRetailer.addToBundle(retailerBundle);
			bundle.putBundle(retailerKey, retailerBundle);
		}
		if(mVoucherTemplate != null) {
			Bundle v = new Bundle();
			mVoucherTemplate.addToBundle(v);
			bundle.putBundle(voucherTemplateKey, v);
		}
		// Lets subclasses add their own keys after the base fields and nested objects.
		return addToBundleAdded(bundle);
    }
    
    protected Bundle addToBundleAdded(Bundle bundle) {
    	return bundle;
    }
    
    public static Voucher[] getVouchersFromJSON(JSONArray json) throws JSONException {
    	Voucher[] ret = new Voucher[json.length()];
    	for(int i = 0; i < json.length(); i++) {
    		ret[i] = new Voucher(json.getJSONObject(i));
    	}
    	return ret;
    }
    
    public static Bundle addVouchersToBundle(Voucher[] vouchers, Bundle bundle) {
    	// The count is written first; getVouchersFromBundle sizes its array from it and reads
    	// indices 0 to count-1.
    	bundle.putInt(voucherInBundleKey, vouchers.length);
    	Bundle b;
    	for(int i = 0; i<vouchers.length; i++) {
			b = new Bundle();
			vouchers[i].addToBundle(b);
			bundle.putBundle(voucherPrefix + i, b);
		}
    	return bundle;
    }
    
    public static Voucher[] getVouchersFromBundle(Bundle bundle) {
    	// A Bundle without the count key gives an empty array.
    	Voucher[] ret = new Voucher[bundle.getInt(voucherInBundleKey)];
    	for(int i = 0; i < ret.length; i++) {
    		ret[i] = new Voucher(bundle.getBundle(voucherPrefix + i));
    	}
    	return ret;
    }

	public int getId() {
		return id;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getConsumerId() {
		return consumerId;
	}

	public int getVoucherTemplateId() {
		return voucherTemplateId;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public String getState() {
		return state;
	}

	public String getCode() {
		return code;
	}

	public String getValidStart() {
		return validStart;
	}

	public String getValidEnd() {
		return validEnd;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Getter for the local stored Retailer instance.
	 * @return the RetailerSuper object if provided, else null.
	 */
	public RetailerSuper getRetailer() {
		return mRetailer;
	}

	/**
	 * Set the object that wraps related Retailer information.
	 */
	public void setRetailer(RetailerSuper retailer) {
		mRetailer = retailer;
	}

    public VoucherTemplate getVoucherTemplate() {
        return mVoucherTemplate;
    }

    public void setVoucherTemplate(VoucherTemplate voucherTemplate) {
        mVoucherTemplate = voucherTemplate;
    }

    @Override
	public int getMainLogo() {
		// Without an attached retailer the card falls back to logo 0, color 0 and a null name; the
		// same rule holds in getColor and getName.
		return mRetailer != null ? mRetailer.getMainLogo() : 0;
	}

	@Override
	public int getColor() {
		return mRetailer != null ? mRetailer.getColor() : 0;
	}

	@Override
	public String getName() {
		return mRetailer != null ? mRetailer.getName() : null;
	}

	@Override
	public Object getInstance() {
		// Returns the voucher itself, so a caller holding only a CardGetter can get back the
		// concrete object.
		return this;
	}
}
