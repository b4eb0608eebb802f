/*
 * Wraps a single java.io.File and gives it null-tolerant path operations, directory creation and
 * removal, byte copying, and UTF-8 text and JSON reading and writing. initWithPath, append and
 * setLeafName replace the wrapped File in place, so every holder of the same instance sees the new
 * path; clone gives an independent wrapper. Most failures are absorbed: queries return null, "" or
 * false and actions simply stop. The static helpers resolve named directories under the app's
 * external files directory, creating them on first use, with the image directory nested inside the
 * temporary one.
 */
package com.taltadex.grabMyBooksFree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GrabMyBooksFile
{
  /**
   * Stays null after the no-argument constructor until initWithPath is called; the null checks
   * below treat a null file as absent.
   */
  private File file;
  
  public GrabMyBooksFile()
  {
  }

  /**
   * Compares the wrapped File objects, which java.io.File matches by abstract path rather than
   * canonical form, so "a/../b" and "b" are not equal.
   */
  public boolean equals(Object object)
  {
    boolean areEqual = false;
    if (!(object instanceof GrabMyBooksFile))
    {
      areEqual = false; 
    }
    else
    {
      GrabMyBooksFile other = (GrabMyBooksFile) object;
      areEqual = this.file.equals(other.file);
    }
    
    return areEqual;
  }
  
  public GrabMyBooksFile(File file)
  {
    this.file = file;
  }  
  
  public File getFile()
  {
    return file;
  }
  
  public String getLeafName()
  {
    return getFile() == null ? null : getFile().getName();
  }
  
  /**
   * When the path has no parent element, for example a bare "book.json", getParentFile gives null
   * and the result is a wrapper holding null rather than null itself.
   */
  public GrabMyBooksFile getParent()
  {
    GrabMyBooksFile parent = null;
    if (this.file == null)
    {
      parent = null;
    }
    else
    {
      File parentFile = this.file.getParentFile();
      parent = new GrabMyBooksFile(parentFile);  
    }
    
    return parent;
  }
  
  /**
   * Replaces the last path element of this file with the given name,
   * keeping its parent directory.
   * @param newLeafName
   */
  public void setLeafName(String newLeafName)
  {
    if (file != null)
    {
      File parentDir = file.getParentFile();
      
      String parentDirName = null;
      try
      {
        // Rebuilding from the canonical parent path makes the result absolute; a relative
        // "data/a.txt" renamed to "b.txt" becomes the canonical form of "data/b.txt". If
        // canonicalization throws, the file is left unchanged.
        parentDirName = parentDir.getCanonicalPath();
      }
      catch (IOException e)
      {
        return;
      }
      
      this.initWithPath(parentDirName);
      this.append(newLeafName); 
    }
  }  
  
  public void initWithPath(String path) 
  {
    file = new File(path);
  }
  
  public void append(String leafName)
  {
    // Resolves leafName under the current path; with a null file, new File(null, name) gives just
    // the relative name.
    file = new File(getFile(), leafName);
  }
  
  /**
   * Returns the canonical path, or null when there is no file or canonicalization fails.
   */
  public String getPath()
  {
    String path = null;
    if (file == null)
    {
      path = null;
    }
    else
    {
      try
      {
        path = getFile().getCanonicalPath();
      }
      catch (IOException e)
      {
        path = null;
      }
    }
    
    return path;
  }
  
  public boolean exists()
  {
    return file == null ? false : file.exists();
  }
  
  public boolean isDirectory()
  {
    return file == null ? false : file.isDirectory();
  }
  
  public void createDirIfNeeded()
  {
    // mkdir creates only the last level, so the parent must already exist; its result is not
    // checked.
    if (this.file != null && !file.exists())
    {
      file.mkdir();
    }
  }
  
  /**
   * Deletes every child through remove(true), so subdirectories are emptied depth-first; listFiles
   * gives null for a plain file and then nothing is done.
   */
  public void removeContent()
  {
    File files[] = file.listFiles(); 
    
    if (files != null)
    {
      for (File currentSubFile : files)
      {
        GrabMyBooksFile subFile = new GrabMyBooksFile(currentSubFile);
        subFile.remove(true);
      } 
    }
  }
  
  
  /**
   * Without recursion only plain files are removed; a directory is deleted only when recursive,
   * after removeContent empties it, because File.delete fails on a non-empty directory.
   */
  public void remove(boolean recursive)
  {
    try
    {
      if (this.file != null && this.file.exists())
      {
        if (!this.file.isDirectory())
        {
          this.file.delete();
        }
        
        if (recursive)
        {
          this.removeContent();
          this.file.delete();
        }  
      }
    }
    catch (Exception e)
    {
      e.getStackTrace();
    }
  }
  
 
  /**
   * Copies byte for byte in 1024-byte chunks into directory/targetFileName; FileOutputStream
   * truncates an existing target, so it is overwritten. An error mid-copy can leave a partial
   * target, and both streams are closed in the finally block either way.
   */
  public void copyTo(GrabMyBooksFile directory, String targetFileName)
  {
    if (this.file != null)
    {
      FileOutputStream out = null;
      FileInputStream in = null;
      try
      {
        File targetFile = new File(directory.getFile(), targetFileName);
        if (!targetFile.exists())
          targetFile.createNewFile();
  
        in = new FileInputStream(this.getFile());
        out = new FileOutputStream(targetFile);
  
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0)
          out.write(buffer, 0, read);
  
        out.flush();
      }
      catch (Exception e)
      {
        e.getStackTrace();
      }
      finally
      {
        try
        {
          if (in != null)
            in.close();
          if (out != null)
            out.close();
        }
        catch (Exception e)
        {
          e.getStackTrace();
        }
      }
    }
  }
   
  /**
   * The copy shares the same File, but File is immutable and every mutator replaces the field, so
   * renaming one wrapper does not move the other.
   */
  public GrabMyBooksFile clone()
  {
    return new GrabMyBooksFile(this.file);
  }
    
  /**
   * Returns "" for a null, missing or directory path and on any exception. Lines are joined
   * without separators, so a file holding "a", a newline and "b" reads as "ab"; that is harmless
   * for JSON but drops line structure from plain text.
   */
  public String read()
  {
    String text = "";
  
    try
    {
      if (file == null)
      {
        text = "";
      }
      else if ((!file.exists()) || (file.isDirectory()))
      {
        text = "";
      }
      else
      {
        FileInputStream fin = null;
        InputStreamReader readerFile = null;
        BufferedReader reader = null;
        
        StringBuilder jsonText = new StringBuilder();
        
        try
        {
          fin = new FileInputStream (file);
          readerFile = new InputStreamReader(fin, "UTF8");
          reader = new BufferedReader(readerFile);
          String currentString = null;
          while ((currentString = reader.readLine()) != null)
          {
            jsonText.append (currentString);
          }   
        }
        finally
        {
          if (reader != null)
          {
            reader.close ();
          }
          if (readerFile != null)
          {
            readerFile.close ();
          }
          if (fin != null)
          {
            fin.close();
          }
        }
        
        text = jsonText.toString ();    
      }
    }
    catch (Exception e)
    {
    } 
    
    return text;
  }
  
  /**
   * Returns null when the text is empty or only whitespace; otherwise the parsed value is cast, so
   * the top-level JSON value must be an object.
   */
  public JSONObject readJson()
  {
    String jsonText = this.read();
    JSONObject jsonObj = null; 
    
    if (jsonText != null && jsonText.trim().length() != 0)
    {
      jsonObj = (JSONObject) JSONValue.parse(jsonText);
    }
    
    return jsonObj;
  }
  
  /**
   * Replaces the whole content with text encoded as UTF-8. The parent directory must already
   * exist, and a null file or any I/O error is caught, leaving the file unwritten.
   */
  public void write(String text)
  {
    OutputStreamWriter outputStreamWriter = null;
    FileOutputStream writerFile = null;

    try
    {
      if (!file.exists())
      {
        file.createNewFile();
      }
  
      try
      {
        writerFile  = new  FileOutputStream(file);
        outputStreamWriter = new  OutputStreamWriter(writerFile, "UTF8");
        outputStreamWriter.write(text); 
        outputStreamWriter.flush();
      } 
      finally
      {
        if (outputStreamWriter != null)
        {
          outputStreamWriter.close();
        }
  
        if (writerFile != null)
        {
          writerFile.close();
        }
      }  
    }
    catch (Exception e)
    {
      e.getStackTrace();
    }
  }
  
  public void writeJson(JSONObject obj)
  {
    String jsonText = obj.toJSONString ();
    this.write(jsonText);
  }  
  
  /**
   * Directory names resolved by getDirBase; the image directory name is appended under the
   * temporary directory rather than resolved on its own.
   */
  public static final String TMP_DIR_NAME = "TmpD"; 
  public static final String HOME_DIR_NAME = "Home";
  public static final String SAVE_DIR_NAME = "Save";
  public static final String IMG_DIR_NAME = "grabMyBooksImgTmpDir";
  
  /**
   * Uses the app-specific external files directory, which Android can report as null when shared
   * storage is unavailable; the wrapper then holds null and createDirIfNeeded does nothing.
   */
  public static File getDirBase(String dirName, Context context)
  {
    return context.getExternalFilesDir(dirName);
  }
  
  public static GrabMyBooksFile getOrCreateDir(String dirName, Context context)
  {
    File dir = getDirBase(dirName, context);
    GrabMyBooksFile subDir = new GrabMyBooksFile(dir);
    subDir.createDirIfNeeded();
    return subDir;
  }
  
  public static GrabMyBooksFile getTmpDir(Context context)
  {
    return GrabMyBooksFile.getOrCreateDir(TMP_DIR_NAME, context);
  }
  
  public static GrabMyBooksFile getHomeDir(Context context)
  {
    return GrabMyBooksFile.getOrCreateDir(HOME_DIR_NAME, context);
  }
  
  public static GrabMyBooksFile getSaveDir(Context context)
  {
    return GrabMyBooksFile.getOrCreateDir(SAVE_DIR_NAME, context);
  }
  
  public static GrabMyBooksFile getImgDir(Context context)
  {
    // The temporary directory is created first so that the mkdir of its child below has an
    // existing parent.
    GrabMyBooksFile subDir = GrabMyBooksFile.getOrCreateDir(TMP_DIR_NAME, context);
    subDir.append(IMG_DIR_NAME);
    if (!subDir.getFile().exists())
    {
      subDir.getFile().mkdir();
    }
    
    return subDir;
  }
}
