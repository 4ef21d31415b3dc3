/*
 * Caches a pupil row's child views so PupilAdapter can reuse recycled rows without looking them up
 * again.
 */
package uk.co.selritia.behaviour;

import android.widget.ImageView;
import android.widget.TextView;

class PupilRowHolder
{
    TextView nameView;
    TextView totalView;
	TextView negativeView;
	TextView positiveView;
	TextView lastRecordView;
    ImageView imageView;
}
