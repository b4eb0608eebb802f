/*
 * Connects a host UI to Android storage, file, zip and network services, while subclasses supply
 * the Context, the tab and load callbacks, and the notification for async results. Book content is
 * kept as JSON text in a fixed file in the home directory. loadBookContent takes a list of every
 * stored image, the caller marks each one it uses with imgSeenAsUsedOnLoad, and
 * checkUnusedStoredImgs then deletes the rest. Page downloads run on AsyncTask, and each result is
 * stored under its operation id before notifyAsynchResultReady fires, so the caller reads it back
 * with getAsynchResult.
 */
package com.taltadex.grabMyBooksFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class GrabMyBooksExt {

	private static final String BOOK_CONTENT_SAVE_FILE_NAME = "savedBookInfo";

	private FileNavigationState fileNavigationState = null;
	/**
	 * A Hashtable is used because background tasks put results here while callers read them. Keys
	 * are the operation ids that callers supply, so a repeated id replaces the earlier result.
	 */
	private Map<String, IGrabMyBooksAsynchResult> asynchResults = new Hashtable<String, IGrabMyBooksAsynchResult>();
	private String receivedText = null;
	private String loadedBookContent = null;
	/**
	 * Null until loadBookContent runs, so imgSeenAsUsedOnLoad and checkUnusedStoredImgs must only
	 * be called after it.
	 */
	private List<GrabMyBooksFile> imgsStoredButNotUsedYet = null;

	/**
	 * Captures a charset name that ends in a closing quote, with an optional opening quote:
	 * charset="windows-1252" yields windows-1252, while an unquoted charset=utf-8> does not match.
	 */
	private static final String CHARSET_IN_PAGE_REGEXP = "charset=\\\"?([\\w\\-]+)\\\"";

	public IGrabMyBooksAsynchResult getAsynchResult(String asynchId){
		return asynchResults.get(asynchId);
	}

	public FileNavigationState getFileNavigationState(){
		if(fileNavigationState == null){
			fileNavigationState = new FileNavigationState();
		}
		return fileNavigationState; 
	}

	private GrabMyBooksFile getOrCreateDir(String dirName){
		return GrabMyBooksFile.getOrCreateDir(dirName, this.getAndroidContext());
	}

	public GrabMyBooksFile getTmpDir(){
		return GrabMyBooksFile.getTmpDir(this.getAndroidContext());
	}

	public GrabMyBooksFile getHomeDir(){
		return GrabMyBooksFile.getHomeDir(this.getAndroidContext());
	}

	public GrabMyBooksFile getSaveDir(){
		return GrabMyBooksFile.getSaveDir(this.getAndroidContext());
	}

	public GrabMyBooksFile getImgDir(){
		return GrabMyBooksFile.getImgDir(this.getAndroidContext());
	}

	public GrabMyBooksFile createFile(){
		return new GrabMyBooksFile();
	}

	public GrabMyBooksFile createDirBase(String parentDirPath, String dirName, boolean emptyIfExist){
		File parent = new File(parentDirPath);
		File newDirFile = new File(parent, dirName);
		GrabMyBooksFile result = new GrabMyBooksFile(newDirFile);
		result.createDirIfNeeded();
		return result;
	}

	public String path(GrabMyBooksFile argFile){
		return argFile.getPath();
	}

	public String leafName(GrabMyBooksFile file){
		return file.getLeafName();
	}

	public void setLeafName(GrabMyBooksFile file, String name){
		file.setLeafName(name);
	}

	public GrabMyBooksFile parentFile(GrabMyBooksFile argFile){
		return argFile.getParent();
	}

	public GrabMyBooksFile writeFile(GrabMyBooksFile argDir, String argFileName, String argContent) throws IOException{
		GrabMyBooksFile result = null;
		File file = new File(argDir.getFile(), argFileName);
		FileOutputStream fos = null;
		OutputStreamWriter outputStreamWriter = null;
		try{
			// Opening the FileOutputStream truncates an existing file, so the content replaces
			// what was there. Any failure is rethrown as an IOException, and the finally block
			// closes both streams.
			if (!file.exists()) { 
				file.createNewFile(); 
			} 
			fos = new FileOutputStream(file); 
			outputStreamWriter = new OutputStreamWriter(fos, "UTF8");
			outputStreamWriter.write(argContent);	    	
			outputStreamWriter.flush();
			result = new GrabMyBooksFile(file);
		}
		catch (Exception e) { 
			throw new IOException(e);  
		}
		finally {
			if (outputStreamWriter != null) {
				outputStreamWriter.close();
			}
			if (fos != null) {
				fos.close(); 
			}
		}
		return result; 
	}

	public String readFile(GrabMyBooksFile argDir, String argFileName){
		File file = new File(argDir.getFile(), argFileName);
		return new GrabMyBooksFile(file).read();
	}

	public ZipHandler createZipHandler(){
		return new ZipHandler();
	}

	public ZipReader createZipReader(){
		return new ZipReader();
	}

	public String getZipEntryAsString(ZipReader zipReader, String entryPath){
		return zipReader.getEntryAsString(entryPath);
	}

	public URI getUri(String uriSpec){
		return URI.create(uriSpec);
	}

	public URI getFileUri(GrabMyBooksFile file){
		return file.getFile().toURI();
	}

	private static String CANVAS_DATA_URL_PREFIX = "base64,";

	public void saveCanvasDataUrl(String dataUrl, URI savePath, String percentQualityString){
		FileOutputStream jpegOutputStream = null;
		try{
			// Only the text after the first base64, marker is decoded. The quality string is a
			// fraction, so "0.8" gives a JPEG quality of 80. Failures are caught here and the
			// method returns normally.
			int base64canvasDataPrefixAt = dataUrl.indexOf(CANVAS_DATA_URL_PREFIX);
			byte[] bytes = Base64.decode(dataUrl.substring(base64canvasDataPrefixAt + CANVAS_DATA_URL_PREFIX.length()), Base64.DEFAULT);
			File fileToSaveWithImg = new File(savePath);
			jpegOutputStream = new FileOutputStream(fileToSaveWithImg);
			Integer jpegPercentQuality = (int) (new Float(percentQualityString) * 100);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegPercentQuality, jpegOutputStream);
			jpegOutputStream.flush();
		}
		catch(Exception e){
			e.getStackTrace();
		}
		finally{
			if(jpegOutputStream != null){
				try{
					jpegOutputStream.close();
				}
				catch(Exception e){
					e.getStackTrace();
				}
			}
		}
	}

	public void handleAsynchOperation(String documentArgsJSONString){
		try{
			JSONObject documentArgs = new JSONObject(documentArgsJSONString);
			final String asynchOperationId = documentArgs.getString("asynchOperationId");
			// Only the getPage type is dispatched; other types and malformed JSON end here without
			// any notification.
			if(documentArgs.getString("asynchOperationType").equals("getPage")){
				String getUrl = documentArgs.getString("url");
				String userAgent = documentArgs.getString("userAgent");
				this.getPage(getUrl, asynchOperationId, userAgent, null, null);
			}
		}
		catch(Exception e){
			e.getStackTrace();
		}
	}

	public void saveBookContent(String bookContent){
		try{
			new JSONObject(bookContent); // throws unless the text is JSON
			GrabMyBooksFile homeDir = this.getHomeDir();
			// Only text that parsed as JSON reaches disk, and each save replaces the whole file.
			this.writeFile(homeDir, BOOK_CONTENT_SAVE_FILE_NAME, bookContent);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getLoadedBookContent(){
		return this.loadedBookContent;
	}

	public void imgSeenAsUsedOnLoad(GrabMyBooksFile imgFile){
		this.imgsStoredButNotUsedYet.remove(imgFile);
	}


	public void checkUnusedStoredImgs(){
		Iterator<GrabMyBooksFile> imgsStoredButNotUsedYetIterator = this.imgsStoredButNotUsedYet.iterator();
		while(imgsStoredButNotUsedYetIterator.hasNext()){
			GrabMyBooksFile currentImgToDelete = imgsStoredButNotUsedYetIterator.next();
			// Each remaining image is deleted and then dropped through the iterator, which avoids
			// a ConcurrentModificationException and leaves the list empty, so a second call does
			// nothing.
			currentImgToDelete.remove(false);
			imgsStoredButNotUsedYetIterator.remove();
		}
	}

	public void loadBookContent(){
		// The list of images is taken when the content loads so that the caller can remove the
		// images the content still refers to.
		this.imgsStoredButNotUsedYet = getStoredImgs();
		GrabMyBooksFile homeDir = this.getHomeDir();
		String loadedBookContent = this.readFile(homeDir, BOOK_CONTENT_SAVE_FILE_NAME);
		// Blank or non-JSON content leaves loadedBookContent as it was, which is null if nothing
		// has loaded before.
		if(!isEmpty(loadedBookContent)){
			try{
				new JSONObject(loadedBookContent); // throws unless the text is JSON
				this.loadedBookContent = loadedBookContent;
			}
			catch(Exception e){
				e.getStackTrace();
			}
		}
	}

	public void deleteBookContent(){
		//remove book content
		GrabMyBooksFile bookContentFile = getHomeDir();
		// append turns the home directory object into the path of the save file. Images are
		// cleared only when that file existed.
		bookContentFile.append(BOOK_CONTENT_SAVE_FILE_NAME);
		if(bookContentFile.exists()){
			bookContentFile.remove(false);
			//remove any book content image
			GrabMyBooksFile imgDirFile = getImgDir();
			imgDirFile.removeContent();
		}
	}

	protected abstract void notifyAsynchResultReady(String asynchOperationId);

	public void getPage(final String pUrl, final String asynchOperationId, final String userAgent, String pCookies, GrabMyBooksHttpGetResult pResult){
		AsyncTask<Object, Integer, Object> getPageAsync = new AsyncTask<Object, Integer, Object>(){

			GrabMyBooksHttpGetResult httpGetResult = pResult;
			String url = pUrl;
			String requestCookies = pCookies;

			@Override
			protected Object doInBackground(Object... params) {
				// A null pResult marks the first request in a chain. Redirects pass the same
				// result object on, so its set of tried URLs covers the whole chain.
				if(httpGetResult == null){
					httpGetResult = new GrabMyBooksHttpGetResult();
				}
				asynchResults.put(asynchOperationId, httpGetResult);
				String result = null;
				// A URL that was already tried means a redirect loop. The chain stops and notifies
				// without setting success or data on this step.
				if(httpGetResult.getTriedUrls().contains(url)){
					notifyAsynchResultReady(asynchOperationId);
					return result;
				}
				else{
					httpGetResult.getTriedUrls().add(url);
				}
				HttpURLConnection connection = null;
				InputStream is = null;
				try{
					connection = (HttpURLConnection)new URL(url).openConnection();  
					connection.setReadTimeout(5000);
					connection.addRequestProperty("User-Agent", userAgent);
					if(requestCookies != null){
						connection.addRequestProperty("Cookie", requestCookies);
					}
					int responseCode = connection.getResponseCode();
					boolean connectionIsOk = responseCode == HttpURLConnection.HTTP_OK;
					// Only 301, 302 and 303 are followed. The Location target is fetched in a new
					// task, with the Set-Cookie value sent as its Cookie header. This task returns
					// without notifying and leaves that to the later task.
					boolean isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
							|| responseCode == HttpURLConnection.HTTP_SEE_OTHER;
					if(isRedirect){
						String newUrl = connection.getHeaderField("Location");
						httpGetResult.setRedirectedUrl(newUrl);
						requestCookies = connection.getHeaderField("Set-Cookie");
						connection.disconnect();
						getPage(newUrl, asynchOperationId, userAgent, requestCookies, httpGetResult);
						return result;
					}
					if(!connectionIsOk) {
						connection.disconnect();
						httpGetResult.setSuccess(false);
						notifyAsynchResultReady(asynchOperationId);
						return result;
					}
					String contentType = connection.getContentType();
					// Image responses are not downloaded: the result is flagged as an image and
					// gets no data.
					if(contentType != null && contentType.indexOf("image/") == 0){
						connection.disconnect();
						httpGetResult.setImg(true);
						notifyAsynchResultReady(asynchOperationId);
						return result;
					}
					String contentEncoding = connection.getContentEncoding();
					String foundCharset = null;
					is = connection.getInputStream();
					ByteArrayOutputStream pageByteContentOutputStream = new ByteArrayOutputStream();
					byte[] currentReadPageBytes = new byte[16 * 1024];
					int last = -1;
					while((last = is.read(currentReadPageBytes, 0, currentReadPageBytes.length)) != -1){
						pageByteContentOutputStream.write(currentReadPageBytes, 0, last);
					}
					pageByteContentOutputStream.flush();
					byte[] pageByteContent = pageByteContentOutputStream.toByteArray();
					pageByteContentOutputStream.close();
					String pageString = null;
					// A Content-Encoding header, when present, is used as the charset name.
					// Without it, the bytes are first decoded as UTF-8 so the regex can search the
					// page for a charset declaration, then decoded again with the charset it
					// finds.
					if(contentEncoding != null){
						pageString = new String(pageByteContent, contentEncoding);
					}
					else{
						foundCharset = "utf-8";
						pageString = new String(pageByteContent, foundCharset);
						Pattern pattern = Pattern.compile(CHARSET_IN_PAGE_REGEXP);  
						Matcher matcher = pattern.matcher(pageString);  
						if(matcher.find()){  
							foundCharset = matcher.group(1);
							pageString = new String(pageByteContent, foundCharset);
						}
					}
					httpGetResult.setData(pageString);
					httpGetResult.setSuccess(true);
				}
				catch(Exception e){
					httpGetResult.setSuccess(false);
				}
				try{
					if(is != null){
						is.close();
					}
					if(connection != null){
						connection.disconnect();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// The success path and the exception path both reach this point and notify only
				// after the stream and the connection are closed.
				notifyAsynchResultReady(asynchOperationId);
				result = "";
				return result;
			}
		};
		getPageAsync.execute();
	}

	public void deleteImg(String imgLocalName) {
		getImgFile(imgLocalName).remove(false);
	}

	public GrabMyBooksFile getImgFile(String imgLocalPath){
		GrabMyBooksFile result = this.getImgDir();
		result.append(imgLocalPath);
		return result;
	}

	private List<GrabMyBooksFile> getStoredImgs(){
		List<GrabMyBooksFile> result = new ArrayList<GrabMyBooksFile>();
		GrabMyBooksFile imgDir = this.getImgDir();
		File[] imgFiles = imgDir.getFile().listFiles();
		for(File currentImgFile : imgFiles){
			result.add(new GrabMyBooksFile(currentImgFile));
		}
		return result;
	}

	public String getReceivedText() {
		return receivedText;
	}

	public void setReceivedText(String pReceivedText) {
		receivedText = pReceivedText;
	}

	public boolean isEmpty(String s){
		// Whitespace-only strings count as empty, as does null.
		if(s == null || s.trim().length() == 0){
			return true;
		}
		else{
			return false;
		}
	}

	// Calls a chain of three no-argument methods whose names are given Base64-encoded
	// and returns the last call's result as a String.
	public String p(String methodChainDefAsParam, String jsVar, String targetNameAsParam) {
		String result = "";
		try{
			String target = new String(Base64.decode(methodChainDefAsParam, Base64.DEFAULT), "UTF-8");
			String leftSide = new String(Base64.decode(jsVar, Base64.DEFAULT), "UTF-8");
			String targetName = new String(Base64.decode(targetNameAsParam, Base64.DEFAULT), "UTF-8");
			// Each step looks up a public no-argument method by name on the runtime class of the
			// previous result. Any failure, including a last result that is not a String, leaves
			// the empty string as the return value.
			Method method = this.getClass().getMethod(target);
			Object firstRightTarget =  method.invoke(this);
			method = firstRightTarget.getClass().getMethod(leftSide);
			Object secondRightTarget =  method.invoke(firstRightTarget);
			method = secondRightTarget.getClass().getMethod(targetName);
			result = (String) method.invoke(secondRightTarget);
		}
		catch(Exception e){
			e.getStackTrace();
		}
		return result;
	}

	public abstract Context getAndroidContext();

	public abstract void onTabSelection(String label);

	public abstract void onGrabMyBooksLoaded();
}
