package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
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

/**
 * General-purpose utility class.
 *
 */
public class GHTUtil {
	
    public static final String DEBUG_LEVEL = "Debug";
    public static final String INFO_LEVEL = "Info";
    public static final String ERROR_LEVEL = "Error";
	private static final ThreadLocal ALREADY_LOGGING = new ThreadLocal() {
		protected Object initialValue() { return Boolean.FALSE; }
	};

	// Endpoint URL values.
	public static final String PING = "ping";
	public static final String RECORD = "record";
	public static final String ROUTE = "stub";
	public static final String PROTOCOL = "http";
	
	// HTTP constants.
	public static final String HTTP_POST = "POST";
	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_CONTENT_LENGTH = "Content-Length";

	public static final String CONTENT_TYPE_X_IDATA = "X-IData";
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
	
	// URL query parameter for recording IDs.
	public static final String ID_PARAMETER = "id";
	
	public static final String SERVICE_NAME_REGEX = 
		"(([a-zA-Z_][0-9a-zA-Z_]*\\.)*[a-zA-Z_][0-9a-zA-Z_]*:)?[a-zA-Z_][0-9a-zA-Z_]*";
    
	private static final String[] CAPABILITIES = {"SaPT"};
	
	/**
	 * A flag for printing out debugging info.
	 */
	public static boolean DO_DEBUG = false;
	
	/**
	 * A flag for printing out info level messages.
	 */
	public static boolean DO_INFO = true;
	
	private static boolean haveCheckedClustering = false;
	private static boolean isClustered;
	
	/**
	 * Get a service URL.
	 * 
	 * @param address The address of the service.
	 * @param function The service function.
	 * @param recordingId The ID parameter for the service.  If this is null, it
	 * will be omitted.
	 * @return The service URL.
	 */
	public static String makeURL(Proxy.Address address, String function, String recordingId) {
		return makeURL(address.getHost(), 
			address.getPort(), function, recordingId);
	}
	
	public static String makeURL(
		String host, 
		int port, 
		String function, 
		String recordingId) {
		
		return 
			PROTOCOL + "://" + 
			host + ":" + 
			port + "/" + 
			function + 
			(recordingId == null ? "" : "?" + recordingId);
	}
	
    /**
     * Ping the address of a simulator and
     * determine whether it responds.  It is
     * considered successful if, and only if, the
     * server responds with return code 200 (OK).
     * A return code of 404 (Not Found) indicates that 
     * the service has not been installed in the remote server.
     * "java.net.ConnectException: Connection refused:
     * connect" indicates that the remote server is not listening
     * or is not reachable  
     * 
     * @param destination The address to ping.
     * @return <code>true</code> if the simulator responded with 
     * a 200 code, false otherwise.
     */
    public static boolean ping(Proxy.Address destination) {
        try{
        	String urlString = 
        		makeURL(destination, PING, null);
            URL url=new URL(urlString);
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            // Any non-200 code, including 404 when the service is not installed, counts as
            // unreachable, and so does any IOException. Other exceptions, such as a null host, are
            // not caught.
            int responseCode=connection.getResponseCode();
            connection.disconnect();
            return responseCode==HttpURLConnection.HTTP_OK;
        }catch(IOException e){
            return false;
        }
    }
	/**
	 * Route the request represented by the pipeline to some simulators
	 * understood to be reachable and have a routing activity for this
	 * service.
	 *
	 * @param routingActivity The routing activity record which dictates
	 * the service to get the response from the simulator and the simulator
	 * to ask.
	 * @param pipeline The pipeline to route to the simulator.
	 * @return The pipeline and response code returned by the simulator.
	 * @throws IOException Exception if the routing cannot succeed, or if
	 * the simulator fails to respond.
	 */
	public static RoutingResponse route(
		Proxy.RoutingActivity routingActivity, IData pipeline)
		throws IOException {
		
		String function = GHTUtil.class.getName() + ".route";
		
		// Serialize the IData with the binary coder.
        byte[] pipelineBytes = new IDataBinCoder().encodeToBytes(pipeline);
		
		IData responsePipeline = null;
		
		// The default of 200 is only returned if a pipeline was decoded. In that case the code is
		// overwritten by the real response.
		int responseCode = HttpURLConnection.HTTP_OK;
		
		// Connect to each remote simulator in turn, until one replies.
		for(
			Iterator destinations = 
				routingActivity.getDestinations().iterator();
			destinations.hasNext() && responsePipeline == null;) {
			
			Proxy.Address destination = 
				(Proxy.Address)destinations.next(); 
			try {
				String urlString = makeURL(
					destination, ROUTE, routingActivity.getId());
				
				URL url = new URL(urlString);
				HttpURLConnection connection = 
					(HttpURLConnection)url.openConnection();
					
				// Set the connection parameters.	
				connection.setRequestMethod(HTTP_POST);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty(
				    HTTP_CONTENT_TYPE, 
					CONTENT_TYPE_X_IDATA);
				connection.setRequestProperty(
					HTTP_CONTENT_LENGTH, "" + pipelineBytes.length);
					
				// Write the pipeline to the server.
				OutputStream output = connection.getOutputStream();
				try {
					output.write(pipelineBytes);
				} finally {
					output.close();
				}
	
				responseCode = connection.getResponseCode();
				// The simulator can reply with either 200 (OK), meaning send back
				// the expected service response, 202 (accepted) 
				// meaning "Throw an exception.", 
				// or 203 (non-authoritative) meaning "passthrough to the live server please".
				// 
				if(HttpURLConnection.HTTP_OK != responseCode && HttpURLConnection.HTTP_ACCEPTED != responseCode
					&& HttpURLConnection.HTTP_NOT_AUTHORITATIVE != responseCode) {
					// Actual failure.
					throw new IOException(
						"Response code " + responseCode + " received from " + urlString);
				}
	
				// Read the response from the connection.
				InputStream input = connection.getInputStream();
				try {
					responsePipeline = new IDataBinCoder().decode(input);
				} finally {
					input.close();
				}
			} catch(Throwable t) {
				error(function, "Failed to route to address " + destination, t);
			}
		}
		// No destination returned a response pipeline.
		if(responsePipeline == null) {
			throw new IOException(
				"Routing of request failed: " + routingActivity);
		}
		return new RoutingResponse(responsePipeline, responseCode);
	}
	
	static class RoutingResponse {
		final IData returnPipeline;
		final int responseCode;
		public RoutingResponse(IData data, int resp) {
			this.returnPipeline = data;
			this.responseCode = resp;
		}
	}
	
	/**
	 * Send a recorded event to its destination.
	 * 
	 * @param recordedEventDocument The recorded event reference object to send.
	 * @throws IOException if communication fails or a non-200 response code is
	 * received.
	 */
	public static void sendRecordedEvent(
		RecordedEventDocument recordedEventDocument)
		throws IOException {
		
		String function = GHTUtil.class.getName() + ".sendRecordedEvent";
		String urlString = GHTUtil.makeURL(
			recordedEventDocument.getHost(), 
			recordedEventDocument.getPort(),
			RECORD,
			recordedEventDocument.getId());
		
		URL url = new URL(urlString);
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(function, "Sending to " + urlString + ".");
		}
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
		// Set the connection parameters.	
		connection.setRequestMethod(HTTP_POST);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty(
			HTTP_CONTENT_TYPE, CONTENT_TYPE_OCTET_STREAM);
			
		// Write the bytes to the server.
		OutputStream output = connection.getOutputStream();
		// The event is built inside the try so the stream is closed even if building fails.
		try {
			Proxy.WMISRecordedEvent recordedEvent = recordedEventDocument.buildRecordedEvent();
			recordedEvent.writeTo(output);
		} finally {
			output.close();
		}

		int responseCode = connection.getResponseCode();
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(function, "Response code " + responseCode+ ".");
		}
		// Only 200 counts as delivered. There is no retry.
		if(HttpURLConnection.HTTP_OK != responseCode) {
			// Failure.
			throw new IOException(
				"Response code " + responseCode + " received from " + urlString);
		}
	}
	
	// DEBUG
	public static void setDebug(boolean doDebug) {
		DO_DEBUG = doDebug;
	}
    
    // INFO
    public static void setInfo(boolean doInfo) {
        DO_INFO = doInfo;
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
	
	// ERROR
	public static void error(String function, String message) {
		log(ERROR_LEVEL, function, message);
	}
	
	public static void error(String function, String message, Throwable t) {
		log(ERROR_LEVEL, function, message + " : " + t.toString());
	}
	
	public static void error(String function, Throwable t) {
		log(ERROR_LEVEL, function, t.toString());
	}
	
	/**
	 * Log using the debugLog service.
	 * 
	 * @param level The log level.
	 * @param function The name of the logging function.
	 * @param message The message to log.
	 */
	public static void log(String level, String function, String message) {
		
		// The thread-local flag prevents infinite loops due to exceptions
		// from Service.doInvoke, etc.
		if (!((Boolean)ALREADY_LOGGING.get()).booleanValue()) {
			ALREADY_LOGGING.set(Boolean.TRUE);
			
			try {
				IData debugData = IDataFactory.create();
				IDataCursor debugCursor = debugData.getCursor();
				try {
					IDataUtil.put(debugCursor, "message", message);
					IDataUtil.put(debugCursor, "function", function);
					IDataUtil.put(debugCursor, "level", level);
				} finally {
					debugCursor.destroy();
				}
				
				try {
					Service.doInvoke("pub.flow", "debugLog", debugData);
				} catch(Exception e) {
					System.err.println(
						"**************** Error writing to log.");
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			} finally {
				ALREADY_LOGGING.set(Boolean.FALSE);
			}
		}
	}
	
	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty.
		return null == s || 0 == s.trim().length();
	}
	
	
	
	public static boolean isValidIdentifier(String requestIdentifier) {
		return !isEmpty(requestIdentifier);
	}

	public static boolean isValidServiceName(String serviceName) {
		// A null name throws NullPointerException rather than returning false. Accepted forms are
		// "name" or "a.b.c:name", where each part starts with a letter or underscore.
		return serviceName.matches(SERVICE_NAME_REGEX);
	}

	public static boolean isValidHostName(String host) {
		return !isEmpty(host);
	}

	public static boolean isValidAddress(Proxy.Address address) {
		return 
			address != null && 
			isValidHostName(address.getHost()) && 
			address.getPort() > 0;
	}
	
    /**
     * @return true is we are now running in a clustered Integration Server environment, 
     * else return false. 
     */
    public static synchronized boolean isClustered(){
        // The check runs once per JVM and the result is cached even when the query fails, which
        // leaves false. Concurrent first calls wait for it under the class lock.
        if (!haveCheckedClustering){
            haveCheckedClustering = true;
            isClustered = false;
            IDataCursor cursor = null;
            try{
                IData cluserData = Service.doInvoke("wm.server.query", "getClusterSettings", (IData) null);
                cursor = cluserData.getCursor();
                // The watt.server.cluster.aware key is read first, with clusterAware as a
                // fallback. A non-"true" value yields false.
                String clustered = IDataUtil.getString(cursor, "watt.server.cluster.aware");
                if (clustered != null && clustered.length() > 0)
                    isClustered = new Boolean(clustered).booleanValue();
                else{
                    clustered = IDataUtil.getString(cursor, "clusterAware");
                    if (clustered != null && clustered.length() > 0)
                        isClustered = new Boolean(clustered).booleanValue();
                }
            }catch(Exception ex){
                GHTUtil.error("GHTUtil.isClustered", ex);
            }finally{
                if (cursor != null)
                    cursor.destroy();
            }
            GHTUtil.info("GHTUtil.isClustered", "Cluster mode="+isClustered);
        }
        return isClustered;
        
    }
    
	
	/**
	 * Read parameters from properties file. The properties filename must be 
	 * named like the current service class and placed in the package's 
	 * configuration directory.
	 * 
	 * @param serviceName The name of the running service.
	 * @return The parameter (property) set loaded from the property file.
	 */
	public static Properties getProperties(String serviceName) {
		// Read parameters from properties file.
		//
		// The properties filename must be named like the current service 
		// class and placed in the package's configuration directory.		
		Properties props = new Properties();
		try {
			// A missing or unreadable file is logged and an empty Properties is returned, never
			// null.
			File f = ServerAPI.getPackageConfigDir("ZaldaRex");
			InputStream input = new FileInputStream(new File(f, serviceName + ".properties"));
			try {
				props.load(input);
			} finally {
				input.close();
			}
		} catch (Throwable e) {
			GHTUtil.error("GHTUtil.getProperties", e);
		}
		return props;
	}
	
    /**
     * Returns an IData object wrapping a throwable object that is being returned to the user
     *
     * It is assumed that the cause of the argument is a LoggedServiceException or ServiceException,
     * if one exists
     * 
     * Sets the class name of the input {@link Throwable} (or its cause, if any) as the Exception parameter, 
     * and its <code>getMessage()</code> as the Message parameter of the returned IData
     * 
     * @param t   The Throwable related to the exception
     * @return    IData corresponding to the Exception
     */
    public static IData createExceptionData (Throwable t){

        Throwable loggedServiceException=t;
        
        // Only one level of cause is unwrapped. The cause's class and message replace the outer
        // throwable's.
        if (t.getCause()!=null)
            loggedServiceException=t.getCause();
        
        IData errIData= IDataFactory.create();
        IDataCursor cursor=errIData.getCursor();
        try {
            IDataUtil.put(cursor, "Exception", loggedServiceException.getClass().getName());
            // The Exception and Message keys match what the routing stub reads when the response
            // code is 202.
            IDataUtil.put(cursor, "Message", loggedServiceException.getMessage());
        }
        finally {
            cursor.destroy();
        }
        return errIData;
    }

	/**
	 * Copy every property into the cursor as a string parameter.
	 *
	 * @param props The properties to copy.
	 * @param cursor The cursor to write to.
	 */
	public static void setAllParameters(Properties props, IDataCursor cursor) {
		for (Iterator it = props.keySet().iterator(); it.hasNext();) { 
			Object element = it.next();
			// Keys and values are stored as strings; a null becomes "null".
			String curval = String.valueOf(props.get(element));
			IDataUtil.put(cursor, String.valueOf(element), curval);
		}
	}
    public static void appendStatusToPipeline(IData pipeline) {
        IDataCursor outputCursor = pipeline.getCursor();
        try {
            IDataUtil.put(outputCursor, "version","8.0.1.6.I20150602_1547");
            // Configuration info pushed back to the server.
            IDataUtil.putInt(outputCursor, "handlers", PipelineHandler.listAllPipelines().size());
            IDataUtil.put(outputCursor, "isClustered", GHTUtil.isClustered());
            IDataUtil.put(outputCursor, "useBroker",GHTRecordingFilter.useBroker);
            IDataUtil.put(outputCursor, "publishLocal",GHTRecordingFilter.publishLocal);
            IDataUtil.putInt(outputCursor,"maxSize",GHTRecordingFilter.maxSize);
            IDataUtil.put(outputCursor,"capabilities",CAPABILITIES);
        } finally {
            outputCursor.destroy();
        }
    }
	/**
	 * Rethrow any non-null <code>t</code>: server, runtime exceptions and errors
	 * as they are, anything else wrapped in a {@link ServerException}.
	 *
	 * @param t The throwable to check.
	 */
	public static void throwErrorIfNonNull(Throwable t) throws ServerException {
	    // Null means success, and nothing is thrown.
	    if (t == null)
	        return;
	        
	    if (t instanceof ServerException)
	        throw (ServerException) t;
	        
	    if (t instanceof RuntimeException)
	        throw (RuntimeException) t;
	        
	    if (t instanceof Error)
	        throw (Error) t;
	        
	    // Checked non-server exceptions are wrapped so the caller only needs to declare
	    // ServerException.
	    throw new ServerException(t);
	}	
}
