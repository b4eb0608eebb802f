/*
 * Builds a zip archive from queued files and directories. addFileToZip collects items, then
 * createZipFile opens the zip inside a target directory and passes each item to addZipEntry.
 * addZipEntry walks directories recursively and names each entry by its path relative to a base
 * directory. An entry named mimetype is stored uncompressed, while all others are deflated. Any
 * failure makes createZipFile return null.
 */
package com.taltadex.grabMyBooksFree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHandler {

	/**
	 * Items queued by addFileToZip and zipped in insertion order; the list is never cleared, so a
	 * second createZipFile call zips them again.
	 */
	private List<GrabMyBooksFile> files = new ArrayList<GrabMyBooksFile>();
	
	public void addFileToZip(GrabMyBooksFile file) {
	    files.add(file);
	}

	public GrabMyBooksFile createZipFile(GrabMyBooksFile dir, String zipFileName,GrabMyBooksFile filesBaseDir) {
	    File zipFile = new File(dir.getFile(), zipFileName);
	    FileOutputStream zipFileOutputStream = null;
	    ZipOutputStream  zipOutputStream = null;
	    try {
	    	zipFileOutputStream = new FileOutputStream(zipFile);
	    	zipOutputStream = new ZipOutputStream(zipFileOutputStream);
	    	String filesBaseDirPath = filesBaseDir.getPath();
	    	for (GrabMyBooksFile currentToZipFile : files) {
	    		addZipEntry(currentToZipFile, filesBaseDirPath, zipOutputStream);
			}
	    	// finish writes the zip's closing directory. The finally block closes the zip stream,
	    	// which ends its deflater, and the file stream.
	    	zipOutputStream.finish();
	    	// The finally block closes both streams before this value reaches the caller.
	    	return new GrabMyBooksFile(zipFile);
	    } catch(Exception e) {
	    } finally {
	    	if( zipOutputStream != null ) {
			    try {
				    zipOutputStream.close();
			    } catch(IOException e) {
				    e.getStackTrace();
			    }
	    	}
	    	if( zipFileOutputStream != null ) {
			    try {
				    zipFileOutputStream.close();
			    } catch(IOException e) {
				    e.getStackTrace();
			    }
	    	}
	    }
	    return null;
	}
	 
	/**
	 * Directories are walked recursively, and only regular files become entries. A file that cannot
	 * be read or written ends the zip with an IOException.
	 */
	private void addZipEntry(GrabMyBooksFile file,String basePath, ZipOutputStream zipOutputStream) throws IOException {
		
		if( file.getFile().isDirectory() ) {
			
			File[] subFiles = file.getFile().listFiles();
			for (File currentSubFile : subFiles) {
				GrabMyBooksFile currentWrappedSubFile = new GrabMyBooksFile(currentSubFile);
				addZipEntry(currentWrappedSubFile, basePath, zipOutputStream);
			}
		
		} else {
			FileInputStream toZipFileInputStream = null;
			try {
				String toZipFilePath = file.getPath();
				// Files that do not lie under basePath are skipped.
				if (toZipFilePath.indexOf(basePath + File.separator) != 0 ) {
					return; 
				}			
				// With base /b and file /b/OEBPS/a.html this gives OEBPS/a.html; the +1 drops the
				// separator, and the prefix check above keeps a sibling such as /bx/a.html out.
				String toZipFileRelativePath = toZipFilePath.substring(basePath.length() + 1);
				ZipEntry zipEntry = new ZipEntry(toZipFileRelativePath);
				// the "mimetype" entry is stored uncompressed, all other entries are deflated
				if( toZipFileRelativePath.equals("mimetype") ) {
					String mimeTypeString = file.read();
					byte[] mimeTypeBytes = mimeTypeString.getBytes("UTF8");
					// A STORED entry needs its size, compressed size and CRC set before
					// putNextEntry, so they are computed from the file's text first.
					zipOutputStream.setMethod(ZipOutputStream.STORED);
					zipEntry.setMethod(ZipEntry.STORED);
					zipEntry.setCompressedSize(mimeTypeBytes.length);
					zipEntry.setSize(mimeTypeBytes.length);
						
					CRC32 crc = new CRC32();
					crc.update(mimeTypeBytes);
					zipEntry.setCrc(crc.getValue());
				} else {
					// Resets the stream default so entries after a stored mimetype are compressed
					// again.
					zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
				}
				zipOutputStream.putNextEntry(zipEntry);

				// For the stored entry, the copied bytes must match the size and CRC set above, or
				// closeEntry throws.
				toZipFileInputStream = new FileInputStream(file.getFile());
				byte[] b = new byte[1024]; 
				int count; 
				while((count = toZipFileInputStream.read(b)) > 0) { 
					 zipOutputStream.write(b, 0, count); 
				} 
				zipOutputStream.flush(); 
				zipOutputStream.closeEntry();
			} catch(Exception e) { 
				// Wrapped so the failure ends the whole recursion and reaches createZipFile, which
				// then returns null.
				throw new IOException(e); 
			} finally { 
				if( toZipFileInputStream != null ) {
					try {
						toZipFileInputStream.close();
					} catch(Exception e) { 
						e.getStackTrace(); 
					}
				}
			} 
		}
	}
}
