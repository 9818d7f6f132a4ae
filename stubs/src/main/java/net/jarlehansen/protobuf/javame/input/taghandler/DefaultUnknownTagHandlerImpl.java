// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. The default handler: unknown fields are skipped.
package net.jarlehansen.protobuf.javame.input.taghandler;

public final class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {
    private DefaultUnknownTagHandlerImpl() {
    }

    public static UnknownTagHandler newInstance() {
        return new DefaultUnknownTagHandlerImpl();
    }
}
