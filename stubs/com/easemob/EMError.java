// Stand-in for the Easemob chat SDK's com.easemob.EMError, replacing the SDK that no registry serves.
package com.easemob;

/** Error codes the stand-in chat server reports. */
public class EMError {
	/** The same account signed in on another device; this session was dropped. */
	public static final int CONNECTION_CONFLICT = 1;
	/** login: unknown user or wrong password. */
	public static final int INVALID_PASSWORD_USERNAME = 2;
	/** sendMessage: nobody is logged in, so the message has no sender. */
	public static final int NOT_LOGGED_IN = 3;
}
