package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvafen.android.enums.Gender;
import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumer is a representation of a Consumer object.
 * It fulfills a method to store a current Consumer into a Bundle and also the opposite
 * method of creating a Consumer from a Bundle.
 * 
 * Consumer also provides methods of creating Consumers from (JSON) serverresponses.
 *
 */
public class Consumer {

	// Strings used in JSONObjects and NameValuePairs in HTTP requests
	public static final String idKey = "id";
	public static final String nameKey = "name";
	public static final String emailKey = "email";
	public static final String passwordKey = "password";
	public static final String addressKey = "address";
	public static final String postalKey = "postal";
	public static final String cityKey = "city";
	public static final String phonenrKey = "phonenr";
	public static final String genderKey = "gender";
	public static final String dateOfBirthKey = "dateOfBirth";
	public static final String sizeKey = "size";
	public static final String imageUrlKey = "imageUrl";
	public static final String deviceTokenKey = "deviceToken";
	
	// Strings used in JSONObjects from server data
	private static final String savedOffersKey = "savedOffers";
	private static final String followedRetailersKey = "followedRetailers";

	// Strings used in Bundles
	private static final String consumerPrefix = "consumer";
	private static final String consumersInBundleKey = "consumersInBundle";
	
	private static final String facebookTokenKey = "facebookToken";

	// Identifiers of the Consumers saved items and followed retailers
	private final int[] savedOfferIds;
	private final int[] followedRetailerIds;
	
	private final int id;
	private final String name;
	private final String email;
	private final String password;
	private final String address;
	private final String postal;
	private final String city;
	private final String phonenr;
	private final Gender gender;
	private final Calendar dateOfBirth; // nullable
	private final String size; // nullable
	private final String imageUrl; // nullable
	private final String deviceToken;
	private final String facebookToken; //nullable
	
	public Consumer(int id, String name, String email, String password,String address, String postal, String city, String phonenr, Gender gender,Calendar dateOfBirth, String size, String imageUrl, String deviceToken,int[] savedOfferIds, int[] followedRetailerIds, String facebookToken){
		this.id=id;
		this.name=name;
		this.email=email;
		this.password=password;
		this.address=address;
		this.postal=postal;
		this.city=city;
		this.phonenr=phonenr;
		this.gender=gender;
		this.dateOfBirth=dateOfBirth;
		this.size=size;
		this.imageUrl=imageUrl;
		this.deviceToken=deviceToken;
		this.savedOfferIds=savedOfferIds;
		this.followedRetailerIds=followedRetailerIds;
		this.facebookToken = facebookToken;
	}
	
	public Consumer(JSONObject jsonObject) throws JSONException, ParseException{
		this(
				jsonObject.getInt(idKey),
				jsonObject.getString(nameKey),
				jsonObject.getString(emailKey),
				jsonObject.getString(passwordKey),
				jsonObject.getString(addressKey),
				jsonObject.getString(postalKey),
				jsonObject.getString(cityKey),
				jsonObject.getString(phonenrKey),
				Gender.stringToGender(jsonObject.getString(genderKey)),
				DataUtilities.parseDate(jsonObject.getString(dateOfBirthKey)),
				jsonObject.getString(sizeKey),
				jsonObject.getString(imageUrlKey),
				jsonObject.getString(deviceTokenKey),
				readJsonStringArray(jsonObject.optJSONArray(savedOffersKey)),
				readJsonStringArray(jsonObject.optJSONArray(followedRetailersKey)),
				null);
	}
	private static int[] readJsonStringArray(JSONArray jsonArray) throws JSONException{
		int[] ret = null;
		if(jsonArray==null){
			ret=new int[0];
		} else {
			ArrayList<Integer> values=new ArrayList<Integer>();
			for(int i=0;i<jsonArray.length();i++){
				try{
					values.add(Integer.parseInt(jsonArray.getString(i),10));
				} catch(NumberFormatException nfe){
					// Do nothing when the identifier value is not an integer
				}
			}
			ret=new int[values.size()];
			for(int i=0;i<ret.length;i++){
				ret[i]=values.get(i).intValue();
			}
		}
		return ret;
	}
	public Consumer(Bundle bundle){
		this(bundle.getInt(idKey),
				bundle.getString(nameKey),
				bundle.getString(emailKey),
				bundle.getString(passwordKey),
				bundle.getString(addressKey),
				bundle.getString(postalKey),
				bundle.getString(cityKey),
				bundle.getString(phonenrKey),
				Gender.values()[bundle.getInt(genderKey)],
				bundle.containsKey(dateOfBirthKey)?
						DataUtilities.getCalendar(bundle.getLong(dateOfBirthKey)):
						null,
				bundle.getString(sizeKey),
				bundle.getString(imageUrlKey),
				bundle.getString(deviceTokenKey),
				bundle.getIntArray(savedOffersKey),
				bundle.getIntArray(followedRetailersKey),
				bundle.getString(facebookTokenKey));
	}
	/**
	 * Creates a Bundle from this Consumer
	 * @param bundle The Bundle to add the Consumer to
	 * @return The Bundle with an added Consumer object
	 */
	public final Bundle addToBundle(Bundle bundle){
		bundle.putInt(idKey, getId());
		bundle.putString(nameKey, getName());
		bundle.putString(emailKey, getEmail());
		bundle.putString(passwordKey, getPassword());
		bundle.putString(addressKey, getAddress());
		bundle.putString(postalKey, getPostal());
		bundle.putString(cityKey, getCity());
		bundle.putString(phonenrKey, getPhonenr());
		bundle.putInt(genderKey, getGender().ordinal());
		Calendar dateOfBirth=getDateOfBirth();
		if(dateOfBirth!=null)bundle.putLong(dateOfBirthKey, getDateOfBirth().getTimeInMillis());
		bundle.putString(sizeKey, getSize());
		bundle.putString(imageUrlKey, getImageUrl());
		bundle.putString(deviceTokenKey, getDeviceToken());
		bundle.putIntArray(savedOffersKey, getSavedOfferIds());
		bundle.putIntArray(followedRetailersKey, getFollowedRetailerIds());
		bundle.putString(facebookTokenKey, getFacebookToken());
		return bundle;
	}
	
	/**
	 * Saves the current Consumer to SharedPreferences.
	 * Warning: Please clear the SharedPreferences before using this, or use a new name for the preferenceName
	 * @param sharedPreferences the SharedPreferences to save the Consumer to.
	 * @return true if saving succeeded, false otherwise
	 */
	public final boolean saveToSharedPreferences(SharedPreferences sharedPreferences){
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putInt(idKey, getId());
		editor.putString(nameKey, getName());
		editor.putString(emailKey, getEmail());
		// The password stays off the device; this also drops one an earlier save left there.
		editor.remove(passwordKey);
		editor.putString(addressKey, getAddress());
		editor.putString(postalKey, getPostal());
		editor.putString(cityKey, getCity());
		editor.putString(phonenrKey, getPhonenr());
		editor.putInt(genderKey, getGender().ordinal());
		Calendar dateOfBirth=getDateOfBirth();
		if(dateOfBirth!=null)editor.putLong(dateOfBirthKey, getDateOfBirth().getTimeInMillis());
		editor.putString(sizeKey, getSize());
		editor.putString(imageUrlKey, getImageUrl());
		editor.putString(deviceTokenKey, getDeviceToken());
		return editor.commit();
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}
	public String getAddress() {
		return address;
	}
	public String getPostal() {
		return postal;
	}
	public String getCity() {
		return city;
	}
	public String getPhonenr() {
		return phonenr;
	}
	public Gender getGender() {
		return gender;
	}
	public Calendar getDateOfBirth() {
		return dateOfBirth;
	}
	public String getSize() {
		return size;
	}
	public String getImageUrl() {
		return imageUrl==null?"":imageUrl;
	}
	public String getDeviceToken() {
		return deviceToken;
	}
	public int[] getSavedOfferIds() {
		return savedOfferIds;
	}
	public int[] getFollowedRetailerIds() {
		return followedRetailerIds;
	}
	public String getFacebookToken() {
		return facebookToken==null?"":facebookToken;
	}
	/**
	 * Creates an array of Consumers from a JSONArray
	 * @param jsonArray The JSONArray with Consumers to be created
	 * @return The created Consumer array
	 * @throws JSONException if an argument has the wrong type or cannot be found
	 */
	public static Consumer[] getConsumersFromJSON(JSONArray jsonArray) throws JSONException, ParseException{
		Consumer[] ret=new Consumer[jsonArray.length()];
		for(int i=0;i<ret.length;i++){
			ret[i]=new Consumer(jsonArray.getJSONObject(i));
		}
		return ret;
	}
	/**
	 * Creates an array of Consumers from a Bundle
	 * @param bundle The Bundle containing the Consumer data
	 * @return The Consumer array
	 */
	public static Consumer[] getConsumersFromBundle(Bundle bundle){
		Consumer[] ret=new Consumer[bundle.getInt(consumersInBundleKey)];
		for(int i=0;i<ret.length;i++){
			ret[i]=new Consumer(bundle.getBundle(consumerPrefix+i));
		}
		return ret;
	}
	/**
	 * Adds an array of Consumers to a Bundle
	 * @param consumers The array of Consumers to add
	 * @param bundle The Bundle to add the array to
	 * @return The Bundle with the added Consumer array
	 */
	public static Bundle addConsumersToBundle(Consumer[] consumers, Bundle bundle){
		bundle.putInt(consumersInBundleKey, consumers.length);
		for(int i=0;i<consumers.length;i++){
			Bundle b=new Bundle();
			consumers[i].addToBundle(b);
			bundle.putBundle(consumerPrefix+i, b);
		}
		return bundle;
	}
	/**
	 * toNameValuePairArray returns a NameValuePair array of the current Consumer.
	 * The size pair is only added when a size is set.
	 * @return The contents of this Consumer as a NameValuePair array
	 */
	public final NameValuePair[] toNameValuePairArray(){
		NameValuePair[] nvs=new NameValuePair[size==null?12:13];
		nvs[0]=new BasicNameValuePair(emailKey,getEmail());
		nvs[1]=new BasicNameValuePair(passwordKey,getPassword());
		nvs[2]=new BasicNameValuePair(nameKey,getName());
		nvs[3]=new BasicNameValuePair(addressKey,getAddress());
		nvs[4]=new BasicNameValuePair(postalKey,getPostal());
		nvs[5]=new BasicNameValuePair(cityKey,getCity());
		nvs[6]=new BasicNameValuePair(phonenrKey,getPhonenr());
		nvs[7]=new BasicNameValuePair(genderKey,getGender().toNameValuePairString());
		nvs[8]=new BasicNameValuePair(dateOfBirthKey,DataUtilities.toDateString(getDateOfBirth()));
		nvs[9]=new BasicNameValuePair(deviceTokenKey,getDeviceToken());
		nvs[10]=new BasicNameValuePair(imageUrlKey,getImageUrl());
		nvs[11]=new BasicNameValuePair(facebookTokenKey,getFacebookToken());
		if(size!=null)nvs[12]=new BasicNameValuePair(sizeKey,size);
		return nvs;
	}
	public static NameValuePair[] toNameValuePairArray(Consumer consumer){
		return consumer.toNameValuePairArray();
	}
}
