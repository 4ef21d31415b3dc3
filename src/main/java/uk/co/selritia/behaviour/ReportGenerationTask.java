/*
 * Builds a behaviour report off the UI thread and shows it in the activity's WebView. onPreExecute
 * shows a non-cancelable spinner, sets the title from the reports array and sends an analytics
 * event. doInBackground reads the template and the style and script assets, fills a MiniTemplator
 * according to activity.reportCode, and writes the generated HTML to activity.preMadeHtml.
 * onPostExecute loads that HTML with JavaScript enabled. The activity is shared state: reportCode,
 * pupil, startDate and endDate are read from it, and preMadeHtml is written in the background and
 * read back on the UI thread.
 */
package uk.co.selritia.behaviour;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebChromeClient;

import biz.source_code.miniTemplator.MiniTemplator;

import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.io.StringReader;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

/**
 * AsyncTask responsible for generating a report, running the template through the relevant functions in ReportViewActivity, and displaying the report in the WebView when complete.
 */
class ReportGenerationTask extends AsyncTask<Void, Integer, Boolean>
{
	/**
	 * Supplies the inputs (reportCode, pupil, dates) and receives the output in preMadeHtml.
	 */
	final ReportViewActivity activity;
    /**
     * Shown in onPreExecute and dismissed by ReportWebViewClient.onPageFinished, which reaches it
     * through this field, so it stays up until the page has loaded rather than until generation
     * ends.
     */
    ProgressDialog progressDialog;
    
    /**
     * Creates an instance of the ReportGenerationTask, creating the ProgressDialog.
     * @param reportActivity	The activity that shows the report.
     */
    ReportGenerationTask(ReportViewActivity reportActivity)
    {
		super();
		activity = reportActivity;
		
		// The dialog is created here with the activity as its context, but it is only configured
		// and shown in onPreExecute.
		progressDialog = new ProgressDialog(activity);
    }

    /**
     * Creates the report HTML, ready to be displayed.
     * Report codes: 0=week, 1=fortnight, 2=month, 3=quarter, 4=date range, 5=all records, 6-11=best & worst.
     * @param params	Unused.
     * @return			false if interrupted or an asset could not be read, true otherwise.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
    	try
    	{
    		// A half-second pause comes before any work; an interrupt during it cancels the task
    		// and returns false before any asset is read.
    		Thread.sleep(500);
    	}
    	catch (InterruptedException e)
    	{
    		this.cancel(true);
    		return false;
    	}
        
        String html = null;
        
        // These format strings are fetched once and filled later with String.format: the pupil's
        // name, the generation time, and two dates for the range name.
        final String reportStudentName = activity.getString(R.string.reportStudentName);
		final String reportDateRange = activity.getString(R.string.reportDateRange);
		final String reportGenTime = activity.getString(R.string.reportGenTime);
        
		String reportTemplate = null;
		
		// Picks the template asset: codes 0 to 5 share the individual template and 6 to 11 the
		// best & worst template, while any other code leaves reportTemplate null.
		switch (activity.reportCode)
		{
			case 0:
				reportTemplate = "template_ind_report.html";
				break;
			case 1:
				reportTemplate = "template_ind_report.html";
				break;
			case 2:
				reportTemplate = "template_ind_report.html";
				break;
			case 3:
				reportTemplate = "template_ind_report.html";
				break;
			case 4:
				reportTemplate = "template_ind_report.html";
				break;
			case 5:
				reportTemplate = "template_ind_report.html";
				break;
			case 6:
				reportTemplate = "template_bestworst_report.html";
				break;
			case 7:
				reportTemplate = "template_bestworst_report.html";
				break;
			case 8:
				reportTemplate = "template_bestworst_report.html";
				break;
			case 9:
				reportTemplate = "template_bestworst_report.html";
				break;
			case 10:
				reportTemplate = "template_bestworst_report.html";
				break;
			case 11:
				reportTemplate = "template_bestworst_report.html";
				break;
		}
		
		String css;
		String css1pane;
		String d3;
		String nvd3;
				
		// Get the report template
        try
        {
        	// preMadeHtml first holds the raw template text; the parser reads it from there, and
        	// it is overwritten with the generated page at the end.
        	html = activity.readTextFromAssets(reportTemplate);
        	activity.preMadeHtml = html;

			// Both stylesheets and both chart libraries are read in full as text so they can be
			// inlined into the page through template variables.
			css = activity.readTextFromAssets("main.css");
			css1pane = activity.readTextFromAssets("main-1pane.css");
			d3 = activity.readTextFromAssets("d3.v2.min.js");
			nvd3 = activity.readTextFromAssets("nv.d3.min.js");
        }
        catch (IOException ioe)
        {
        	// A failed read of any asset ends the task with false; if only a later asset failed,
        	// preMadeHtml already holds the raw template.
        	Log.e("Behaviour", "IOException:"+ioe.toString());
        	return false;
        }
        
        MiniTemplator report = null;
        try
        {
        	// The template is parsed from a StringReader over preMadeHtml, so that text must be
        	// valid MiniTemplator syntax.
        	report = new MiniTemplator.Builder().build(new StringReader(activity.preMadeHtml));
        }
        catch (MiniTemplator.TemplateSyntaxException fe)
        {
        	fe.printStackTrace();
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        }
        	
        // This single instant supplies the generation timestamp and the cut-offs for codes 0 to 3,
        // so each relative window ends at the same moment.
        Date currentDate = new Date();
        // The user's locale long date format is used for every date printed in the report.
        Format df = DateFormat.getLongDateFormat(activity);
        // Collects the records that pass the chosen case's filter; if none match, it is passed
        // empty to the table and chart builders.
        ArrayList<Behaviour> behaviours = new ArrayList<Behaviour>();
        // Display names indexed by reportCode; codes 0 to 3 and 6 to 11 use their entry as the
        // report name, so the code must be a valid index into this array.
        String[] reports = activity.getResources().getStringArray(R.array.reports);
        	
        // Insert any static values we can
		if (report.variableExists("css"))
			report.setVariable("css", css);
        	
		// Each asset slot is guarded by variableExists, so a template lacking that slot simply
		// skips it.
		if (report.variableExists("css1pane"))
			report.setVariable("css1pane", css1pane);
			
		if (report.variableExists("script.1"))
			report.setVariable("script.1", d3);
			
		if (report.variableExists("script.2"))
			report.setVariable("script.2", nvd3);
			
		// The watermark slot is filled in both branches: a demo div when isFullVersion() is false,
		// an empty string otherwise.
		if (activity.isFullVersion() == false)
			report.setVariable("reportDemoWatermark", "<div class=\"watermark\">DEMO VERSION</div>");
		else
			report.setVariable("reportDemoWatermark","");
        	
        // Codes 0 to 5 set the name, photo, section labels, behaviours table and three chart data
        // sets for the records in a window. Codes 6 to 11 set only the report name, timestamp and
        // a table the activity builds from a day count of 7, 30 or 90.
        switch (activity.reportCode)
        {
            case 0:	// Last week
            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            // Cases 0 and 1 encode the stored image bytes directly, while cases 2 to 5 encode
	            // the Bitmap from getImage(). Without an image, the bundled default avatar is
	            // decoded and encoded instead.
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64FromData(activity.pupil.getImageBytes()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

            	// Behaviours table for all records
	            Date lastWeek = new Date(currentDate.getTime() - 604800000);	//  Last week - 604,800,000 ms in a week (1000*60*60*24*7=604800000)
                // The test is strictly after, so a record dated exactly 604,800,000 ms before
                // currentDate is left out.
                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	if (b.getDate().after(lastWeek))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                // The same filtered list feeds the table and the all, positive and negative chart
                // data; insertChartData gets "allBehavioursData" as both of its string arguments.
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 1:	// Last fortnight
            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64FromData(activity.pupil.getImageBytes()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

            	// Behaviours table for all records
	            Date lastFortnight = new Date(currentDate.getTime() - 1209600000);	//  Last fortnight - 1,209,600,000 ms in a fortnight (1000*60*60*24*7*2=1209600000)
                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	if (b.getDate().after(lastFortnight))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 2:	// Last month
            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64(activity.pupil.getImage()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

            	// Behaviours table for all records
	            Date lastMonth = new Date(currentDate.getTime() - 2592000000l);	// Last 30 days - 2,592,000,000 ms in a month (1000*60*60*24*30=2592000000)
                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	if (b.getDate().after(lastMonth))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 3:	// Last quarter
            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64(activity.pupil.getImage()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

            	// Behaviours table for all records
	            Date lastQuarter = new Date(currentDate.getTime() - 7776000000l);	// Last 90 days - 7,776,000,000 ms in a quarter (1000*60*60*24*30*3=7776000000)
                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	if (b.getDate().after(lastQuarter))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 4:	// All between two dates
            	// from comes from activity.endDate and to from activity.startDate, both
            	// millisecond timestamps; the report name prints to first and from second.
            	Date from = new Date(activity.endDate);
            	Date to = new Date(activity.startDate);

            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", String.format(reportDateRange, df.format(to), df.format(from)));
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64(activity.pupil.getImage()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	// Keeps a record dated exactly at to, or strictly between to and from; one
                	// dated exactly at from is excluded. With startDate 1,000 and endDate 5,000,
                	// records at 1,000 and 3,000 are kept and one at 5,000 is not. If to is not
                	// before from, only records exactly at to pass.
                	if (b.getDate().equals(to) || (b.getDate().before(from) && b.getDate().after(to)))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 5:	// All time
            	// The range ends now and starts at the date of the last element of the pupil's
            	// behaviour list. If the list is empty it starts at the epoch (0 ms), which is
            	// also what the printed range shows.
            	from = new Date();
            	if (activity.pupil.getBehaviours().size() > 0)
            	{
	            	to = activity.pupil.getBehaviours().get(activity.pupil.getBehaviours().size()-1).getDate();
            	}
            	else
            	{
            		to = new Date(0);
            	}

            	report.setVariable("pupilName", String.format(reportStudentName, activity.pupil.getName()));
            	report.setVariable("reportName", String.format(reportDateRange, df.format(to), df.format(from)));
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
            		
	            if (activity.pupil.getImage() != null)
	            	report.setVariable("imgbase64", activity.generateImageBase64(activity.pupil.getImage()));
	            else
	            {
	            	Bitmap defaultImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pupil_default_avatar);
	            	report.setVariable("imgbase64", activity.generateImageBase64(defaultImage));
	            }
	            	
            	report.setVariable("allBehavioursString", activity.getString(R.string.reportAllBehaviours));
            	report.setVariable("positiveBehavioursString", activity.getString(R.string.reportPositiveBehaviours));
            	report.setVariable("negativeBehavioursString", activity.getString(R.string.reportNegativeBehaviours));

                for (Behaviour b : activity.pupil.getBehaviours())
                {
                	// This is the same test as case 4, so only records at or after the last list
                	// element's date and before now are added; an empty list adds nothing.
                	if (b.getDate().equals(to) || (b.getDate().before(from) && b.getDate().after(to)))
                	{
                		behaviours.add(b);
                	}
                }
                	
                report.setVariable("behaviours", activity.buildBehavioursTable(behaviours));
                activity.insertChartData(report, behaviours, "allBehavioursData", "allBehavioursData");
                activity.insertPositiveChartData(report, behaviours);
                activity.insertNegativeChartData(report, behaviours);
                	
            	break;
            case 6:	// Best & worst for the last 7 days
            	// Best & worst cases set no pupil name or image; the activity builds the whole
            	// table from the day count alone.
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                report.setVariable("behaviours", activity.buildBestWorstTable(7));
                break;	
            case 7:	// Best & worst for the last 30 days
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                report.setVariable("behaviours", activity.buildBestWorstTable(30));
                break;	
            case 8:	// Best & worst for the last 90 days
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                report.setVariable("behaviours", activity.buildBestWorstTable(90));
                break;	
            case 9:	// Best & worst for all records over the last 7 days
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                // Codes 9 to 11 call buildBestWorstAllRecordsTable with the same 7, 30 and 90 day
                // counts that codes 6 to 8 pass to buildBestWorstTable.
                report.setVariable("behaviours", activity.buildBestWorstAllRecordsTable(7));
                break;	
            case 10:	// Best & worst for all records over the last 30 days
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                report.setVariable("behaviours", activity.buildBestWorstAllRecordsTable(30));
                break;	
            case 11:	// Best & worst for all records over the last 90 days
            	report.setVariable("reportName", reports[activity.reportCode]);
            	report.setVariable("reportGenTime", String.format(reportGenTime, df.format(currentDate)));
                report.setVariable("behaviours", activity.buildBestWorstAllRecordsTable(90));
                break;		
        	default:
        		// For a code outside 0 to 11, this message replaces preMadeHtml and true is
        		// returned early, so onPostExecute displays the message instead of a generated
        		// report.
        		activity.preMadeHtml = "It seems I can't make that report yet. Sorry.<br /><br /><b>Error details:</b> Report code "
        				+ activity.reportCode
        				+ " passed over to generateReportBackground.DoInBackground(), and I have no idea what to do with that value!";
        		return true;
        }
        	
        // preMadeHtml receives the result only here, after the chosen case has run.
        activity.preMadeHtml = report.generateOutput();
        
        return true;
    }
    
    /**
     * Called as soon as the calculation of the report is finished and load the finished report into the WebView.
     * @param result Whether the report was generated.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
	protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread and loads whatever preMadeHtml holds at this point.
        super.onPostExecute(result);
        
        // JavaScript is needed for the inlined d3 and nvd3 scripts and for the drawCharts() call
        // made once loading finishes.
        activity.reportView.getSettings().setJavaScriptEnabled(true);
        
        // The client receives this task so that, on page finish, it can refresh the options menu,
        // dismiss progressDialog and call drawCharts().
        activity.reportView.setWebViewClient(new ReportWebViewClient(this));
        activity.reportView.setWebChromeClient(new WebChromeClient());
        
        activity.reportView.loadDataWithBaseURL("file:///android_asset/", activity.preMadeHtml, "text/html", "UTF-8", null);
    }

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// The first value sets the spinner's progress; if the dialog is no longer showing, the
		// task cancels itself.
		progressDialog.setProgress(values[0]);
		
		if (!progressDialog.isShowing())
		{
			this.cancel(true);
		}
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(activity.getString(R.string.reportWorkingTitle));
		progressDialog.setMessage(activity.getString(R.string.reportWorkingText));
		// The back key cannot close the dialog; it stays until ReportWebViewClient dismisses it
		// after the page loads.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		// Set the actionbar title to the name of the report (taken from the reports string-array)
		String reportName = activity.getResources().getStringArray(R.array.reports)[activity.reportCode];
		// This runs on the UI thread before doInBackground, so reportCode must already be a valid
		// index into the reports array here.
		activity.setTitle(reportName);
		
		// Each run sends one event with category "reports", action "report_viewed" and the report
		// name as its label.
		activity.tracker.send(new HitBuilders.EventBuilder().setCategory("reports").setAction("report_viewed").setLabel(reportName).build());
	}
}
