/*
 * Manages the pictures and audio recordings attached to an item being added or edited, on top of
 * AddActivity, with subclasses supplying the event type. Pictures come from the system camera
 * through an image-capture intent. Recordings come from a dialog that writes a WAV file while a
 * background thread updates the elapsed time and a volume bar. Both paths first pass through
 * runtime permission checks. Each new media object is appended to a current list and a
 * new-this-session list, while loadMedia snapshots stored media into old lists that saveMedia
 * later diffs against to create and delete database rows.
 */
package com.selteren.events;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.Utils;
import com.selteren.model.MediaObject;
import com.selteren.tools.DbAdapter;
import com.selteren.tools.ExtAudioRecorder;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.DialogUtils;
import com.selteren.utils.DisplayUtils;
import com.selteren.utils.FileUtils;
import com.selteren.utils.GeneralUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public abstract class AddItemActivity extends AddActivity {
    protected static final String TAG = "* AddItemActivity *";

    /**
     * Caps on how many thumbnails or recordings are listed before the add button is hidden; they
     * are checked only when redrawing, e.g. an eighth listed picture hides the camera button.
     */
    private static final int MAX_PICTURE_NUMBER = 8;
    private static final int MAX_RECORDINGS_NUMBER = 8;

    /**
     * Request code for the camera intent; onActivityResult handles only results carrying this
     * value.
     */
    private static final int TAKE_PICTURE_CONTENT_REQUEST = 1337;

    /**
     * Non-null only between startWavRecording and stopWavRecording; the update thread reads it on
     * the UI thread to sample the amplitude.
     */
    ExtAudioRecorder audioRecorder;

    /**
     * Dialog shown while recording; the thread below refreshes its time text and volume bar, and
     * both end when the recording stops.
     */
    private AlertDialog recordingDialog;
    Thread recordingUpdateThread;

    /**
     * Media the context menu acts on, set by the tapped view's click listener or by its tag before
     * the menu opens.
     */
    private MediaObject selectedMedia;

    protected long itemID;
    /**
     * UID stored in every new media object as its owner, and used by loadMedia to fetch stored
     * media.
     */
    protected String itemUID;

    /**
     * Relative paths under the pictures or recordings root; each is set before a capture starts
     * and read when it ends, so it describes only the latest capture.
     */
    private String currentPictureRelativePath;
    private String currentRecordingRelativePath;

    /**
     * Current pictures including ones added this session; saveMedia compares it with the old
     * snapshot below.
     */
    protected List<MediaObject> listOfPictures = new LinkedList<>();
    /**
     * Snapshot of pictures as loaded from the database; an entry missing from listOfPictures at
     * save time has its row and file deleted.
     */
    private List<MediaObject> listOfOldPictures = new LinkedList<>();
    /**
     * Pictures added this session; deleteMedia removes their file at once because no stored row
     * refers to them.
     */
    private List<MediaObject> listOfNewPictures = new LinkedList<>();

    /**
     * The three recording lists follow the same current, snapshot and new-this-session rules as
     * the picture lists.
     */
    protected List<MediaObject> listOfRecordings = new LinkedList<>();
    private List<MediaObject> listOfOldRecordings = new LinkedList<>();
    private List<MediaObject> listOfNewRecordings = new LinkedList<>();

    /**
     * Thumbnails currently shown, kept so they can be recycled before a redraw and on destroy.
     */
    protected List<Bitmap> displayedBitmaps = new ArrayList<>();

    /**
     * Deletes the files of every current picture whose path has a media extension; database rows
     * and recordings are left untouched.
     */
    protected void deleteAllPictures() {
        for (MediaObject media : listOfPictures) {
            String path = media.getFullPath();

            if (isMediaPath(path)) {
                FileUtils.deleteFile(media.getFullPath());
            }
        }
    }

    /**
     * Persists the edit as a diff: entries in a current list but not in the matching snapshot are
     * inserted, and entries only in the snapshot lose their file and row. Membership uses
     * MediaObject equality through contains, so an unchanged item causes no database call.
     */
    protected void saveMedia(DbAdapter database) {
        for (MediaObject p : listOfPictures) {
            if (!listOfOldPictures.contains(p)) {
                database.createMedia(p);
            }
        }
        for (MediaObject p : listOfOldPictures) {
            if (!listOfPictures.contains(p)) {
                if (isMediaPath(p.getFullPath())) {
                    FileUtils.deleteFile(p.getFullPath());
                }
                // Snapshot entries come from the database, so their row ID identifies the stored
                // record, unlike the -1 given to new items.
                database.deleteMedia(p.getRowID());
            }
        }
        for (MediaObject p : listOfRecordings) {
            if (!listOfOldRecordings.contains(p)) {
                database.createMedia(p);
            }
        }
        for (MediaObject p : listOfOldRecordings) {
            if (!listOfRecordings.contains(p)) {
                if (isMediaPath(p.getFullPath())) {
                    FileUtils.deleteFile(p.getFullPath());
                }
                database.deleteMedia(p.getRowID());
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it checks storage permissions before
     * opening the camera.
     */
    public void takePicture(View view) {
        checkPicturePermissions(ACTION_TAKE_PICTURE);
    }

    /**
     * Used as permission request codes so onRequestPermissionsResult can resume the action that
     * asked.
     */
    private final int ACTION_RECORD_AUDIO = 0;
    private final int ACTION_TAKE_PICTURE = 1;

    private void checkPicturePermissions(final int actionCode) {
        // Below Android 6.0 permissions are granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // storage permissions are granted; one denial gives -1 and triggers the request.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        actionCode);
            } else {
                takePicture();
            }
        } else {
            takePicture();
        }
    }

    /**
     * Builds a unique path under a per-date folder, stores it in currentPictureRelativePath and
     * lets the camera write the image there; the result is handled in onActivityResult.
     */
    private void takePicture() {
        lockOrientation();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoDir = MediaObject.getPicturesRootDirectory();
        // A random numeric UID names the file, e.g. a UID of 42 gives 42.jpg.
        long uid = Utils.generateRandomLongUID();
        String pictureName = uid + ".jpg";

        Calendar.getInstance();
        String pictureDirectory = MediaObject.getDateFolderName(System.currentTimeMillis());

        // Create directories if they do not exist yet
        File mainFolder = new File(photoDir, "TimeTable++ Pictures");
        // mkdirs returns false when the folder already exists; the result is ignored, so existing
        // folders are reused.
        mainFolder.mkdirs();
        File folder = new File(mainFolder.getPath(), pictureDirectory);
        folder.mkdirs();

        // Path where the picture will be saved
        currentPictureRelativePath = "TimeTable++ Pictures/" + pictureDirectory + "/" + pictureName;

        // With EXTRA_OUTPUT the camera writes the full image to this URI, so onActivityResult
        // needs nothing from the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaObject.getMediaURI(photoDir.getAbsolutePath(), currentPictureRelativePath));

        // Call activity flow to take a picture
        startActivityForResult(takePictureIntent, TAKE_PICTURE_CONTENT_REQUEST);
    }

    /**
     * Click handler for the record button; it goes through the recording permission check.
     */
    public void recordAudio(View view) {
        checkRecordingPermissions(ACTION_RECORD_AUDIO);
    }

    private void checkRecordingPermissions(final int actionCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same zero-sum test over three permissions: any one denied makes the sum negative.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                String [] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO };

                // When either storage permission is already granted, only RECORD_AUDIO is
                // requested; otherwise all three are.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    permissions = new String[]{
                            Manifest.permission.RECORD_AUDIO};
                }

                // The answer arrives in onRequestPermissionsResult under ACTION_RECORD_AUDIO.
                requestPermissions(permissions, actionCode);

            } else {
                recordAudio();
            }
        } else {
            recordAudio();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request codes are the ACTION_ constants passed to requestPermissions. The action
            // runs only if the result is not empty and no permission in it was denied.
            case ACTION_RECORD_AUDIO: {
                if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    recordAudio();
                } else {
                    // Logs the denial and shows a short toast; the action is not retried.
                    Log.e("Permission", "Denied");
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case ACTION_TAKE_PICTURE: {
                if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    takePicture();
                } else {
                    Log.e("Permission", "Denied");
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Opens a non-cancelable recording dialog, starts writing a WAV file to a new per-date path
     * and starts a thread that refreshes the dialog four times a second. The recording ends
     * through Save, Delete, the one-hour limit or onDestroy, each of which calls stopWavRecording.
     */
    private void recordAudio() {
        lockOrientation();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.now_recording);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dialog_recording, null);
        DesignUtils.modifyDesignOfPopup(layout, settings_selectedDesign);

        // Initialize elements of design
        final TextView recordingTimeText = (TextView) layout.findViewById(R.id.tv_recording_time);
        // Starts at 00:00 so the dialog shows a time before the first update 250 ms later.
        recordingTimeText.setText("00:00");
        final View volumeBar = (View) layout.findViewById(R.id.volume_bar);
        // The volume container is used to get the dimensions
        final LinearLayout volumeContainer = (LinearLayout) layout.findViewById(R.id.volume_container);

        // Determine the output path of the audio file
        File rootDir = MediaObject.getRecordingsRootDirectory();
        long uid = Utils.generateRandomLongUID();
        String audioFileName = uid + ".wav";

        String recordingDirectory = MediaObject.getDateFolderName(System.currentTimeMillis());

        // Create directories if they do not exist yet
        File mainFolder = new File(rootDir, "TimeTable++ Recordings");
        mainFolder.mkdirs();
        File folder = new File(mainFolder.getPath(), recordingDirectory);
        folder.mkdirs();
        // Absolute output path given to the recorder; the media object stores the relative form
        // built below.
        final String path = new File(folder.getPath(), audioFileName).getPath();

        currentRecordingRelativePath = "TimeTable++ Recordings/" + recordingDirectory + "/" + audioFileName;

        alert.setView(layout);
        // Not cancelable, so the dialog closes only through its buttons or from code.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Save stops the recorder and update thread, then registers the file as a
                        // new recording.
                        stopWavRecording();
                        onAudioRecorded(path);
                    }
                });
        alert.setNegativeButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete still registers the recording, then asks for confirmation;
                        // confirming removes it and its file through deleteMedia, declining keeps
                        // it.
                        dialog.cancel();
                        stopWavRecording();
                        MediaObject mediaToRemove = onAudioRecorded(path);
                        startMediaDeleteWarningDialog(mediaToRemove);
                    }
                });
        // The returned dialog is kept so onAudioRecorded can close it when the time limit ends the
        // recording.
        recordingDialog = alert.show();

        // Start the recording
        startWavRecording(path);

        // Change the recording time text to reflect the actual recording
        // elapsed time and change the volume bar
        cancelRecordingUpdateThread();
        // Any earlier update thread was interrupted just before this, so only one thread updates
        // the dialog.
        recordingUpdateThread = new Thread() {
            @Override
            public void run() {
                // Captured once; each update computes whole elapsed seconds from it, e.g. 75500 ms
                // gives 75 s, passed to pad as 1 minute and 15 seconds.
                long startTime = System.currentTimeMillis();
                try {
                    while (!isInterrupted()) {
                        // An interrupt during sleep throws InterruptedException, which ends the
                        // loop; one between sleeps ends it at the next isInterrupted check.
                        sleep(250);
                        // View updates and recorder reads run on the UI thread, the same thread
                        // where the dialog buttons stop the recorder.
                        AddItemActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int timeRunning = (int) ((System.currentTimeMillis() - startTime) / 1000);
                                // After one hour (3600 s) the recording is stopped and saved as if
                                // Save were pressed; stopping also interrupts this thread.
                                if (timeRunning >= 3600) {
                                    stopWavRecording();
                                    onAudioRecorded(path);
                                } else {
                                    // Update elapsed time text
                                    String timeString = DateFormatUtils.pad(timeRunning / 60) + ":" + DateFormatUtils.pad((timeRunning % 60));
                                    recordingTimeText.setText(timeString);
                                    // The recorder is null once stopped, and an update posted
                                    // before that may still run; this check skips the bar then.
                                    if (audioRecorder != null && volumeBar != null) {
                                        // Calculate width of the new volume bar
                                        int measuredAmplitude = audioRecorder.getMaxAmplitude();
                                        // Amplitude is clamped to 20000 so the bar never grows
                                        // past the container.
                                        if (measuredAmplitude > 20000) {
                                            measuredAmplitude = 20000;
                                        }
                                        int maxBarWidth = volumeContainer.getWidth();
                                        // Bar width is the clamped amplitude's share of the
                                        // container width, e.g. 5000 of 20000 in a 400 px
                                        // container gives 100 px.
                                        int currentWidth = (int) (((float) measuredAmplitude / (float) 20000) * maxBarWidth);
                                        volumeBar.setLayoutParams(
                                                new LinearLayout.LayoutParams(currentWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                                        );
                                    }
                                }
                            }
                        });
                    }
                } catch (InterruptedException ignored) {
                }
            }
        };

        recordingUpdateThread.start();
    }

    /**
     * Interrupts the update thread and drops the reference; it does nothing when no thread exists.
     */
    private void cancelRecordingUpdateThread() {
        if (recordingUpdateThread != null) {
            recordingUpdateThread.interrupt();
            recordingUpdateThread = null;
        }
    }

    /**
     * Creates a recording with row ID -1 and media type 1 under the item's UID, adds it to the
     * current and new lists, redraws the list scrolled to the bottom and closes the dialog if it
     * is still showing. The stored path is currentRecordingRelativePath, not the path argument.
     */
    private MediaObject onAudioRecorded(String path) {
        MediaObject newRecord = new MediaObject(-1, System.currentTimeMillis(), itemUID, Utils.generateRandomStringUID(), currentRecordingRelativePath, "", "", getEventType(), 1);
        listOfRecordings.add(newRecord);
        listOfNewRecordings.add(newRecord);

        listAllRecordings(true);

        if (recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.cancel();
        }

        return newRecord;
    }

    /**
     * Rebuilds the thumbnail row: old bitmaps are recycled and forgotten, then each picture whose
     * file exists gets a thumbnail sized from the container width.
     */
    private void drawAllPictures() {
        LinearLayout container = (LinearLayout) findViewById(R.id.container_pictures);
        container.removeAllViews();
        performRecycleBitmaps();
        displayedBitmaps.clear();

        int containerWidth = container.getWidth();

        // Width is 0 before the layout is measured; 100 px is used then, and loadMedia redraws 200
        // ms later.
        if (containerWidth == 0) {
            containerWidth = 100;
        }

        // Thumbnails are a fifth of the container width high, e.g. a 500 px container gives 100
        // px.
        int imageHeight = containerWidth / 5;
        int listSize = 0;

        // Go through all pictures
        for (final MediaObject picture : listOfPictures) {
            // Pictures whose file is missing are skipped and not counted toward
            // MAX_PICTURE_NUMBER.
            if (new File(picture.getFullPath()).exists()) {
                listSize++;
                Bitmap scaledBMImage;
                try {
                    // Decode and set image bounds to thumbnail
                    Bitmap bitmap = GeneralUtils.getScaledBitmap(picture.getFullPath(), imageHeight);
                    scaledBMImage = ThumbnailUtils.extractThumbnail(bitmap, containerWidth, imageHeight);
                    // The intermediate bitmap is recycled; only the thumbnail is kept in
                    // displayedBitmaps.
                    bitmap.recycle();
                    displayedBitmaps.add(scaledBMImage);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure, including running out of memory, ends the redraw here, so later
                    // pictures and the button visibility update are skipped.
                    return;
                }
                if (scaledBMImage != null) {
                    // Put the new Bitmap inside of an ImageView and bind the image
                    ImageView newImageView = new ImageView(this);
                    newImageView.setImageBitmap(scaledBMImage);
                    newImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    newImageView.setPadding(DisplayUtils.convertDipToPixel(this, 10), DisplayUtils.convertDipToPixel(this, 10), DisplayUtils.convertDipToPixel(this, 10), 0);
                    newImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedMedia = picture;
                            // The click stores the picture so the context menu actions know their
                            // target.
                            view.showContextMenu();
                        }
                    });
                    // The tag lets onCreateContextMenu set selectedMedia when the menu opens from
                    // a long press.
                    newImageView.setTag(picture);
                    registerForContextMenu(newImageView);
                    container.addView(newImageView);
                }
            }
        }

        // Only show **Add Picture button** if a given maximum has not been reached yet
        if (listSize < MAX_PICTURE_NUMBER) {
            findViewById(R.id.button_take_picture).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_take_picture).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the recordings as numbered text rows in list order; unlike pictures, every entry is
     * counted whether or not its file exists.
     */
    private void listAllRecordings(boolean scrollToBottomOfView) {
        LinearLayout container = (LinearLayout) findViewById(R.id.container_recordings);
        container.removeAllViews();

        // Go through all recordings
        int i = 0;
        int listSize = listOfRecordings.size();
        for (final MediaObject recording : listOfRecordings) {
            TextView recordingView = new TextView(this);
            recordingView.setPadding(30, 10, 30, 10);
            recordingView.setGravity(Gravity.CENTER_VERTICAL);
            recordingView.setTextColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]);
            recordingView.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(this, R.drawable.ic_play_circle_filled_black_24dp, settings_selectedDesign), null, null, null);
            String string = getResources().getString(R.string.audio_recording);
            // Pre-increment numbers rows from 1, e.g. the third recording is labeled with the
            // recording string and 3.
            recordingView.setText(string + " " + ++i);
            recordingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedMedia = recording;
                    view.showContextMenu();
                }
            });
            recordingView.setTag(recording);
            registerForContextMenu(recordingView);
            container.addView(recordingView);
        }
        if (scrollToBottomOfView) {
            // Scroll down after a little delay
            Handler h = new Handler();
            // Posted after 200 ms, after the new rows have been added, to scroll the screen's
            // scroll view to its end.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) findViewById(R.id.scrollview)).fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 200);
        }

        // Only show **Add Audio button** if a given maximum has not been reached yet
        if (listSize < MAX_RECORDINGS_NUMBER) {
            // With eight recordings listed the record button is hidden.
            findViewById(R.id.button_record).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_record).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The view type selects the menu. Pictures are ImageViews and recordings are TextViews,
        // and the view's tag sets selectedMedia.
        if (v.getTag() instanceof MediaObject) {
            selectedMedia = (MediaObject) v.getTag();
        }
        if (v instanceof ImageView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_picture_context, menu);
        } else if (v instanceof TextView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_recording_context, menu);
        }
    }

    /**
     * Dispatches the menu IDs on selectedMedia; unknown items go to the superclass, whose answer
     * is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectedItem = true;
        switch (item.getItemId()) {
            case R.id.display:
                showImage(selectedMedia);
                break;
            case R.id.delete:
                startMediaDeleteWarningDialog(selectedMedia);
                break;
            case R.id.play:
                playRecording(selectedMedia);
                break;
            default:
                selectedItem = super.onContextItemSelected(item);
        }
        return selectedItem;
    }

    /**
     * Opens the recording in an external player; the URI code 1 matches the media type
     * onAudioRecorded stores for recordings.
     */
    private void playRecording(MediaObject recording) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(MediaObject.getMediaURI(1, recording.getPath()), "audio/*");
        startActivityOrShowError(intent);
    }

    /**
     * Opens the picture in an external viewer using code 0, the type stored for pictures; a null
     * selection does nothing.
     */
    private void showImage(MediaObject picture) {
        if (picture != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaObject.getMediaURI(0, picture.getPath()), "image/*");
            startActivityOrShowError(intent);
        }
    }

    /**
     * Asks for confirmation before deleteMedia; the title names a picture for type 0 and an audio
     * recording otherwise.
     */
    private void startMediaDeleteWarningDialog(final MediaObject media) {
        if (media != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.delete_message_warning))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteMedia(media);
                                }
                            })
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .setTitle(media.getMediaType() == 0 ? R.string.picture : R.string.audio_recording);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only paths ending in .wav, .jpg or .png are ever deleted by this class.
     */
    private boolean isMediaPath(String path) {
        return path.endsWith(".wav") || path.endsWith(".jpg") || path.endsWith(".png");
    }

    /**
     * Removes the media from its current list and redraws. The file is deleted at once only if the
     * item was added this session; stored media keep their file until saveMedia, so discarding the
     * edit leaves them in place.
     */
    private void deleteMedia(MediaObject m) {
        boolean wasNew;
        if (m.getMediaType() == 0) {
            listOfPictures.remove(m);
            // remove returns true only when the object was in the new list, which marks it as
            // unsaved.
            wasNew = listOfNewPictures.remove(m);
            drawAllPictures();
        } else {
            listOfRecordings.remove(m);
            wasNew = listOfNewRecordings.remove(m);
            listAllRecordings(false);
        }
        if (wasNew && isMediaPath(m.getFullPath())) {
            FileUtils.deleteFile(m.getFullPath());
        }
    }

    private void startWavRecording(String path) {
        // Records from the microphone at 44100 Hz, mono, 16-bit PCM.
        audioRecorder = new ExtAudioRecorder(true, MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecorder.setOutputFile(path);
        audioRecorder.prepare();
        audioRecorder.start();
    }

    /**
     * Stops and releases the recorder, then clears it and cancels the update thread; later calls
     * find null and skip the recorder.
     */
    private void stopWavRecording() {
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }
        cancelRecordingUpdateThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running recording so the recorder is released with the activity.
        stopWavRecording();
        recycleBitmaps();
    }

    /**
     * Recycles the displayed thumbnails 200 ms after being called, through a handler on the
     * calling thread.
     */
    private void recycleBitmaps() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                performRecycleBitmaps();
            }
        };
        new Handler().postDelayed(runner, 200);
    }

    private void performRecycleBitmaps() {
        // This list is cleared at each redraw, so it holds only the thumbnails currently shown.
        if (displayedBitmaps != null) {
            for (Bitmap bitmap : displayedBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * On RESULT_OK adds a picture of type 0 with row ID -1 built from currentPictureRelativePath
     * and redraws the thumbnails; cancelled or failed captures add nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Register the previously taken picture
        if (requestCode == TAKE_PICTURE_CONTENT_REQUEST &&
                resultCode == RESULT_OK) {

            // Null when no capture path was set in this activity instance; an error dialog is
            // shown instead.
            if (currentPictureRelativePath == null) {
                DialogUtils.showSimpleMessageDialog(this, R.string.error);
                return;
            }

            // Update the GUI
            MediaObject newPicture = new MediaObject(-1, System.currentTimeMillis(), itemUID, Utils.generateRandomStringUID(), currentPictureRelativePath, "", "", getEventType(), 0);
            listOfPictures.add(newPicture);
            listOfNewPictures.add(newPicture);
            drawAllPictures();
        }
    }

    /**
     * Loads stored media only for edit states 2 and 3; other states keep the empty lists. The old
     * lists are copies, so later edits to the current lists do not change the snapshot saveMedia
     * compares against.
     */
    protected void loadMedia(int selectedStateEditedItem, DbAdapter dataBase) {
        if (selectedStateEditedItem == 2 || selectedStateEditedItem == 3) {
            listOfRecordings = dataBase.getMediaOfUID(itemUID, 1);
            listOfOldRecordings = new LinkedList<>(listOfRecordings);
            listAllRecordings(false);
            listOfPictures = dataBase.getMediaOfUID(itemUID, 0);
            listOfOldPictures = new LinkedList<>(listOfPictures);
            drawAllPictures();
            Handler h = new Handler();
            // A second draw after 200 ms, when the container may have a measured width instead of
            // the 100 px fallback.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawAllPictures();
                }
            }, 200);
        }
    }

    /**
     * Type code stored in every media object created here.
     */
    protected abstract int getEventType();
}
