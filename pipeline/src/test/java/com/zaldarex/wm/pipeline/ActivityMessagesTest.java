/*
 * Checks that Proxy activity and event messages come back from bytes with the same fields. The
 * bytes helper writes a message and also checks that computeSize matches the number of bytes
 * written. The tests cover a round trip of both activity types, a recorded event read whole and
 * length-prefixed, an unknown field ahead of known ones, and an event built from a prefix of a
 * longer buffer.
 */
package com.zaldarex.wm.pipeline;

import com.google.protobuf.CodedOutputStream;
import com.zaldarex.vie.comms.proxy.Proxy;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Activity messages to and from bytes. */
public class ActivityMessagesTest {
    private static byte[] bytes(net.jarlehansen.protobuf.javame.AbstractOutputWriter message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // The computed size must equal the written length, since a length prefix like the one in
        // the delimited test relies on it.
        assertEquals(message.computeSize(), out.size());
        return out.toByteArray();
    }

    @Test
    public void activitiesSurviveWriteToAndParseFrom() throws Exception {
        Proxy.RecordingActivity recording = Proxy.RecordingActivity.parseFrom(bytes(
                TestHost.recording("rec", "a.b:c", Proxy.RecordingActivity.Pipeline.OUT, 5555)));
        assertEquals("rec", recording.getId());
        assertEquals("localhost", recording.getAddress().getHost());
        assertEquals(5555, recording.getAddress().getPort());
        assertEquals("a.b:c", recording.getService());
        assertEquals(Proxy.RecordingActivity.Pipeline.OUT, recording.getPipeline());
        assertFalse(recording.hasStreams());

        // Port 70000 is outside the TCP range but still survives the round trip as a plain integer
        // field.
        Proxy.RoutingActivity routing = Proxy.RoutingActivity.parseFrom(bytes(TestHost.routing("route", "a.b:c", 1, 70000)));
        assertEquals("route", routing.getId());
        assertEquals(2, routing.getDestinations().size());
        assertEquals(1, ((Proxy.Address) routing.getDestinations().get(0)).getPort());
        assertEquals(70000, ((Proxy.Address) routing.getDestinations().get(1)).getPort());
    }

    @Test
    public void recordedEventParsesBackWholeAndDelimited() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6};
        Proxy.RecordingActivity activity = TestHost.recording("rec", "a:b", Proxy.RecordingActivity.Pipeline.BOTH, 1);
        byte[] event = bytes(RecordedEventDocument.build(activity, data, true, 42L, "host:5555", true, false).buildRecordedEvent());

        Proxy.WMISRecordedEvent parsed = Proxy.WMISRecordedEvent.parseFrom(event);
        assertArrayEquals(data, parsed.getData().toByteArray());
        assertEquals(42L, parsed.getTimestamp());
        assertTrue(parsed.getIsInput());
        assertTrue(parsed.getIsException());
        assertFalse(parsed.getIncludesMetadata());
        assertEquals("host:5555", parsed.getSourceIS());

        // The stream holds a varint length prefix and the event, then a second copy with no
        // prefix. parseDelimitedFrom reads exactly one message, so exactly event.length bytes are
        // left.
        ByteArrayOutputStream delimited = new ByteArrayOutputStream();
        CodedOutputStream prefix = CodedOutputStream.newInstance(delimited);
        prefix.writeUInt32NoTag(event.length);
        prefix.flush();
        delimited.write(event);
        delimited.write(event);
        ByteArrayInputStream in = new ByteArrayInputStream(delimited.toByteArray());
        assertEquals("host:5555", Proxy.WMISRecordedEvent.parseDelimitedFrom(in).getSourceIS());
        assertEquals(event.length, in.available());
    }

    @Test
    public void unknownLeadingFieldIsSkipped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream unknown = CodedOutputStream.newInstance(out);
        // Field 15 is written before the activity's own fields; the parser skips it and still
        // reads id and port.
        unknown.writeString(15, "from a newer sender");
        unknown.flush();
        out.write(bytes(TestHost.recording("rec", "a:b", Proxy.RecordingActivity.Pipeline.IN, 80)));
        Proxy.RecordingActivity parsed = Proxy.RecordingActivity.parseFrom(out.toByteArray());
        assertEquals("rec", parsed.getId());
        assertEquals(80, parsed.getAddress().getPort());
    }

    @Test
    public void eventFromLongerBufferSendsOnlyItsLength() throws Exception {
        Proxy.RecordingActivity activity = TestHost.recording("rec", "a:b", Proxy.RecordingActivity.Pipeline.BOTH, 1);
        // A 5-byte buffer with length 3 gives data of just 7, 8, 9; the trailing zeros are not
        // sent.
        Proxy.WMISRecordedEvent event = RecordedEventDocument.build(activity, new byte[] {7, 8, 9, 0, 0}, 3, false, 1L,
                "h", false, false).buildRecordedEvent();
        assertArrayEquals(new byte[] {7, 8, 9}, event.getData().toByteArray());
    }
}
