/*
 * Drives a course-section recording screen. The record button starts, pauses and resumes a voice
 * recorder that writes a per-section MP3, while a sampler thread updates the elapsed time and
 * level column and collects amplitudes. Gallery pictures are shrunk when large, uploaded and
 * listed in a horizontal grid; tapping one while recording stamps it with the current elapsed
 * time. After the audition or edit screen returns, the recording is trimmed and later takes go to
 * a segment file that is merged into the main file, so actions requested mid-take wait for the
 * merge through pending flags. Save uploads the file, timed images and duration, then deletes
 * leftover files and finishes.
 */
package com.garvirel.android.ke.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirel.android.ke.util.FileUtils;
import com.garvirel.android.ke.R;
import com.garvirel.android.ke.adapter.PicGridAdapter;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.PicInfo;
import com.garvirel.android.ke.bean.RecorderInfo;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.android.ke.util.AudioPlayer;
import com.garvirel.android.ke.util.AudioUtils;
import com.garvirel.android.ke.util.BitmapUtils;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.ErrorHandler;
import com.garvirel.android.ke.util.MediaUtil;
import com.garvirel.android.ke.util.RecordingTimer;
import com.garvirel.android.ke.util.StoragePaths;
import com.garvirel.android.ke.util.VoiceRecorder;
import com.garvirel.android.ke.view.MyColumnView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import io.valuesfeng.picker.Picker;
import io.valuesfeng.picker.engine.GlideEngine;
import io.valuesfeng.picker.utils.PicturePickerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  录制界面
 */
public class RecorderActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private View mainView;

    /**
     * True while the grid is in delete mode after a long press; item taps are ignored until a
     * shade view is tapped.
     */
    private boolean selectMode;
    private TextView shade1View;
    private TextView shade2View;

    private Button recordButton;
    /**
     * True only while audio is actually being captured; false while paused, so it can be false
     * while isRecordingFlow is true.
     */
    private boolean recording;
    /**
     * True from the start of a take until it is stopped, across pauses; decides whether the record
     * button starts a new take or pauses and resumes the current one.
     */
    private boolean isRecordingFlow;
    /**
     * Set only when the audition or edit screen returns OK; from then on each take goes to the
     * segment file and is merged into recordFilePath when stopped.
     */
    private boolean hasRecorded;

    /**
     * Each pending flag marks an action that was requested during a take after hasRecorded;
     * MergeTask runs it and clears the flag once the merge is done.
     */
    private boolean auditionPending;
    public boolean editPending;
    private boolean pickPending;
    private boolean savePending;

    private LinearLayout bottomStateLayout;
    private RelativeLayout recordTipLayout;
    private RelativeLayout auditionLayout;
    private RelativeLayout editLayout;
    private RelativeLayout saveLayout;
    private RelativeLayout resetLayout;

    private boolean initialized;
    private TextView recordTipClose;
    private ImageView picShow;

    private String sectionId;
    private TextView recordTipText;
    private TextView timeText;

    /**
     * Level bar that the sampler drives; the code sets it to zero whenever capture pauses or
     * stops.
     */
    private MyColumnView columnView;

    private VoiceRecorder audioRecorder = null;
    /**
     * Number of picture cells that fit across the screen; each cell is screen width divided by
     * this.
     */
    private int columnCount = 4;

    private ArrayList<PicInfo> picList = new ArrayList<>();
    /**
     * Pictures stamped with their time into the recording, in tap order; the same picture can
     * appear more than once.
     */
    private ArrayList<AddImgInfo> addImgList = new ArrayList<>();

    /**
     * Created on the first record press together with its thread, so it stays null until then; it
     * keeps elapsed time and the amplitude list.
     */
    private RecordingTimer volumeSampler;
    /**
     * Elapsed time read from the sampler at the last picture tap.
     */
    private long addTime;

    private AudioPlayer audioPlayer = null;

    private String voiceDir;
    private String imageDir;

    HorizontalScrollView picScrollView;
    GridView gridView;

    private int columnWidth;
    private PicGridAdapter picAdapter;
    private Bitmap defaultBitmap;
    DisplayMetrics metrics;

    /**
     * 录音文件的路径
     */
    private String recordFilePath;
    /**
     * Segment file for a take started after hasRecorded; it is merged into recordFilePath when the
     * take stops.
     */
    private String tempFilePath;

    private Thread samplerThread;

    // set once the screen is being left, so pending image tasks stop
    private boolean exiting;

    /**
     * Only failures are handled: when a permission was denied with "don't ask again", a settings
     * dialog opens, and its ignore button closes the screen.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {

        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            if (AndPermission.hasAlwaysDeniedPermission(RecorderActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(RecorderActivity.this, 100)
                        .setNegativeButton(R.string.dialog_ignore, finishListener)
                        .show();
            }
        }
    };

    /**
     * 忽略权限然后结束掉
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Receives messages that VoiceRecorder posts to the handler given to startRecording.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A microphone error shows the microphone-permission toast and returns the UI to idle.
                case VoiceRecorder.MSG_MIC_ERROR:
                    Toast.makeText(RecorderActivity.this, "请在系统设置中开启麦克风权限", Toast.LENGTH_SHORT).show();
                    resetRecordUi();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True until the first record press; handleExit uses it to skip the duration check when
     * nothing was ever recorded.
     */
    private boolean firstRun = true;

    /**
     * Confirmed reset: stops capture and playback, clears amplitudes, both picture lists and the
     * selection, restores the default image and zero time, and deletes every recording file of the
     * section, since an empty path is passed.
     */
    protected DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            stopRecording();
            audioPlayer.stopPlayback();
            volumeSampler.clearAmplitudes();
            hasRecorded = false;
            picList.clear();
            addImgList.clear();
            picShow.setScaleType(ScaleType.FIT_XY);
            picShow.setImageBitmap(defaultBitmap);
            picAdapter.setSelectedPosition(-1);
            picAdapter.notifyDataSetChanged();
            bottomStateLayout.setVisibility(View.GONE);
            updateTimeText(0);
            columnView.setColumn(0);
            deleteTempFiles("");
        }
    };

    /**
     * Handler on the main thread, passed to the sampler so its updates to the time text and column
     * view run on the UI thread.
     */
    private Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        mainView = findViewById(R.id.record_main);
        recordButton = (Button) findViewById(R.id.tv_record);
        bottomStateLayout = (LinearLayout) findViewById(R.id.ll_bottom_state);
        picShow = (ImageView) findViewById(R.id.frame_pic_show);
        recordTipText = (TextView) findViewById(R.id.tv_record_tip);
        recordTipClose = (TextView) findViewById(R.id.tv_record_tip_close);
        recordTipLayout = (RelativeLayout) findViewById(R.id.rl_record_tip);
        timeText = (TextView) findViewById(R.id.tv_record_time);
        shade1View = (TextView) findViewById(R.id.tv_shade1);
        shade2View = (TextView) findViewById(R.id.tv_shade2);
        auditionLayout = (RelativeLayout) findViewById(R.id.rl_audition);
        resetLayout = (RelativeLayout) findViewById(R.id.rl_reset);
        editLayout = (RelativeLayout) findViewById(R.id.rl_edit);
        saveLayout = (RelativeLayout) findViewById(R.id.rl_save);
        picScrollView = (HorizontalScrollView) findViewById(R.id.layout_pic_add);
        gridView = (GridView) findViewById(R.id.gridView1);
        columnView = (MyColumnView) findViewById(R.id.record_column_view);
        View titleLayout = findViewById(R.id.titlebar_layout);
        TextView title = (TextView) titleLayout.findViewById(R.id.title_title);
        Button backButton = (Button) titleLayout.findViewById(R.id.btn_back);
        title.setText(R.string.title_course_record);
        recordTipClose.setOnClickListener(this);
        auditionLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shade1View.setOnClickListener(this);
        shade2View.setOnClickListener(this);
        picScrollView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Runs once from the first onResume. It needs the "sectionInfo" extra, because its id names
     * both the directories and the main recording file.
     */
    private void initData() {
        audioRecorder = new VoiceRecorder();
        audioPlayer = new AudioPlayer();
        SectionInfo sectionInfo = (SectionInfo) getIntent().getSerializableExtra("sectionInfo");
        sectionId = sectionInfo.getMid();
        initDirs();
        recordFilePath = voiceDir + sectionId + ".mp3";
        defaultBitmap = BitmapUtils.decodeResource(this, R.drawable.pic_show_default_ico);
        picShow.setScaleType(ScaleType.FIT_XY);
        picShow.setImageBitmap(defaultBitmap);
        initGrid();
    }

    /**
     * Voice files of all sections share one folder, while images get a folder per section; a
     * .nomedia file in each keeps the gallery from indexing them.
     */
    private void initDirs() {
        voiceDir = StoragePaths.getFilesDirPath() + "Voice/";
        imageDir = StoragePaths.getFilesDirPath() + "Image/" + sectionId + "/";
        File voiceFolder = new File(voiceDir);
        if (!voiceFolder.exists()) {
            Log.e("TAG", voiceFolder.mkdirs() + "");
        }
        File imgDir = new File(imageDir);
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        createNoMediaFile(voiceDir);
        createNoMediaFile(imageDir);
    }

    /**
     * Called when the recorder reports a microphone error: clears both recording flags, zeroes the
     * sampler time, hides the action bar and stops the recorder, so the next press starts a new
     * take.
     */
    private void resetRecordUi() {
        recordTipText.setText("点击启动麦克风");
        recording = false;
        recordButton.setBackgroundResource(R.drawable.record_ico);
        volumeSampler.setRecording(false);
        volumeSampler.setElapsedTime(0);
        bottomStateLayout.setVisibility(View.GONE);
        isRecordingFlow = false;
        audioRecorder.stopRecording();
    }

    /**
     * The grid holds as many columns as pictures, and its width is set by updateGridLayout so the
     * HorizontalScrollView can scroll it; NO_STRETCH keeps each column at columnWidth.
     */
    private void initGrid() {
        initMetrics();
        columnWidth = metrics.widthPixels / columnCount;
        picAdapter = new PicGridAdapter(this, picList, this);
        gridView.setAdapter(picAdapter);
        updateGridLayout();
        gridView.setColumnWidth(metrics.widthPixels / columnCount);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    private void initMetrics() {
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Asks for microphone and storage read access together, and only when either is missing;
     * results go through onRequestPermissionsResult to permissionListener.
     */
    private void requestPermissions() {
        if (!AndPermission.hasPermission(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .send();
        }
    }

    private void hideRecordTip() {
        recordTipLayout.setVisibility(View.GONE);
    }

    /**
     * Up to 9 pictures, no camera; the result comes back under request code 101.
     */
    private void pickImages() {
        // start multi-image selector
        Picker.from(this)
                .count(9)
                .enableCamera(false)
                .setEngine(new GlideEngine())
                .forResult(101);
    }

    /**
     * During a take after hasRecorded, the take must be merged first, so the flag is set and
     * toggleRecord stops it, and MergeTask launches audition later. Otherwise a running take
     * (before hasRecorded) is paused and audition starts right away.
     */
    private void startAudition() {
        if (hasRecorded && recording) {
            auditionPending = true;
            toggleRecord();
        } else {
            DialogUtils.showMessageDialog(this, "", false, true);
            if (recording) {
                toggleRecord();
            }
            launchAudition();
        }
    }

    /**
     * Sends the file path, timed images, section id and amplitudes; the result returns under
     * request code 102, the same code as edit.
     */
    private void launchAudition() {
        Intent intent = new Intent();
        intent.setClass(this, CourseAuditionActivity.class);
        ArrayList<Integer> volumeList = volumeSampler.getAmplitudes();
        RecorderInfo recorderInfo = new RecorderInfo();
        recorderInfo.setFilePath(recordFilePath);
        recorderInfo.setImgList(addImgList);
        recorderInfo.setMid(sectionId);
        recorderInfo.setVolumeArray(volumeList);
        intent.putExtra("recordInfo", recorderInfo);
        startActivityForResult(intent, 102);
        DialogUtils.dismissAll();
    }

    /**
     * Same order as startAudition: defer to MergeTask during a post-trim take, else pause and
     * launch right away.
     */
    private void startEdit() {
        if (hasRecorded && recording) {
            editPending = true;
            toggleRecord();
        } else {
            DialogUtils.showMessageDialog(this, "", false, true);
            if (recording) {
                toggleRecord();
            }
            launchEdit();
        }
    }

    private void launchEdit() {
        Intent intent = new Intent();
        intent.setClass(this, EditMp3Activity.class);
        ArrayList<Integer> volumeList = volumeSampler.getAmplitudes();
        RecorderInfo recorderInfo = new RecorderInfo();
        recorderInfo.setFilePath(recordFilePath);
        recorderInfo.setImgList(addImgList);
        recorderInfo.setMid(sectionId);
        recorderInfo.setVolumeArray(volumeList);
        intent.putExtra("recordInfo", recorderInfo);
        startActivityForResult(intent, 102);
        DialogUtils.dismissAll();
    }

    /**
     * Same order as startAudition, but with no dialog here, since uploadRecord shows its own.
     */
    private void saveRecord() {
        if (hasRecorded && recording) {
            savePending = true;
            toggleRecord();
        } else {
            if (recording)
                toggleRecord();
            uploadRecord();
        }
    }

    /**
     * The duration comes from getDuration, so it is zero when the file cannot be opened by
     * MediaPlayer.
     */
    private void uploadRecord() {
        DialogUtils.showMessageDialog(this, "", false, false);
        MaterialApi.uploadAudio(sectionId, addImgList, recordFilePath, getDuration(), mergeCallback);
    }

    /**
     * Ends the take fully, so the next toggleRecord starts a new one; the null check covers a stop
     * before the sampler was created.
     */
    private void stopRecording() {
        if (volumeSampler != null) {
            volumeSampler.setRecording(false);
        }
        isRecordingFlow = false;
        recording = false;
        audioRecorder.stopRecording();
        recordButton.setBackgroundResource(R.drawable.record_ico);
    }

    /**
     * A running take is paused or merged first, so nothing is captured while the confirm dialog is
     * open.
     */
    private void resetRecord() {
        if (recording) {
            toggleRecord();
        }
        DialogUtils.showConfirmDialog(this, resetListener, null, R.string.reset_recorder_tip, R.string.title_edit_tip, false);
    }

    /**
     * Before hasRecorded, the first press starts a take into recordFilePath, and later presses
     * pause and resume it. Pausing also reads the file length into the time text. After
     * hasRecorded, toggleRecordPhase handles the press instead.
     */
    private void toggleRecord() {
        if (firstRun) {
            firstRun = false;
            volumeSampler = new RecordingTimer(audioRecorder, uiHandler, timeText, columnView);
            samplerThread = new Thread(volumeSampler);
            samplerThread.start();
        }
        if (hasRecorded) {
            toggleRecordPhase();
        } else {
            if (isRecordingFlow) {
                if (recording) {
                    recordTipText.setText("点击启动麦克风");
                    audioRecorder.pauseRecording();
                    recording = false;
                    recordButton.setBackgroundResource(R.drawable.record_ico);
                    volumeSampler.setRecording(false);
                    columnView.setColumn(0);
                    updateDuration();
                } else {
                    recordTipText.setText("正在通过麦克风录制");
                    audioRecorder.resumeRecording();
                    recording = true;
                    recordButton.setBackgroundResource(R.drawable.recording_ico);
                    volumeSampler.setRecording(true);
                }
            } else {
                recordTipText.setText("正在通过麦克风录制");
                bottomStateLayout.setVisibility(View.VISIBLE);
                isRecordingFlow = true;
                recording = true;
                audioRecorder.startRecording(recordFilePath, messageHandler);
                recordButton.setBackgroundResource(R.drawable.recording_ico);
                volumeSampler.setRecording(true);
                hideRecordTip();
            }
        }
    }

    private void updateDuration() {
        updateTimeText(getDuration());
    }

    /**
     * Opens the file with a MediaPlayer to read its length in milliseconds; any failure, such as a
     * missing file, gives 0. The player is released on both paths.
     */
    private long getDuration() {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(recordFilePath);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            return 0;
        }
        long d = player.getDuration();
        player.release();
        return d;
    }

    /**
     * After a trim, takes are not paused: a press during a take stops it and merges the segment,
     * and the next press records a new segment. The segment always has the same name, so each one
     * overwrites the last.
     */
    private void toggleRecordPhase() {
        if (isRecordingFlow) {
            stopRecording();
            recordTipText.setText("点击启动麦克风");
            columnView.setColumn(0);
            mergeAudio();
        } else {
            recordTipText.setText("正在通过麦克风录制");
            isRecordingFlow = true;
            recording = true;
            tempFilePath = voiceDir + sectionId + "001.mp3";
            audioRecorder.startRecording(tempFilePath, messageHandler);
            recordButton.setBackgroundResource(R.drawable.recording_ico);
            volumeSampler.setRecording(true);
        }
    }

    /**
     * A dialog covers the merge, which runs on a background thread; MergeTask dismisses it.
     */
    private void mergeAudio() {
        DialogUtils.showMessageDialog(this, "", false, false);
        MergeTask mergeTask = new MergeTask();
        mergeTask.execute();
    }

    /**
     * Both outcomes only refresh the grid, so the adapter can show the picture's new upload state.
     */
    ApiCallback picCallback = new ApiCallback() {
        @Override
        public void onSuccess(Object object) {
            picAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Throwable e) {
            picAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A success with a null result only closes the dialog and leaves the screen open. A non-null
     * one keeps the current recording file, deletes the other variants, sends the save broadcast
     * and closes the screen.
     */
    ApiCallback mergeCallback = new ApiCallback() {
        @Override
        public void onSuccess(Object object) {
            DialogUtils.dismissAll();
            if (object != null) {
                exiting = true;
                deleteTempFiles(recordFilePath);
                Intent broadcast = new Intent("com.garvirel.android.ke.save_record");
                sendBroadcast(broadcast);
                finish();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            DialogUtils.dismissAll();
            ErrorHandler.handleError(RecorderActivity.this, e);
        }
    };

    /**
     * The merged path replaces recordFilePath; if merging throws, the old path is kept and
     * returned.
     */
    private class MergeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                publishProgress();
                recordFilePath = AudioUtils.mergeAudio(recordFilePath, tempFilePath, sectionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return recordFilePath;
        }

        /**
         * Pending actions run in this order. The dialog is dismissed before pick and save, so the
         * dialog that uploadRecord opens stays up during the upload.
         */
        @Override
        protected void onPostExecute(String result) {
            updateDuration();
            if (editPending) {
                launchEdit();
                editPending = false;
            }
            if (auditionPending) {
                launchAudition();
                auditionPending = false;
            }
            DialogUtils.dismissAll();
            if (pickPending) {
                pickImages();
                pickPending = false;
            }
            if (savePending) {
                uploadRecord();
                savePending = false;
            }
        }
    }

    /**
     * With a recording of positive length, a running take is paused and the user must confirm the
     * exit, which deletes the files. With no readable recording, or before the first press, the
     * screen closes at once and keeps the files.
     */
    private void handleExit() {
        if (!firstRun) {
            long duration = getDuration();
            if (duration > 0) {
                if (recording) {
                    toggleRecord();
                }
                DialogUtils.showConfirmDialog(this, exitListener, null, R.string.msg_exit_tip, R.string.title_edit_tip, false);
            } else {
                exiting = true;
                finish();
            }
        } else {
            exiting = true;
            finish();
        }
    }

    /**
     * The grid is as wide as all its cells and has one column per item, so it forms one row. For
     * example, a 1080 px screen gives 270 px cells, and 3 items make an 810 px, 3-column grid.
     */
    public void updateGridLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((picAdapter.getCount() * columnWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(params);
        // 列数
        int columns = picAdapter.getCount();
        gridView.setNumColumns(columns);
    }

    public void setSelectMode(boolean select) {
        this.selectMode = select;
        setShadeVisible(select);
    }

    /**
     * Same order as startAudition: during a post-trim take the picker waits for the merge through
     * pickPending.
     */
    public void addPicture() {
        if (hasRecorded && recording) {
            pickPending = true;
            toggleRecord();
        } else {
            if (recording) {
                toggleRecord();
            }
            pickImages();
        }
    }

    /**
     * 102 is the return from audition or edit, 101 from the picker; a result that is not OK is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == RESULT_OK) {
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            handleCutResult(data);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            handlePickResult(data);
        }
    }

    /**
     * One load task per picked URI; once exiting is set, no more tasks are started.
     */
    private void handlePickResult(Intent resultIntent) {
        List<Uri> images = PicturePickerUtils.obtainResult(resultIntent);
        for (Uri uri : images) {
            if (exiting) break;
            PicLoadTask task = new PicLoadTask();
            task.execute(uri);
        }
    }

    private class PicLoadTask extends AsyncTask<Uri, Void, PicInfo> {
        @Override
        protected PicInfo doInBackground(Uri... params) {
            return loadPic(params);
        }

        @Override
        protected void onPostExecute(PicInfo picInfo) {
            onPicLoaded(picInfo);
        }

        /**
         * Reads the file path and display name from columns 1 and 3 of the content row. Files over
         * 200 KB are decoded at reduced size and saved into the section's image folder under the
         * same name. For example, 512000 bytes gives 500 KB, which is copied, while 150 KB keeps
         * the original path. Returns null once exiting is set.
         */
        protected PicInfo loadPic(Uri... params) {
            PicInfo picInfo = null;
            if (!exiting) {
                ContentResolver contentResolver = getContentResolver();
                Cursor cursor = contentResolver.query(params[0], null, null, null, null);
                cursor.moveToFirst();
                String file_path = cursor.getString(1);
                String image_name = cursor.getString(3);
                cursor.close();
                picInfo = new PicInfo();
                picInfo.setImgPath(file_path);
                picInfo.setAdd(false);
                picInfo.setLoaded(false);
                File imgFile = new File(file_path);
                long fileSize = imgFile.length() / 1024;
                if (fileSize > 200) {
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(file_path, 600, 300);
                    String newFilePath = imageDir + image_name;
                    BitmapUtils.saveBitmap(bitmap, newFilePath);
                    picInfo.setImgPath(newFilePath);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            return picInfo;
        }

        protected void onPicLoaded(PicInfo picInfo) {
            if (!exiting) {
                // Added here, on the UI thread, where the grid's adapter reads the list.
                picList.add(picInfo);
                uploadPic(picInfo);
                updateGridLayout();
                picAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the picture as loading before the upload starts, so a tap treats it as usable and does
     * not upload it again.
     */
    private void uploadPic(PicInfo picInfo) {
        picInfo.setLoading(true);
        MaterialApi.uploadPicture(sectionId, picInfo, picCallback);
    }

    private void createNoMediaFile(String path) {
        File file = new File(path + ".nomedia");
        if (!file.exists()) {
            try {
                //在指定的文件夹中创建文件
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * 验收录音界面返回
     */
    private void handleCutResult(Intent resultIntent) {
        long duration = resultIntent.getLongExtra("totalTime", 0);
        updateTimeText(duration);
        hasRecorded = true;
        recordFilePath = voiceDir + sectionId + "(切割).mp3";
        if (addImgList.size() > 0) {
            ArrayList<AddImgInfo> sectionAddImgList = new ArrayList<AddImgInfo>();
            for (int i = 0; i < addImgList.size(); i++) {
                AddImgInfo addImgInfo = addImgList.get(i);
                if (addImgInfo.getAddTime() < duration) {
                    sectionAddImgList.add(addImgInfo);
                }
            }
            addImgList.clear();
            addImgList.addAll(sectionAddImgList);
            if (addImgList.size() > 0) {
                String shownPath = addImgList.get(addImgList.size() - 1).getImgPath();
                Bitmap bitmap = BitmapUtils.decodeFile(shownPath);
                picShow.setImageBitmap(bitmap);
                // The grid cell of the picture shown.
                int shownPosition = -1;
                for (int i = 0; i < picList.size() && shownPosition < 0; i++) {
                    if (picList.get(i).getImgPath().equals(shownPath)) {
                        shownPosition = i;
                    }
                }
                picAdapter.setSelectedPosition(shownPosition);
            } else {
                picShow.setScaleType(ScaleType.FIT_XY);
                picShow.setImageBitmap(defaultBitmap);
                picAdapter.setSelectedPosition(-1);
            }
        }
        // Keeps one amplitude per full sampling interval within the new length. With a length of
        // 2.5 intervals, indices 0 and 1 pass and index 2 ends the loop, because i is set to the
        // size.
        ArrayList<Integer> amplitudes = volumeSampler.getAmplitudes();
        if (amplitudes.size() > 0) {
            ArrayList<Integer> amps = new ArrayList<Integer>();
            for (int i = 0; i < amplitudes.size(); i++) {
                if (duration >= ((i + 1) * RecordingTimer.INTERVAL_MS)) {
                    amps.add(amplitudes.get(i));
                } else {
                    i = amplitudes.size();
                }
            }
            volumeSampler.setAmplitudes(amps);
        }
        // The take is ended so the next press starts a segment in toggleRecordPhase.
        stopRecording();
    }

    /**
     * Always deletes the segment file. An empty path deletes the main, cut and merged files too; a
     * path equal to one of those three keeps it and deletes the other two; any other path deletes
     * only the segment.
     */
    private void deleteTempFiles(String finalPath) {
        String cutPath = voiceDir + sectionId + "(切割).mp3";
        String mergePath = voiceDir + sectionId + "(合并).mp3";
        String recordPath = voiceDir + sectionId + ".mp3";
        String tempPath = voiceDir + sectionId + "001.mp3";
        FileUtils.deleteFile(tempPath);
        if (finalPath.equals("")) {
            FileUtils.deleteFile(recordPath);
            FileUtils.deleteFile(cutPath);
            FileUtils.deleteFile(mergePath);
        } else {
            if (finalPath.equals(cutPath)) {
                FileUtils.deleteFile(recordPath);
                FileUtils.deleteFile(mergePath);
            } else if (finalPath.equals(mergePath)) {
                FileUtils.deleteFile(recordPath);
                FileUtils.deleteFile(cutPath);
            } else if (finalPath.equals(recordPath)) {
                FileUtils.deleteFile(cutPath);
                FileUtils.deleteFile(mergePath);
            }
        }
    }

    /**
     * 录制界面点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_audition:
                startAudition();
                break;
            case R.id.rl_edit:
                startEdit();
                break;
            case R.id.rl_save:
                saveRecord();
                break;
            case R.id.rl_reset:
                resetRecord();
                break;
            case R.id.tv_record:
                toggleRecord();
                break;
            case R.id.btn_back:
                handleExit();
                break;
            case R.id.tv_shade1:
            case R.id.tv_shade2:
                selectMode = false;
                picAdapter.setDeleteMode(false);
                setShadeVisible(false);
                break;
            case R.id.tv_record_tip_close:
                hideRecordTip();
                break;
        }
    }

    /**
     * Taps do nothing in delete mode or at position picList.size(), which has no picture in the
     * list. A picture that is uploaded or uploading is stamped into addImgList only while capture
     * is running; one in neither state is uploaded again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (picAdapter != null && !selectMode) {
            if (position != picList.size()) {
                PicInfo picInfo = picList.get(position);
                if (picInfo.getIsLoaded() || picInfo.isLoading()) {
                    if (recording) {
                        picShow.setScaleType(ScaleType.FIT_CENTER);
                        picAdapter.setShadeVisible(true);
                        picAdapter.setSelectedPosition(position);
                        picInfo.setAdd(true);
                        if (volumeSampler != null) {
                            // The sampler's elapsed time becomes the picture's offset in the
                            // recording; it is 0 if no take has started.
                            addTime = volumeSampler.getElapsedTime();
                        } else {
                            addTime = 0;
                        }
                        picInfo.setAddTime(addTime);
                        AddImgInfo addImgInfo = new AddImgInfo();
                        addImgInfo.setAddTime(addTime);
                        addImgInfo.setImgPath(picInfo.getImgPath());
                        addImgInfo.setWid(picInfo.getWid());
                        addImgList.add(addImgInfo);
                        Bitmap bitmap = BitmapUtils.decodeFile(picInfo.getImgPath());
                        picShow.setImageBitmap(bitmap);
                    }
                } else {
                    uploadPic(picInfo);
                }
            }
        }
    }

    /**
     * Returning false lets the click listener also receive the touch after the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (picAdapter != null) {
            selectMode = true;
            picAdapter.setDeleteMode(true);
            setShadeVisible(true);
        }
        return false;
    }

    private void setShadeVisible(boolean visible) {
        if (visible) {
            shade1View.setVisibility(View.VISIBLE);
            shade2View.setVisibility(View.VISIBLE);
        } else {
            shade1View.setVisibility(View.GONE);
            shade2View.setVisibility(View.GONE);
        }
    }

    /**
     * exiting is set first so running picture tasks drop their results; the sampler thread is
     * stopped only if it was created.
     */
    @Override
    protected void onDestroy() {
        exiting = true;
        audioPlayer.release();
        stopRecording();
        if (volumeSampler != null) {
            volumeSampler.stop();
        }
        super.onDestroy();
    }

    /**
     * Leaving the screen pauses a running take, or stops and merges it after a trim.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recording) {
            toggleRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
    }

    /**
     * Permissions are checked again each time the user comes back, for example from the system
     * settings.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        requestPermissions();
    }

    /**
     * Setup runs only on the first resume; later resumes only pass through.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!initialized) {
            initialized = true;
            initData();
            requestPermissions();
        }
    }


    /**
     * Keeps the sampler's running time in step with the shown time, so sampling continues from
     * this value.
     */
    private void updateTimeText(long duration) {
        if (volumeSampler != null) {
            volumeSampler.setElapsedTime(duration);
        }
        timeText.setText(MediaUtil.formatMillis(duration));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Confirmed exit deletes every recording file of the section before closing.
     */
    protected DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            exiting = true;
            deleteTempFiles("");
            finish();
        }
    };
}
