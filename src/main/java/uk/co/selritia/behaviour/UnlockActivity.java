/*
 * Runs the in-app purchase of the "full_version" item and records ownership in the default
 * "fullversion" preference that ReportsActivity reads. onCreate hides the forced-unlock notice on
 * request, starts BillingHelper setup with an UnlockResultListener, and binds the Play billing
 * service through UnlockServiceConnection. doUnlock asks that service for a buy intent and
 * launches it. onActivityResult then re-queries purchases through isFullVersionOwned and either
 * closes with a success toast or stays with a failure toast. Analytics events record attempts and
 * declines, using the tracker created in onResume.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import uk.co.selritia.behaviour.billing.BillingHelper;

public class UnlockActivity extends Activity {
   BillingHelper billingHelper;
   /**
    * isFullVersionOwned checks this for null and treats null as not owned.
    */
   IInAppBillingService billingService;
   Tracker tracker;

   @Override
   protected void onResume() {
      super.onResume();
      tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
   }

   ServiceConnection serviceConnection = new UnlockServiceConnection(this);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_unlock);


      if (this.getIntent().getExtras() != null) {
         // A missing "forced" extra defaults to true, so the notice is hidden only when false is
         // passed explicitly.
         if (!this.getIntent().getExtras().getBoolean("forced", true)) {
            this.findViewById(R.id.unlock_forced).setVisibility(View.GONE);
         }
      }

      String licensekey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
      billingHelper = new BillingHelper(this, licensekey);

      billingHelper.startSetup(new UnlockResultListener(this));
      Intent serviceIntent =
              new Intent("com.android.vending.billing.InAppBillingService.BIND");
      // Limits the bind intent to the Play Store package, as Android requires an explicit target
      // when binding to a service.
      serviceIntent.setPackage("com.android.vending");
      bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
   }

   public void doUnlock(View v) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
      tracker.send(eventBuilder.setCategory("purchase").setAction("purchase_attempted")
              .setLabel("user_selected").build());

      Bundle buyIntentBundle = null;
      try {
         // Arguments are billing API version 3, this package, the "full_version" SKU, the "inapp"
         // type and a developer payload.
         buyIntentBundle =
                 billingService.getBuyIntent(3,
                         getPackageName(), "full_version", "inapp", "FullVersion");
      } catch (RemoteException e) {
         e.printStackTrace();
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      try {

         // Request code 1001 is sent, but onActivityResult does not check it and re-queries
         // ownership whatever the outcome.
         startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                 new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                 Integer.valueOf(0));
      } catch (Exception e) {
         e.printStackTrace();

      }


   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // A cancelled purchase leaves "full_version" out of the owned list, so the failure toast
      // shows and the screen stays open.
      if (isFullVersionOwned()) {
         Toast.makeText(this, R.string.unlock_success, Toast.LENGTH_LONG).show();
         finish();
      } else {
         Toast.makeText(this, R.string.unlock_failed, Toast.LENGTH_LONG).show();
      }
   }

   private boolean isFullVersionOwned() {
      if (billingService != null) {
         Bundle result = null;
         try {
            result = billingService.getPurchases(3, getPackageName(), "inapp", null);
         } catch (Exception e) {
            return false;
         }
         // A RESPONSE_CODE of 0 is the billing API's OK; the data and SKU lists are parallel, so
         // index i in one matches index i in the other.
         if (result.getInt("RESPONSE_CODE") == 0) {
            ArrayList<String> ownedItems =
                    result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> ownedSkus =
                    result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

            for (int i = 0; i < ownedItems.size(); ++i) {
               if (ownedSkus.get(i).equals("full_version")) {
                  invalidateOptionsMenu();
                  SharedPreferences prefs =
                          PreferenceManager
                                  .getDefaultSharedPreferences(getBaseContext());
                  // Persists ownership so ReportsActivity lifts its limits on the next launch
                  // without querying billing again.
                  prefs.edit().putBoolean("fullversion", true).commit();
                  return true;
               }
            }
         }
      }
      invalidateOptionsMenu();
      SharedPreferences prefs =
              PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      // The "forcefull" preference counts as owned here but does not write "fullversion", so
      // ReportsActivity stays limited.
      if (prefs.getBoolean("forcefull", false)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Logs the decline and closes the screen without changing any preference.
    */
   public void cancel(View v) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
      tracker.send(eventBuilder.setCategory("purchase").setAction("purchase_declined")
              .setLabel("user_selected").build());
      finish();
   }

}
