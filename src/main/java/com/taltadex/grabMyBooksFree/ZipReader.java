package com.taltadex.grabMyBooksFree;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads single entries from a zip opened with open. Call close when done.
 */
public class ZipReader {

	private interface IEntryDataHandler {
		public void dataRead(byte[] data, int length) throws Exception;
	}

	private GrabMyBooksFile file;
	private ZipFile zipFile= null; 
	
	/**
	 * If opening fails, later reads produce no data.
	 */
	public void open(GrabMyBooksFile file) {
		
		this.file = file;
		try {
			this.zipFile = new java.util.zip.ZipFile(this.file.getFile());
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * Passes the entry to the handler chunk by chunk. Any error, including a missing entry, ends
	 * the read silently.
	 */
	private void doWithEntryData(String entryPath, IEntryDataHandler entryDataHandler) {
		
		InputStream zipInputStream = null;
		try {
			ZipEntry zipEntry = zipFile.getEntry(entryPath);
			zipInputStream = zipFile.getInputStream(zipEntry);
			byte[] dataBuffer  = new byte[1024];
			int read = 0;
			// Only -1 ends the loop, so a zero-length read still reaches the handler.
			while ( (read = zipInputStream.read(dataBuffer, 0, 1024)) >= 0 ) {
				entryDataHandler.dataRead(dataBuffer, read);
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		finally {
			if( zipInputStream != null )
				try {
					zipInputStream.close();
				}
				catch (Exception e) {
					e.getStackTrace();
				}
		}
	}
	
	public void extract(String entryPath,GrabMyBooksFile destinationFile) {
		
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(destinationFile.getFile());
			// A final copy lets the anonymous handler capture the stream.
			final FileOutputStream outputStream = fileOutputStream;
			IEntryDataHandler entryDataHandler = new IEntryDataHandler() {
				public void dataRead(byte[] data, int length) throws Exception {
					outputStream.write(data, 0, length);
				}
			};
			doWithEntryData(entryPath, entryDataHandler);
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		finally {
			if( fileOutputStream != null )
				try {
					fileOutputStream.close();
				}
				catch (Exception e) {
					e.getStackTrace();
				}
		}
	}
	
	/**
	 * Returns an empty string when the entry cannot be read.
	 */
	public String getEntryAsString(String entryPath) {
		
		final StringBuilder result = new StringBuilder();
		IEntryDataHandler entryDataHandler = new IEntryDataHandler() {
			public void dataRead(byte[] data, int length) throws Exception {
				String temp = new String(data, 0, length);
				result.append(temp);
			}
		};
		
		doWithEntryData(entryPath, entryDataHandler);
		
		return result.toString();
	}

	public void close() {
		if( zipFile != null) {
			try {
				zipFile.close();
				// The fields are cleared only after a successful close.
				file = null;
				zipFile = null;
			}
			catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
}
