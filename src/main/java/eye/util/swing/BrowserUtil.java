/*
 * Helpers for fetching and opening web resources and local directories through java.net and
 * java.awt.Desktop. get reads a URL's body as text and launch hands a URI to the desktop browser.
 * launchWebStart tries javaws before falling back to launch, and launchWiki appends a page name to
 * the wiki base.
 */
package eye.util.swing;

import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class BrowserUtil {
    public static String wikiLink = "https://www.stockapp.example/wiki/";

    static public void assertGoodUrl(String url) {
	assert url.contains("localhost") || url.contains("http") || url.contains("file") : url + " is malformed";
	assert HtmlUtil.exists(url) : url + " does not exist";
    }

    /**
     * Any failure is reported as a UserException through the rendering service and replaced by a
     * small HTML error page, so callers always receive a string. Each line read gets a trailing
     * newline.
     */
    static public String get(String url) {
	assertGoodUrl(url);
	try {
	    URL u = new URL(url);
	    StringBuffer sb = new StringBuffer();
	    HttpURLConnection connection;

	    connection = (HttpURLConnection) u.openConnection();

	    connection.connect();
	    InputStreamReader reader = new InputStreamReader((InputStream) connection.getContent());
	    BufferedReader reader2 = new BufferedReader(reader);
	    String i;
	    while ((i = reader2.readLine()) != null) {
		sb.append(i + "\n");
	    }

	    return sb.toString();
	} catch (Exception e) {
	    Env.getRenderingService().report(new UserException(url + " failed to load", e));
	    return "<HTML><h2>" + url + " failed to load </h2></HTML>";
	}
    }

    static public void launch(String url) {
	if (url.contains("</p>") && url.startsWith("http")) {
	    url = "http://" + url.substring(url.indexOf("//"));
	}
	URI uri = URI.create(url);

	Desktop desktop = Desktop.getDesktop();
	try {
	    desktop.browse(uri);
	} catch (IOException e) {
	    // The URL is copied to the clipboard before the UserException is thrown, so the message's
	    // statement that it was copied holds.
	    ClipboardUtil.copyToClipboard(url);
	    throw new UserException("Uh oh, can't access url:" + uri + "\n We've copied it to your clipboard",
		    e);
	}
    }

    static public void launchWebStart(String url) {
	try {
	    // Only a failure to start the process is caught; a javaws that starts but then fails is
	    // not detected here.
	    Runtime.getRuntime().exec(new String[] { "javaws", "-system", url });
	} catch (IOException e1) {
	    // fail
	    Log.warning(e1);
	    BrowserUtil.launch(url);
	    return;
	}
    }

    static public void launchWiki(String l) {
	BrowserUtil.launch(wikiLink + l);
    }

    /**
     * open the dir in File viewer
     * 
     * @param file
     */
    public static void openDir(String file) {
	File f = new File(file);
	if (Desktop.isDesktopSupported()) {
	    try {
		Desktop.getDesktop().open(f);
	    } catch (IOException e) {
		throw ExceptionUtil.wrap(e);
	    }
	}
    }

    public static String trim(String t) {
	// String.trim strips only characters up to U+0020, so Unicode space characters such as a
	// no-break space are turned into plain spaces first.
	return t.replaceAll("\\p{javaSpaceChar}", " ").trim();
    }

}
