/*
 * Runs a pupil import off the UI thread while a spinner that cannot be cancelled is shown.
 * onPreExecute shows the dialog and tells the activity the import began. doInBackground passes the
 * first path to MainActivity.importPupilsFromFile and keeps the message it returns in
 * errorMessage. onPostExecute toasts that message on failure, tells the activity the import ended,
 * then dismisses the dialog.
 */
package uk.co.selritia.behaviour;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

/**
 * Task for performing an import in the background
 */
class ImportPupilsTask extends AsyncTask<String, Void, Boolean> {

	final MainActivity activity;
	ProgressDialog progressDialog;

	ImportPupilsTask(MainActivity activity) {
		super();
		this.activity = activity;
		// The dialog is built in the constructor, so onPreExecute only configures and shows it.
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	protected Boolean doInBackground(String... params){
		return this.importFile(params);
	}

	@Override
	protected void onPostExecute(Boolean result){
		onImportFinished(result);
	}

	@Override
	protected void onPreExecute(){
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.import_title);
		progressDialog.setMessage(this.activity.getString(R.string.import_text));
		progressDialog.setCancelable(false);
		progressDialog.show();

		this.activity.onImportStarted();
	}

	protected Boolean importFile(String... params) {
		if(!isCancelled()){
			// Only the first path is read, so execute must be given at least one.
			errorMessage = MainActivity.importPupilsFromFile(activity, new File(params[0]));
			// An empty message counts as success; any text is the reason onImportFinished toasts.
			if(errorMessage.isEmpty()){
				return true;
			}else{
				return false;
			}
		}else{
			errorMessage = activity.getString(R.string.filecancelled);

			return false;

		}
	}

	/**
	 * The error message if there was one, if the import was successful this will be empty
	 */
	String errorMessage;

	protected void onImportFinished(Boolean result) {
		super.onPostExecute(result);

		if(!result){
			Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
		}

		this.activity.onImportFinished();

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
