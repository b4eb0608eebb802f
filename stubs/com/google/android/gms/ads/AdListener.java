// Stand-in for the Google Mobile Ads SDK's AdListener (no ad service here): only the callbacks
// that MainActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded(){
	}

	public void onAdFailedToLoad(int errorCode){
	}
}
