/*
 * Stand-in for the ads SDK's ad request, which cannot be had here: it carries nothing, and
 * AdView's stand-in shows no ad for it.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
