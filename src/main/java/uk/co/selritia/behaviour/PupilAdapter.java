/*
 * Binds each Pupil to a list row, reusing rows through a PupilRowHolder kept in the view's tag, so
 * child lookups run only when a row is first inflated. Every row shows the name, a total when
 * behaviours exist, and the photo or a default avatar. Only the row_pupil layout also shows
 * positive and negative counts and the date of the list's first behaviour. The list given to the
 * constructor is also handed to the ArrayAdapter superclass, so edits to it appear after
 * notifyDataSetChanged.
 */
package uk.co.selritia.behaviour;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * An ArrayAdapter for the MainActivity's ListView
 */
public class PupilAdapter extends ArrayAdapter<Pupil> {
	private ArrayList<Pupil> pupils;
	LayoutInflater inflater;
	Context context;
	int layoutResId;
	
	
	public PupilAdapter(Context context, int layoutResourceId, ArrayList<Pupil> pupils){
		super(context, layoutResourceId, pupils);
		this.pupils = pupils;
		this.context = context;
		this.layoutResId = layoutResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		PupilRowHolder holder;
		
		// A recycled row already carries its holder in the tag; only a new row is inflated and has
		// its child views looked up.
		if (view == null) {                          
			  view=inflater.inflate(layoutResId, null);    
			  holder = new PupilRowHolder();        
		      holder.nameView = (TextView) view.findViewById(R.id.row_pupil_name);  
		      holder.totalView = (TextView) view.findViewById(R.id.row_pupil_behaviours_total);  
		      holder.negativeView = (TextView) view.findViewById(R.id.row_pupil_behaviours_negative);  
		      holder.positiveView = (TextView) view.findViewById(R.id.row_pupil_behaviours_positive);  
		      holder.lastRecordView = (TextView) view.findViewById(R.id.row_pupil_behaviours_lastrecord);  
		      holder.imageView = (ImageView) view.findViewById(R.id.row_pupil_image);  
			  view.setTag(holder);                     
		}else {
		      holder =  (PupilRowHolder) view.getTag();
		}
		
	    holder.nameView.setText(pupils.get(position).getName());

        if(pupils.get(position).getBehaviours().size() > 0){
            // Generate an extra piece of data - this is the total behaviours for that student
            holder.totalView.setVisibility(View.VISIBLE);
            // The resource string takes the count as its format argument, for example 3 behaviours
            // fill its placeholder with 3.
            holder.totalView.setText(String.format(context.getString(R.string.pupilBehavioursRecordedShort),pupils.get(position).getBehaviours().size()));
        }else{
            holder.totalView.setVisibility(View.GONE);
        }

		
		// Only the row_pupil layout fills the positive, negative and last-record views; with any
		// other layout those holder fields are not touched here.
		if(layoutResId == R.layout.row_pupil){
			if(pupils.get(position).getBehaviours().size() > 0){
				// Generate some simple stats to fill the interface with
				int scoreNegative = 0;
				int scorePositive = 0;

				for (int i = 0; pupils.get(position).getBehaviours().size() > i; i++) {
					int behaviourScore = pupils.get(position).getBehaviours().get(i).getScore();
					// Only a score of exactly 1 counts as positive; every other value counts as
					// negative. For example, scores 1, 0 and -1 give 1 positive and 2 negative.
					if (behaviourScore == 1) {
						scorePositive = scorePositive + 1;
					} else {
						scoreNegative = scoreNegative + 1;
					}

				}
				
				holder.negativeView.setText(String.format(context.getString(R.string.pupilBehavioursRecordedNegative),scoreNegative));
				holder.positiveView.setText(String.format(context.getString(R.string.pupilBehavioursRecordedPositive),scorePositive));
				
				DateFormat formatter = android.text.format.DateFormat.getDateFormat(context);
				
				// Shows the date of entry 0, so the order of the pupil's behaviour list decides
				// which record appears as the last one.
				holder.lastRecordView.setText(String.format(context.getString(R.string.pupilBehavioursRecordedLastShort),formatter.format(pupils.get(position).getBehaviours().get(0).getDate())));
				
				holder.totalView.setVisibility(View.VISIBLE);
				holder.positiveView.setVisibility(View.VISIBLE);
				holder.negativeView.setVisibility(View.VISIBLE);
				holder.lastRecordView.setVisibility(View.VISIBLE);
			}else{
				holder.totalView.setVisibility(View.GONE);
				holder.positiveView.setVisibility(View.GONE);
				holder.negativeView.setVisibility(View.GONE);
				holder.lastRecordView.setVisibility(View.GONE);
			}
		}

		// Each row decodes the stored image bytes again whenever it is bound.
		if (pupils.get(position).hasImage()) {
			holder.imageView.setImageBitmap(pupils.get(position).getImage());
		} else {
        	holder.imageView.setImageResource(R.drawable.pupil_default_avatar);
        }

        // The position makes each row's transition name distinct, for example pupils:image:2 for
        // the third row.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
			holder.imageView.setTransitionName("pupils:image:" + position);
		}
		
		return view;
	}
}
