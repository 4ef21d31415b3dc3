// Stand-in for the app's bridge to an ad network, which is not rebuilt: no ad is fetched or shown,
// and the ad container is left empty.
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
	public static void loadAd(Activity activity, LinearLayout adContainer) {
		adContainer.removeAllViews();
	}
}
