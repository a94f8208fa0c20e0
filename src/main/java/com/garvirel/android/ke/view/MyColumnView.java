/*
 * Draws a level meter of 16 stacked horizontal segments from the bottom up. The lowest `level`
 * segments are drawn in the column colour and the rest in white. setColumn turns a volume into a
 * level by dividing by valueDivisor, and onLayout derives the stroke width, segment width and
 * segment height from the view's size.
 */
package com.garvirel.android.ke.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvirel.android.ke.R;

public class MyColumnView extends View {

	private int columnLevel;
	
	private int gridHeight = 0;//每格的高度
	private int valueDivisor = 0;
	
	private float strokeWidth = 0f;//笔的宽度
	
	private float columnWidth = 0f;
	
	protected Paint paint = null;
	
	boolean drawEnabled = true;

	public MyColumnView(Context context) {
		super(context);
		initPaint(context,null);
	}

	public MyColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context,attrs);
	}

	public MyColumnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context,attrs);
	}

	@SuppressWarnings("ResourceType")
	private void initPaint(Context context,AttributeSet attrs){
		
		valueDivisor = 125;
		paint = new Paint();
		paint.setAntiAlias(true);
		//绘制颜色
		paint.setColor(getResources().getColor(R.color.column_color));
	}
	
	protected void drawColumns(Canvas canvas, float x, int level) {
		if (level < 0) {
			level = 0;
		}
		int counter = 0;
		float start = 0f, end = 0f;
		float y = 0f;
		//每一个柱状的绘制
		for (counter = 0; counter < level; counter++) {
			//end与start的差代表柱状的宽
			start = x;
			end = x + columnWidth;
			// Segment n sits at height - gridHeight*(n+1); with a height of 180 and gridHeight 10,
			// segment 0 is at 170 and segment 15 at 20.
			y = (float)getHeight() - gridHeight * counter - gridHeight;
			paint.setColor(getResources().getColor(R.color.column_color));
			canvas.drawLine(start, y, end, y, paint);
		}
		// A level of 16 or more leaves no white segments.
		for (counter = level; counter < 16; counter++) {
			start = x;
			end = x + columnWidth;
			y = (float)getHeight() - gridHeight * counter - gridHeight;
			paint.setColor(Color.WHITE);
			canvas.drawLine(start, y, end, y, paint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawColumns(canvas, strokeWidth/2, columnLevel);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// The stroke scales with height: a 150 px tall view uses 5 px lines, and a 300 px one uses
		// 10 px.
		strokeWidth = 5f * ((float)(bottom-top)/150.0f);
		columnWidth = ((float)(right-left)/10.0f)*10.0f;
		gridHeight = (int) ((float)(bottom - top)/18.0f);
		paint.setStrokeWidth(strokeWidth);
	}

	public void setColumn(Integer volume) {
		// For example, a volume of 1000 gives level 8, and -1000 also gives 8 through abs.
		columnLevel = Math.abs(volume / valueDivisor);
		this.postInvalidate();
	}

}
