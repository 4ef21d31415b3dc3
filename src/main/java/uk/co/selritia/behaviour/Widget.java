/*
 * Drives a home-screen widget that shows one chosen pupil's name, photo and the number of
 * behaviours dated after today's midnight, and opens ViewPupilActivity for that pupil on a tap.
 * The pupil name for each widget id comes from SelectPupilActivity and is removed when the widget
 * is deleted. requestUpdate broadcasts an update carrying every widget id under a private extra
 * key, and onReceive routes it to onUpdate; other broadcasts get the standard provider handling.
 * The shared MainActivity.pupils list is loaded first when it is empty, unless the context is
 * MainActivity.
 */
package uk.co.selritia.behaviour;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Widget extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int ID : appWidgetIds) {
            updateWidget(context, appWidgetManager, ID);
        }

    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){

        if(MainActivity.pupils.size() == 0 && !context.getClass().getSimpleName().equals("MainActivity")){
            MainActivity.loadPupils(context);
        }

        String currentPupil = SelectPupilActivity.loadPupilName(context, appWidgetId);
        // -1 when no pupil has that name, for example after a rename or deletion; the widget is
        // then left unchanged.
        int pupil = indexOfPupil(currentPupil);
        // Midnight today. after() excludes an exact match, so a behaviour stamped 00:00:00.000
        // today is not counted, while one at 00:00:01 is.
        Calendar todayCal = new GregorianCalendar();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);

        if(pupil != -1){

            Pupil currentPupilObject = MainActivity.pupils.get(pupil);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

            widgetView.setTextViewText(R.id.widget_name, currentPupil);
            // getImage returns null for a pupil without an image, and that null is passed on as
            // is.
            widgetView.setImageViewBitmap(R.id.widget_picture, currentPupilObject.getImage());

            // Calculate how many behaviours this student got today
            int behaviourCount = 0;
            for(Behaviour b : currentPupilObject.getBehaviours()){
                if(b.getDate().after(todayCal.getTime())){
                    behaviourCount++;
                }
            }

            widgetView.setTextViewText(R.id.widget_behaviourcount, String.format(context.getString(R.string.widget_behaviourcount), behaviourCount));

            // enclosing app intent
            Intent intent = new Intent(context, ViewPupilActivity.class);
            intent.putExtra("fromWidget",true);
            intent.putExtra("pupilName",MainActivity.pupils.get(pupil).getName());
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT puts this pupil's name in it when the widget is given another pupil.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // All four views share one intent, so a tap anywhere on the widget opens the pupil.
            widgetView.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            widgetView.setOnClickPendingIntent(R.id.widget_name, pendingIntent);
            widgetView.setOnClickPendingIntent(R.id.widget_behaviourcount, pendingIntent);
            widgetView.setOnClickPendingIntent(R.id.widget_picture, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Removes each deleted widget's saved name, so no entries are left for ids that no
            // longer exist.
            SelectPupilActivity.deletePupilName(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Make sure the pupils are loaded!
        if (MainActivity.pupils.size() == 0 && !context.getClass().getSimpleName().equals("MainActivity")) {
            MainActivity.loadPupils(context);
        }

        // Only broadcasts built by requestUpdate carry this key. A standard update broadcast
        // carries the framework's own ids extra and goes to super, which passes it to onUpdate.
        if(intent.hasExtra(MY_WIDGET_IDS_KEY)){
            int [] ids = intent.getExtras().getIntArray(MY_WIDGET_IDS_KEY);

            this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        }else{
            super.onReceive(context, intent);
        }
    }

    private static final String MY_WIDGET_IDS_KEY = "behaviourtracker.widgetidssmall";
    public static void requestUpdate(Context context){
        // Make sure the pupils are loaded!
        if (MainActivity.pupils.size() == 0 && !context.getClass().getSimpleName().equals("MainActivity")) {
            MainActivity.loadPupils(context);
        }


        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of this provider, so one broadcast refreshes
        // them all.
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(MY_WIDGET_IDS_KEY, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first exact, case-sensitive name match, so two pupils with the same name both
     * map to the earlier one; returns -1 when none matches. count rises before the test, so the
     * first pupil yields 0.
     */
    public  static  int indexOfPupil(String name){
        int count = -1;
        for(Pupil pupil : MainActivity.pupils){
            count++;

            if(pupil.getName().equals(name)) {
                return count;
            }
        }

        return -1;
    }
}
