// Stand-in for the Google Mobile Ads SDK's AdView (no ad service here): a blank view whose
// loadAd has no ad server to ask, so it reports a network error to its listener on the main
// thread, as the SDK reports a failed load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context){
		super(context);
	}

	public void setAdSize(AdSize adSize){
	}

	public void setAdUnitId(String adUnitId){
	}

	public void setAdListener(AdListener adListener){
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				if(adListener != null){
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}
}
