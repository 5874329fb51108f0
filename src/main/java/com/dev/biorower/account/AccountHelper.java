/*
 * Stores and reads Android AccountManager credentials for one account type, matching accounts by
 * exact, case-sensitive name. saveCredentials creates or updates the account and caches its token,
 * and getAuthToken later reads that cached token back, so both must use the same account type and
 * token type strings.
 */
package com.dev.biorower.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountHelper
{
	public static String getAuthToken(Context context, String username)
	{
	    String token = null;
	    AccountManager am = AccountManager.get(context);
	    Account[] accounts = am.getAccountsByType("com.dev.biorower");
	    Account account = null;

	    for (Account entry : accounts)
	    {
	        if (entry.name.equals(username))
	        {
	            account = entry;
	            break;
	        }
	    }

	    if (account != null)
	    {
    	    // peekAuthToken only reads the cached token without prompting, so the result is null
    	    // when no account matches or when no token was saved.
    	    token = am.peekAuthToken(account, "com.dev.biorower.auth_token_type");
	    }
	    return token;
	}


	public static void saveCredentials(Context context, String username, String password, String authToken)
	{
		AccountManager am = AccountManager.get(context);
	    final Account[] accounts = am.getAccountsByType("com.dev.biorower");
	    Account account = null;
	    for (Account entry : accounts)
	    {
	        if (entry.name.equals(username))
	        {
	            account = entry;
	            break;
	        }
	    }		
		if (account == null)
		{
			account = new Account(username, "com.dev.biorower");
			am.addAccountExplicitly(account, password, null);
		}
		else
		{
			am.setPassword(account, password);
		}
    	am.setAuthToken(account, "com.dev.biorower.auth_token_type", authToken);
	}
}
