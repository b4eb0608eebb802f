/*
 * Checks the JavaScript bridge that MainActivity registers on its WebView under the name
 * grabMyBooksExt. Each test builds the activity in start and takes the bridge from the WebView
 * shadow, then drives it either directly or through console messages sent with
 * MainActivityTest.console. The getPage tests first start a local HttpServer in serve, whose
 * handler writes headers and hit counts into seen. grab then polls the WebView until the page
 * would be told the result is ready, and reads the result back by its id. stopServer stops any
 * server after each test, and the later tests cover stored books, images, file navigation, app
 * folders and zip writing and reading.
 */
package com.taltadex.grabMyBooksFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Grabbing pages, the saved book, images, folders, files and zips, through the grabMyBooksExt
 * that MainActivity registers.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabMyBooksExtTest {

	WebView webView;
	/**
	 * start reassigns webView and ext, so a second call inside one test acts as the next app
	 * launch, with fresh objects over the same stored files.
	 */
	GrabMyBooksExt ext;
	HttpServer server;
	/** What the test server saw: "UA <path>" and "Cookie <path>" to the header, "hits <path>" to a count. */
	Map<String, String> seen = new ConcurrentHashMap<String, String>();

	@Before
	public void start(){
		// setup takes the activity through create, start and resume, so the WebView and its bridge
		// exist before the test body runs.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.LAUNCHER).setup().get();
		webView = activity.findViewById(R.id.webview);
		// The bridge is looked up by the name the page uses, and the cast fails the test if
		// another type was registered under it.
		ext = (GrabMyBooksExt) shadowOf(webView).getJavascriptInterface("grabMyBooksExt");
	}

	@After
	public void stopServer(){
		// Tests that never call serve leave server null.
		if(server != null){
			// A delay of 0 stops the server at once, so the next test binds its own fresh server.
			server.stop(0);
		}
	}

	String serve() throws Exception{
		// Port 0 lets the system pick a free port, which the next line reads back, so runs never
		// clash on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			seen.merge("hits " + path, "I", String::concat);
			// String.valueOf turns a missing header into the text null, because ConcurrentHashMap
			// rejects null values.
			seen.put("UA " + path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
			seen.put("Cookie " + path, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			byte[] body = new byte[0];
			int status = HttpURLConnection.HTTP_OK;
			if(path.equals("/latin")){
				exchange.getResponseHeaders().add("Content-Type", "text/html");
				// The body is encoded in ISO-8859-1 and names that charset only in its meta tag,
				// not in the Content-Type header. Getting café back therefore shows that getPage
				// decodes by the page's own charset.
				body = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><p>caf\u00e9</p>"
						.getBytes("ISO-8859-1");
			}
			else if(path.equals("/img")){
				// The body is empty; only the image content type is sent here, and the test
				// expects isImg to be true.
				exchange.getResponseHeaders().add("Content-Type", "image/png");
			}
			else if(path.equals("/redirect") || path.equals("/a") || path.equals("/b")){
				status = HttpURLConnection.HTTP_MOVED_TEMP;
				// /redirect leads once to /target, while /a and /b point at each other and form an
				// endless loop.
				String to = path.equals("/redirect") ? "/target" : path.equals("/a") ? "/b" : "/a";
				exchange.getResponseHeaders().add("Location", base + to);
				// Each redirect sets a cookie, so the test can check that the cookie is sent on
				// the following request.
				exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
			}
			else if(!path.equals("/target")){
				// Any other path, such as /missing, answers 404.
				status = HttpURLConnection.HTTP_NOT_FOUND;
			}
			// A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
			// body of unknown length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return base;
	}

	/** Sends the page's getPage message and waits until the page is told that it ended. */
	GrabMyBooksHttpGetResult grab(String id, String url) throws Exception{
		// The request goes through the WebChromeClient console hook as JSON. It carries the
		// operation id and type, the URL, and the user agent the server should report.
		MainActivityTest.console(webView, new JSONObject().put("asynchOperationId", id)
				.put("asynchOperationType", "getPage").put("url", url).put("userAgent", "TestAgent/1").toString());
		// getPage ends by loading this javascript URL into the WebView, so seeing it as the last
		// loaded URL means the result is stored under id.
		String told = "javascript:grabMyBooks.ext.asynchOperationResultReady('" + id + "');";
		// Polls every 20 ms for at most 500 rounds, about 10 seconds, before the assertion below
		// fails.
		for(int i = 0; i < 500 && !told.equals(shadowOf(webView).getLastLoadedUrl()); i++){
			Thread.sleep(20);
		}
		assertEquals(told, shadowOf(webView).getLastLoadedUrl());
		// The result is fetched by the same id and cast to the HTTP result type.
		return (GrabMyBooksHttpGetResult) ext.getAsynchResult(id);
	}

	@Test
	public void getPageDecodesTextInThePageCharsetWithThePageUserAgent() throws Exception{
		String base = serve();
		GrabMyBooksHttpGetResult result = grab("g1", base + "/latin");
		assertTrue(result.isSuccess());
		// endsWith is used because the data still holds the meta tag in front of the paragraph.
		assertTrue(result.getData().endsWith("<p>caf\u00e9</p>"));
		assertEquals("TestAgent/1", seen.get("UA /latin"));
	}

	@Test
	public void getPageTellsImagesAndFailures() throws Exception{
		String base = serve();
		assertTrue(grab("img1", base + "/img").isImg());
		GrabMyBooksHttpGetResult missing = grab("miss1", base + "/missing");
		assertFalse(missing.isSuccess());
		// A 404 gives a failed result that has no data.
		assertNull(missing.getData());
		// Nothing listens on loopback port 1, so the connection itself fails, and the test still
		// expects a result marked as failed.
		assertFalse(grab("noServer1", "http://127.0.0.1:1/").isSuccess());
	}

	@Test
	public void getPageFollowsRedirectWithItsCookiesAndEndsALoop() throws Exception{
		String base = serve();
		// This turns off automatic redirects for every HttpURLConnection, so any redirect has to
		// be followed by getPage itself, carrying the cookie. The finally block restores the
		// global default for the other tests.
		HttpURLConnection.setFollowRedirects(false);
		try{
			GrabMyBooksHttpGetResult result = grab("r1", base + "/redirect");
			assertTrue(result.isSuccess());
			// The final URL reached after the redirect is reported apart from the URL that was
			// asked for.
			assertEquals(base + "/target", result.getRedirectedUrl());
			assertEquals("sid=42", seen.get("Cookie /target"));
			GrabMyBooksHttpGetResult loop = grab("loop1", base + "/a");
			assertFalse(loop.isSuccess());
			// /a and /b were each requested exactly once. The second visit to /a is ended by the
			// list of tried URLs before any new request is made, and the result fails.
			assertEquals("I", seen.get("hits /a"));
			assertEquals("I", seen.get("hits /b"));
		}
		finally{
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	@Test
	public void bookIsKeptForTheNextStartAndDeletedWithItsImages() throws Exception{
		// The book is saved from a console message that is valid JSON and carries the saveBook
		// operation.
		String book = "{\"operation\":\"operation_code_saveBook\",\"title\":\"B\",\"chapters\":[]}";
		MainActivityTest.console(webView, book);
		// A message that names the operation but is not JSON must not replace the book saved just
		// before it.
		MainActivityTest.console(webView, "operation_code_saveBook, not JSON");
		// An image stored in the image folder, which must be removed together with the book.
		ext.writeFile(ext.getImgDir(), "c1_0.jpg", "x");
		start();
		assertEquals(book, ext.getLoadedBookContent());
		ext.deleteBookContent();
		// The saved book lives in the file savedBookInfo inside the home folder.
		assertFalse(new File(ext.getHomeDir().getFile(), "savedBookInfo").exists());
		assertEquals(0, ext.getImgDir().getFile().list().length);
		start();
		assertNull(ext.getLoadedBookContent());
	}

	@Test
	public void canvasImageIsSavedAsJpegAndUnusedImagesAreDeleted() throws Exception{
		// Both images are on disk before the new start, so both count as stored images for the
		// unused check.
		ext.writeFile(ext.getImgDir(), "used.jpg", "x");
		ext.writeFile(ext.getImgDir(), "unused.jpg", "x");
		start();
		// Only used.jpg is reported as used by the loaded page, and checkUnusedStoredImgs then
		// deletes unused.jpg, which was never reported.
		ext.imgSeenAsUsedOnLoad(ext.getImgFile("used.jpg"));
		ext.checkUnusedStoredImgs();
		assertTrue(ext.getImgFile("used.jpg").exists());
		assertFalse(ext.getImgFile("unused.jpg").exists());
		ext.deleteImg("used.jpg");
		assertFalse(ext.getImgFile("used.jpg").exists());

		// A 4 by 3 PNG turned into a base64 data URL, in the same form a canvas data URL takes.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		// The last argument is the JPEG quality given as a string. The PNG source has to be
		// written to the target as JPEG.
		ext.saveCanvasDataUrl(dataUrl, ext.getFileUri(ext.getImgFile("c1_0.jpg")), "0.8");
		byte[] jpeg = Files.readAllBytes(ext.getImgFile("c1_0.jpg").getFile().toPath());
		// FF D8 is the JPEG start-of-image marker, which shows that the PNG was re-encoded.
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
		// Decoding the JPEG back checks that the width of 4 survived the re-encoding.
		assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void fileNavigationListsFoldersFirstAndMakesFolders() throws Exception{
		FileNavigationState navigation = ext.getFileNavigationState();
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		new File(root, "b.txt").createNewFile();
		new File(root, "A.txt").createNewFile();
		new File(root, "c").mkdir();
		// newFolder trims the name, creates the folder and moves into it, so the current directory
		// becomes B.
		assertTrue(navigation.newFolder(" B "));
		assertEquals("B", navigation.getCurrentDirectory().getLeafName());
		navigation.up();
		// Both a folder that already exists and a name that is blank after trimming are refused.
		assertFalse(navigation.newFolder("B"));
		assertFalse(navigation.newFolder("  "));
		JSONObject content = new JSONObject(navigation.getCurrentDirectoryContent());
		assertEquals(root.getCanonicalPath(), content.getJSONObject("currentDirectory").getString("path"));
		JSONArray files = content.getJSONArray("files");
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < files.length(); i++){
			names.add(files.getJSONObject(i).getString("leafName") + files.getJSONObject(i).getBoolean("isDirectory"));
		}
		// Folders come before files, and each group is sorted ignoring case: B before c, and A.txt
		// before b.txt.
		assertEquals(List.of("Btrue", "ctrue", "A.txtfalse", "b.txtfalse"), names);
		navigation.goIn("c");
		// getSelectedFile joins the name to the current folder even though x.epub was never
		// created.
		assertEquals(new File(root, "c/x.epub").getCanonicalPath(), navigation.getSelectedFile("x.epub").getPath());
		// Fifty steps up is more than the depth of the storage root, so up has to stop at /
		// instead of failing.
		for(int i = 0; i < 50; i++){
			navigation.up();
		}
		assertEquals("/", navigation.getCurrentDirectory().getPath());
	}

	@Test
	public void appFoldersAndFiles() throws Exception{
		File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// App folders sit under the app's external files folder with fixed names, compared here as
		// canonical paths.
		assertEquals(new File(external, "TmpD").getCanonicalPath(), ext.path(ext.getTmpDir()));
		assertEquals(new File(external, "Home").getCanonicalPath(), ext.path(ext.getHomeDir()));
		assertEquals(new File(external, "Save").getCanonicalPath(), ext.path(ext.getSaveDir()));
		// The image folder is a child of the temporary folder.
		assertEquals(ext.path(ext.getTmpDir()), ext.path(ext.parentFile(ext.getImgDir())));
		assertTrue(ext.getImgDir().isDirectory());

		GrabMyBooksFile dir = ext.createDirBase(ext.path(ext.getTmpDir()), "epub", true);
		assertTrue(dir.isDirectory());
		GrabMyBooksFile file = ext.writeFile(dir, "t.txt", "caf\u00e9\n\u00fcber");
		// writeFile stores the text as UTF-8, checked byte for byte.
		assertArrayEquals("caf\u00e9\n\u00fcber".getBytes("UTF-8"), Files.readAllBytes(file.getFile().toPath()));
		// readFile returns the text without its line break, so the two lines join together. A
		// missing file reads as an empty string.
		assertEquals("caf\u00e9\u00fcber", ext.readFile(dir, "t.txt"));
		assertEquals("", ext.readFile(dir, "none.txt"));
		assertEquals("t.txt", ext.leafName(file));

		GrabMyBooksFile sub = ext.createDirBase(ext.path(dir), "sub", false);
		// copyTo keeps the source file and writes the copy under the new name in the other folder.
		file.copyTo(sub, "copy.txt");
		assertEquals(ext.readFile(dir, "t.txt"), ext.readFile(sub, "copy.txt"));
		// setLeafName on a clone changes only the path the clone holds: the original file stays,
		// and nothing is renamed on disk.
		GrabMyBooksFile renamed = file.clone();
		ext.setLeafName(renamed, "r.txt");
		assertEquals(new File(dir.getFile(), "r.txt").getCanonicalPath(), ext.path(renamed));
		assertTrue(file.exists());
		assertFalse(renamed.exists());

		org.json.simple.JSONObject json = new org.json.simple.JSONObject();
		json.put("title", "T");
		// writeJson and readJson use json-simple objects, which is why the full class name is
		// spelled out next to org.json.
		renamed.writeJson(json);
		assertEquals("T", renamed.readJson().get("title"));

		// remove(false) leaves a folder that still holds a file, here copy.txt.
		sub.remove(false);
		assertTrue(sub.exists());
		// removeContent empties dir but keeps it, while remove(true) below deletes a folder
		// together with its files.
		dir.removeContent();
		assertEquals(0, dir.getFile().list().length);
		sub = ext.createDirBase(ext.path(dir), "sub", false);
		ext.writeFile(sub, "a.txt", "a");
		dir.remove(true);
		assertFalse(dir.exists());
	}

	/** An EPUB's folder: mimetype, META-INF/container.xml, OEBPS/c1.xhtml. */
	GrabMyBooksFile epubDir() throws Exception{
		GrabMyBooksFile dir = ext.createDirBase(ext.path(ext.getTmpDir()), "epub", true);
		ext.writeFile(dir, "mimetype", "application/epub+zip");
		ext.writeFile(ext.createDirBase(ext.path(dir), "META-INF", true), "container.xml", "<container/>");
		ext.writeFile(ext.createDirBase(ext.path(dir), "OEBPS", true), "c1.xhtml", "<html>caf\u00e9</html>");
		return dir;
	}

	@Test
	public void zipIsWrittenRelativeToBaseInOrderWithMimetypeStored() throws Exception{
		GrabMyBooksFile dir = epubDir();
		ZipHandler zip = ext.createZipHandler();
		// Entries are added in the order they should appear. The home folder lies outside dir and
		// adds no entry.
		zip.addFileToZip(new GrabMyBooksFile(new File(dir.getFile(), "mimetype")));
		zip.addFileToZip(new GrabMyBooksFile(new File(dir.getFile(), "META-INF")));
		zip.addFileToZip(new GrabMyBooksFile(new File(dir.getFile(), "OEBPS")));
		zip.addFileToZip(ext.getHomeDir());
		// Entry names are taken relative to dir, the third argument.
		GrabMyBooksFile written = zip.createZipFile(ext.getSaveDir(), "Book.epub", dir);
		assertEquals(new File(ext.getSaveDir().getFile(), "Book.epub").getCanonicalPath(), ext.path(written));
		ZipFile zipFile = new ZipFile(written.getFile());
		List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
		// Three entries in all: folders expand to their files, and the home folder contributes
		// none.
		assertEquals(3, entries.size());
		assertEquals("mimetype", entries.get(0).getName());
		// mimetype comes first and is stored uncompressed, as the EPUB container format requires,
		// while other files are deflated.
		assertEquals(ZipEntry.STORED, entries.get(0).getMethod());
		assertEquals("META-INF/container.xml", entries.get(1).getName());
		assertEquals("OEBPS/c1.xhtml", entries.get(2).getName());
		assertEquals(ZipEntry.DEFLATED, entries.get(2).getMethod());
		zipFile.close();
		// A target folder that does not exist gives null instead of a file.
		assertNull(zip.createZipFile(new GrabMyBooksFile(new File(dir.getFile(), "none")), "x.zip", dir));
	}

	@Test
	public void zipIsReadByEntry() throws Exception{
		GrabMyBooksFile dir = epubDir();
		// The two bytes of one \u00e9 fall on either side of the 1024-byte read.
		String acrossChunks = "a" + "\u00e9".repeat(600);
		// The entry is 1201 UTF-8 bytes: one for a and two for each of the 600 é.
		ext.writeFile(new GrabMyBooksFile(new File(dir.getFile(), "OEBPS")), "c2.xhtml", acrossChunks);
		ZipHandler zip = ext.createZipHandler();
		// Adding the folder itself adds all the files below it, named relative to dir.
		zip.addFileToZip(dir);
		GrabMyBooksFile written = zip.createZipFile(ext.getSaveDir(), "Book.epub", dir);
		ZipReader reader = ext.createZipReader();
		reader.open(written);
		assertEquals("application/epub+zip", reader.getEntryAsString("mimetype"));
		assertEquals("<container/>", ext.getZipEntryAsString(reader, "META-INF/container.xml"));
		// A missing entry reads as an empty string.
		assertEquals("", reader.getEntryAsString("OEBPS/none.xhtml"));
		assertEquals(acrossChunks, reader.getEntryAsString("OEBPS/c2.xhtml"));
		GrabMyBooksFile extracted = new GrabMyBooksFile(new File(ext.getTmpDir().getFile(), "c1.xhtml"));
		// extract writes the entry to the given file and reports success.
		assertTrue(reader.extract("OEBPS/c1.xhtml", extracted));
		assertEquals("<html>caf\u00e9</html>", extracted.read());
		// It reports false both for a missing entry and for a target whose folder does not exist.
		assertFalse(reader.extract("OEBPS/none.xhtml", extracted));
		assertFalse(reader.extract("OEBPS/c1.xhtml", new GrabMyBooksFile(new File(dir.getFile(), "none/c1.xhtml"))));
		reader.close();
	}

	static String base64(String text){
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	@Test
	public void methodChainGivesTheLastStringOrEmpty(){
		// p takes base64-encoded method names and calls each one on the previous result:
		// getHomeDir, then getFile on it, then getName, which gives Home.
		assertEquals("Home", ext.p(base64("getHomeDir"), base64("getFile"), base64("getName")));
		// A name that matches no method ends the chain with an empty string.
		assertEquals("", ext.p(base64("getHomeDir"), base64("noSuchMethod"), base64("getName")));
	}
}
