/*
 * Main activity that supplies the Billing and GPG adapters through the base activity's factory
 * methods and reports app activation to Facebook on every resume.
 */
package com.beldetix.hero;

import android.util.Log;

import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;
import com.lorrario.googleadapter.billing.Billing;
import com.lorrario.googleadapter.gs.GPG;
import com.facebook.AppEventsLogger;

public class MainActivity extends com.lorrario.hero.MainActivity {
	@Override
	public void onResume() {
		super.onResume();
		// Catching Throwable means any failure here, including missing classes or linkage errors,
		// is only logged and resume still completes.
		try {
			AppEventsLogger.activateApp(getApplicationContext(),
					getString(R.string.facebook_app_id));
		} catch (Throwable t) {
			Log.e("Facebook-publish", "Cann't publish install to FB", t);
		}
	}

    @Override
    public BillingHelper createBilling() {
        return new Billing(this);
    }

    @Override
    public Service createGS(GameServices gameServices) {
        return new GPG(gameServices);
    }
}
