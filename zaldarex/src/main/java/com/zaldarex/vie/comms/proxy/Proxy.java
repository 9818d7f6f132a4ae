/*
 * Defines four protobuf-style message types for the JavaME protobuf library: RecordingActivity,
 * Address, RoutingActivity and WMISRecordedEvent. Each one is immutable and is filled through its
 * own Builder, which records a value and a has-flag for every optional field. To encode,
 * computeSize adds up the encoded length and writeFields sends each set field to an OutputWriter
 * in field-number order. To decode, parseFrom or parseDelimitedFrom wraps the input in an
 * InputReader that carries the class's static unknownTagHandler. parseFields then loops over the
 * field numbers, hands each to populateBuilderWithField and builds the result. RecordingActivity
 * embeds one Address and RoutingActivity holds a Vector of them; both parse the nested bytes with
 * Address.populateBuilderWithField.
 */
package com.zaldarex.vie.comms.proxy;

import java.io.IOException;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

/**
 * Acts only as a container: every message type is a static nested class, so callers create them
 * through Proxy.X.newBuilder() without ever needing a Proxy instance.
 */
public class Proxy {

	/**
	 * The shown code never uses a Proxy instance; this constructor has no state to set up.
	 */
	public Proxy() {
	}

	/**
	 * Message with five optional fields; field 2 holds a nested Address that is encoded inside
	 * this message.
	 */
	public final static class RecordingActivity extends AbstractOutputWriter {

	   /**
	    * Shared by every parse of this class and also passed to the inner readers that decode the
	    * embedded Address, so replacing it affects both.
	    */
	   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	   /**
	    * The constants are plain static ints, not final, and getStringValue switches on the
	    * literals 1 to 3 rather than on these fields, so reassigning IN, OUT or BOTH would not
	    * change the names returned.
	    */
	   public static class Pipeline {
		   public static int IN = 1;
		   public static int OUT = 2;
		   public static int BOTH = 3;

		   /**
		    * Maps a pipeline code to its constant name, for example 2 gives "OUT"; any value
		    * outside 1 to 3, such as 0 or 7, falls through the switch and returns the empty
		    * string.
		    */
		   public static String getStringValue(int value) {
			   String retValue = "";
			   switch(value) {
				   case 1: retValue = "IN"; break;
				   case 2: retValue = "OUT"; break;
				   case 3: retValue = "BOTH"; break;
			   }
			   return retValue;
		   }
	   }

	   /**
	    * The Builder constructor is private, so this is the only way to start a RecordingActivity;
	    * a new builder has every has-flag false.
	    */
	   public static Builder newBuilder() {
	      return new Builder();
	   }

	   /**
	    * Copies each value and its has-flag from the builder, so later setter calls on that
	    * builder replace the builder's own fields and leave this instance unchanged.
	    */
	   private RecordingActivity (Builder builder) {
	      id = builder.id;
	      hasId = builder.hasId;
	      address = builder.address;
	      hasAddress = builder.hasAddress;
	      service = builder.service;
	      hasService = builder.hasService;
	      pipeline = builder.pipeline;
	      hasPipeline = builder.hasPipeline;
	      streams = builder.streams;
	      hasStreams = builder.hasStreams;
	   }

	   /**
	    * Each field comes as a value, a constant field number and a has-flag. The field numbers
	    * are compile-time constants, which lets populateBuilderWithField use them as case labels.
	    * The has-flag separates an unset field from one explicitly set to null, 0 or false, and
	    * only flagged fields are sized, written or printed.
	    */
	   private final String id;
	   private final static int fieldNumberId = 1;
	   private final boolean hasId;
	   private final Address address;
	   private final static int fieldNumberAddress = 2;
	   private final boolean hasAddress;
	   private final String service;
	   private final static int fieldNumberService = 3;
	   private final boolean hasService;
	   private final int pipeline;
	   private final static int fieldNumberPipeline = 4;
	   private final boolean hasPipeline;
	   private final boolean streams;
	   private final static int fieldNumberStreams = 5;
	   private final boolean hasStreams;

	   /**
	    * Setters store the value, raise its has-flag and return the builder for chaining; calling
	    * a setter twice keeps the last value, and build may be called more than once.
	    */
	   public static class Builder {
	      private String id;
	      private boolean hasId = false;
	      private Address address;
	      private boolean hasAddress = false;
	      private String service;
	      private boolean hasService = false;
	      private int pipeline;
	      private boolean hasPipeline = false;
	      private boolean streams;
	      private boolean hasStreams = false;

	      private Builder() {
	      }

	      public Builder setId(String id) {
	         this.id = id;
	         this.hasId = true;
	         return this;
	      }
	      public Builder setAddress(Address address) {
	         this.address = address;
	         this.hasAddress = true;
	         return this;
	      }
	      public Builder setService(String service) {
	         this.service = service;
	         this.hasService = true;
	         return this;
	      }
	      public Builder setPipeline(int pipeline) {
	         this.pipeline = pipeline;
	         this.hasPipeline = true;
	         return this;
	      }
	      public Builder setStreams(boolean streams) {
	         this.streams = streams;
	         this.hasStreams = true;
	         return this;
	      }

	      /**
	       * Every call to build creates a new immutable RecordingActivity from the builder's
	       * current values.
	       */
	      public RecordingActivity build() {
	         return new RecordingActivity(this);
	      }
	   }

	   /**
	    * Getters return the stored value whether or not it was set; an unset field reads as null,
	    * 0 or false, so callers check the matching has method first.
	    */
	   public String getId() {
	      return id;
	   }
	   public boolean hasId() {
	      return hasId;
	   }
	   public Address getAddress() {
	      return address;
	   }
	   public boolean hasAddress() {
	      return hasAddress;
	   }
	   public String getService() {
	      return service;
	   }
	   public boolean hasService() {
	      return hasService;
	   }
	   public int getPipeline() {
	      return pipeline;
	   }
	   public boolean hasPipeline() {
	      return hasPipeline;
	   }
	   public boolean getStreams() {
	      return streams;
	   }
	   public boolean hasStreams() {
	      return hasStreams;
	   }
	   
		/**
		 * Lists only the fields whose has-flag is set, each followed by three spaces; with only id
		 * "r1" and streams true set, the result is
		 * "com.zaldarex.vie.comms.proxy.Proxy$RecordingActivity(id = r1   streams = true   )".
		 */
		public String toString() {
			String retValue = "";
			String TAB = "   ";

			retValue = retValue + this.getClass().getName() + "(";

			if (hasId) {
				retValue += "id = " + this.id + TAB;
			}

			if (hasAddress) {
				retValue += "address = " + this.address + TAB;
			}

			if (hasService) {
				retValue += "service = " + this.service + TAB;
			}

			if (hasPipeline) {
				retValue += "pipeline = " + this.pipeline + TAB;
			}

			if (hasStreams) {
				retValue += "streams = " + this.streams + TAB;
			}

			retValue = retValue + ")";
			return retValue;
		}

	   /**
	    * Adds up the encoded size, tag included, of each set scalar field and then adds the nested
	    * Address through computeNestedMessageSize. Unset fields count as zero. The total has to
	    * match what writeFields emits, because a message that embeds this one writes this number
	    * as its length prefix.
	    */
	   public int computeSize() {
	      int totalSize = 0;
	      if (hasId) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberId, id);
	      }
	      if (hasService) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberService, service);
	      }
	      if (hasPipeline) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberPipeline, pipeline);
	      }
	      if (hasStreams) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(fieldNumberStreams, streams);
	      }
	      totalSize += computeNestedMessageSize();
	      return totalSize;
	   }

	   /**
	    * The embedded Address is sized recursively through its own computeSize, then wrapped by
	    * computeMessageSize with the tag and length header for field 2; without an address the
	    * result is 0.
	    */
	   private int computeNestedMessageSize() {
	      int messageSize = 0;
	      if (hasAddress) {
	         messageSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeMessageSize(fieldNumberAddress, address.computeSize());
	      }
	      return messageSize;
	   }

	   /**
	    * Writes the set fields in ascending field-number order, 1 to 5, skipping any field whose
	    * has-flag is false.
	    */
	   public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws IOException {
	      if (hasId) {
	         writer.writeString(fieldNumberId, id);
	      }
	      if (hasAddress) {
	         // Writes the field 2 header with the Address's computed length, then lets the Address
	         // write its own fields into the same writer, so its bytes directly follow that
	         // header; the length only holds if Address.computeSize agrees with
	         // Address.writeFields.
	         writer.writeMessage(fieldNumberAddress, address.computeSize());
	         address.writeFields(writer);
	      }
	      if (hasService) {
	         writer.writeString(fieldNumberService, service);
	      }
	      if (hasPipeline) {
	         writer.writeInt(fieldNumberPipeline, pipeline);
	      }
	      if (hasStreams) {
	         writer.writeBoolean(fieldNumberStreams, streams);
	      }
	      writer.writeData();
	   }

	   /**
	    * Reads field numbers until the reader returns a non-positive value, which marks the end of
	    * input. Each known field is stored in a fresh builder and the built message is returned.
	    * An empty input gives a message with every has-flag false.
	    */
	   static RecordingActivity parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      int nextFieldNumber = getNextFieldNumber(reader);
	      Builder builder = newBuilder();
	      while (nextFieldNumber > 0) {
	         boolean handled = populateBuilderWithField(reader, builder, nextFieldNumber);
	         if (!handled) {
	            // The field number was not one this message knows, so the reader is asked to read
	            // that field's content; the next getNextFieldNumber call can then begin at the
	            // following tag.
	            reader.getPreviousTagDataTypeAndReadContent();
	         }
	         nextFieldNumber = getNextFieldNumber(reader);
	      }
	      return builder.build();
	   }

	   static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      return reader.getNextFieldNumber();
	   }

	   /**
	    * Returns true once the field was read into the builder and false for any other number,
	    * including non-positive end values, so that the caller knows to skip the field or to stop.
	    */
	   static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws IOException {
	      boolean fieldFound = true;
	      switch (fieldNumber) {
	         case fieldNumberId:
	            builder.setId(reader.readString(fieldNumber));
	            break;
	         case fieldNumberAddress:
	            // readMessages yields one byte array per embedded Address. Each array is parsed
	            // into its own Address and passed to setAddress, so if field 2 occurs several
	            // times only the last Address is kept.
	            java.util.Vector vcAddress = reader.readMessages(fieldNumber);
	            for (int i=0; i<vcAddress.size(); i++) {
	               byte[] eachBinData = (byte[])vcAddress.elementAt(i);
	               Address.Builder builderAddress = Address.newBuilder();
	               // The inner reader gets RecordingActivity's unknownTagHandler, not Address's
	               // own static handler.
	               net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);
	               int nestedFieldAddress = -1;
	               boolean boolAddress = true;
	               // The loop keeps going while Address recognises the field number. It stops at
	               // the end of the nested bytes, where the number falls to Address's default
	               // case. It also stops at the first number Address does not handle, and any
	               // fields after that point are not read into the Address.
	               do {
	                  nestedFieldAddress = getNextFieldNumber(innerInputReader);
	                  boolAddress = Address.populateBuilderWithField(innerInputReader, builderAddress, nestedFieldAddress);
	               } while (boolAddress);
	               // Drops the references to this element's bytes and reader before the next
	               // element is processed.
	               eachBinData = null;
	               innerInputReader = null;
	               builder.setAddress(builderAddress.build());
	            }
	            break;
	         case fieldNumberService:
	            builder.setService(reader.readString(fieldNumber));
	            break;
	         case fieldNumberPipeline:
	            builder.setPipeline(reader.readInt(fieldNumber));
	            break;
	         case fieldNumberStreams:
	            builder.setStreams(reader.readBoolean(fieldNumber));
	            break;
	         default:
	            fieldFound = false;
	      }
	      return fieldFound;
	   }

	   /**
	    * Replaces the handler only for parses started afterwards, because each parseFrom reads the
	    * static field when it creates its reader; the other message classes keep their own
	    * handlers.
	    */
	   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
	      RecordingActivity.unknownTagHandler = unknownTagHandler;
	   }

	   /**
	    * Parse from a normal byteArray
	    */
	   public static RecordingActivity parseFrom(byte[] data) throws IOException {
	      // Decodes a whole byte array as one RecordingActivity; every byte up to the end is
	      // treated as belonging to this message.
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));	
	   }

	   /**
	    * Parse from a normal InputStream
	    */
	   public static RecordingActivity parseFrom(java.io.InputStream inputStream) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));	
	   }

	   /**
	    * Parse from a delimited InputStream, whose first bytes give the size of the message.
	    */
	   public static RecordingActivity parseDelimitedFrom(java.io.InputStream inputStream) throws IOException {
	      // Reads the size prefix first, then limits the reader to exactly that many bytes.
	      // Parsing therefore stops at the end of this message, and any following bytes in the
	      // stream stay unread for the next call.
	      int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler));
	   }
	}
	/**
	 * Message with two optional fields, host and port. It is used on its own, as field 2 of
	 * RecordingActivity and as the repeated field 4 of RoutingActivity.
	 */
	public final static class Address extends AbstractOutputWriter {

	   /**
	    * Used only by Address's own parseFrom and parseDelimitedFrom; when an Address is decoded
	    * inside another message, the enclosing class's handler is used instead.
	    */
	   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	   public static Builder newBuilder() {
	      return new Builder();
	   }

	   /**
	    * Copies the builder's host, port and their flags, so the built Address no longer depends
	    * on the builder.
	    */
	   private Address (Builder builder) {
	      host = builder.host;
	      hasHost = builder.hasHost;
	      port = builder.port;
	      hasPort = builder.hasPort;
	   }

	   /**
	    * Field numbers 1 and 2 are the wire tags for host and port and also serve as case labels
	    * in populateBuilderWithField; changing them would make existing encoded data decode into
	    * the wrong fields.
	    */
	   private final String host;
	   private final static int fieldNumberHost = 1;
	   private final boolean hasHost;
	   private final int port;
	   private final static int fieldNumberPort = 2;
	   private final boolean hasPort;

	   public static class Builder {
	      private String host;
	      private boolean hasHost = false;
	      private int port;
	      private boolean hasPort = false;

	      private Builder() {
	      }

	      public Builder setHost(String host) {
	         this.host = host;
	         this.hasHost = true;
	         return this;
	      }
	      public Builder setPort(int port) {
	         this.port = port;
	         this.hasPort = true;
	         return this;
	      }

	      public Address build() {
	         return new Address(this);
	      }
	   }

	   public String getHost() {
	      return host;
	   }
	   public boolean hasHost() {
	      return hasHost;
	   }
	   public int getPort() {
	      return port;
	   }
	   public boolean hasPort() {
	      return hasPort;
	   }
	   
		/**
		 * Prints only the set fields; an Address with host "h" and port 80 shows
		 * "com.zaldarex.vie.comms.proxy.Proxy$Address(host = h   port = 80   )".
		 */
		public String toString() {
			String retValue = "";
			String TAB = "   ";

			retValue = retValue + this.getClass().getName() + "(";

			if (hasHost) {
				retValue += "host = " + this.host + TAB;
			}

			if (hasPort) {
				retValue += "port = " + this.port + TAB;
			}

			retValue = retValue + ")";
			return retValue;
		}

	   /**
	    * Sums the tagged sizes of host and port when they are set. Enclosing messages use this
	    * value both for their own size and for the length header written before this Address's
	    * bytes.
	    */
	   public int computeSize() {
	      int totalSize = 0;
	      if (hasHost) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberHost, host);
	      }
	      if (hasPort) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberPort, port);
	      }
	      totalSize += computeNestedMessageSize();
	      return totalSize;
	   }

	   /**
	    * Address has no nested message fields, so this always returns 0 and computeSize reduces to
	    * the two scalar fields.
	    */
	   private int computeNestedMessageSize() {
	      int messageSize = 0;
	      return messageSize;
	   }

	   /**
	    * Writes host and then port when their flags are set. This must emit exactly the bytes that
	    * computeSize counted, because enclosing messages write that count as a length header just
	    * before calling this.
	    */
	   public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws IOException {
	      if (hasHost) {
	         writer.writeString(fieldNumberHost, host);
	      }
	      if (hasPort) {
	         writer.writeInt(fieldNumberPort, port);
	      }
	      writer.writeData();
	   }

	   /**
	    * Uses the same loop as the other parseFields methods: known fields go into the builder,
	    * unknown ones are handed back to the reader, and a non-positive field number ends parsing.
	    */
	   static Address parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      int nextFieldNumber = getNextFieldNumber(reader);
	      Builder builder = newBuilder();
	      while (nextFieldNumber > 0) {
	         boolean handled = populateBuilderWithField(reader, builder, nextFieldNumber);
	         if (!handled) {
	            reader.getPreviousTagDataTypeAndReadContent();
	         }
	         nextFieldNumber = getNextFieldNumber(reader);
	      }
	      return builder.build();
	   }

	   static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      return reader.getNextFieldNumber();
	   }

	   /**
	    * Besides Address.parseFields, RecordingActivity and RoutingActivity call this method
	    * directly while decoding nested addresses. There a false return also ends the nested loop,
	    * so any unknown or end-marker number stops reading that Address.
	    */
	   static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws IOException {
	      boolean fieldFound = true;
	      switch (fieldNumber) {
	         case fieldNumberHost:
	            builder.setHost(reader.readString(fieldNumber));
	            break;
	         case fieldNumberPort:
	            builder.setPort(reader.readInt(fieldNumber));
	            break;
	         default:
	            fieldFound = false;
	      }
	      return fieldFound;
	   }

	   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
	      Address.unknownTagHandler = unknownTagHandler;
	   }

	   /**
	    * Parse from a normal byteArray
	    */
	   public static Address parseFrom(byte[] data) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));	
	   }

	   /**
	    * Parse from a normal InputStream
	    */
	   public static Address parseFrom(java.io.InputStream inputStream) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));	
	   }

	   /**
	    * Parse from a delimited InputStream, whose first bytes give the size of the message.
	    */
	   public static Address parseDelimitedFrom(java.io.InputStream inputStream) throws IOException {
	      int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler));
	   }
	}
	/**
	 * Message with three optional scalar fields and a repeated list of Address destinations under
	 * field 4, which has no has-flag.
	 */
	public final static class RoutingActivity extends AbstractOutputWriter {

	   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	   /**
	    * As with Pipeline, these constants are non-final statics, and getStringValue switches on
	    * the literals 1 to 3 rather than on the fields.
	    */
	   public static class Strategy {
		   public static int ROUND_ROBIN = 1;
		   public static int STICKY = 2;
		   public static int BALANCED = 3;

		   /**
		    * Returns the strategy name for codes 1 to 3, for example 3 gives "BALANCED"; every
		    * other value gives the empty string.
		    */
		   public static String getStringValue(int value) {
			   String retValue = "";
			   switch(value) {
				   case 1: retValue = "ROUND_ROBIN"; break;
				   case 2: retValue = "STICKY"; break;
				   case 3: retValue = "BALANCED"; break;
			   }
			   return retValue;
		   }
	   }

	   public static Builder newBuilder() {
	      return new Builder();
	   }

	   /**
	    * The destinations Vector is not copied: the built message and the builder hold the same
	    * object, so a later addElementDestinations on the builder also changes any message already
	    * built from it. The builder's hasDestinations flag is not carried over.
	    */
	   private RoutingActivity (Builder builder) {
	      id = builder.id;
	      hasId = builder.hasId;
	      service = builder.service;
	      hasService = builder.hasService;
	      strategy = builder.strategy;
	      hasStrategy = builder.hasStrategy;
	      destinations = builder.destinations;
	   }

	   private final String id;
	   private final static int fieldNumberId = 1;
	   private final boolean hasId;
	   private final String service;
	   private final static int fieldNumberService = 2;
	   private final boolean hasService;
	   private final int strategy;
	   private final static int fieldNumberStrategy = 3;
	   private final boolean hasStrategy;
	   /**
	    * Without a has-flag, the list is always sized, written and printed, even when it is empty.
	    */
	   private final java.util.Vector destinations;
	   private final static int fieldNumberDestinations = 4;

	   public static class Builder {
	      private String id;
	      private boolean hasId = false;
	      private String service;
	      private boolean hasService = false;
	      private int strategy;
	      private boolean hasStrategy = false;
	      /**
	       * Every new builder starts with its own empty Vector, so addElementDestinations can
	       * append without setDestinations being called first.
	       */
	      private java.util.Vector destinations = new java.util.Vector();
	      private boolean hasDestinations = false;

	      private Builder() {
	      }

	      public Builder setId(String id) {
	         this.id = id;
	         this.hasId = true;
	         return this;
	      }
	      public Builder setService(String service) {
	         this.service = service;
	         this.hasService = true;
	         return this;
	      }
	      public Builder setStrategy(int strategy) {
	         this.strategy = strategy;
	         this.hasStrategy = true;
	         return this;
	      }
	      /**
	       * Replaces the builder's list with the caller's Vector itself; later appends through
	       * addElementDestinations go into that same caller-owned Vector.
	       */
	      public Builder setDestinations(java.util.Vector destinations) {
	         if (!this.hasDestinations) {
	            this.hasDestinations = true;
	         }
	         this.destinations = destinations;
	         return this;
	      }
	      /**
	       * Appends to whichever Vector the builder currently holds, keeping insertion order,
	       * which is also the order in which the destinations are written.
	       */
	      public Builder addElementDestinations(Address element) {
	         if (!this.hasDestinations) {
	            this.hasDestinations = true;
	         }
	         destinations.addElement(element);
	         return this;
	      }

	      public RoutingActivity build() {
	         return new RoutingActivity(this);
	      }
	   }

	   public String getId() {
	      return id;
	   }
	   public boolean hasId() {
	      return hasId;
	   }
	   public String getService() {
	      return service;
	   }
	   public boolean hasService() {
	      return hasService;
	   }
	   public int getStrategy() {
	      return strategy;
	   }
	   public boolean hasStrategy() {
	      return hasStrategy;
	   }
	   /**
	    * Returns the internal Vector itself, so changes made through it show up in this message's
	    * size, output and toString.
	    */
	   public java.util.Vector getDestinations() {
	      return destinations;
	   }
	   
		/**
		 * Prints id, service and strategy only when set, but always prints destinations using
		 * Vector's own formatting; an empty list appears as "destinations = []   ".
		 */
		public String toString() {
			String retValue = "";
			String TAB = "   ";

			retValue = retValue + this.getClass().getName() + "(";

			if (hasId) {
				retValue += "id = " + this.id + TAB;
			}

			if (hasService) {
				retValue += "service = " + this.service + TAB;
			}

			if (hasStrategy) {
				retValue += "strategy = " + this.strategy + TAB;
			}

			retValue += "destinations = " + this.destinations + TAB;

			retValue = retValue + ")";
			return retValue;
		}

	   /**
	    * Adds the tagged sizes of the set scalar fields, then the size of the whole destinations
	    * list from computeNestedMessageSize.
	    */
	   public int computeSize() {
	      int totalSize = 0;
	      if (hasId) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberId, id);
	      }
	      if (hasService) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberService, service);
	      }
	      if (hasStrategy) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberStrategy, strategy);
	      }
	      totalSize += computeNestedMessageSize();
	      return totalSize;
	   }

	   /**
	    * Sizes every element of the destinations list as a field 4 entry; an empty Vector gives 0.
	    * The total must agree with writeList in writeFields.
	    */
	   private int computeNestedMessageSize() {
	      int messageSize = 0;
	      // 8 is the library's data type code for nested messages
	      messageSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeListSize(fieldNumberDestinations, 8, destinations);
	      return messageSize;
	   }

	   /**
	    * Writes fields 1 to 3 when set, then the destinations list with the same field number and
	    * type code that computeNestedMessageSize used to size it.
	    */
	   public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws IOException {
	      if (hasId) {
	         writer.writeString(fieldNumberId, id);
	      }
	      if (hasService) {
	         writer.writeString(fieldNumberService, service);
	      }
	      if (hasStrategy) {
	         writer.writeInt(fieldNumberStrategy, strategy);
	      }
	      writer.writeList(fieldNumberDestinations, 8, destinations);
	      writer.writeData();
	   }

	   /**
	    * Decodes fields until a non-positive field number ends the input; repeated destination
	    * entries are collected in the builder's Vector as they are read.
	    */
	   static RoutingActivity parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      int nextFieldNumber = getNextFieldNumber(reader);
	      Builder builder = newBuilder();
	      while (nextFieldNumber > 0) {
	         boolean handled = populateBuilderWithField(reader, builder, nextFieldNumber);
	         if (!handled) {
	            reader.getPreviousTagDataTypeAndReadContent();
	         }
	         nextFieldNumber = getNextFieldNumber(reader);
	      }
	      return builder.build();
	   }

	   static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      return reader.getNextFieldNumber();
	   }

	   static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws IOException {
	      boolean fieldFound = true;
	      switch (fieldNumber) {
	         case fieldNumberId:
	            builder.setId(reader.readString(fieldNumber));
	            break;
	         case fieldNumberService:
	            builder.setService(reader.readString(fieldNumber));
	            break;
	         case fieldNumberStrategy:
	            builder.setStrategy(reader.readInt(fieldNumber));
	            break;
	         case fieldNumberDestinations:
	            // Each byte array from readMessages is one encoded Address. It is parsed and
	            // appended, so destinations keep their wire order, and several field 4 occurrences
	            // in the input add up rather than replace each other.
	            java.util.Vector vcDestinations = reader.readMessages(fieldNumber);
	            for (int i=0; i<vcDestinations.size(); i++) {
	               byte[] eachBinData = (byte[])vcDestinations.elementAt(i);
	               Address.Builder builderDestinations = Address.newBuilder();
	               // Nested destination readers use RoutingActivity's handler, not the one set on
	               // Address.
	               net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);
	               int nestedFieldDestinations = -1;
	               boolean boolDestinations = true;
	               // As in RecordingActivity, reading one destination stops at the first field
	               // number Address does not handle, which includes its end-of-data value.
	               do {
	                  nestedFieldDestinations = getNextFieldNumber(innerInputReader);
	                  boolDestinations = Address.populateBuilderWithField(innerInputReader, builderDestinations, nestedFieldDestinations);
	               } while (boolDestinations);
	               eachBinData = null;
	               innerInputReader = null;
	               builder.addElementDestinations(builderDestinations.build());
	            }
	            break;
	         default:
	            fieldFound = false;
	      }
	      return fieldFound;
	   }

	   /**
	    * Affects only RoutingActivity parses started after the call, including their nested
	    * destination readers.
	    */
	   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
	      RoutingActivity.unknownTagHandler = unknownTagHandler;
	   }

	   /**
	    * Parse from a normal byteArray
	    */
	   public static RoutingActivity parseFrom(byte[] data) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));	
	   }

	   /**
	    * Parse from a normal InputStream
	    */
	   public static RoutingActivity parseFrom(java.io.InputStream inputStream) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));	
	   }

	   /**
	    * Parse from a delimited InputStream, whose first bytes give the size of the message.
	    */
	   public static RoutingActivity parseDelimitedFrom(java.io.InputStream inputStream) throws IOException {
	      // Limits parsing to the byte count given by the size prefix, so several delimited
	      // RoutingActivity messages can be read one after another from the same stream.
	      int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler));
	   }
	}
	/**
	 * Message with six optional scalar fields: a long timestamp, three booleans, a ByteString
	 * payload and the string sourceIS. It has no nested messages.
	 */
	public final static class WMISRecordedEvent extends AbstractOutputWriter {

	   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	   public static Builder newBuilder() {
	      return new Builder();
	   }

	   private WMISRecordedEvent (Builder builder) {
	      timestamp = builder.timestamp;
	      hasTimestamp = builder.hasTimestamp;
	      isInput = builder.isInput;
	      hasIsInput = builder.hasIsInput;
	      data = builder.data;
	      hasData = builder.hasData;
	      includesMetadata = builder.includesMetadata;
	      hasIncludesMetadata = builder.hasIncludesMetadata;
	      isException = builder.isException;
	      hasIsException = builder.hasIsException;
	      sourceIS = builder.sourceIS;
	      hasSourceIS = builder.hasSourceIS;
	   }

	   /**
	    * Field numbers 1 to 6 follow the declaration order and double as case labels while
	    * parsing; each has-flag keeps an explicit false or 0 distinct from a field that was never
	    * set.
	    */
	   private final long timestamp;
	   private final static int fieldNumberTimestamp = 1;
	   private final boolean hasTimestamp;
	   private final boolean isInput;
	   private final static int fieldNumberIsInput = 2;
	   private final boolean hasIsInput;
	   /**
	    * The payload is stored as the library's ByteString and is sized and written as a
	    * length-delimited field 3.
	    */
	   private final net.jarlehansen.protobuf.javame.ByteString data;
	   private final static int fieldNumberData = 3;
	   private final boolean hasData;
	   private final boolean includesMetadata;
	   private final static int fieldNumberIncludesMetadata = 4;
	   private final boolean hasIncludesMetadata;
	   private final boolean isException;
	   private final static int fieldNumberIsException = 5;
	   private final boolean hasIsException;
	   private final String sourceIS;
	   private final static int fieldNumberSourceIS = 6;
	   private final boolean hasSourceIS;

	   /**
	    * Setters mark each field as present; for example, setIsException(false) still causes field
	    * 5 to be written, because hasIsException becomes true.
	    */
	   public static class Builder {
	      private long timestamp;
	      private boolean hasTimestamp = false;
	      private boolean isInput;
	      private boolean hasIsInput = false;
	      private net.jarlehansen.protobuf.javame.ByteString data;
	      private boolean hasData = false;
	      private boolean includesMetadata;
	      private boolean hasIncludesMetadata = false;
	      private boolean isException;
	      private boolean hasIsException = false;
	      private String sourceIS;
	      private boolean hasSourceIS = false;

	      private Builder() {
	      }

	      public Builder setTimestamp(long timestamp) {
	         this.timestamp = timestamp;
	         this.hasTimestamp = true;
	         return this;
	      }
	      public Builder setIsInput(boolean isInput) {
	         this.isInput = isInput;
	         this.hasIsInput = true;
	         return this;
	      }
	      public Builder setData(net.jarlehansen.protobuf.javame.ByteString data) {
	         this.data = data;
	         this.hasData = true;
	         return this;
	      }
	      public Builder setIncludesMetadata(boolean includesMetadata) {
	         this.includesMetadata = includesMetadata;
	         this.hasIncludesMetadata = true;
	         return this;
	      }
	      public Builder setIsException(boolean isException) {
	         this.isException = isException;
	         this.hasIsException = true;
	         return this;
	      }
	      public Builder setSourceIS(String sourceIS) {
	         this.sourceIS = sourceIS;
	         this.hasSourceIS = true;
	         return this;
	      }

	      public WMISRecordedEvent build() {
	         return new WMISRecordedEvent(this);
	      }
	   }

	   public long getTimestamp() {
	      return timestamp;
	   }
	   public boolean hasTimestamp() {
	      return hasTimestamp;
	   }
	   public boolean getIsInput() {
	      return isInput;
	   }
	   public boolean hasIsInput() {
	      return hasIsInput;
	   }
	   public net.jarlehansen.protobuf.javame.ByteString getData() {
	      return data;
	   }
	   public boolean hasData() {
	      return hasData;
	   }
	   public boolean getIncludesMetadata() {
	      return includesMetadata;
	   }
	   public boolean hasIncludesMetadata() {
	      return hasIncludesMetadata;
	   }
	   public boolean getIsException() {
	      return isException;
	   }
	   public boolean hasIsException() {
	      return hasIsException;
	   }
	   public String getSourceIS() {
	      return sourceIS;
	   }
	   public boolean hasSourceIS() {
	      return hasSourceIS;
	   }
	   
		/**
		 * Prints only the set fields; the data field is shown through ByteString's own toString.
		 */
		public String toString() {
			String retValue = "";
			String TAB = "   ";

			retValue = retValue + this.getClass().getName() + "(";

			if (hasTimestamp) {
				retValue += "timestamp = " + this.timestamp + TAB;
			}

			if (hasIsInput) {
				retValue += "isInput = " + this.isInput + TAB;
			}

			if (hasData) {
				retValue += "data = " + this.data + TAB;
			}

			if (hasIncludesMetadata) {
				retValue += "includesMetadata = " + this.includesMetadata + TAB;
			}

			if (hasIsException) {
				retValue += "isException = " + this.isException + TAB;
			}

			if (hasSourceIS) {
				retValue += "sourceIS = " + this.sourceIS + TAB;
			}

			retValue = retValue + ")";
			return retValue;
		}

	   /**
	    * Sums the tagged sizes of the set fields using the size routine for each field's type:
	    * long for the timestamp, boolean for the three flags, ByteString for data and string for
	    * sourceIS.
	    */
	   public int computeSize() {
	      int totalSize = 0;
	      if (hasTimestamp) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeLongSize(fieldNumberTimestamp, timestamp);
	      }
	      if (hasIsInput) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(fieldNumberIsInput, isInput);
	      }
	      if (hasData) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeByteStringSize(fieldNumberData, data);
	      }
	      if (hasIncludesMetadata) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(fieldNumberIncludesMetadata, includesMetadata);
	      }
	      if (hasIsException) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(fieldNumberIsException, isException);
	      }
	      if (hasSourceIS) {
	         totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberSourceIS, sourceIS);
	      }
	      totalSize += computeNestedMessageSize();
	      return totalSize;
	   }

	   /**
	    * There are no nested message fields, so this always returns 0.
	    */
	   private int computeNestedMessageSize() {
	      int messageSize = 0;
	      return messageSize;
	   }

	   /**
	    * Writes the set fields in field-number order 1 to 6, each with the writer method that
	    * matches the size routine used in computeSize.
	    */
	   public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws IOException {
	      if (hasTimestamp) {
	         writer.writeLong(fieldNumberTimestamp, timestamp);
	      }
	      if (hasIsInput) {
	         writer.writeBoolean(fieldNumberIsInput, isInput);
	      }
	      if (hasData) {
	         writer.writeByteString(fieldNumberData, data);
	      }
	      if (hasIncludesMetadata) {
	         writer.writeBoolean(fieldNumberIncludesMetadata, includesMetadata);
	      }
	      if (hasIsException) {
	         writer.writeBoolean(fieldNumberIsException, isException);
	      }
	      if (hasSourceIS) {
	         writer.writeString(fieldNumberSourceIS, sourceIS);
	      }
	      writer.writeData();
	   }

	   /**
	    * Same loop as the other message types: a non-positive field number ends parsing, and
	    * unknown fields are handed back to the reader and then passed over.
	    */
	   static WMISRecordedEvent parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      int nextFieldNumber = getNextFieldNumber(reader);
	      Builder builder = newBuilder();
	      while (nextFieldNumber > 0) {
	         boolean handled = populateBuilderWithField(reader, builder, nextFieldNumber);
	         if (!handled) {
	            reader.getPreviousTagDataTypeAndReadContent();
	         }
	         nextFieldNumber = getNextFieldNumber(reader);
	      }
	      return builder.build();
	   }

	   static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws IOException {
	      return reader.getNextFieldNumber();
	   }

	   /**
	    * Reads each known field with the reader method that matches its type and returns false for
	    * any other number, which makes parseFields skip that field.
	    */
	   static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws IOException {
	      boolean fieldFound = true;
	      switch (fieldNumber) {
	         case fieldNumberTimestamp:
	            builder.setTimestamp(reader.readLong(fieldNumber));
	            break;
	         case fieldNumberIsInput:
	            builder.setIsInput(reader.readBoolean(fieldNumber));
	            break;
	         case fieldNumberData:
	            builder.setData(reader.readByteString(fieldNumber));
	            break;
	         case fieldNumberIncludesMetadata:
	            builder.setIncludesMetadata(reader.readBoolean(fieldNumber));
	            break;
	         case fieldNumberIsException:
	            builder.setIsException(reader.readBoolean(fieldNumber));
	            break;
	         case fieldNumberSourceIS:
	            builder.setSourceIS(reader.readString(fieldNumber));
	            break;
	         default:
	            fieldFound = false;
	      }
	      return fieldFound;
	   }

	   /**
	    * Replaces the handler used by WMISRecordedEvent parses that start after this call.
	    */
	   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
	      WMISRecordedEvent.unknownTagHandler = unknownTagHandler;
	   }

	   /**
	    * Parse from a normal byteArray
	    */
	   public static WMISRecordedEvent parseFrom(byte[] data) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));	
	   }

	   /**
	    * Parse from a normal InputStream
	    */
	   public static WMISRecordedEvent parseFrom(java.io.InputStream inputStream) throws IOException {
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));	
	   }

	   /**
	    * Parse from a delimited InputStream, whose first bytes give the size of the message.
	    */
	   public static WMISRecordedEvent parseDelimitedFrom(java.io.InputStream inputStream) throws IOException {
	      // Reads the size prefix and restricts parsing to that many bytes, leaving anything after
	      // this message unread in the stream.
	      int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
	      return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler));
	   }
	}
}
