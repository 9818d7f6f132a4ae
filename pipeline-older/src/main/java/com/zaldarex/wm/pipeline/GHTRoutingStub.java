/*
 * Stands in for a service by sending its pipeline to another server through GHTUtil.route, as a
 * RoutingActivity describes. A normal response replaces the caller's pipeline contents and sets
 * status 1, while HTTP 202 rebuilds the remote exception from the response's Message and Exception
 * fields and sets status -1. An IOException stops routing for the activity and the real service
 * runs; any other failure lets only that call pass through. The static methods startRouting and
 * stopRouting register this stub under a service name with PipelineHandler and remove it by id,
 * and verify tells whether a destination still answers.
 */
package com.zaldarex.wm.pipeline;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.Iterator;

/**
 * A GHTRoutingStub is responsible for routing service calls to a different server
 * based on a definition provided by a RoutingActivity.
 */
public class GHTRoutingStub extends PipelineHandler.Stub {
    /**
     * Supplies the id, the service name and the destinations list.
     */
    private final Proxy.RoutingActivity routingActivity;

    public GHTRoutingStub(Proxy.RoutingActivity routingActivity) {
        this.routingActivity = routingActivity;
    }

    @Override
    public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus svcStatus)
            throws ServerException {
        final String function = GHTRoutingStub.class.getName() + ".process";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Processing call for service " + service + ".");
        }

        try {
            // The response carries an HTTP responseCode and the decoded returnPipeline used below.
            GHTUtil.RoutingResponse simulatorResponse =
                GHTUtil.route(routingActivity, pipeline);

            IDataCursor cursor = pipeline.getCursor();
            IDataCursor decodedOutputCursor = simulatorResponse.returnPipeline.getCursor();
            try {
                // 202 Accepted marks a remote service failure rather than a result.
                if (simulatorResponse.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    String message = IDataUtil.getString(decodedOutputCursor, "Message");
                    String exceptionClassName = IDataUtil.getString(decodedOutputCursor, "Exception");
                    // A missing or empty class name falls back to ServiceException.
                    if(exceptionClassName == null || exceptionClassName.length() == 0) {
                        exceptionClassName = "com.wm.app.b2b.server.ServiceException";
                    }

                    try {
                        // A class that is not found, lacks a public String constructor or is not
                        // an Exception ends in the catch below, which sets a ServiceException with
                        // "#" before the reflection error's message.
                        Class exceptionClazz = Class.forName(exceptionClassName);
                        Constructor exceptionConstr = exceptionClazz.getConstructor(new Class[] { String.class });
                        Exception exception = (Exception) exceptionConstr.newInstance(message);
                        svcStatus.setException(exception);
                    } catch (Throwable e) {
                        svcStatus.setException(new ServiceException("#" + e.getMessage()));
                    }
                    // On failure the caller's pipeline is returned as it was, alongside the
                    // exception.
                    svcStatus.setReturnValue(pipeline);
                    // error status
                    svcStatus.setStatus(-1);
                } else {
                    // Clear the original pipeline and populate it from the result of the simulation service.
                    while (cursor.first()) {
                        cursor.delete();
                    }
                    
                    // After the clear, each insertAfter adds after the previous entry, so the
                    // remote keys keep their order.
                    while (decodedOutputCursor.next()) {
                        cursor.insertAfter(decodedOutputCursor.getKey(), decodedOutputCursor.getValue());
                    }
                    
                    svcStatus.setReturnValue(pipeline);
                    // success status
                    svcStatus.setStatus(1);
                }
            } finally {
                // Both cursors are released on either branch, even if copying fails.
                cursor.destroy();
                decodedOutputCursor.destroy();
            }

            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Routing succeeded for service " + service + ".");
            }
        } catch (IOException e) {
            // Routing is treated as broken: the stub is removed for all later calls, and this call
            // goes to the next processor in the chain.
            GHTUtil.error(function, "Failed to route service call.  Recovering.", e);
            try {
                // stop routing completely, not just for this call
                GHTRoutingStub.stopRouting(routingActivity.getId());
            } catch (Throwable t) {
                GHTUtil.error(function, "Exception while trying to stop routing in error recovery.", t);
            }
            
            ((InvokeChainProcessor) chain.next()).process(chain, service, pipeline, svcStatus);
        } catch (Throwable t) { // any other failure: fall back to the real service
            // Here the stub stays registered; only this call falls through to the real service.
            GHTUtil.error(function, "Failed to route service call.  Passing through.", t);
            ((InvokeChainProcessor) chain.next()).process(chain, service, pipeline, svcStatus);
        }
    }

    public String getId() {
        return routingActivity.getId();
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getName() + " : " + routingActivity.toString() + "]";
    }

    public static void startRouting(Proxy.RoutingActivity routingActivity) throws ServiceException {
        final String function = GHTRoutingStub.class.getName() + ".startRouting";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Starting routing: " + routingActivity + ".");
        }

        // Validation ensures exactly one destination, so the loop below pings a single address.
        validate(routingActivity);

        boolean validPing = false;
        Iterator destinations = routingActivity.getDestinations().iterator();
        while (destinations.hasNext()) {
            Proxy.Address anAddress = (Proxy.Address) destinations.next();
            // Any answering address sets validPing, and the loop still visits every destination.
            if (GHTUtil.ping(anAddress)) {
                // only create & cache a new routing stub if the ping worked

                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Successfully pinged address " + anAddress);
                }

                validPing = true;
            }
        }
        if (validPing) {
            GHTRoutingStub ghtRoutingStub = new GHTRoutingStub(routingActivity);
            // The stub is registered under the activity's service name.
            PipelineHandler.addStub(routingActivity.getService(), ghtRoutingStub);
        } else {
            throw new LoggedServiceException(function,
                    "Failed to ping any address for routing activity " + routingActivity);
        }
    }

    public static void stopRouting(String id) throws ServiceException {
        final String function = GHTRoutingStub.class.getName() + ".stopRouting";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Stopping routing ID " + id + ".");
        }
        // The same path is used by process after an IOException.
        PipelineHandler.removeStub(id);
    }

    /**
     * Checks the identifier, service name and destination of a routing activity.
     *
     * @param routingActivity putative routing activity to validate
     */
    private static void validate(Proxy.RoutingActivity routingActivity) throws ServiceException {
        final String function = GHTRoutingStub.class.getName() + ".validate";
        if (!GHTUtil.isValidIdentifier(routingActivity.getId())) {
            throw new LoggedServiceException(function, "Invalid identifier \"" + routingActivity.getId() + "\".");
        }

        if (!GHTUtil.isValidServiceName(routingActivity.getService())) {
            throw new LoggedServiceException(function, "Invalid service name \"" + routingActivity.getService() + "\".");
        }

        // There must be exactly one destination
        if (routingActivity.getDestinations().size() != 1) {
            throw new LoggedServiceException(function,
                    "Exactly one destination must be specified in routing activities (received " +
                            routingActivity.getDestinations().size() + ").");
        }

        // Calling get(0) is reached only after the size check above has passed.
        if (!GHTUtil.isValidAddress((Proxy.Address) routingActivity.getDestinations().get(0))) {
            throw new LoggedServiceException(function,
                    "Invalid address \"" + routingActivity.getDestinations().get(0) + "\".");
        }
    }

    public boolean verify() {
        final String function = GHTRoutingStub.class.getName() + ".verify";
        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Verifying routing stub " + this.toString() + ".");
        }

        // If any destination answers a ping then the stub is considered available.
        boolean foundAlive = false;
        Iterator destinations = routingActivity.getDestinations().iterator();
        // The loop stops at the first destination that answers a ping.
        while (!foundAlive && destinations.hasNext()) {
            Proxy.Address destination = (Proxy.Address) destinations.next();
            if (GHTUtil.ping(destination)) {
                foundAlive = true;
            }
        }
        
        // This is false when no destination answers, including when the list is empty.
        return foundAlive;
    }
}
