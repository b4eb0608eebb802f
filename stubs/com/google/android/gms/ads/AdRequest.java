// Stand-in for the Google Mobile Ads SDK's AdRequest (no ad service here): a request with nothing
// to send, since AdView's stand-in asks no ad server.
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {

		public Builder addTestDevice(String deviceId){
			return this;
		}

		public AdRequest build(){
			return new AdRequest();
		}
	}
}
