/*
 * A pipeline filter that records calls to one service for a recording activity. It captures the
 * input pipeline before the rest of the chain runs, and the output pipeline or the thrown
 * exception afterwards. Each capture is serialized with IDataBinCoder, wrapped in a
 * RecordedEventDocument and sent by a transport fixed at class load: pub.publish, or a threaded
 * invoke of sendEventRecord. sendEventRecord unpacks the record and drops it if its filter ID is
 * no longer registered. Otherwise it sends it, and stops the recording when sending throws
 * IOException. startRecording validates and pings before registering a filter, and stopRecording
 * removes it by ID.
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

/**
 * Filter that records a service's input and/or output pipeline as an event record and publishes
 * it, either through the broker or by a threaded invoke of ZaldaRex.record:sendEventRecord.
 */
public final class GHTRecordingFilter extends PipelineHandler.Filter
{
  /**
   * Used as the documentTypeName for pub.publish, and as the pipeline key under which
   * publishDirect stores the record and sendEventRecord reads it back, so the last two must stay
   * identical.
   */
  public static final String EVENT_RECORD_DOCUMENT_TYPE = "ZaldaRex.record:EventRecord";

  /**
   * Decides which pipelines are recorded and whether streams are captured, and supplies this
   * filter's ID and target address.
   */
  private final Proxy.RecordingActivity recordingActivity;

  /**
   * Passed to pub.publish as its "local" flag.
   */
  public static final boolean publishLocal;
  /**
   * Chooses the transport in publishEventRecord: true publishes through pub.publish, false invokes
   * sendEventRecord on a thread.
   */
  public static final boolean useBroker;
  /**
   * Defaults to 0 when the property is missing or unreadable; within this class it is only logged
   * at startup.
   */
  public static final int maxSize;
  /**
   * Holds "host:port" of this server, or a placeholder when the lookup fails, and is stamped into
   * every event record.
   */
  public static final String sourceHost;

  /**
   * Values go through locals because a blank static final can't be assigned in both a try and its
   * fallback. Each property has its own try, so one bad value leaves the others intact. The outer
   * catch covers the properties lookup itself, in which case all three defaults stand.
   */
  static
  {
    boolean publishLocalValue = true;
    boolean useBrokerValue = true;
    int maxSizeValue = 0;
    try
    {
      Properties props = GHTUtil.getProperties("ZaldaRex");
      try
      {
        // Boolean(String) is true only for "true" in any case; a missing property keeps the
        // default.
        publishLocalValue = new Boolean(props.getProperty("publishLocal",
                String.valueOf(publishLocalValue))).booleanValue();
      }
      catch (Exception ex)
      {
        GHTUtil.info(GHTRecordingFilter.class.getSimpleName(),
                "Could not read publishLocal from ZaldaRex.properites."
                + "  Defaulting to " + publishLocalValue);
      }
      try
      {
        // For example, "yes" or "1" gives false here, which selects the direct thread-invoke
        // transport.
        useBrokerValue = new Boolean(props.getProperty("useBroker",
                String.valueOf(useBrokerValue))).booleanValue();
      }
      catch (Exception ex)
      {
        GHTUtil.info(GHTRecordingFilter.class.getSimpleName(),
                "Could not read useBroker from ZaldaRex.properites."
                + "  Defaulting to " + useBrokerValue);
      }
      try
      {
        // No default is given, so a missing property yields null and Integer construction throws,
        // e.g. absent or "abc" leaves 0 while "1048576" gives 1048576.
        maxSizeValue = new Integer(props.getProperty("maxMessageSize"))
                .intValue();
      }
      catch (Exception ex)
      {
        GHTUtil.info(GHTRecordingFilter.class.getSimpleName(),
                "Could not read maxMessageSize from ZaldaRex.properites."
                + "  Defaulting to " + maxSizeValue);
      }
    }
    catch (Exception ex)
    {
      GHTUtil.info(GHTRecordingFilter.class.getSimpleName(),
              "Could not read values from ZaldaRex.properites, "
              + ex.getMessage());
    }
    publishLocal = publishLocalValue;
    useBroker = useBrokerValue;
    maxSize = maxSizeValue;

    GHTUtil.info(GHTRecordingFilter.class.getSimpleName(),
            "Recording settings: useBroker=" + useBroker + ", PublishLocal="
            + publishLocal + ", MaxSize=" + maxSize);

    // The placeholder survives any failure of the invoke below. Missing keys instead give
    // IDataUtil.getString nulls, e.g. "null:null".
    String hostName = "__UNKNOWN_HOST__";
    IDataCursor cursor = null;
    try
    {
      // Calls the server's admin service with no input to learn its host and port.
      IData result = Service
              .doInvoke("wm.server.admin", "getServerHost", (IData)null);
      cursor = result.getCursor();
      String host = IDataUtil.getString(cursor, "serverHost");
      String port = IDataUtil.getString(cursor, "serverPort");
      hostName = host + ":" + port;
    }
    catch (Exception ex)
    {
    }
    finally
    {
      // The cursor is only non-null once getCursor succeeded, so it is released exactly when it
      // was obtained.
      if (cursor != null)
      {
        cursor.destroy();
      }
    }
    sourceHost = hostName;
  }

  public GHTRecordingFilter(Proxy.RecordingActivity recordingActivity)
  {
    this.recordingActivity = recordingActivity;
  }

  /**
   * PipelineHandler registers and removes the filter under this ID, and sendEventRecord checks the
   * same ID to decide whether a record is still wanted.
   */
  public String getId()
  {
    return recordingActivity.getId();
  }

  /**
   * Runs in a fixed order: input record, the rest of the chain, output record, rethrow. Publishing
   * failures are caught as Throwable and only logged, so recording never changes the service's
   * result.
   */
  public void process(Iterator systemChain,
                      BaseService service,
                      IData pipeline,
                      ServiceStatus status) throws ServerException
  {
    final String function = GHTRecordingFilter.class.getName()
                            + ".process";
    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Processing call for service " + service + ".");
    }

    if (recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.IN
        || recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.BOTH)
    {
      // The timestamp is taken before encoding and publishing, so it marks the call rather than
      // the end of the send.
      long timestamp = System.currentTimeMillis();
      try
      {
        // A null pipeline is logged and encoding is still attempted; anything thrown there lands
        // in the Throwable handler below.
        if (pipeline == null)
        {
          GHTUtil.error(function, "Input pipeline for service " + service
                                  + " is null.");
        }
        encodeAndPublish(pipeline, timestamp, true);
      }
      catch (Throwable t)
      {
        GHTUtil.error(function,
                "Exception occurred when publishing the input event record "
                + "for service " + service, t);
      }
    }

    // The failure comes back as a value rather than being thrown, so the output step can record it
    // before it is rethrown.
    Throwable serviceException = continueProcessing(systemChain,
                                              service,
                                              pipeline,
                                              status);

    if (recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.OUT
        || recordingActivity.getPipeline() == Proxy.RecordingActivity.Pipeline.BOTH)
    {
      long timestamp = System.currentTimeMillis();
      try
      {
        if (pipeline == null)
        {
          GHTUtil.error(function, "Return pipeline for service " + service
                                  + " is null.");
        }
        // On failure, the exception data is encoded in place of the pipeline and sent with isInput
        // false, isException true and no metadata; streams are not examined on this path.
        if (serviceException != null)
        {
          publishEventRecord(recordingActivity,
                             new IDataBinCoder().encodeToBytes(GHTUtil
                                     .createExceptionData(serviceException)),
                             false,
                             timestamp,
                             true,
                             false);
        }
        else
        {
          encodeAndPublish(pipeline, timestamp, false);
        }
      }
      catch (Throwable t)
      {
        GHTUtil.error(function,
                "Exception occurred when publishing the output event record "
                + "for service " + service, t);
      }
    }
    // Rethrown whatever pipeline is recorded, and only after any output record has been
    // attempted, so the caller still sees the service's failure.
    GHTUtil.throwErrorIfNonNull(serviceException);
  }

  /**
   * Encodes the pipeline before touching streams. When streams are enabled and
   * readAndReplaceStreams returns a non-empty map, a copy decoded from those bytes receives the
   * streams via replaceStreams. The copy is wrapped by MetaDataDecoratedIDataCoder.encode with the
   * returned type map, re-encoded, and flagged as carrying metadata.
   */
  private void encodeAndPublish(IData pipeline,
                                long timestamp,
                                boolean isInput) throws IOException,
                                                        ServiceException
  {
    byte[] payloadBytes = new IDataBinCoder().encodeToBytes(pipeline);
    boolean includesMetadata = false;
    if (recordingActivity.getStreams())
    {
      Map streams = MetaDataDecoratedIDataCoder.readAndReplaceStreams(pipeline);
      if (streams.size() > 0)
      {
        // The decoded copy, not the service's live pipeline, is what replaceStreams modifies.
        IData newPipeline = new IDataBinCoder().decodeFromBytes(payloadBytes);
        Map metaTypeMap = MetaDataDecoratedIDataCoder
                .replaceStreams(newPipeline, streams);
        payloadBytes = new IDataBinCoder().encodeToBytes(MetaDataDecoratedIDataCoder
                .encode(newPipeline, metaTypeMap));
        includesMetadata = true;
      }
    }
    // Passes isException as false on this path; exception records are built directly in process.
    publishEventRecord(recordingActivity,
                       payloadBytes,
                       isInput,
                       timestamp,
                       false,
                       includesMetadata);
  }

  /**
   * Builds the event record and sends it by the transport chosen in ZaldaRex.properties.
   */
  private static void publishEventRecord(Proxy.RecordingActivity recordingActivity,
                                         byte[] payloadBytes,
                                         boolean isInput,
                                         long timestamp,
                                         boolean isException,
                                         boolean hasMetadata) throws
          IOException,
          ServiceException
  {
    final String function = GHTRecordingFilter.class.getName()
                            + ".publishEventRecord";

    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Publishing event record for activity "
                              + recordingActivity + " (isInput = " + isInput
                              + ".");
    }

    // The source host computed at class load is added here, so every record names the server that
    // produced it.
    RecordedEventDocument recordedEventDocumentData
                          = RecordedEventDocument
            .build(recordingActivity,
                   payloadBytes,
                   isInput,
                   timestamp,
                   sourceHost,
                   isException,
                   hasMetadata);

    // The built document goes under the key recordedEventDocument; sendEventRecord reads the same
    // key and casts it back, so key and type must stay in step.
    IData eventRecord = IDataFactory.create();
    IDataCursor recordEventCursor = eventRecord.getCursor();
    try
    {
      IDataUtil.put(recordEventCursor,
                    "recordedEventDocument",
                    recordedEventDocumentData);
    }
    finally
    {
      recordEventCursor.destroy();
    }

    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Record event pipeline built.");
    }
    
    // Fixed at class load, so changing the transport takes effect only when the class is next
    // loaded.
    if (useBroker)
    {
      publishViaBroker(eventRecord);
    }
    else
    {
      publishDirect(eventRecord);
    }
  }

  /**
   * Wraps the record as the input of pub.publish. A failed publish is logged and rethrown as
   * ServiceException, which process then catches and logs.
   */
  private static void publishViaBroker(IData eventRecord)
          throws ServiceException
  {
    final String function = GHTRecordingFilter.class.getName()
                            + ".publishViaBroker";

    // Input document for pub.publish, typed as ZaldaRex.record:EventRecord.
    IData publishDoc = IDataFactory.create();
    IDataCursor publishableCursor = publishDoc.getCursor();
    try
    {
      IDataUtil.put(publishableCursor,
                    "documentTypeName",
                    EVENT_RECORD_DOCUMENT_TYPE);
      IDataUtil.put(publishableCursor, "document", eventRecord);
      IDataUtil.put(publishableCursor,
                    "local",
                    Boolean.toString(publishLocal));
      // A "false" here publishes immediately instead of holding the document until the invoking
      // service succeeds.
      IDataUtil.put(publishableCursor,
                    "delayUntilServiceSuccess",
                    "false");
    }
    finally
    {
      publishableCursor.destroy();
    }
    
    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Record event document built.");
    }

    try
    {
      Service.doInvoke("pub.publish", "publish", publishDoc);
      if (GHTUtil.DO_DEBUG)
      {
        GHTUtil.debug(function, "Record event document published.");
      }
    }
    catch (Exception e)
    {
      GHTUtil.error(function, "Failed to publish record event document", e);
      throw new ServiceException(e);
    }
  }

  /**
   * Places the record under the document type name and runs sendEventRecord on a separate thread,
   * so the recorded service doesn't wait on sending.
   */
  private static void publishDirect(IData eventRecord)
          throws ServiceException
  {
    final String function = GHTRecordingFilter.class.getName()
                            + ".publishDirect";

    IData pipeline = IDataFactory.create();
    IDataCursor publishableCursor = pipeline.getCursor();
    try
    {
      IDataUtil.put(publishableCursor, EVENT_RECORD_DOCUMENT_TYPE, eventRecord);
    }
    finally
    {
      publishableCursor.destroy();
    }
    
    try
    {
      // Only failures to start the invoke are caught here; errors inside sendEventRecord occur on
      // the other thread.
      Service.doThreadInvoke("ZaldaRex.record", "sendEventRecord", pipeline);
      if (GHTUtil.DO_DEBUG)
      {
        GHTUtil.debug(function, "sendEventRecord service invoked.");
      }
    }
    catch (Exception e)
    {
      GHTUtil.error(function, "Failed to invoke sendEventRecord service.", e);
      throw new ServiceException(e);
    }
  }

  /**
   * @param pipeline A pipeline holding a ZaldaRex.record:EventRecord document.
   * @throws com.wm.app.b2b.server.ServiceException
   */
  public static void sendEventRecord(IData pipeline) throws ServiceException
  {
    // Every Throwable in the body, including a missing document or a failed cast, is rethrown as a
    // LoggedServiceException.
    final String function = GHTRecordingFilter.class.getName() + ".sendEventRecord";
    try
    {
      if (GHTUtil.DO_DEBUG)
      {
        GHTUtil.debug(function, "Sending event record.");
      }

      IData document;
      IDataCursor cursor = pipeline.getCursor();
      try
      {
        document = IDataUtil.getIData(cursor, EVENT_RECORD_DOCUMENT_TYPE);
      }
      finally
      {
        cursor.destroy();
      }
      RecordedEventDocument recordedEventDocument;
      IDataCursor documentCursor = document.getCursor();
      try
      {
        recordedEventDocument = (RecordedEventDocument)IDataUtil
                .get(documentCursor, "recordedEventDocument");
        if (GHTUtil.DO_DEBUG)
        {
          GHTUtil.debug(function, "Recorded event document :"
                                  + recordedEventDocument);
        }
      }
      finally
      {
        documentCursor.destroy();
      }

      // A record queued before stopRecording removed its filter still arrives here; this check
      // drops it instead of sending it.
      if (!PipelineHandler.isFilter(recordedEventDocument.getId()))
      {
        if (GHTUtil.DO_DEBUG)
        {
          GHTUtil
                  .debug(function,
                         "Discarding event as recorder is not longer running.");
        }
        return;
      }

      try
      {
        GHTUtil.sendRecordedEvent(recordedEventDocument);
        if (GHTUtil.DO_DEBUG)
        {
          GHTUtil.debug(function, "Successfully sent recorded event.");
        }
      }
      catch (IOException e)
      {

        // Stopping the recording after an IOException means later records from this filter are
        // discarded at the isFilter check. A failure to stop is only logged and the method returns
        // normally.
        GHTUtil.error(function,
                      "Failed to send recorded event.  Recovering.",
                      e);
        try
        {
          stopRecording(recordedEventDocument.getId());
        }
        catch (ServiceException se)
        {
          GHTUtil.error(function,
                        "Service exception while trying to stop recording "
                        + "in error recovery.",
                        se);
        }
        if (GHTUtil.DO_DEBUG)
        {
          GHTUtil.debug(function, "end.");
        }
      }
    }
    catch (Throwable t)
    {
      throw new LoggedServiceException(function,
              "Error occurred when sending event record.",
              t);
    }
  }

  /**
   * Validates, then pings the target address, and registers a new filter only if both pass, so a
   * failure leaves nothing registered.
   */
  public static void startRecording(Proxy.RecordingActivity recordingActivity) throws
          ServiceException
  {
    final String function = GHTRoutingStub.class.getName() + ".startRecording";

    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Starting recording: " + recordingActivity + ".");
    }
    validate(recordingActivity);

    Proxy.Address address = recordingActivity.getAddress();

    if (GHTUtil.ping(address))
    {
      if (GHTUtil.DO_DEBUG)
      {
        GHTUtil.debug(function, "Successfully pinged address " + address);
      }
    }
    else
    {
      throw new LoggedServiceException(function,
              "Failed to ping address " + address);
    }

    GHTRecordingFilter recordingFilter = new GHTRecordingFilter(
            recordingActivity);

    // Registers under the service name; the filter's own ID, from the activity, is what
    // stopRecording later removes.
    PipelineHandler.addFilter(recordingActivity.getService(), recordingFilter);
  }

  /**
   * Stop recording.
   *
   * @param id The ID of the filter used to implement the recording.
   * @throws com.wm.app.b2b.server.ServiceException
   */
  public static void stopRecording(String id) throws ServiceException
  {
    final String function = GHTRecordingFilter.class.getName()
                            + ".stopRecording";
    if (GHTUtil.DO_DEBUG)
    {
      GHTUtil.debug(function, "Stopping recording ID " + id + ".");
    }
    PipelineHandler.removeFilter(id);
  }

  public String toString()
  {
    return "[" + getClass().getName() + " : " + recordingActivity.toString()
           + "]";
  }

  /**
   * Checks run in order (ID, service name, address, pipeline mode), and the first failure is
   * thrown.
   */
  private static void validate(Proxy.RecordingActivity recordingActivity) throws
          ServiceException
  {
    final String function = GHTRecordingFilter.class.getName() + ".validate";
    if (!GHTUtil.isValidIdentifier(recordingActivity.getId()))
    {
      throw new LoggedServiceException(function, "Invalid identifier \""
                                                 + recordingActivity.getId()
                                                 + "\".");
    }
    if (!GHTUtil.isValidServiceName(recordingActivity.getService()))
    {
      throw new LoggedServiceException(function, "Invalid service name \""
                                                 + recordingActivity
              .getService() + "\".");
    }
    if (!GHTUtil.isValidAddress(recordingActivity.getAddress()))
    {
      throw new LoggedServiceException(function, "Invalid address \""
                                                 + recordingActivity
              .getAddress() + "\".");
    }
    // The mode is an int and is accepted only when it equals IN, OUT or BOTH.
    int pipeline = recordingActivity.getPipeline();
    if (pipeline != Proxy.RecordingActivity.Pipeline.IN
        && pipeline != Proxy.RecordingActivity.Pipeline.OUT
        && pipeline != Proxy.RecordingActivity.Pipeline.BOTH)
    {
      throw new LoggedServiceException(function,
              "Null pipeline in "
              + "recording activity.");
    }
  }
}
