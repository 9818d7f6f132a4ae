package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.app.b2b.server.ServerException;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

public class GHTUtil {
	public static final String DEBUG_LEVEL = "Debug";
	public static final String INFO_LEVEL = "Info";
	public static final String ERROR_LEVEL = "Error";
	/**
	 * Per-thread flag that log sets while it invokes the logging service, so a log call made from
	 * inside that invocation on the same thread is dropped instead of recursing.
	 */
	private static final ThreadLocal ALREADY_LOGGING = new ThreadLocal() {
		protected Object initialValue() {
			return Boolean.FALSE;
		}
	};

	public static final String PING = "ping";
	public static final String RECORD = "record";
	public static final String ROUTE = "stub";

	public static final String PROTOCOL = "http";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE_X_IDATA = "X-IData";
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

	public static final String ID_PARAMETER = "id";
	public static final String SERVICE_NAME_REGEX =
		"(([a-zA-Z_][0-9a-zA-Z_]*\\.)*[a-zA-Z_][0-9a-zA-Z_]*:)?[a-zA-Z_][0-9a-zA-Z_]*";

	private static final String[] CAPABILITIES = new String[]{ "SaPT" };

	/**
	 * Static switches shared by all threads, read by debug and info and changed by setDebug and
	 * setInfo; callers also test DO_DEBUG directly to avoid building messages that would be
	 * discarded.
	 */
	public static boolean DO_DEBUG = false;
	public static boolean DO_INFO = true;
	public static final boolean honourProxySettings;

	static {
		// Boolean parsing yields true only for the text "true" in any case, so a missing key or
		// file leaves proxies ignored. This block calls getProperties and info, which use
		// ALREADY_LOGGING and DO_INFO declared above it; placed above them it would run before
		// they are set.
		boolean hp = false;
		try {
			Properties props = getProperties("ZaldaRex");
			hp = new Boolean(props.getProperty("useProxy")).booleanValue();
		} catch (Exception e) {
			//gobble
		}
		honourProxySettings = hp;
		GHTUtil.info("GHTUtil",
					 "When connecting to RIT, system proxy settings will "
							 + (honourProxySettings ? "be honoured" : "ignored")
							 + ", use useProxy in ZaldaRex.properites to change.");
	}


	/**
	 * Composes the URL to connect to when sending messages.
	 *
	 * @param address the address
	 * @param function name of the function to route to
	 */
	public static String makeURL(Proxy.Address address, String function, String id) {
		return makeURL(address.getHost(), address.getPort(), function, id);
	}

	/**
	 * Composes the URL to connect to when sending messages.
	 *
	 * @param host name (or IP) of the host to connect to
	 * @param port port to connect to
	 * @param function name of the function to route to
	 */
	public static String makeURL(String host, int port, String function, String id) {
		// check for un-escaped ipv6 and escape
		if ((host.contains(":")) && !host.contains("[")) {
			host = "[" + host + "]";
		}
		StringBuffer url = new StringBuffer();
		url.append(PROTOCOL);
		url.append("://");
		url.append(host);
		url.append(":");
		url.append(port);
		url.append("/");
		url.append(function);
		url.append(id == null ? "" : ("?" + id));
		return url.toString();
	}

	public static boolean ping(Proxy.Address address) {
		try {
			String urlString = makeURL(address, PING, null);
			URL url = new URL(urlString);

			// Only status 200 counts as reachable; any other code and any I/O failure give false.
			// The response code is read before disconnecting.
			HttpURLConnection connection = (HttpURLConnection)(honourProxySettings ? url.openConnection() : url.openConnection(java.net.Proxy.NO_PROXY));
			int responseCode = connection.getResponseCode();
			connection.disconnect();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} catch (IOException e) {
			// just gobble this, and return false;
		}

		return false;
	}

	public static RoutingResponse route(Proxy.RoutingActivity routingActivity, IData pipeline) throws IOException {
		String function = GHTUtil.class.getName() + ".route";
		// A limit of zero or less disables the size check in LimitedByteArrayOutputStream; a
		// positive value caps the encoded pipeline at maxSize * 1024 bytes.
		LimitedByteArrayOutputStream lout =
				new LimitedByteArrayOutputStream(GHTRecordingFilter.maxSize * 1024);
		new IDataBinCoder().encode(lout, pipeline);

		byte[] pipelineBytesBuffer;
		int pipelineBytesLength;
		// When the encoded pipeline is too large, the destinations are sent the small encoded
		// error document from createPayloadTooLargeError instead, and routing carries on with it.
		if (lout.isLimitExceeded()) {
			if (DO_DEBUG) {
				debug(function, "Unable to route message. Maximum message size exceeded");
			}
			IData error = createPayloadTooLargeError();
			pipelineBytesBuffer =  new IDataBinCoder().encodeToBytes(error);
			pipelineBytesLength = pipelineBytesBuffer.length;
			lout = null;
		} else {
			pipelineBytesLength = lout.size();
			// The internal buffer is usually longer than the data written, so only the first
			// pipelineBytesLength bytes are sent.
			pipelineBytesBuffer = lout.getInternalBuffer();
		}

		IData responsePipeline = null;

		Iterator destinationsIterator = routingActivity.getDestinations().iterator();
		// Stays 200 if there are no destinations, but then responsePipeline stays null and the
		// method throws below.
		int responseCode = HttpURLConnection.HTTP_OK;
		// Destinations are tried in turn until one answers with a pipeline; its code is returned.
		while (destinationsIterator.hasNext() && responsePipeline == null) {
			Proxy.Address address = (Proxy.Address)destinationsIterator.next();
			try {
				String urlString = makeURL(address, ROUTE, routingActivity.getId());
				URL url = new URL(urlString);

				HttpURLConnection connection = (HttpURLConnection)(honourProxySettings ? url.openConnection() : url.openConnection(java.net.Proxy.NO_PROXY));
				connection.setRequestMethod(HTTP_POST);

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestProperty(HTTP_CONTENT_TYPE, CONTENT_TYPE_X_IDATA);
				connection.setRequestProperty(HTTP_CONTENT_LENGTH, "" + pipelineBytesLength);

				OutputStream output = connection.getOutputStream();
				try {
					output.write(pipelineBytesBuffer, 0, pipelineBytesLength);
				} finally {
					output.close();
				}

				responseCode = connection.getResponseCode();
				// Codes 200, 202 and 203 are read as carrying a pipeline. Any other code becomes
				// an IOException, which the catch below logs before the next destination is tried.
				if (
						   HttpURLConnection.HTTP_OK == responseCode
						|| HttpURLConnection.HTTP_ACCEPTED == responseCode
						|| HttpURLConnection.HTTP_NOT_AUTHORITATIVE == responseCode) {
					InputStream input = connection.getInputStream();
					try {
						responsePipeline = new IDataBinCoder().decode(input);
					} finally {
						input.close();
					}
				} else {
					throw new IOException("Response code " + responseCode + " received from " + urlString);
				}
			} catch (Throwable e) {
				error(function, "Failed to route to address " + address, e);
			}
		}

		if (responsePipeline == null) {
			// Reached when every destination failed or there were none.
			throw new IOException("Routing of request failed: " + routingActivity);
		}

		return new RoutingResponse(responsePipeline, responseCode);
	}

	public static void sendRecordedEvent(RecordedEventDocument recordedEventDocument) throws IOException {
		String function = GHTUtil.class.getName() + ".sendRecordedEvent";
		String urlString =
			makeURL(recordedEventDocument.getHost(), recordedEventDocument.getPort(), RECORD, recordedEventDocument.getId());
		URL url = new URL(urlString);
		if (DO_DEBUG) {
			debug(function, "Sending to " + urlString + ".");
		}

		HttpURLConnection connection = (HttpURLConnection)(honourProxySettings ? url.openConnection() : url.openConnection(java.net.Proxy.NO_PROXY));
		connection.setRequestMethod(HTTP_POST);

		connection.setDoOutput(true);
		connection.setUseCaches(false);

		connection.setRequestProperty(HTTP_CONTENT_TYPE, CONTENT_TYPE_OCTET_STREAM);

		// The stream is opened before the event is built, so a failure in buildRecordedEvent still
		// closes it in the finally block.
		OutputStream output = connection.getOutputStream();

		if (DO_DEBUG) { debug(function, "Connection established"); }

		try {
			Proxy.WMISRecordedEvent recordedEvent = recordedEventDocument.buildRecordedEvent();
			if (DO_DEBUG) { debug(function, "Event data built"); }
			recordedEvent.writeTo(output);
		} finally {
			output.close();
		}
		if (DO_DEBUG) { debug(function, "Output written"); }

		int responseCode = connection.getResponseCode();

		if (DO_DEBUG) { debug(function, "Response code " + responseCode + "."); }

		// Only 200 counts as success here, whereas route also accepts 202 and 203.
		if (HttpURLConnection.HTTP_OK != responseCode) {
			throw new IOException("Response code " + responseCode + " received from " + urlString);
		}
	}

	/**
	 * Pairs the decoded reply pipeline with the HTTP status of the destination that produced it,
	 * which is the last code read in route.
	 */
	static class RoutingResponse {
		final IData	returnPipeline;
		final int	responseCode;

		public RoutingResponse(IData data, int resp) {
			returnPipeline = data;
			responseCode = resp;
		}
	}

	public static void setDebug(boolean debug) {
		DO_DEBUG = debug;
	}

	public static void setInfo(boolean info) {
		DO_INFO = info;
	}

	public static void debug(String function, String message) {
		if (DO_DEBUG) {
			log(DEBUG_LEVEL, function, message);
		}
	}

	public static void info(String function, String message) {
		if (DO_INFO) {
			log(INFO_LEVEL, function, message);
		}
	}

	public static void error(String function, String message) {
		log(ERROR_LEVEL, function, message);
	}

	/**
	 * Only t.toString() is logged, so no stack trace is recorded.
	 */
	public static void error(String function, String message, Throwable t) {
		log(ERROR_LEVEL, function, message + " : " + t.toString());
	}

	public static void error(String function, Throwable t) {
		log(ERROR_LEVEL, function, t.toString());
	}

	/**
	 * Invokes the debugLog service with message, function and level in a fresh document. If that
	 * service fails, the error and its stack trace go to standard error rather than back through
	 * log.
	 */
	public static void log(String level, String function, String message) {
		// ensure that we don't try to recursively log anything
		if (!((Boolean)ALREADY_LOGGING.get()).booleanValue()) {
			ALREADY_LOGGING.set(Boolean.TRUE);
			try {
				// Try logging using built in debugLog functionality.
				IData debugData = IDataFactory.create();
				IDataCursor debugCursor = debugData.getCursor();
				try {
					IDataUtil.put(debugCursor,"message", message);
					IDataUtil.put(debugCursor,"function", function);
					IDataUtil.put(debugCursor,"level", level);
				} finally {
					debugCursor.destroy();
				}
				try {
					Service.doInvoke( "pub.flow", "debugLog", debugData);
				} catch (Exception e) {
					System.err.println("**************** Error writing to log.");
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			} finally {
				// Reset in finally so that an exception during the invoke cannot leave logging
				// disabled for this thread.
				ALREADY_LOGGING.set(Boolean.FALSE);
			}
		}
	}


	// Validation
	// --------------------------------------------------
	public static boolean isEmpty(String text) {
		// Whitespace-only text counts as empty, so "  " is neither a valid identifier nor a valid
		// host name.
		return text == null || text.trim().length() == 0;
	}

	public static boolean isValidIdentifier(String identifier) {
		return !isEmpty(identifier);
	}

	public static boolean isValidServiceName(String name) {
		// name must not be null. Example: "pub.flow:debugLog" and "debugLog" match, because the
		// dotted folder part and its colon are optional together; "pub.flow:" and "1abc" do not.
		return name.matches(SERVICE_NAME_REGEX);
	}

	public static boolean isValidHostName(String name) {
		return !isEmpty(name);
	}

	public static boolean isValidAddress(Proxy.Address address) {
		return address != null
				   && isValidHostName(address.getHost())
				   && address.getPort() > 0;
	}


	// Clustering
	// --------------------------------------------------
	private static boolean haveCheckedClustering = false;
	/**
	 * Meaningful only once haveCheckedClustering is true; both fields are read and written only
	 * inside isClustered under the class lock.
	 */
	private static boolean isClustered;

	/**
	 * Result is computed once per class load and cached; a lookup failure caches false. Concurrent
	 * first callers wait for the check under the class lock.
	 */
	public static synchronized boolean isClustered() {
		if (!haveCheckedClustering) {
			haveCheckedClustering = true;
			isClustered = false;
			IDataCursor cursor = null;
			try {
				IData cluserData =
					Service.doInvoke("wm.server.query", "getClusterSettings", (IData) null);
				cursor = cluserData.getCursor();
				String clustered =
					IDataUtil.getString(cursor, "watt.server.cluster.aware");
				// The watt.server.cluster.aware key wins when present and non-empty. clusterAware
				// is consulted only otherwise, and if neither is set the result stays false.
				if (clustered != null && clustered.length() > 0) {
					isClustered = (new Boolean(clustered)).booleanValue();
				} else {
					clustered =
						IDataUtil.getString(cursor, "clusterAware");
					if (clustered != null && clustered.length() > 0) {
						isClustered = (new Boolean(clustered)).booleanValue();
					}
				}
			} catch(Exception e) {
				GHTUtil.error("GHTUtil.isClustered", e);
			} finally {
				if (cursor != null) {
					cursor.destroy();
				}
			}
			info("GHTUtil.isClustered", "Cluster mode=" + isClustered);
		}
		return isClustered;
	}


	// Messaging
	// --------------------------------------------------
	public static Properties getProperties(String serviceName) {
		Properties props = new Properties();
		try {
			// The directory is always this package's config directory; serviceName only chooses
			// the file, so a name x reads x.properties.
			File f = ServerAPI.getPackageConfigDir("ZaldaRex");
			// Any failure, including a missing file, is logged and yields empty Properties rather
			// than an exception.
			InputStream input = new FileInputStream(new File(f, serviceName + ".properties"));
			try {
				props.load(input);
			} finally {
				input.close();
			}
		} catch (Throwable t) {
			GHTUtil.error("GHTUtil.getProperties", t);
		}
		return props;

	}

	public static IData createExceptionData(Throwable throwable) {

		// get real exception
		if (throwable.getCause() != null) {
			// Unwraps only one level: for A caused by B caused by C, B's class and message are
			// reported.
			throwable = throwable.getCause();
		}

		IData errIData = IDataFactory.create();
		IDataCursor cursor = errIData.getCursor();
		try {
			IDataUtil.put(cursor, "Exception", throwable.getClass().getName());
			// Message may be null when the exception carries none.
			IDataUtil.put(cursor, "Message", throwable.getMessage());
		} finally {
			cursor.destroy();
		}
		return errIData;
	}

	public static void setAllParameters(Properties properties, IDataCursor cursor) {
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			// Every key and value is stored as its string form, so non-string entries become text.
			String value = String.valueOf(properties.get(key));
			IDataUtil.put(cursor, String.valueOf(key), value);
		}

	}

	public static void appendStatusToPipeline(IData pipeline) {
		IDataCursor outputCursor = pipeline.getCursor();
		try {
			IDataUtil.put(outputCursor, "version", "9.0.0.1.I20160517_0905");
			IDataUtil.putInt(outputCursor, "handlers", PipelineHandler.listAllPipelines().size());
			// The first call may trigger the one-time cluster lookup through a service invoke.
			IDataUtil.put(outputCursor, "isClustered", isClustered());
			IDataUtil.put(outputCursor, "useBroker", GHTRecordingFilter.useBroker);
			IDataUtil.put(outputCursor, "publishLocal", GHTRecordingFilter.publishLocal);
			IDataUtil.putInt(outputCursor, "maxSize", GHTRecordingFilter.maxSize);
			IDataUtil.put(outputCursor, "capabilities", CAPABILITIES);
		} finally {
			outputCursor.destroy();
		}
	}

	public static void throwErrorIfNonNull(Throwable error) throws ServerException {
		if (error == null) {
			return;
		}
		// Unchecked exceptions and ServerException are rethrown unchanged; any other checked
		// Throwable is wrapped in a new ServerException.
		if (error instanceof ServerException) {
			throw (ServerException)error;
		} else if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			throw new ServerException(error);
		}
	}

	// Proprietary Invoke Processor Registration
	private static PipelineHandler handler = new PipelineHandler();

	/**
	 * Registers the single shared handler with the default invoke manager. Any failure is logged
	 * and swallowed, so no ServiceException leaves this method.
	 */
	public static void registerHandler(IData pipeline) throws ServiceException {
		try {
			info("registerHandler", "Installing Green Hat processor");
			InvokeManager.getDefault().registerProcessor(handler);
		} catch (Throwable e) {
			error("registerHandler", "Failed to install processor", e);
		}
	}

	public static void unregisterHandler(IData pipeline) throws ServiceException {
		try {
			info("unregisterHandler", "Uninstalling Green Hat processor");
		} catch (Throwable e) {
			error("unregisterHandler", "Failed to uninstall processor", e);
		}
	}

	public static IData createPayloadTooLargeError() {
		IData error = IDataFactory.create();
		IDataCursor cursor = error.getCursor();
		// Places a single PayloadUnavailable entry in the empty document; route encodes this
		// document in place of an oversized pipeline.
		cursor.first();
		cursor.insertAfter(
				"PayloadUnavailable",
						  "Message was too large to be captured.  To change the maximum size of captured "
								  + "messages please change the value in the ZaldaRex.properties file on the server");
		cursor.destroy();
		return error;
	}

}
