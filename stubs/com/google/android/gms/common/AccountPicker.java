// Stand-in for Google Play services' AccountPicker (account chooser, not available here): builds the chooser Intent;
// whatever answers it returns the chosen name under AccountManager.KEY_ACCOUNT_NAME (and KEY_ACCOUNT_TYPE).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds the account chooser Intent: the chooser action, with each argument copied unchanged, and
 * possibly null, into an extra of its own.
 */
public final class AccountPicker
{
	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	private AccountPicker()
	{
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions)
	{
		Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
		intent.putExtra("selectedAccount", selectedAccount);
		intent.putExtra("allowableAccounts", allowableAccounts);
		intent.putExtra("allowableAccountTypes", allowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
		intent.putExtra("descriptionTextOverride", descriptionOverrideText);
		intent.putExtra("authTokenType", addAccountAuthTokenType);
		intent.putExtra("addAccountRequiredFeatures", addAccountRequiredFeatures);
		intent.putExtra("addAccountOptions", addAccountOptions);
		return intent;
	}
}
