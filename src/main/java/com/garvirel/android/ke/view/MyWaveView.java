/*
 * Shows a list of recorded volumes as vertical bars and recolours the played part while an
 * AudioPlayer plays. The bars are drawn into an offscreen bitmap, created on the first pre-draw
 * after the view becomes visible with a nonzero size. A WaveThread draws all bars once. Then every
 * 150 ms it reads the player position, converts it to played bars at five per second and paints
 * that width white over the bars; each time it posts to refreshHandler, which invalidates so that
 * onDraw copies the bitmap. keepRunning ends the thread, and drawing pauses it. startWave,
 * stopWave and onDetachedFromWindow wait for the old thread to exit before changing shared state.
 */
package com.garvirel.android.ke.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.util.AudioPlayer;
import com.garvirel.android.ke.util.VoiceRecorder;

import java.util.ArrayList;

public class MyWaveView extends View {

    private boolean alphaByVolume;
    private boolean playComplete;
    /**
     * Written from the UI thread and read by WaveThread, hence volatile; false pauses drawing
     * without ending the thread.
     */
    private volatile boolean drawing;

    private int waveColor;
    private float barGap;
    private int barCount;
    private int viewWidth;
    private int viewHeight;
    private int minBarSpacing = 10;
    private int amplitudeScale;
    private int bottomY;
    private float barWidth;
    private float barStep;

    private Context context;
    private Canvas waveCanvas;
    private Bitmap waveBitmap;

    private ArrayList<Integer> recordList;

    protected final Object drawLock = new Object();
    private Paint wavePaint;
    private Paint clearPaint;
    private volatile boolean keepRunning;
    private boolean needsClear;
    /**
     * Set true only in the constructors and cleared after the first layout of bars, so a view lays
     * out and draws its bars once.
     */
    private boolean needsBarsRebuild;
    private float totalTime = 0f;
    /**
     * The no-argument Handler binds to the constructing thread's looper, so invalidate runs there,
     * not on WaveThread.
     */
    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            MyWaveView.this.invalidate();
        }
    };
    private AudioPlayer player;
    private WaveThread drawThread;

    public MyWaveView(Context context) {
        super(context);
        waveCanvas = new Canvas();
        recordList = new ArrayList<>();
        amplitudeScale = 1;
        barGap = -11;
        drawing = true;
        keepRunning = true;
        needsBarsRebuild = true;
        waveColor = Color.WHITE;
        totalTime = 0f;
        initView(context, null);
    }

    public MyWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waveCanvas = new Canvas();
        recordList = new ArrayList<>();
        amplitudeScale = 1;
        barGap = -11;
        drawing = true;
        keepRunning = true;
        needsBarsRebuild = true;
        waveColor = Color.WHITE;
        totalTime = 0f;
        initView(context, attrs);
    }

    public MyWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        waveCanvas = new Canvas();
        recordList = new ArrayList<>();
        amplitudeScale = 1;
        barGap = -11;
        drawing = true;
        keepRunning = true;
        needsBarsRebuild = true;
        waveColor = Color.WHITE;
        totalTime = 0f;
        initView(context, attrs);
    }

    private int dpToPx(Context context, float dp) {
        //将dp值转换为px值
        float densityDpi = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * densityDpi + 0.5f);
    }

    private void updateBarLayout() {
        // The gap shrinks as the bar count grows. For example, at density 2 with 10 bars in 1000
        // px, the gap is 14, the bar width is (1000 - 14*9)/10 = 87.4 and the step is 101.4. With
        // zero bars the float division gives infinity, and no bars are drawn.
        barCount = recordList.size();
        if (barCount > 400) {
            barGap = 0f;
        } else if (barCount > 200) {
            barGap = 1f;
        } else if (barCount > 50) {
            barGap = dpToPx(context, 1);
        } else if (barCount > 19) {
            barGap = dpToPx(context, 3);
        } else {
            barGap = dpToPx(context, 7);
        }

        barWidth = (viewWidth - barGap * (barCount - 1)) / barCount;
        barStep = barWidth + barGap;
        wavePaint.setStrokeWidth(barWidth);
        clearPaint.setStrokeWidth(viewWidth);
    }

    private void updateSampleScale() {
        // Integer division, and the scale only ever grows. If the quotient were 40, a volume of
        // 2000 would draw a bar 50 px tall, so MAX_VOLUME reaches the top of the view.
        int curAmp = VoiceRecorder.MAX_VOLUME / bottomY;
        if (curAmp > amplitudeScale) {
            amplitudeScale = curAmp == 0 ? 1 : curAmp;
        }
    }

    public void requestClear(){
        needsClear = true;
    }

    public void initView(Context context, AttributeSet attrs) {
        this.context = context;

        // In the layout editor nothing is set up, and the paints stay null.
        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.myWaveView);
                waveColor = array.getColor(R.styleable.myWaveView_waveColor, Color.WHITE);
                array.recycle();
            }

            minBarSpacing = dpToPx(context, 5);
            wavePaint = new Paint();
            clearPaint = new Paint();
            // SRC_ATOP paints only over pixels already drawn, so the progress and clear rectangles
            // recolour the bars and leave the gaps transparent.
            PorterDuffXfermode srcAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
            clearPaint.setXfermode(srcAtop);
            wavePaint.setColor(waveColor);
        }
    }

    public void startWave(AudioPlayer player) {
        this.player = player;
        // Spins until the old thread has exited before clearing the bitmap and starting again.
        if (drawThread != null && drawThread.isAlive()) {
            drawing = false;
            // The old thread's loop ends only when keepRunning is cleared; the new one needs it set.
            keepRunning = false;

            while (drawThread.isAlive()) {
            }
            keepRunning = true;

            waveCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        // With a null player no thread is started, so nothing is drawn.
        if (this.player != null) {
            drawing = true;
            drawThread = new WaveThread();
            drawThread.start();
        }
    }

    public void stopWave() {
        drawing = false;
        // Only the constructors, and startWave while a thread still runs, set keepRunning true, so
        // a thread started after stopWave ends at once.
        keepRunning = false;
        if (drawThread != null) {
            while (drawThread.isAlive()) {
            }
        }

        // recordList is the same list passed to setRecList, so the caller's list is emptied too.
        recordList.clear();
        waveCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    public ArrayList<Integer> getRecList() {
        return recordList;
    }

    public int getWaveColor() {
        return waveColor;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        drawing = false;
        // The thread is ended before the bitmap it draws into is recycled.
        keepRunning = false;
        if (drawThread != null) {
            while (drawThread.isAlive()) {
            }
        }
        if (waveBitmap != null && !waveBitmap.isRecycled()) {
            waveBitmap.recycle();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveBitmap != null) {
            // When playback is complete, the frame drawn here is the last, because clearing
            // drawing stops the thread's updates.
            synchronized (drawLock) {
                canvas.drawBitmap(waveBitmap, 0f, 0f, wavePaint);
                if (this.playComplete) {
                    this.drawing = false;
                }
            }
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The bitmap can only be sized once layout has given the view a width and height, so
        // creation waits for a pre-draw with both nonzero. The listener then removes itself, and
        // returning true lets that draw proceed.
        if (visibility == View.VISIBLE && waveBitmap == null) {
            ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    if (MyWaveView.this.getWidth() > 0 && MyWaveView.this.getHeight() > 0) {
                        MyWaveView.this.viewWidth = MyWaveView.this.getWidth();
                        MyWaveView.this.viewHeight = MyWaveView.this.getHeight();
                        MyWaveView.this.bottomY = MyWaveView.this.viewHeight;
                        MyWaveView.this.updateSampleScale();
                        MyWaveView.this.waveBitmap = Bitmap.createBitmap(MyWaveView.this.viewWidth, MyWaveView.this.viewHeight, Bitmap.Config.ARGB_8888);
                        MyWaveView.this.waveCanvas.setBitmap(MyWaveView.this.waveBitmap);
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    return true;
                }
            });
        }

    }

    public void setAlphaByVolume(boolean alphaByVolume) {
        this.alphaByVolume = alphaByVolume;
    }

    public void setOffset(int offset) {
        barGap = offset;
    }

    public void setPause(boolean pause) {
        drawing = !pause;
    }

    public void setPlayComplet(boolean complet) {
        playComplete = complet;
    }

    public void setRecList(ArrayList<Integer> reclist) {
        recordList = reclist;
    }

    public void setTotalTime(int time) {
        // Integer division happens before the cast: 2500 ms gives 2.0. WaveThread overwrites the
        // value from the player position on each pass.
        totalTime = (float) (time / 1000);
    }

    public void setWaveColor(int color) {
        waveColor = color;
    }

    class WaveThread extends Thread {

        public void run() {
            while (keepRunning) {
                if (drawing && waveBitmap != null) {
                    double playedBars;
                    if (waveCanvas != null) {
                        // For example, 3.2 s of playback gives 16 played bars, and with a step of
                        // 101.4 px the white rectangle spans about 1622 px, clipped to the bitmap.
                        int curPos = player.getCurrentPosition();
                        totalTime = (float) curPos / 1000f;
                        if (playComplete) {
                            playedBars = barCount;
                        } else {
                            playedBars = 5f * totalTime;
                        }

                        if (needsBarsRebuild) {
                            needsBarsRebuild = false;
                            waveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            updateBarLayout();
                            float barX = barWidth / 2f;

                            for (float i = 0f; i < barCount; ++i) {
                                float left = barX;
                                // If the list has shrunk below barCount, for example through
                                // stopWave or setRecList, the thread ends here.
                                if (recordList == null || (int) i >= recordList.size()) {
                                    return;
                                }

                                int vol = recordList.get((int) i);
                                // Bars grow up from the bottom edge by volume / amplitudeScale
                                // pixels.
                                float top = bottomY - vol / amplitudeScale;
                                waveCanvas.drawLine(left, bottomY, left, top, wavePaint);
                                barX = left + barStep;
                            }
                        } else {
                            if (needsClear) {
                                needsClear = false;
                                clearPaint.setColor(waveColor);
                                // Covering the whole canvas in waveColor through SRC_ATOP turns
                                // any white played bars back to the wave colour before progress is
                                // painted again.
                                waveCanvas.drawRect(0f, viewHeight, viewWidth, 0f, clearPaint);
                            }
                            float bottom = (float) playedBars * barStep;
                            clearPaint.setColor(Color.WHITE);
                            // The played part, up to playedBars * barStep, is recoloured white.
                            waveCanvas.drawRect(0f, viewHeight, bottom, 0f, clearPaint);
                        }
                        // invalidate is requested through the handler because this code runs off
                        // the UI thread.
                        Message msg = new Message();
                        msg.what = 0;
                        refreshHandler.sendMessage(msg);
                    }
                    try {
                        // About six or seven frames per second; the sleep runs only while drawing
                        // is active.
                        sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
