/*
 * Names the user table and its columns, including a deleted flag and an old password field.
 */
package uk.org.minerio.common.edp.maps;

public interface IUserFields {
	String TABLE_NAME = "user";

	String USER_ID = "userId";
	String USERNAME = "username";
	String PASSWORD = "password";
	String TITLE = "title";
	String FIRST_NAME = "firstName";
	String LAST_NAME = "lastName";
	String MOBILE_NUMBER = "mobileNumber";
	String PHONE_NUMBER = "phoneNumber";
	String FAX_NUMBER = "faxNumber";
	String EMAIL_ADDRESS = "emailAddress";
	String BILLING_RATE = "billingRate";
	String ADDRESS = "address";
	String DELETED = "deleted";
	String LOGIN_ENABLED = "loginEnabled";
	String OLD_PASSWORD = "oldPassword";
	
	/**
	 * Values for the loginEnabled field: 1 means login is enabled and 0 means it is disabled.
	 */
	int VALUE_LOGIN_ENABLED_ENABLED = 1;
	int VALUE_LOGIN_ENABLED_DISABLED = 0;
}
