/*
 * Supplies one row per behaviour of the list it was given. It inflates the row layout only when
 * there is no view to reuse, then fills in the name, the date and time, and the comment. The
 * adapter and its caller share the same ArrayList, so callers change that list and then call
 * notifyDataSetChanged, as the delete and clear listeners do.
 */
package uk.co.selritia.behaviour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Rows of a pupil's behaviour entries: name, date and time, comment; positive entries in green,
 * the rest in red.
 */
public class BehaviourListAdapter extends ArrayAdapter<Behaviour> {
	private ArrayList<Behaviour> behaviours;
	LayoutInflater inflater;
	Context context;
	int layoutResId;

	public BehaviourListAdapter(Context context, int layoutResourceId, ArrayList<Behaviour> behaviours) {
		super(context, layoutResourceId, behaviours);
		this.behaviours = behaviours;
		this.context = context;
		this.layoutResId = layoutResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A reused row keeps its old texts and colour until the lines below overwrite them, so
			// every field must be set on each call.
			view = inflater.inflate(layoutResId, null);
		}
		Behaviour behaviour = behaviours.get(position);
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);

		TextView nameView = (TextView) view.findViewById(R.id.row_behaviour_name);
		nameView.setText(behaviour.getName());
		// A score of 0 counts as negative here, because only scores above zero get the positive
		// colour.
		nameView.setTextColor(context.getResources().getColor(behaviour.getScore() > 0 ? R.color.positive : R.color.negative));
		((TextView) view.findViewById(R.id.row_behaviour_date)).setText(df.format(behaviour.getDate()) + " " + tf.format(behaviour.getDate()));
		((TextView) view.findViewById(R.id.row_behaviour_comment)).setText(behaviour.getComment());
		return view;
	}
}
