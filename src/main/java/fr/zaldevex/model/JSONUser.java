/*
 * Names the JSON keys for a user's basic fields and checks that a JSON object holds the one
 * mandatory field, the username.
 */
package fr.zaldevex.model;

import fr.zaldevex.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User basic info (name, email, etc...) for json serialization
 */
public final class JSONUser {
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";
	public static final String FIRSTNAME = "firstname";
	public static final String LASTNAME = "lastname";
	public static final String IS_LIVE = "is_live";
	public static final String PARSEID = "parseid";

	public static boolean areMandatoryFieldsNotNull(JSONObject object) {
		boolean areNotNull = false;
		try {
			// A missing username key makes get throw JSONException, which is caught below, so the
			// result stays false.
			if (!Validator.isEmptyOrNullstr(object.get(JSONUser.USERNAME).toString())) {
				areNotNull = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return areNotNull;
	}
}
