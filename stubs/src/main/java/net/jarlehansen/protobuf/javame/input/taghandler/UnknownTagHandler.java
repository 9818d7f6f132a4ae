// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. What a reader is given for fields it does not know.
package net.jarlehansen.protobuf.javame.input.taghandler;

public interface UnknownTagHandler {
}
