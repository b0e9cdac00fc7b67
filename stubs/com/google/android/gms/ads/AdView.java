/*
 * Stand-in for the ads SDK's banner view, which cannot be had here: a plain empty View that the
 * layouts inflate. loadAd shows no ad and calls no server.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
