/*
 * Pairs an arbitrary payload object with the ImageView dragged for it.
 */
package com.garvirel.android.ke.bean;

import android.widget.ImageView;

public class ItemInfo {
	
	public Object obj;
	
	public ImageView dragImgView;

}
