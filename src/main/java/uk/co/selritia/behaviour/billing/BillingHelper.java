/*
 * startSetup binds the Play Store's billing service by its action and package and reports once
 * through the listener. It reports false at once if binding fails; otherwise it reports the result
 * of a support check when the service connects. The serviceConnection field holds the connection
 * made by the latest startSetup call.
 */
package uk.co.selritia.behaviour.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Sets up in-app billing: binds the Play Store's billing service and tells the listener whether
 * in-app billing is available. The public key is kept as given; nothing here checks it.
 */
public class BillingHelper {

	public interface OnSetupFinishedListener {
		void onSetupFinished(boolean billingAvailable);
	}

	final Context context;
	final String publicKey;
	ServiceConnection serviceConnection;

	public BillingHelper(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				boolean available = false;
				if (service != null) {
					try {
						// Asks whether API version 3 supports in-app items for this package. A
						// response code of 0 means yes; any other code, or a remote failure,
						// counts as unavailable.
						available = service.isBillingSupported(3, context.getPackageName(), "inapp") == 0;
					} catch (RemoteException e) {
						available = false;
					}
				}
				listener.onSetupFinished(available);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no matching service can be bound, and onServiceConnected
		// then never runs, so the listener is told here instead.
		if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(false);
		}
	}
}
