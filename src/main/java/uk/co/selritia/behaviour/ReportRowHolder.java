package uk.co.selritia.behaviour;

import android.widget.TextView;

/**
 * Holding view for each row in the reports ListView.
 */
class ReportRowHolder
{
    /**
     * Looked up once per inflated row by ReportListAdapter and reused whenever that row is
     * recycled.
     */
    TextView nameView;
    TextView descriptionView;
}
