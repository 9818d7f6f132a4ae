/*
 * Records a wrapped service's input and/or output pipeline as binary-encoded event records and
 * publishes them through pub.publish under the EventRecord document type. When the service is
 * invoked, process encodes the pipeline before the chain continues, encodes the result or thrown
 * exception afterwards, and then passes any failure on to the caller. The static startRecording
 * and stopRecording methods add this filter to PipelineHandler under a service name and remove it
 * by id. sendEventRecord handles a received record and stops recording when forwarding it fails.
 * The publishLocal and sourceHost values are computed once when the class loads and are shared by
 * every filter.
 */
package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.wm.common.MetaDataDecoratedIDataCoder;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class GHTRecordingFilter extends PipelineHandler.Filter {

    /**
     * Used as documentTypeName when publishing, and as the key under which sendEventRecord looks
     * up the received document.
     */
    public static final String EVENT_RECORD_DOCUMENT_TYPE = "ZaldaRex.record:EventRecord";

    /**
     * Supplies the id, the pipeline direction, the streams flag, the target service and the ping
     * address; getId exposes its id, the same id stopRecording passes to
     * PipelineHandler.removeFilter.
     */
    private final Proxy.RecordingActivity recordingActivity;

    /** Is the publication to local or to remote Broker. */
    private static final boolean publishLocal;


    // Host and port of this server, passed into every recorded event.
    private static final String sourceHost;

    static {
        // Starts as true, so a failure reading the properties leaves publishing local.
        boolean readPublishLocal = true;
        try {
            Properties gProperties = GHTUtil.getProperties ("ZaldaRex");
            // Boolean(String) is true only for "true" in any letter case, so a value such as "yes"
            // gives false.
            readPublishLocal = new Boolean (gProperties.getProperty("publishLocal", "true")).booleanValue();
        } catch (Exception e) {
            // Error reading property file - just default to local
            GHTUtil.info ("GHTRecordingFilter",
                    "Could not read publishLocal from ZaldaRex.properites.  Defaulting to " + readPublishLocal);
        }
        publishLocal = readPublishLocal;

        // Kept as the value whenever the admin service call fails.
        String serverHostPort = "__UNKNOWN_HOST__";
        IDataCursor cur = null;
        try {
            // Invoked with no input; a host "srv1" and a port "5555" give "srv1:5555", and a
            // missing value appears as "null" in the joined string.
            IData output = Service.doInvoke("wm.server.admin", "getServerHost", (IData) null);
            cur = output.getCursor();
            String serverHost = IDataUtil.getString(cur, "serverHost");
            String serverPort = IDataUtil.getString(cur, "serverPort");
            serverHostPort = serverHost + ":" + serverPort;
        } catch (Exception ignore) {
            // just use the serverHostPort default
        } finally {
            // cur stays null when doInvoke threw before a cursor was obtained.
            if (cur != null) cur.destroy();
        }
        sourceHost = serverHostPort;
    }

    public GHTRecordingFilter(Proxy.RecordingActivity recordingActivity) {
        this.recordingActivity = recordingActivity;
    }

    public String getId() {
        return recordingActivity.getId();
    }

    @Override
    public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus svcStatus)
        throws ServerException {
        final String function = GHTRecordingFilter.class.getName() + ".process";
    
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Processing call for service " + service + ".");
        }

        // The input is recorded before the chain continues, so it reflects the pipeline as the
        // service receives it; the timestamp is taken before encoding starts.
        if (recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.IN ||
            recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.BOTH) {
            long timestamp = System.currentTimeMillis();

            try {
                if (pipeline == null) {
                    // A null pipeline is only logged; encoding still runs, and any failure from it
                    // is caught below.
                    GHTUtil.error(function, "Input pipeline for service " + service + " is null.");
                }
    
                encodeAndPublish(pipeline, timestamp, true);
            } catch (Throwable ex) {
                // Every Throwable is caught here, so a recording failure never stops the wrapped
                // service from being invoked.
                GHTUtil.error(function, "Exception occurred when publishing the input event record for service " + service, ex);
            }
        }
    
        // Make sure to call the wrapped service, no matter if we do any recording or not.
        Throwable exc = continueProcessing(chain, service, pipeline, svcStatus);

        if (recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.OUT ||
            recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.BOTH) {
            // The output timestamp is taken after the wrapped service has finished.
            long timestamp = System.currentTimeMillis();

            try {
                if (pipeline == null) {
                    GHTUtil.error(function, "Return pipeline for service " + service + " is null.");
                }
                // On failure the exception data is recorded instead of the pipeline, with isInput
                // false, isException true and hasMetaData false.
                if (exc != null) {
                    // The user service threw an exception.  Encode the exception instead.
                    publishEventRecord(recordingActivity,
                            new IDataBinCoder().encodeToBytes(GHTUtil.createExceptionData(exc)),
                            false, timestamp, true, false);
                } else {        
                    // Actual output.
                    encodeAndPublish(pipeline, timestamp, false);
                }
            } catch (Throwable ex) {
                GHTUtil.error(function, "Exception occurred when publishing the output event record for service " + service, ex);
            }
        }

        // This runs only after both recording steps, so the output record is published before any
        // failure reaches the caller.
        GHTUtil.throwErrorIfNonNull(exc);
    }

    /**
     * Encodes and publishes the given event record.
     */
    private void encodeAndPublish(IData pipeline, long timestamp, boolean isInput)
            throws IOException, ServiceException {
        byte[] recordBytes = null;

        // determine if streams are to be preserved
        boolean hasMetaData = false;
        // The pipeline is encoded before any stream handling; these bytes are the record when
        // streams are off or none are found, and otherwise the source of the copy.
        recordBytes = new IDataBinCoder().encodeToBytes (pipeline);
        if (recordingActivity.getStreams()) {
            // preserve any streams before making the copy
            Map streams = MetaDataDecoratedIDataCoder.readAndReplaceStreams (pipeline);
            // An empty map leaves the plain encoding in place and hasMetaData false.
            if (streams.size() > 0) {
                // create a copy of the same pipeline and put the streams back in
                IData pipelineNoStreams = new IDataBinCoder().decodeFromBytes (recordBytes);
                // The returned type-name map is what the metadata-decorated encode below needs.
                Map typeNameMap = MetaDataDecoratedIDataCoder.replaceStreams (pipelineNoStreams, streams);

                // now encode the copy with the streams embedded
                IData metaDataDecoratedDoc = MetaDataDecoratedIDataCoder.encode(pipelineNoStreams, typeNameMap);
                // Replaces the plain bytes, and hasMetaData tells the receiver to decode them with
                // metadata.
                recordBytes = new IDataBinCoder().encodeToBytes(metaDataDecoratedDoc);

                // ensure the recorded events doc has metadata set to true so it is decoded properly
                hasMetaData = true;
            }
        }
        // publish the recorded event
        publishEventRecord(recordingActivity, recordBytes, isInput, timestamp, false, hasMetaData);
    }

    /**
     * Constructs an event from the specified parts and all info recorded within this activity and
     * publish it as an Event Record.
     */
    private static void publishEventRecord(Proxy.RecordingActivity activity, byte[] pipeline, boolean isInput,
            long timestamp, boolean isException, boolean hasMetaData)
        throws IOException, ServiceException {
        final String function = GHTRecordingFilter.class.getName() + ".publishEventRecord";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Publishing event record for activity " + activity + " (isInput = " + isInput + ".");
        }
    
        // Combines the activity, the encoded bytes, the direction, the timestamp, this server's
        // host:port and both flags into one record.
        RecordedEventDocument recordedEventDocument =
            RecordedEventDocument.build(activity, pipeline, isInput, timestamp, sourceHost, isException, hasMetaData);
    
        // The record is nested under "recordedEventDocument" inside its own IData, which becomes
        // the "document" input of pub.publish.
        IData pipelineData = IDataFactory.create();
        IDataCursor cursor = pipelineData.getCursor();
        try {
            IDataUtil.put(cursor, "recordedEventDocument", recordedEventDocument);
        } finally {
            cursor.destroy();
        }
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Record event pipeline built.");
        }

        IData publishDocument = IDataFactory.create();
        IDataCursor pipelineCursor = publishDocument.getCursor(); 
        try {
            IDataUtil.put(pipelineCursor, "documentTypeName", EVENT_RECORD_DOCUMENT_TYPE);
            IDataUtil.put(pipelineCursor, "document", pipelineData);
            // Sent as the string "true" or "false".
            IDataUtil.put(pipelineCursor, "local", Boolean.toString(publishLocal));
            // With false, pub.publish sends the record immediately instead of waiting for the
            // enclosing service to succeed, so records of failed calls are still delivered.
            IDataUtil.put(pipelineCursor, "delayUntilServiceSuccess", "false");
        } finally {
            pipelineCursor.destroy();
        }
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Record event document built.");
        }

        try {
            Service.doInvoke("pub.publish", "publish", publishDocument);
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Record event document published.");
            }
        } catch (Exception e) {
            GHTUtil.error(function, "Failed to publish record event document", e);
            // The failure is logged and rethrown; process catches it so that the wrapped call is
            // unaffected.
            throw new ServiceException (e);
        }
    }

    /**
     * Sends a published event record on; stops the recording if sending fails.
     *
     * @param pipeline IData containing the event record document.
     *
     * @throws ServiceException if the event record cannot be handled.
     */
    public static void sendEventRecord(IData pipeline) throws ServiceException {                                                                      
        final String function = GHTRecordingFilter.class.getName() + ".sendEventRecord";
        try {
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Sending event record.");
            }
            
            IData document = null;

            //  get the document
            IDataCursor cursor = pipeline.getCursor();
            try {
                // The received document sits under the EventRecord type name, and the record sits
                // inside it under the same key that publishEventRecord used.
                document = IDataUtil.getIData(cursor, EVENT_RECORD_DOCUMENT_TYPE);
            } finally {
                cursor.destroy();
            }
            
            RecordedEventDocument recordedEventDocument;
            IDataCursor docCur = document.getCursor();
            try {
                recordedEventDocument = (RecordedEventDocument) IDataUtil.get(docCur, "recordedEventDocument");
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Recorded event document :" + recordedEventDocument);
                }
            } finally {
                docCur.destroy();
            }

            try {
                // An IOException here does not reach the caller; recording is stopped for the
                // record's id and the method returns normally.
                GHTUtil.sendRecordedEvent (recordedEventDocument);
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Successfully sent recorded event.");
                }
            } catch (IOException e) {
                GHTUtil.error(function, "Failed to send recorded event.  Recovering.", e);

                // pull the recording activity
                try {
                    // A failure to stop is only logged, so recovery never throws.
                    GHTRecordingFilter.stopRecording(recordedEventDocument.getId());
                } catch (ServiceException se) {
                    GHTUtil.error(function, "Service exception while trying to stop recording in error recovery.", se);
                }
                
                if (GHTUtil.DO_DEBUG) {                        
                    GHTUtil.debug(function, "end.");
                }
            }
        } catch (Throwable t) {
            // Any other Throwable, including a lookup on a missing document, is wrapped and
            // rethrown.
            throw new LoggedServiceException (function, "Error occurred when sending event record.", t);
        }
    }
    
    /**
     * Validation comes first; the filter is registered only when the activity's address answers a
     * ping, and otherwise a LoggedServiceException is thrown.
     */
    public static void startRecording(Proxy.RecordingActivity recordingActivity) throws ServiceException {
        final String function = GHTRoutingStub.class.getName() + ".startRecording";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Starting recording: " + recordingActivity + ".");
        }

        validate(recordingActivity);

        Proxy.Address address = recordingActivity.getAddress();
        if (GHTUtil.ping(address)) {
            // only create & register a new recording filter if the ping worked

            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Successfully pinged address " + address);
            }

            GHTRecordingFilter recordingFilter = new GHTRecordingFilter(recordingActivity);
            // The filter is attached to the service named by the activity.
            PipelineHandler.addFilter(recordingActivity.getService(), recordingFilter);
        } else {
            throw new LoggedServiceException(function, "Failed to ping address " + address);
        }
    }

    public static void stopRecording(String id) throws ServiceException {
        final String function = GHTRecordingFilter.class.getName() + ".stopRecording";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Stopping recording ID " + id + ".");
        }
        // The same path is used by sendEventRecord when forwarding a record fails.
        PipelineHandler.removeFilter(id);
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getName() + " : " + recordingActivity.toString() + "]";
    }

    /**
     * Checks the identifier, service name, address and pipeline of a recording activity.
     *
     * @param recordingActivity putative Recording activity to validate
     */
    private static void validate(Proxy.RecordingActivity recordingActivity) throws ServiceException {
        final String function = GHTRecordingFilter.class.getName() + ".validate";
        // The checks run in order, and the first one that fails throws, so only one problem is
        // reported at a time.
        if (!GHTUtil.isValidIdentifier(recordingActivity.getId())) {
            throw new LoggedServiceException(function, "Invalid identifier \"" + recordingActivity.getId() + "\".");
        }

        if (!GHTUtil.isValidServiceName(recordingActivity.getService())) {
            throw new LoggedServiceException(function, "Invalid service name \"" + recordingActivity.getService() + "\".");
        }

        if (!GHTUtil.isValidAddress(recordingActivity.getAddress())) {
            throw new LoggedServiceException(function, "Invalid address \"" + recordingActivity.getAddress() + "\".");
        }   

        // The direction must be exactly IN, OUT or BOTH; any other value is rejected.
        int pipelineID = recordingActivity.getPipeline();
        if (pipelineID != Proxy.RecordingActivity.Pipeline.IN &&
            pipelineID != Proxy.RecordingActivity.Pipeline.OUT &&
            pipelineID != Proxy.RecordingActivity.Pipeline.BOTH) {
            throw new LoggedServiceException(function, "Null pipeline in recording activity.");
        }
    }
}
