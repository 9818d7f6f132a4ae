/*
 * Immutable, serializable snapshot of one recorded pipeline event, together with the recording
 * activity's id, service, pipeline number and target host and port. The static build methods copy
 * those activity fields and take the encoded pipeline bytes with a valid length; the second
 * overload treats the whole array as data. GHTUtil.sendRecordedEvent reads getHost, getPort and
 * getId to form the record URL and calls buildRecordedEvent to produce the request body.
 */
package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.IOException;
import java.io.Serializable;

import net.jarlehansen.protobuf.javame.ByteString;

public class RecordedEventDocument implements Serializable {
    private static final long serialVersionUID = 1L;


    // Data
    // --------------------------------------------------
    // from activity
    private final String activityId;
    /**
     * Copied from the activity but left out of the event built by buildRecordedEvent; they are
     * exposed only through the getters.
     */
    private final int activityPipeline;
    private final String activityService;
    private final String activityHost;
    private final int activityPort;

    // event specific
    private final long eventTimestamp;
    private final boolean eventIsInput;
    /**
     * Number of leading bytes of pipelineDataBuffer that are real data; the array may be longer,
     * as with a stream's internal buffer.
     */
    private final int pipelineDataLength;
    private final byte[] pipelineDataBuffer;
    private final String sourceHost;
    private final boolean isException;
    private final boolean includesMetadata;

    // Construction
    // --------------------------------------------------
    private RecordedEventDocument(String activityId,
                                  int activityPipeline,
                                  String activityService,
                                  String activityHost,
                                  int activityPort,

                                  long eventTimestamp,
                                  boolean eventIsInput,
                                  byte[] pipelineDataBuffer,
                                  int pipelineDataLength,
                                  String sourceHost,
                                  boolean isException,
                                  boolean includesMetadata) {

        this.activityId = activityId;
        this.activityPipeline = activityPipeline;
        this.activityService = activityService;
        this.activityHost = activityHost;
        this.activityPort =  activityPort;

        this.eventTimestamp = eventTimestamp;
        this.eventIsInput = eventIsInput;
        // The array reference is stored as given, not copied, so changes made to the array before
        // buildRecordedEvent would appear in the event.
        this.pipelineDataBuffer = pipelineDataBuffer;
        this.pipelineDataLength = pipelineDataLength;
        this.sourceHost = sourceHost;
        this.isException = isException;
        this.includesMetadata = includesMetadata;
    }

    public static RecordedEventDocument build(
        Proxy.RecordingActivity activity,

        byte[] pipelineBytesBuffer,
        int pipelineBytesLength,
        boolean isInput,
        long timestamp,
        String sourceHost,
        boolean isException,
        boolean includesMetadata
    ) throws IOException {

        // Host and port are read through activity.getAddress(), so the activity must have a
        // non-null address.
        return new RecordedEventDocument(
            activity.getId(),
            activity.getPipeline(),
            activity.getService(),
            activity.getAddress().getHost(),
            activity.getAddress().getPort(),

            timestamp,
            isInput,
            pipelineBytesBuffer,
            pipelineBytesLength,
            sourceHost,
            isException,
            includesMetadata
        );
    }

    /**
     * The whole array is the event data.
     */
    public static RecordedEventDocument build(
        Proxy.RecordingActivity activity,

        byte[] pipelineBytes,
        boolean isInput,
        long timestamp,
        String sourceHost,
        boolean isException,
        boolean includesMetadata
    ) throws IOException {

        return build(activity, pipelineBytes, pipelineBytes.length, isInput, timestamp, sourceHost, isException, includesMetadata);
    }

    public Proxy.WMISRecordedEvent buildRecordedEvent() {
        // Each call builds a new event from the stored fields; the document itself is not changed.
        Proxy.WMISRecordedEvent.Builder builder = Proxy.WMISRecordedEvent.newBuilder();
        builder.setTimestamp(eventTimestamp);
        builder.setIsInput(eventIsInput);
        builder.setIsException(isException);
        // Only bytes 0 to pipelineDataLength - 1 go into the event data; for example, a 4096-byte
        // buffer with length 1500 contributes 1500 bytes.
        builder.setData(ByteString.copyFrom( pipelineDataBuffer, 0, pipelineDataLength));
        builder.setSourceIS(sourceHost);
        builder.setIncludesMetadata(includesMetadata);
        return builder.build();
    }


    // Basic Access
    // --------------------------------------------------
    public String getId() {
        return activityId;
    }

    public int getPipeline() {
        return activityPipeline;
    }

    public String getService() {
        return activityService;
    }

    /**
     * This is the activity's target host, used for the record URL, not sourceHost, which travels
     * inside the event.
     */
    public String getHost() {
        return activityHost;
    }

    public int getPort() {
        return activityPort;
    }
}
