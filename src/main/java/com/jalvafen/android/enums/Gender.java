/*
 * Converts gender between the enum, lowercase strings, a radio button id and a boolean.
 */
package com.jalvafen.android.enums;

import com.jalvafen.android.R;

public enum Gender {
	MALE,
	FEMALE;
	
	public String toNameValuePairString() {
		String strGender = null;
		
		switch (this) {
		case MALE:
			strGender = "male";
			break;
		default:
			strGender = "female";
			break;
		}
		
		return strGender;
	}
	
	public static String toNameValuePairString(Gender gender) {
		return gender.toNameValuePairString();
	}
	
	/**
	 * Only the exact string "male" yields MALE; any other text, including "Male", yields FEMALE,
	 * and null throws NullPointerException.
	 */
	public static Gender stringToGender(String gender) {
		Gender res;
		if (gender.equals("male")) {
			res = Gender.MALE;
		} else {
			res = Gender.FEMALE;
		}
		return res;
	}
	
	/**
	 * Any id other than the male radio button maps to FEMALE.
	 */
	public static Gender idToGender(int id) {
		return id == R.id.RB_male ? Gender.MALE : Gender.FEMALE;
	}
    
    /**
     * MALE maps to true and FEMALE to false.
     */
    public boolean toBoolean() {
    	boolean bool = false;
    	
    	switch (this) {
    	case MALE:
    		bool = true;
    		break;
    	default:
    		bool = false;
    		break;
    	}
    	
    	return bool;
    }
    
    public static boolean toBoolean(Gender gender) {
    	return gender.toBoolean();
    }
}
