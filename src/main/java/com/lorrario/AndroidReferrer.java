/*
 * Exposes install-referral values to callers. Each getter passes a fixed key (utm_source,
 * utm_medium, utm_campaign or raw_referrer) to InstallationReceiver.retrieveReferralParams,
 * together with the context captured once in the constructor.
 */
package com.lorrario;

import android.content.Context;

import com.lorrario.hero.InstallationReceiver;
import com.lorrario.hero.MainActivity;

public class AndroidReferrer {
	
	private final Context _context;

	public AndroidReferrer()
	{
		_context = MainActivity.getContext();
	}

	public String referrerGetSource()
	{
		return InstallationReceiver.retrieveReferralParams(_context, "utm_source");
	}

	public String referrerGetMedium()
	{
		return InstallationReceiver.retrieveReferralParams(_context, "utm_medium");
	}

	public String referrerGetCampaign()
	{
		return InstallationReceiver.retrieveReferralParams(_context, "utm_campaign");
	}

	public String referrerGetRawReferrer()
	{
		return InstallationReceiver.retrieveReferralParams(_context, "raw_referrer");
	}
}
