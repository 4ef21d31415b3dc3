/*
 * Keeps the unlock screen's billingService field in step with the binding. The field is set from
 * the binder when the billing service connects and reset to null when it disconnects, so any code
 * using it must allow for null.
 */
package uk.co.selritia.behaviour;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Hands the bound billing service to the unlock screen, and takes it away on disconnect.
 */
class UnlockServiceConnection implements ServiceConnection {

	final UnlockActivity activity;

	UnlockServiceConnection(UnlockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.billingService = null;
	}
}
