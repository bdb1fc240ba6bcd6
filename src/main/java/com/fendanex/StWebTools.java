/*
 * Downloads a URL to a file on a background thread, with no progress or break handling, and
 * re-exposes SFIToolkit's proxy loading and User-Agent string. saveToFileQuietly returns 0 on
 * success, the HTTP status for a non-200 reply, and 5100 for any I/O failure.
 */
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class StWebTools {
	
	public static void loadStataProxySettings() {
		SFIToolkit.loadStataProxySettings();
	}

	public static String getAgentString() {
		return SFIToolkit.getAgentString();
	}
	   
	private static int doBackgroundDownload(String[] args) {
		// args[0] is the URL and args[1] the target path; 0 is returned at once and the thread's
		// result is discarded, so failures appear only in debug output.
		Thread t = new Thread(() -> {saveToFileQuietly(args[0], args[1]);});
		t.start();
		return 0;
	}
	
    private static int saveToFileQuietly(String url_str, String saveas) {
		loadStataProxySettings();
		File f = new File(saveas);
		try {
			URLConnection conn = null;
			HttpURLConnection hConn = null;
			int respCode = HttpURLConnection.HTTP_OK;
			URL url = new URL(url_str);
			conn = url.openConnection();
			conn.connect();
			Map<String, List<String>> header = conn.getHeaderFields();
			SFIToolkit.errorDebug("header: " + header.toString() + "\n");
	
			if (conn instanceof HttpURLConnection) {
				hConn = (HttpURLConnection) conn;
				respCode = hConn.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK) {
					SFIToolkit
							.errorDebug(hConn.getResponseMessage() + "\n");
					hConn.disconnect();
					return respCode;
				}
			}
			// The target file is created only after a 200 reply, and both streams are closed even
			// if copying fails.
			try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
				int i=0;
				while ((i = bis.read()) != -1) {
					bos.write(i);
				}
				
			}
		}catch(IOException ex) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(ex));
			return (5100);
		}
		return 0;
	}

}
