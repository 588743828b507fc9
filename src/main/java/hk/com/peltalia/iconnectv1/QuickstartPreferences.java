/*
 * Holds two public string constants, one naming registration completion and one naming the token
 * having been sent to the server.
 */
package hk.com.peltalia.iconnectv1;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
