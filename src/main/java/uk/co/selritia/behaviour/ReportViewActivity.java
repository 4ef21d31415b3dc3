/*
 * Displays an HTML behaviour report in a WebView and lets it be shared as a file or printed. On a
 * fresh start it reads the report code, pupil index and date range from the intent extras and
 * starts ReportGenerationTask. After recreation it reloads the HTML kept in the saved state
 * instead. The helpers build the pieces of the report: tables ranking every pupil by recent score,
 * per-day behaviour lists, top entries, and JavaScript arrays of behaviour counts set into a
 * MiniTemplator. Sharing writes preMadeHtml to external storage in onPrepareOptionsMenu. Printing
 * uses PrintManager from API 19, and below that a mobileprint intent or a plain viewer.
 */
package uk.co.selritia.behaviour;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import biz.source_code.miniTemplator.MiniTemplator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportViewActivity extends Activity {
	/**
	 * Index into the R.array.reports names, used to build the share file name.
	 */
	int reportCode=0;
	/**
	 * The full report HTML. It stays null until assigned, and while it is null no share file is
	 * written.
	 */
	String preMadeHtml;
	Pupil pupil;
	WebView reportView;
    Tracker tracker;

	/**
	 * Range read as longs from the intent extras on a fresh start.
	 */
	long startDate,endDate;
	private ShareActionProvider shareProvider;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        tracker=GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewreport);
		reportView= (WebView) findViewById(R.id.webviewReport);
		// On recreation the saved HTML is reused, with the saved report code and the pupil of the
		// saved name, which both feed the share file name.
		if(savedInstanceState!=null) {
			this.reportCode=savedInstanceState.getInt("reportCode");
			int pupilIndex=Widget.indexOfPupil(savedInstanceState.getString("pupilName"));
			if(pupilIndex!=-1) this.pupil=MainActivity.pupils.get(pupilIndex);
			
			// With the asset folder as base URL, relative script and style references in the HTML
			// resolve to files in assets.
			reportView.getSettings().setJavaScriptEnabled(true);
			reportView.setWebViewClient(new WebViewClient());
			reportView.setWebChromeClient(new WebChromeClient());
				
			this.preMadeHtml=savedInstanceState.getString("preMadeHTML");
			reportView.loadDataWithBaseURL("file:///android_asset/", this.preMadeHtml, "text/html", "UTF-8", null);
		} else {
			// Expects the currentReport, currentPupil, startDate and endDate extras. currentPupil
			// is an index into MainActivity.pupils.
			this.reportCode = this.getIntent().getExtras().getInt("currentReport");
			this.pupil = MainActivity.pupils.get(this.getIntent().getExtras().getInt("currentPupil"));
			this.startDate= this.getIntent().getExtras().getLong("startDate");
			this.endDate=this.getIntent().getExtras().getLong("endDate");

            new ReportGenerationTask(this).execute();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId()== android.R.id.home) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putString("preMadeHTML",this.preMadeHtml);
		outState.putInt("reportCode",this.reportCode);
		// When pupil is null no name is stored, so a recreated screen also has no pupil and its
		// share file name omits one.
		if(this.pupil!=null) outState.putString("pupilName",this.pupil.getName());
		super.onSaveInstanceState(outState);
	}
	/**
	 * Reuses each pupil's id field as the sum of scores of behaviours dated after now minus days.
	 * It then sorts the shared pupil list in place with AscendingRecordComparator. Each pupil gets
	 * a line with its total behaviour count, which covers all dates, followed by its first five
	 * entries.
	 */
	String buildBestWorstTable(int days) {
		String report="";
		Date startDate = new Date();
		// The L suffixes make the product a long. Thirty days is 2,592,000,000 ms, which is above
		// the int maximum.
		startDate.setTime(startDate.getTime()-(days*24L*60L*60L*1000L));
		
		for(Pupil pupil:MainActivity.pupils) {
			pupil.setId(0);
			for(Behaviour behaviour:pupil.getBehaviours()) {
				if(behaviour.getDate().after(startDate)) {
					pupil.setId(pupil.getId()+behaviour.getScore());
				}
			}
			
		}
		Collections.sort(MainActivity.pupils, new AscendingRecordComparator(this));
		for(Pupil pupil:MainActivity.pupils) {
			
			 report+= String.format(this.getString(R.string.reportBehaviourHTMLPupilLine,htmlText(pupil.getName()),pupil.getBehaviours().size()));
			 report+= this.buildTopEntriesHtml(pupil.getBehaviours())+"<br />";
		}
		
		// The sort above reordered the shared list in place, so MainActivity's sorted flag is
		// cleared.
		MainActivity.setPupilsSorted(false);
		return report;
	}
	
	/**
	 * Same as buildBestWorstTable but sorted descending.
	 */
	String buildBestWorstAllRecordsTable(int days) {
		String report="";
		Date startDate = new Date();
		startDate.setTime(startDate.getTime()-(days*24L*60L*60L*1000L));
		
		for(Pupil pupil:MainActivity.pupils) {
			pupil.setId(0);
			for(Behaviour behaviour:pupil.getBehaviours()) {
				if(behaviour.getDate().after(startDate)) {
					pupil.setId(pupil.getId()+behaviour.getScore());
				}
			}
			
		}
		Collections.sort(MainActivity.pupils, new DescendingRecordComparator(this));
		for(Pupil pupil:MainActivity.pupils) {
			
			 report+= String.format(this.getString(R.string.reportBehaviourHTMLPupilLine,htmlText(pupil.getName()),pupil.getBehaviours().size()));
			 report+= this.buildTopEntriesHtml(pupil.getBehaviours())+"<br />";
		}
		
		MainActivity.setPupilsSorted(false);
		return report;
	}
	/**
	 * Reads an asset line by line in the platform default charset and appends "\n" after each
	 * line. A file without a final newline gains one, and CRLF endings become LF.
	 */
	String readTextFromAssets(String path) throws IOException {
		InputStream is = getAssets().open(path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();
		
		while((line=reader.readLine())!=null) {
			sb.append(line).append("\n");
		}
		is.close();
		return sb.toString();
	}
	
	/**
	 * Emits one entry per behaviour in the given order. A day header is added whenever the
	 * formatted date differs from the last header, so entries need to be grouped by day to get one
	 * header per day. lastDay starts at epoch 0, so the first entry normally gets a header.
	 */
	String buildBehavioursTable(ArrayList<Behaviour> behaviours) {
		String html="";
		String posnegClass;

		Date lastDay=new Date(0);
		Format df = DateFormat.getDateFormat(this);
		Format tf = DateFormat.getTimeFormat(this);
		for(Behaviour behaviour:behaviours) {
			
			// Scores above 0 get the positive class, and 0 counts as negative.
			if(behaviour.getScore()>0) {
				posnegClass="positive";
			} else {
				posnegClass="negative";
			}
			//Add a day header if it has changed from the last
			if(!df.format(lastDay).equals(df.format(behaviour.getDate()))) {
				html+= String.format(this.getString(R.string.reportBehaviourHTMLDay, df.format(behaviour.getDate())));
				lastDay=behaviour.getDate();
			}
            // An entry with an image embeds it as a base64 data URI using the image template.
            if(behaviour.hasImage())
                html+=String.format(this.getString(R.string.reportBehaviourHTMLwithImage), posnegClass,tf.format(behaviour.getDate()), htmlText(behaviour.getName()),htmlText(behaviour.getComment()),this.generateImageBase64FromData(behaviour.getImageBytes()));
            else html+=String.format(this.getString(R.string.reportBehaviourHTML), posnegClass,tf.format(behaviour.getDate()), htmlText(behaviour.getName()),htmlText(behaviour.getComment()));

		}
		html+="</ul>";
		return html;
	}
	
	/**
	 * Takes at most the first five behaviours in list order. The date is passed as a Date object,
	 * so it prints with its default toString rather than the locale formats.
	 */
	private String buildTopEntriesHtml(ArrayList<Behaviour>behaviours) {
		String html="";
		Iterator<Behaviour> i = behaviours.iterator();
		String posnegClass;
		int count=0;
		while(i.hasNext() && count<5) {
			count++;
			final Behaviour behaviour = i.next();
			
			if(behaviour.getScore()>0) {
				posnegClass="positive";
			} else {
				posnegClass="negative";
			}
			
			html+=String.format(this.getString(R.string.reportBehaviourHTML), posnegClass, behaviour.getDate(), htmlText(behaviour.getName()),htmlText(behaviour.getComment()));
		}
		html+="</ul>";
		return html;
	}
	
	/**
	 * Counts occurrences per behaviour name, keeping first-seen order. Names A, B, A give key A
	 * with y "2" followed by key B with y "1". The counts are written as quoted strings, and the
	 * resulting var statement is set into the template variable named elementId.
	 */
	final void insertChartData(MiniTemplator graphBuilder,ArrayList<Behaviour> behaviours,String variableName,String elementId) {
		ArrayList<String> behaviourNames = new ArrayList<String>();
		ArrayList<Integer> timesOccurred = new ArrayList<Integer>();
		
		String jsData = "var "+variableName+" = [\n";
		for(Behaviour behaviour:behaviours) {
			// contains and indexOf each scan the name list, so the cost grows with names times
			// behaviours.
			if(!behaviourNames.contains(behaviour.getName())) {
				behaviourNames.add(behaviour.getName());
				timesOccurred.add(1);
			} else {
				int index = behaviourNames.indexOf(behaviour.getName());
				timesOccurred.set(index, timesOccurred.get(index)+1);
			}
		}
		
		
		if(behaviourNames.size()>0) {
			for(int i=0; i < behaviourNames.size(); i++) {
				jsData+= "{\n"+
						"key: \""+jsText(behaviourNames.get(i))+"\",\n"+
						"y: \""+timesOccurred.get(i)+"\"\n"+
						"},\n";
	
			}
	
			// Drops the last two characters, which are the comma and newline after the final
			// object.
			if(jsData.length()>1) {
				jsData=jsData.substring(0,jsData.length()-2);
			}
			jsData+="];\n";
			
		} else {
			// With no behaviours the variable is still declared, as an empty array.
			jsData="var "+variableName+" = [];\n";
		}
		
		graphBuilder.setVariable(elementId, jsData);
	}
	
	/**
	 * Score 0 or below counts as negative, the same split the HTML list classes use.
	 */
	final void insertNegativeChartData(MiniTemplator graphBuilder,ArrayList<Behaviour> behaviours) {
		ArrayList<Behaviour>negativeBehaviours = new ArrayList<Behaviour>();
		for(Behaviour behaviour:behaviours) {
			if(behaviour.getScore()<=0) {
				negativeBehaviours.add(behaviour);
			}
		}
		this.insertChartData(graphBuilder, negativeBehaviours, "negativeBehavioursData","negativeBehavioursData");

	}
	
	final void insertPositiveChartData(MiniTemplator graphBuilder,ArrayList<Behaviour> behaviours) {
		ArrayList<Behaviour>positiveBehaviours = new ArrayList<Behaviour>();
		for(Behaviour behaviour:behaviours) {
			if(behaviour.getScore()>0) {
				positiveBehaviours.add(behaviour);
			}
		}
		this.insertChartData(graphBuilder, positiveBehaviours, "positiveBehavioursData","positiveBehavioursData");
	}
	/**
	 * Hands the WebView's own print adapter to the system print service, with the app name as the
	 * job name. Requires API 19.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void printReport(WebView view) {
		PrintManager printManager=(PrintManager)getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
		String jobName=getString(R.string.app_name);
		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.report, menu);
		
		MenuItem printMenuItem = menu.findItem(R.id.print);
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		// Kept for onPrepareOptionsMenu, which attaches the share intent to it.
		this.shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
		// The Print item is hidden below SDK 19 when no activity handles the mobileprint PRINT
		// action.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT && !this.canHandleIntent(new Intent("com.sec.print.mobileprint.action.PRINT")))
			printMenuItem.setVisible(false);
		return true;
	}

	/**
	 * True when at least one activity accepts the intent with the default category.
	 */
	private boolean canHandleIntent(Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size()>0;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, once HTML exists. It rewrites <external storage>/<name>.html,
		// so the same report overwrites the earlier file. Failures are only logged and leave the
		// previous share intent in place.
		if(this.shareProvider!=null && this.preMadeHtml!=null) {	
			Log.d("Behaviour Tracker","Creating file");
			File file;
			String reportFileName;
			String[] reportNames = this.getResources().getStringArray(R.array.reports);
			// For pupil Sam and report name Weekly the file is <external storage>/Sam Weekly.html.
			// Without a pupil the name is just the report's.
			if(this.pupil!=null)
				reportFileName=Environment.getExternalStorageDirectory()+"/"+pupil.getName()+" "+reportNames[this.reportCode]+".html";
			else reportFileName=Environment.getExternalStorageDirectory()+"/"+reportNames[this.reportCode]+".html";
			
			file=new File(reportFileName);
			try {
				file.createNewFile();
				OutputStream outputStream = new FileOutputStream(file);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
				try {
					outputStreamWriter.append(this.preMadeHtml);
					outputStreamWriter.close();
				} finally {
					outputStream.close();
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
				// The stream points at the file just written, and read permission goes with the
				// share.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType("text/html");
				shareProvider.setShareIntent(shareIntent);
			} catch (Exception e) {
				Log.d("Behaviour Tracker","Cannot export report: "+e.toString());	
			}	
		}
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.print:
			// API 19 and above print through PrintManager. Older versions write the HTML to a
			// cache file named report and hand it to another app.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				this.printReport(reportView);
			else {
				File tempFile = new File(this.getCacheDir(),"report");
				try {
					OutputStream fos = new FileOutputStream(tempFile);
					try {
						fos.write(this.preMadeHtml.getBytes());
					} finally {
						fos.close();
					}
					// Readable by all, so another app can open a file in this app's cache
					// directory.
					tempFile.setReadable(true,false);
					Uri tempUri = (Uri.fromFile(tempFile));
					Intent samsungPrintIntent=new Intent("com.sec.print.mobileprint.action.PRINT");
					samsungPrintIntent.putExtra("com.sec.print.mobileprint.extra.CONTENT", tempUri);
					samsungPrintIntent.putExtra("com.sec.print.mobileprint.extra.CONTENT_TYPE", "WEBPAGE");
					samsungPrintIntent.putExtra("com.sec.print.mobileprint.extra.OPTION_TYPE", "DOCUMENT_PRINT");
					samsungPrintIntent.putExtra("com.sec.print.mobileprint.extra.JOB_NAME", "Behaviour Report");
					// Falls back to opening the file as text when nothing handles the mobileprint
					// action.
					if(this.canHandleIntent(samsungPrintIntent)) {
						startActivity(samsungPrintIntent);
					} else {
						
						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setDataAndType(tempUri,"text/*");
						startActivity(viewIntent);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Compresses to PNG, where the quality value 100 has no effect because PNG is lossless, and
     * returns a data URI.
     */
    String generateImageBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return "data:image/png;base64,"+Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
	/**
	 * Wraps bytes that are already encoded as a data URI declared as PNG, without re-encoding
	 * them.
	 */
	String generateImageBase64FromData(byte[] bytes) {
		return "data:image/png;base64,"+Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Escapes HTML special characters. Null passes through, and String.format then prints it as
	 * "null".
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	private static String jsText(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
   	/**
   	 * Reads the fullversion preference, which is false when unset.
   	 */
   	final boolean isFullVersion() {
  		return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("fullversion",false);
  	}

    @Override
    protected void onResume() {
        super.onResume();
        // Loads an ad into the adContainer view each time the activity resumes.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.adContainer));
    }

}
