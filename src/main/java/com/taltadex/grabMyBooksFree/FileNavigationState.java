/*
 * Keeps a current directory, starting at the external storage root, and moves it with goIn, up and
 * newFolder. getCurrentDirectoryContent reports that directory as a JSON string: its name,
 * directory flag and canonical path, plus a sorted array of child names and flags. getSelectedFile
 * and getCurrentDirectory resolve against the same directory, so their results depend on whatever
 * navigation came before them.
 */
package com.taltadex.grabMyBooksFree;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileNavigationState {

	private File currentDirectory = Environment.getExternalStorageDirectory();

	private JSONObject getFileInfo(File file, boolean completeInfo){
		JSONObject result = null;
		try{
			result = new JSONObject();
			result.putOpt("leafName", file.getName());
			result.putOpt("isDirectory", file.isDirectory());
			if(completeInfo){
				result.putOpt("path", file.getCanonicalPath());

			}
		}
		catch(Exception e){
			Log.e("GrabMyBooks", e.getMessage(), e);
			result = null;
		}
		return result;
	}

	public String getCurrentDirectoryContent(){
		String result = null;
		try{
			JSONObject directoryJSONObject = new JSONObject();
			JSONObject currentDirectoryJSONObject = getFileInfo(this.currentDirectory, true);
			directoryJSONObject.put("currentDirectory", currentDirectoryJSONObject);
			JSONArray filesJSONArray = new JSONArray();
			File[] filesInDir = this.currentDirectory.listFiles();
			// listFiles gives null when the directory cannot be read or is not a directory, so an
			// empty array is used instead and the result has an empty files list rather than
			// failing.
			if(filesInDir == null){
				filesInDir = new File[0];
			}
			List<File> files = Arrays.asList(filesInDir);
			Collections.sort(files, 
					new Comparator<File>(){
				// Directories sort before files, and names are compared ignoring case within each
				// group, so [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
				public int compare(File file, File file2) {
					int result = 0;
					if((file.isDirectory() && file2.isDirectory()) || 
							(!file.isDirectory() && !file2.isDirectory())){
						result = file.getName().compareToIgnoreCase(file2.getName());
					}
					else{
						result = file.isDirectory() ? -1 : 1;
					}
					return result;
				}
			});

			for(File currentFile : files){
				JSONObject currentFileJSONObject = getFileInfo(currentFile, false);
				if(currentFileJSONObject != null){
					filesJSONArray.put(currentFileJSONObject);
				}
			}
			directoryJSONObject.put("files", filesJSONArray);
			result = directoryJSONObject.toString();
		}
		catch(Exception e){
			Log.e("GrabMyBooks", e.getMessage(), e);
		}
		return result;
	}

	public void goIn(String directoryName)	{
		// The name is not checked, so the state can move to a path that does not exist or is not a
		// directory.
		this.currentDirectory = new File(this.currentDirectory, directoryName);
	}

	public boolean newFolder(String folderName) {
		boolean result = false;
		if(folderName != null){
			folderName = folderName.trim();
			if(folderName.trim().length() != 0){
				File f = new File(this.currentDirectory, folderName);
				// An existing folder returns false without moving; only after a successful mkdir
				// does the state move into the new folder.
				if(!f.exists()) {
					try{
						boolean folderCreated = f.mkdir();
						if(!folderCreated){
							return result;
						}
					}
					catch(Exception e) {
						e.getStackTrace();
						return result;
					}
					this.goIn(folderName);
					result = true;
				}
			}
		}
		return result;
	}

	public void up(){
		File parentDir = currentDirectory.getParentFile();
		// At the filesystem root getParentFile is null, so up leaves the directory unchanged
		// there.
		if(parentDir != null){
			currentDirectory = parentDir;
		}
	}

	public GrabMyBooksFile getSelectedFile(String fileName){
		File file = new File(currentDirectory, fileName);
		return new GrabMyBooksFile(file);
	}

	public GrabMyBooksFile getCurrentDirectory(){
		return new GrabMyBooksFile(this.currentDirectory);
	}
}
