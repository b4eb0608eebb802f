package com.taltadex.grabMyBooksFree;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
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
			this.zipFile = new ZipFile(this.file.getFile());
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * Passes the entry to the handler chunk by chunk. Any error, including a missing entry, ends
	 * the read and gives false.
	 */
	private boolean doWithEntryData(String entryPath, IEntryDataHandler entryDataHandler) {
		
		boolean done = false;
		InputStream zipInputStream = null;
		try {
			ZipEntry zipEntry = zipFile.getEntry(entryPath);
			zipInputStream = zipFile.getInputStream(zipEntry);
			byte[] dataBuffer  = new byte[1024];
			int read = 0;
			// Only -1 ends the loop, so a zero-length read still reaches the handler.
			while ( (read = zipInputStream.read(dataBuffer, 0, dataBuffer.length)) >= 0 ) {
				entryDataHandler.dataRead(dataBuffer, read);
			}
			done = true;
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
		return done;
	}
	
	/**
	 * Returns false when the entry is missing or the destination cannot be written.
	 */
	public boolean extract(String entryPath,GrabMyBooksFile destinationFile) {
		
		boolean extracted = false;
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
			extracted = doWithEntryData(entryPath, entryDataHandler);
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
		return extracted;
	}
	
	/**
	 * Returns an empty string when the entry cannot be read. The bytes are decoded as UTF-8 once
	 * all are read, so no character is split between chunks.
	 */
	public String getEntryAsString(String entryPath) {
		
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		IEntryDataHandler entryDataHandler = new IEntryDataHandler() {
			public void dataRead(byte[] data, int length) throws Exception {
				result.write(data, 0, length);
			}
		};
		
		doWithEntryData(entryPath, entryDataHandler);
		
		return new String(result.toByteArray(), Charset.forName("UTF-8"));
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
