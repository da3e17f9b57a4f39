/*
 * Defines the integer result codes returned by the authentication checks, and the string values of
 * the autenticacion.tipo setting that choose which authentication path runs.
 */
package com.evsaza.authentication;

public class Authentication {

	/**
	 * AUTH_SUCCESS is 0 and each failure code is a distinct positive value.
	 */
	public static final int AUTH_SUCCESS = 0;

	public static final int AUTH_INVALID_USER = 1;

	public static final int AUTH_INVALID_PASSWORD = 2;

	public static final int AUTH_PASSWORD_EXPIRED = 3;

	public static final int AUTH_PASSWORD_MUST_CHANGE = 4;
	
	public static final int AUTH_EXCEED_PASSWORD_RETRY_LIMIT = 5;

	public static final int AUTH_LOCKED_ACCOUNT = 6;

	public static final int AUTH_AUTHENTICATOR_FAILURE_USER = 7;

	public static final int AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION = 8;
	
	/**
	 * These values are matched with equals against autenticacion.tipo: "propia" is the default in
	 * isActive, "particular" is the default in authenticate, and "ldap" leads to a directory bind.
	 */
	public static final String AUTENTICACION_PROPIA = "propia";
	
	public static final String AUTENTICACION_PARTICULAR = "particular";

	public static final String AUTENTICACION_WINDOWS_ACTIVE_DIRECTORY = "ldap";

}
