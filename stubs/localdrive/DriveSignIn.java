/*
 * Stand-in for Google's sign-in and authorisation service (a sign-in service, not rebuilt). It
 * authorises a Google account ("com.google") that the device's AccountManager holds, with no consent
 * window, and hands back an access token for LocalDrive; any other account is refused.
 */
package localdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DriveSignIn {
	public static final String ACCOUNT_TYPE = "com.google";
	private static final Map<String, String> tokens = new HashMap<String, String>();

	public static synchronized String authorize(Context context, String accountName) throws IOException {
		for (Account a : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
			if (a.name.equals(accountName)) {
				String token = UUID.randomUUID().toString();
				// Tokens kept here never expire, unlike Google access tokens, which do.
				tokens.put(token, accountName);
				return token;
			}
		throw new IOException("401 Unauthorized: " + accountName + " is not an account of this device");
	}

	static synchronized boolean isAuthorized(String token) {
		return token != null && tokens.containsKey(token);
	}
}
