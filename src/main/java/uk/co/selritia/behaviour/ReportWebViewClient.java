package uk.co.selritia.behaviour;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Finishes a report once its page has loaded.
 */
class ReportWebViewClient extends WebViewClient
{
	final ReportGenerationTask task;
	
	ReportWebViewClient(ReportGenerationTask pageTask)
	{
		super();
		task = pageTask;
	}
	
	// This method will be triggered when the Page Load Completes 
    @Override
    public void onPageFinished(WebView view, String url) 
    {
        super.onPageFinished(view, url);

        task.activity.invalidateOptionsMenu();
        // Collect garbage before d3/nvd3 build the charts
        System.gc();
        
        task.progressDialog.dismiss();

        // Runs only after the page has finished loading, so drawCharts() is already defined.
        view.loadUrl("javascript: drawCharts()");
    }
}
