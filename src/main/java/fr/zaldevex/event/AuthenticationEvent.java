package fr.zaldevex.event;

/**
 * This class gives information on the status of the authentication
 * 
 */
public class AuthenticationEvent {
	public static final int LOGGED_WITH_PARSE = 2351;
	public static final int PASSWORD_RESET = 5841;
	public static final int LOGGED_OUT = 4380;
	
	/**
	 * Holds one of the constants above; the constructor accepts any int without checking it.
	 */
	protected int type;
	
	/**
	 * Constructor
	 * @param type
	 */
	public AuthenticationEvent(int type) {
		super();
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
