/*
 * Performs one HTTP GET or POST whose parameters come from a Uri.Builder, either queued through
 * TaskQueue (execute, which later runs run) or inline on the caller's thread (executeSync). For
 * GET the builder's encoded query is appended to the URL. For POST it is written as a UTF-8 body
 * to the bare URL. The queued path reports through an optional Handler: message 0 when run starts,
 * 2 with the body on HTTP 200, and 1 with either a "responseCode:N" string or the caught
 * Throwable. execute must store url, params and method before run reads them, and run ends by
 * leaving the queue's running set.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http request controller
 *
 */
public class HttpRequestTask implements Runnable {

	public enum RequestMethod {
		POST,
		GET
	}

	/**
	 * Optional receiver of progress and result messages; when null, run only does the request and
	 * logs.
	 */
	private Handler handler;
	private String url;
	private RequestMethod method;
	private Uri.Builder params;

	/** HttpRequestTask constructor */
	public HttpRequestTask() {
	}

	public HttpRequestTask(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Reads url, params and method as set by execute.
	 */
	public void run() {
		if (handler != null) {
			// Message 0 is posted before any network work, so the receiver learns the request
			// started even if it then fails.
			handler.sendMessage(Message.obtain(handler, 0));
		}

		String response = "";
		String query = null;
		String requestURL = "";
		try {
			/* creates the query string to be sent as a part of the URL */
			if (params != null) {
				Uri uri = params.build();
				if (uri != null) {
					query = uri.getEncodedQuery();
				}
			}
			// An empty query is treated like no parameters, so the URL is used unchanged.
			if (query != null && !query.equals("")) {
				if (url.indexOf("?") > 0) {
					requestURL = url + "&" + query;
				} else {
					requestURL = url + "?" + query;
				}
			} else {
				requestURL = url;
			}

			HttpURLConnection urlConnection = null;

			if (method == RequestMethod.GET) {
				urlConnection = (HttpURLConnection) new URL(requestURL).openConnection();
				urlConnection.setReadTimeout(AdConstants.HTTP_READ_TIMEOUT);
				urlConnection.setConnectTimeout(AdConstants.HTTP_CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("GET");
			} else if (method == RequestMethod.POST) {
				// POST connects to url, not requestURL, because the parameters travel in the body
				// instead.
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				urlConnection.setReadTimeout(AdConstants.HTTP_READ_TIMEOUT);
				urlConnection.setConnectTimeout(AdConstants.HTTP_CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// getOutputStream sends the request, so the timeouts and method must already be
				// set above.
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// A request without parameters sends an empty body.
				if (query != null)
					writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			} else {
				return;
			}
			// getResponseCode blocks until the server answers or the read timeout throws, which
			// lands in the catch below.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// readLine drops line terminators, so a body "a\nb" arrives as "ab".
				while ((line = in.readLine()) != null) {
					response += line;
				}
				in.close();

				urlConnection.disconnect();
				LogUtil.getInstance().logDebug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponse : " + response);

				if (handler != null) {
					// Message 2 carries the full body string as obj.
					Message msg = Message.obtain(handler, 2, response);
					handler.sendMessage(msg);
				}
			} else {
				urlConnection.disconnect();
				LogUtil.getInstance().logDebug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponseCode : " + responseCode);

				if (handler != null) {
					// Non-200 codes, including redirects and other 2xx codes, are reported as
					// message 1 with a text like "responseCode:404".
					handler.sendMessage(Message.obtain(handler, 1, "responseCode:" + responseCode));
				}
			}
		} catch (Exception e) {
			LogUtil.getInstance().logError(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nasyncExecute exception : " + e.toString());

			if (handler != null) {
				// Here message 1 carries the Throwable itself rather than a string, so the
				// receiver must check obj's type.
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		} catch (OutOfMemoryError e) {
			LogUtil.getInstance().logError(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nasyncExecute exception : " + e.toString());

			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		}

		TaskQueue taskQueue = TaskQueue.getInstance();
		// Removes this task from the running set and calls startNextTask on the queue.
		taskQueue.runningTasks.remove(HttpRequestTask.this);
		taskQueue.startNextTask();

	}

	/**
	 * Asynchronous http request<br>
	 *
	 * @param urlString
	 *            The url to send http request<br>
	 * @param params
	 *            The http parameters <br>
	 * @param method
	 *            request method. POST or GET
	 */
	public final void execute(String urlString, Uri.Builder params, RequestMethod method) {
		// These fields are written on the caller's thread and read later by run.
		this.url = urlString;
		this.params = params;
		this.method = method;

		TaskQueue taskQueue = TaskQueue.getInstance();
		taskQueue.pendingTasks.add(HttpRequestTask.this);
		// startNextTask is only called here while fewer than five tasks are running. Otherwise the
		// task stays in pendingTasks until a finishing run calls startNextTask.
		if (taskQueue.runningTasks.size() < 5) {
			taskQueue.startNextTask();
		}
	}

	/**
	 * Synchronous http request<br>
	 *
	 * @param url
	 *            The url to send http request<br>
	 * @param params
	 *            The http parameters <br>
	 * @param method
	 *            request method. POST or GET
	 * @return response string
	 */
	public static String executeSync(String url, Uri.Builder params, RequestMethod method) {

		// Returns the body on HTTP 200, "" on any other status, and null when the method is
		// neither GET nor POST or when an Exception or OutOfMemoryError is caught. Callers can
		// therefore tell a failed exchange (null) from a non-200 answer ("").
		String response = "";
		String query = null;
		String requestURL = "";
		try {
			/* creates the query string to be sent as a part of the URL */
			if (params != null) {
				Uri uri = params.build();
				if (uri != null) {
					query = uri.getEncodedQuery();
				}
			}
			if (query != null && !query.equals("")) {
				// Same join rule as run: an existing query gets "&", otherwise "?" is added.
				if (url.indexOf("?") > 0) {
					requestURL = url + "&" + query;
				} else {
					requestURL = url + "?" + query;
				}
			} else {
				requestURL = url;
			}

			HttpURLConnection urlConnection = null;

			if (method == RequestMethod.GET) {
				urlConnection = (HttpURLConnection) new URL(requestURL).openConnection();
				urlConnection.setReadTimeout(AdConstants.HTTP_READ_TIMEOUT);
				urlConnection.setConnectTimeout(AdConstants.HTTP_CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("GET");
			} else if (method == RequestMethod.POST) {
				// As in run, POST targets the bare URL and sends the query as the body.
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				urlConnection.setReadTimeout(AdConstants.HTTP_READ_TIMEOUT);
				urlConnection.setConnectTimeout(AdConstants.HTTP_CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// A request without parameters sends an empty body.
				if (query != null)
					writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			} else {
				return null;
			}

			// Blocks the calling thread until the response or a timeout, so this must not run on
			// the Android main thread.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					response += line;
				}
				in.close();

				urlConnection.disconnect();
				LogUtil.getInstance().logDebug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponse : " + response);
			} else {
				response = "";
				urlConnection.disconnect();
				LogUtil.getInstance().logDebug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponseCode : " + responseCode);
			}
		} catch (Exception e) {
			response = null;
			LogUtil.getInstance().logError(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nsyncExecute exception : " + e.toString());
		} catch (OutOfMemoryError e) {
			response = null;
			LogUtil.getInstance().logError(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nsyncExecute exception : " + e.toString());
		}

		return response;
	}
}
