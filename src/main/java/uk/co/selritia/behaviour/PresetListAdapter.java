/*
 * Supplies one row per preset from the list it shares with its caller, reusing a row when it is
 * given one. A null entry is drawn as the separator text in its own colour; every other entry
 * shows its name, coloured by its score.
 */
package uk.co.selritia.behaviour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the behaviour presets. The null entry is the separator row between the negative and the
 * positive presets.
 */
public class PresetListAdapter extends ArrayAdapter<BehaviourPreset> {
	private ArrayList<BehaviourPreset> presets;
	LayoutInflater inflater;
	Context context;
	int layoutResId;

	public PresetListAdapter(Context context, int layoutResourceId, ArrayList<BehaviourPreset> presets) {
		super(context, layoutResourceId, presets);
		this.presets = presets;
		this.context = context;
		this.layoutResId = layoutResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A reused row may have shown the separator before, so both the text and the colour
			// are set on every call.
			view = inflater.inflate(layoutResId, null);
		}
		TextView nameView = (TextView) view.findViewById(R.id.row_behaviour_name);
		BehaviourPreset preset = presets.get(position);
		if (preset == null) {
			nameView.setText(R.string.presets_separator);
			nameView.setTextColor(context.getResources().getColor(R.color.separator));
		} else {
			nameView.setText(preset.getName());
			// Scores of 1 or more count as positive: +1 gets the positive colour, while -1 and 0
			// get the negative one.
			nameView.setTextColor(context.getResources().getColor(preset.getScore() >= 1 ? R.color.positive : R.color.negative));
		}
		return view;
	}
}
