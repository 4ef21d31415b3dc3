/*
 * Shows a form that creates a pupil or edits one in the shared MainActivity.pupils list. In edit
 * mode the name, notes and picture fields are filled from the list entry chosen by the "editPupil"
 * extra. A picture comes from a dialog offering camera or gallery. Its result arrives in
 * onActivityResult, is scaled so its longer side is 600 pixels, and is kept in pupilImage with
 * pictureChanged set. The okay item checks the name, writes the fields into the pupil, appends it
 * if new, saves all data and requests a widget update before closing. Cancel closes without
 * touching the list.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivityEditPupil extends Activity {
	boolean modified =false;
	/**
	 * -1 means a new pupil is being added; otherwise this is the index in MainActivity.pupils
	 * being edited, and that also turns off the duplicate-name check on save.
	 */
	int pupilIndex = -1;
	Pupil pupil = new Pupil();
	/**
	 * The picture shown in the form, where null means no picture. It is copied into the pupil on
	 * save only when pictureChanged is true, so an edit that never touches the picture keeps the
	 * stored image.
	 */
	Bitmap pupilImage = null;

	boolean pictureChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pupil);

		// With no extras the screen adds a pupil. With extras but a negative editPupil value the
		// fields stay blank and pupilIndex stays -1, which the save path also treats as adding.
		if (this.getIntent().getExtras()!=null) {

			Crashlytics.log("ActivityEditPupil: onCreate");
			if(this.getIntent().getExtras().getInt("editPupil")>=0) {
				//A pupil number exists - edit it
				this.pupil=new Pupil();
				this.pupilIndex = this.getIntent().getExtras()
						.getInt("editPupil");
				// The list's own pupil object is taken, so the setters called on save change the
				// entry in place and it never has to be put back into the list.
				this.pupil = MainActivity.pupils.get(pupilIndex);
				((EditText) findViewById(R.id.pupilName)).setText(pupil
						.getName());
				((EditText) findViewById(R.id.pupilNotes)).setText(pupil
						.getNotes());
				this.pupilImage=pupil.getImage();
				// The remove button is shown only when there is an image to remove.
				if(this.pupilImage!=null) {
					((Button) findViewById(R.id.removePicture)).setVisibility(View.VISIBLE);
					((ImageButton) findViewById(R.id.imagePupil)).setImageBitmap(pupilImage);
				} else {
					((Button)findViewById(R.id.removePicture)).setVisibility(View.GONE);
				}
			}
		} else {
			//No pupil index exists - adding a new pupil.
			this.setTitle(getString(R.string.addPupil));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editpupil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean okay;//Whether or not this pupil can be saved

		switch(item.getItemId()){
		case R.id.okay:
			Crashlytics.log("ActivityEditPupil: okay");
			EditText nameEditText = (EditText) this.findViewById(R.id.pupilName);
			String name = nameEditText.getText().toString();
			EditText notesEditText = (EditText) this.findViewById(R.id.pupilNotes);

			okay=true;
			if(name.isEmpty()) {//Nothing entered for name
				Toast.makeText(this, R.string.editpupil_error_nameEmpty, Toast.LENGTH_LONG).show();
				okay=false;
			}
			// Only new pupils are checked. The comparison is exact and case-sensitive, so "Sam" is
			// not a duplicate of "sam".
			if(this.pupilIndex==-1) {//We're adding a pupil, not editing one
				for(Pupil lPupil:MainActivity.pupils) {//See if a pupil by this name already exists
					if(lPupil.getName().equals(name)) {
						Toast.makeText(this, R.string.editpupil_error_nameExists, Toast.LENGTH_LONG).show();
						okay=false;//Don't save it
						break;
					}
				}
			}

			if(okay) {//Save the pupil and finish
				// The pupil is changed only once the checks pass, so a rejected edit leaves the
				// list's own pupil as it was.
				this.pupil.setName(name);
				this.pupil.setNotes(notesEditText.getText().toString());
				if(pictureChanged) {
					this.pupil.setImage(this.pupilImage);
				}
				// A new pupil is appended at the end of the shared list.
				if(pupilIndex==-1) {//new pupil
					MainActivity.pupils.add(this.pupil);
				}
				// Writes the whole shared list, then asks the widget to refresh from it.
				MainActivity.saveData(this);
                Widget.requestUpdate(this);

                // finishAfterTransition needs API 20 (KITKAT_WATCH), so older devices use plain
                // finish.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
                    finishAfterTransition();
                else
                    finish();
			}

			break;
		case R.id.cancel:
			Crashlytics.log("ActivityEditPupil: cancel");
			Toast.makeText(this,getText(R.string.notSaved),Toast.LENGTH_SHORT).show();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
			    finishAfterTransition();
            else
                finish();
			break;
		}

		return false;

	}

    /**
     * Click handler for the picture. Camera is the positive button and gallery the negative one,
     * and each listener receives this activity.
     */
    public void takePicture(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pupilChooseImageSource)
                .setPositiveButton(R.string.pupilChoiceCamera, new CapturePupilImageListener(this))
                .setNegativeButton(R.string.pupilChoiceGallery, new PickPupilImageListener(this))
                .create()
                .show();
    }

    /**
     * Clears only the form's copy. Setting pictureChanged makes the next save store null in the
     * pupil, which removes its image.
     */
    public void removePicture(View v) {
        pupilImage=null;
        ((ImageView) findViewById(R.id.imagePupil)).setImageResource(R.drawable.camera);
        ((Button)findViewById(R.id.removePicture)).setVisibility(View.GONE);
        pictureChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ImageButton imageView = (ImageButton) findViewById(R.id.imagePupil);
        // A cancelled or failed pick changes nothing, not even pictureChanged.
        if(resultCode == Activity.RESULT_OK)
        {
            pictureChanged=true;
            switch(requestCode)
            {
                // Request code 1 reads the JPEG at pupil_picture.jpg in external storage, scales
                // it, shows it, then deletes the file.
                case 1: // Picture taken with the camera
                    String imagePath = Environment.getExternalStorageDirectory()
                            + "/pupil_picture.jpg";
                    File imageFile = new File(imagePath);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    this.pupilImage=scaleBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath(),options));
                    imageView.setImageBitmap(pupilImage);

                    imageFile.delete();
                    ((Button)findViewById(R.id.removePicture)).setVisibility(View.VISIBLE);
                   break;
                case 2: // Picture picked from the gallery
                    // Request code 2 loads the returned content URI. Each failure, including a
                    // null URI, shows a message and leaves the previous picture in place.
                    Uri sourceUri = data.getData();
                    try {
                        this.pupilImage = scaleBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), sourceUri));
                        imageView.setImageBitmap(pupilImage);
                        ((Button) findViewById(R.id.removePicture)).setVisibility(View.VISIBLE);
                    } catch(FileNotFoundException fnfe)
                    {
                        Toast.makeText(this,R.string.pupilErrorCannotDownloadPictureNotFound,Toast.LENGTH_LONG).show();
                    } catch(IOException ine)
                    {
                        Toast.makeText(this,R.string.pupilErrorCannotDownloadPictureIOError,Toast.LENGTH_LONG).show();
                    } catch(NullPointerException e)
                    {
                        Toast.makeText(this,R.string.pupilErrorCannotDownloadPictureIOError,Toast.LENGTH_LONG).show();
                    }
                    break;

            }
        }
    }

    /**
     * Scales so the longer side becomes 600 pixels, keeping the aspect ratio and enlarging small
     * pictures too. A 1200x800 picture has scale 2.0 and becomes 600x400. A 300x450 picture has
     * scale 0.75 and becomes 400x600. Any square becomes 600x600. The shorter side is truncated by
     * the int cast.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        int maxSize = 600;
        int width=src.getWidth();
        int height=src.getHeight();

        if(width>height) {
            float scale = width/(float)maxSize;
            height=(int)(height/scale);
            width=maxSize;
         } else if(height>width) {
            float scale = height/(float)maxSize;
            width=(int)(width/scale);
            height=maxSize;
        } else {
            height=maxSize;
            width=maxSize;
        }
        return Bitmap.createScaledBitmap(src,width,height,true);
    }

}
