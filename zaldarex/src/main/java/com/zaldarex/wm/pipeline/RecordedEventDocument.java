/*
 * Holds one recorded pipeline event together with the identity of the recording activity it
 * belongs to, in a Serializable form. The static build factory copies the activity's id, pipeline,
 * service and address into plain fields. buildRecordedEvent later turns only the event fields into
 * a protobuf WMISRecordedEvent. The activity fields stay out of that message and are read back
 * through the getters.
 */
package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.IOException;
import java.io.Serializable;

import net.jarlehansen.protobuf.javame.ByteString;

public class RecordedEventDocument implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String activityId;
	private final int activityPipeline;
	private final String activityService;
	private final String activityHost;
	private final int activityPort;

	private final long eventTimestamp;
	private final boolean eventIsInput;
	/**
	 * The constructor stores the caller's array reference as is, so later writes to that array
	 * change what buildRecordedEvent sends.
	 */
	private final byte[] pipelineData;
	private final String sourceHost;
	private final boolean isException;
	private final boolean includesMetadata;

	private RecordedEventDocument(String id, int pipeline, String service, String host, int port, long timestamp,
			boolean isInput, byte[] payloadBytes, String sourceHost, boolean isException, boolean includesMetadata) {
		this.activityId = id;
		this.activityPipeline = pipeline;
		this.activityService = service;
		this.activityHost = host;
		this.activityPort = port;
		this.eventTimestamp = timestamp;
		this.eventIsInput = isInput;
		this.pipelineData = payloadBytes;
		this.sourceHost = sourceHost;
		this.isException = isException;
		this.includesMetadata = includesMetadata;
	}

	/**
	 * Reads the host and port through two separate getAddress() calls on the activity, so the
	 * activity must carry an address or this throws.
	 */
	public static RecordedEventDocument build(Proxy.RecordingActivity activity, byte[] payloadBytes, boolean isInput,
			long timestamp, String sourceHost, boolean isException, boolean includesMetadata)
			throws IOException {

		return new RecordedEventDocument(activity.getId(), activity.getPipeline(), activity.getService(), activity
				.getAddress().getHost(), activity.getAddress().getPort(), timestamp, isInput, payloadBytes, sourceHost,
				isException, includesMetadata);
	}

	/**
	 * Each call builds a new message from the stored fields. Calling it repeatedly is harmless
	 * because no state here changes.
	 */
	public Proxy.WMISRecordedEvent buildRecordedEvent() {
		Proxy.WMISRecordedEvent.Builder builder = Proxy.WMISRecordedEvent.newBuilder();
		builder.setTimestamp(eventTimestamp);
		builder.setIsInput(eventIsInput);
		builder.setIsException(isException);
		builder.setData(ByteString.copyFrom(pipelineData));
		builder.setSourceIS(sourceHost);
		builder.setIncludesMetadata(includesMetadata);
		return builder.build();
	}

	public String getId() {
		return activityId;
	}

	public int getPipeline() {
		return activityPipeline;
	}

	public String getService() {
		return activityService;
	}

	public String getHost() {
		return activityHost;
	}

	public int getPort() {
		return activityPort;
	}
}
