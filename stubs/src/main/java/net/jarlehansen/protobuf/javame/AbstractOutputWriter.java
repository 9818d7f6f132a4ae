// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. A message writes its fields through an OutputWriter.
package net.jarlehansen.protobuf.javame;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractOutputWriter {
    public abstract int computeSize();

    public abstract void writeFields(OutputWriter writer) throws IOException;

    /** Writes the message's fields to the stream. */
    public void writeTo(OutputStream out) throws IOException {
        writeFields(new OutputWriter(out));
    }
}
