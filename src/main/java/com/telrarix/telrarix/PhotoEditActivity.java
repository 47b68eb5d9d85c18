/*
 * Lets the user page through photos and write a caption for each, then either hands them with
 * their rotation specs to the share screen or, when "for_edit" is set, uploads the updated list
 * and returns it to the caller. A single caption field is shared by all pages: onPageScrolled
 * saves its text into the page being left and loads the new page's caption, and nextStep saves the
 * current page before leaving. Edit mode swaps the button text, hides rotation and returns
 * RESULT_OK from both cancel and successful update.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UpdateMediaTask;

import java.util.ArrayList;

public class PhotoEditActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{
    private ArrayList<Media> photoList;
    private EditText captionView;
    private PhotoEditPageAdapter photoEditAdapter;
    /**
     * Page currently shown, used to save its caption. It is -1 until the first scroll event, and
     * nextStep then saves no caption.
     */
    private int currentItem = -1;
    /**
     * From the "for_edit" extra; true means editing existing media rather than new gallery photos.
     */
    private boolean forEdit = false;
    /**
     * Read from the "cell_index" extra in edit mode and returned unchanged in the result.
     */
    private int editCellIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        Utils.setupStatusBar(this);

        photoList = getIntent().getParcelableArrayListExtra("photos");
        forEdit = getIntent().getBooleanExtra("for_edit", false);
        if (forEdit){
            editCellIndex = getIntent().getIntExtra("cell_index", -1);
            TextView nextStepButton = (TextView)findViewById(R.id.photo_edit_next_step);
            nextStepButton.setText(R.string.action_update);
            findViewById(R.id.photo_edit_rotate).setVisibility(View.GONE);
        }else {
            findViewById(R.id.photo_edit_rotate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rotates the current page a quarter turn by -90 degrees; the adapter keeps
                    // the specs passed on in nextStep.
                    photoEditAdapter.rotate(currentItem, -90);
                }
            });
        }

        ViewPager viewPager = (ViewPager)findViewById(R.id.photo_edit_grid);
        photoEditAdapter = new PhotoEditPageAdapter(getApplicationContext(), photoList, viewPager);
        photoEditAdapter.setFromGallery(!forEdit);
        viewPager.setAdapter(photoEditAdapter);
        viewPager.addOnPageChangeListener(this);


        this.captionView = (EditText)findViewById(R.id.photo_edit_caption);
        findViewById(R.id.photo_edit_caption_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the field keeps its text, so the caption is still saved on page change
                // and in nextStep.
                if (PhotoEditActivity.this.captionView.getVisibility() == View.VISIBLE){

                    PhotoEditActivity.this.captionView.setVisibility(View.INVISIBLE);
                }
                else{

                    PhotoEditActivity.this.captionView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void goBack(View view){
        if (forEdit){
            // Cancel to edit this media
            Intent data = new Intent();
            // When this activity is embedded in a parent, the result must be set on the parent
            // instead.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                getParent().setResult(Activity.RESULT_OK, data);
            }
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBack so edit mode returns the same result as the close button.
        goBack(null);
    }

    public void nextStep(View view){
        // Saves the field into the current photo first, since that page has not been left and
        // onPageScrolled has not stored it.
        if (currentItem >= 0 && currentItem < photoList.size()) {
            photoList.get(currentItem).caption = captionView.getText().toString();
        }

        if (forEdit){
            updateMedia();
        }else {
            Intent intent = new Intent(getApplicationContext(), PhotoShareActivity.class);
            ArrayList<Integer> rotateSpecs = photoEditAdapter.getRotateSpecs();
            intent.putParcelableArrayListExtra("photos", photoList);
            intent.putIntegerArrayListExtra("rotate_specs", rotateSpecs);
            startActivity(intent);
        }
    }

    private void updateMedia(){
        // A new overlay is made per update and removed from its parent in both callbacks.
        final RelativeLayout progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);
        progressView.setVisibility(View.VISIBLE);

        UpdateMediaTask updateMediaTask = new UpdateMediaTask(getApplicationContext(), photoList);
        updateMediaTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
                progressView.setVisibility(View.GONE);
                ((ViewGroup)(progressView.getParent())).removeView(progressView);

                // A nonzero errcode counts as failure: the error is shown and the screen stays
                // open for another try.
                if (errcode != 0) {
                    Toast.makeText(getApplicationContext(), R.string.update_media_error, Toast.LENGTH_SHORT).show();
                }else {
                    Intent data = new Intent();
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, data);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, data);
                    }

                    data.putExtra("photos", photoList);
                    data.putExtra("cell_index", editCellIndex);
                    finish();
                }
            }

            @Override
            public void onFailure(int errcode) {
                progressView.setVisibility(View.GONE);
                ((ViewGroup)(progressView.getParent())).removeView(progressView);

                Toast.makeText(getApplicationContext(), R.string.update_media_error, Toast.LENGTH_SHORT).show();
            }
        });

        updateMediaTask.execute((Void)null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position != currentItem) {
            // With currentItem at -1 on the first event there is nothing to save; afterwards the
            // text of the page being left is stored before it is overwritten.
            if (currentItem >= 0) {
                photoList.get(currentItem).caption = captionView.getText().toString();
            }

            currentItem = position;
            captionView.setText(photoList.get(currentItem).caption);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
