package com.taltadex.grabMyBooksFree;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one getPage, kept by its asynchronous operation id. A redirect chain shares one
 * result, so the URLs already tried end a loop.
 */
public class GrabMyBooksHttpGetResult implements IGrabMyBooksAsynchResult {

	private List<String> triedUrls = new ArrayList<String>();
	private String redirectedUrl = null;
	private boolean success = false;
	private boolean img = false;
	private String data = null;

	public List<String> getTriedUrls(){
		return triedUrls;
	}

	public String getRedirectedUrl(){
		return redirectedUrl;
	}

	public void setRedirectedUrl(String pRedirectedUrl){
		redirectedUrl = pRedirectedUrl;
	}

	public boolean isSuccess(){
		return success;
	}

	public void setSuccess(boolean pSuccess){
		success = pSuccess;
	}

	public boolean isImg(){
		return img;
	}

	public void setImg(boolean pImg){
		img = pImg;
	}

	public String getData(){
		return data;
	}

	public void setData(String pData){
		data = pData;
	}
}
