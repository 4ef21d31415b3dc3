/*
 * Shows the import layout and closes when its doClose click handler runs.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ImportActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_import);
	}

	public void doClose(View view) {
		finish();
	}

}
