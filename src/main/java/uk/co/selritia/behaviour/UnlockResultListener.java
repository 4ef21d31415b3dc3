/*
 * Receives the outcome of BillingHelper.startSetup and shows a long toast on the unlock screen
 * only when billing is unavailable; when billing is available it does nothing.
 */
package uk.co.selritia.behaviour;

import android.widget.Toast;

import uk.co.selritia.behaviour.billing.BillingHelper;

/**
 * Told by BillingHelper's setup whether billing is available; the unlock screen says so when not.
 */
class UnlockResultListener implements BillingHelper.OnSetupFinishedListener {

	final UnlockActivity activity;

	UnlockResultListener(UnlockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSetupFinished(boolean billingAvailable) {
		if (!billingAvailable) {
			Toast.makeText(activity, R.string.unlock_billing_unavailable, Toast.LENGTH_LONG).show();
		}
	}
}
