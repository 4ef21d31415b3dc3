// Stand-in for the Play Store's billing service, which is not rebuilt. It answers unpaid: nothing is
// owned, and a purchase flow started from its buy intent buys nothing. Only a test's own call to
// setOwned marks an item owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** For tests only: the item counts as bought from now on. */
	public void setOwned(String sku) {
		if (!owned.contains(sku)) {
			owned.add(sku);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		// OK even for an owned item, where the Play service answers item-already-owned.
		result.putInt("RESPONSE_CODE", RESULT_OK);
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.putExtra("sku", sku);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
				PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : owned) {
			items.add(sku);
			data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
					+ "\",\"purchaseState\":0}");
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		// No INAPP_DATA_SIGNATURE_LIST, unlike the Play service's reply.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}
}
