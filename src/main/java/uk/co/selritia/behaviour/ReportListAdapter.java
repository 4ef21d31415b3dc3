/*
 * Shows each ReportItem as a list row with its name and description, reusing row views through a
 * ReportRowHolder kept in each row's tag.
 */
package uk.co.selritia.behaviour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportListAdapter extends ArrayAdapter<ReportItem> { 
    
    /**
     * This is the same list handed to the superclass, so positions given to getView index the list
     * the adapter counts.
     */
    private ArrayList<ReportItem> items;
    LayoutInflater inflater;
    Context context;
    int layoutId;
    
    public ReportListAdapter(Context context, int layoutId, ArrayList<ReportItem> items) {
        super(context, layoutId, items);
        this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	View row = convertView;
    	ReportRowHolder holder = null;
    	
    	// A new row is inflated and its two TextViews are looked up once; recycled rows take the
    	// holder from their tag and skip findViewById.
    	if (row == null)
        {
            row = inflater.inflate(layoutId, null);
            
            holder = new ReportRowHolder();
            holder.nameView = (TextView)row.findViewById(R.id.row_report_Name);
            holder.descriptionView = (TextView)row.findViewById(R.id.row_report_description);
            row.setTag(holder);
        }
        else
        {
            holder = (ReportRowHolder) row.getTag();
        }
    	
    	// Both texts are set on every call, so a recycled row never keeps the previous item's name
    	// or description.
    	holder.nameView.setText(items.get(position).getName());
    	holder.descriptionView.setText(items.get(position).getDescription());
    	
        return row;
    }
}
