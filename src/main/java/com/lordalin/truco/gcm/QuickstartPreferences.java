/*
 * Holds two string keys for the push-token registration state.
 */
package com.lordalin.truco.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
