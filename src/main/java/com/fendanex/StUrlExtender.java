/*
 * Downloads a URL into a local file, reporting progress through a native status call and stopping
 * when Stata's break poll fires, and returns an integer code: 0 on success, 1 on break, the HTTP
 * status for a non-200 reply, and fixed codes for other failures. saveToFile opens the output
 * file, then saveToFileU connects with proxy settings and a User-Agent header, checks the response
 * and copies the bytes.
 */
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

final class StUrlExtender {
	public StUrlExtender() {}

	static native void status_show_percent(double number,
			double total);

	/**
	 * Returns -603 if the file cannot be opened, otherwise the code from saveToFileU, or 0 if it
	 * throws. The stream is closed here in every case, and a partial file stays after a break or
	 * error.
	 */
	public static int saveToFile(String url_str, String fname) throws Exception {
		BufferedOutputStream bos = null;
		int rc = 0;
		File f = new File(fname);
		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
		} catch (IOException e) {
			SFIToolkit.error("unable to open " + fname + " for writing\n");
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (-603);
		}
		try {
			rc = saveToFileU(url_str, bos);
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			}
		}
		return (rc);

	}

	private static int saveToFileU(String url_str, BufferedOutputStream bos) {

		URLConnection conn = null;
		HttpURLConnection hConn = null;
		BufferedInputStream bis = null;
		int i = 0;
		int length = 0;
		int current = 0;
		int modsize = 0;
		int rc = 0;
		int respCode = HttpURLConnection.HTTP_OK;
		Map<String, List<String>> header;
		URL url;

		try {
			SFIToolkit.loadStataProxySettings();
			url = new URL(url_str);
			conn = url.openConnection();
			conn.setRequestProperty("User-Agent", SFIToolkit.getAgentString());
			conn.connect();
			length = conn.getContentLength();
			header = conn.getHeaderFields();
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
		}catch(SSLHandshakeException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			SFIToolkit.error(e.getMessage() + "\n");
			return (-5100);
		}catch(SSLException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			SFIToolkit.error(e.getMessage() + "\n");
			return (-5100);
		} catch (UnknownHostException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (2);
		} catch (MalformedURLException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (11);
		} catch (ConnectException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (4);
		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (7);
		} catch(Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (-1);
		}

		try {
			bis = new BufferedInputStream(conn.getInputStream());
			// length is -1 when no Content-Length is sent; then this initial call is the only
			// progress update.
			status_show_percent(0,length);
			while (true) {
				if ((i = bis.read()) == -1) {
					rc = 0;
					break;
				}
				bos.write(i);
				current++;
				if (length > 0) {
					// Progress updates about every hundredth of the length: for 5000 bytes modsize
					// is 50, giving updates at 50, 100, up to 5000; below 100 bytes modsize is 0
					// and every byte updates.
					modsize = (length / 100);
					if ((modsize == 0) || (current % modsize == 0)
							|| (current == length)) {
						status_show_percent(current,length);
					}
				}
				// While we copy, poll Stata to see if Ctrl-Break has
				// been pressed.
				if (SFIToolkit.pollstd() > 0) {
					rc = 1;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			SFIToolkit.error("file " + url_str + " not found\n");
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			// -601 marks a URL whose input stream raised FileNotFoundException.
			rc = -601;
		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			rc = 7;
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			rc = -1;
		} finally {
			// Clears the progress display whatever the outcome.
			status_show_percent(0,0);
			try {
				if (bis != null)
					bis.close();
			} catch (IOException e) {
				// not reporting close error
			}
		}
		return (rc);
	}
}
