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
 * Implementation of the PipelineHandler.Stub class which routes requests to a 
 * simulator service.  This stub just forwards the request to the sim service, 
 * then receives the simulator's response and translates it into either a 
 * successful pipeline response or a throwable service exception.
 *
 */
public class GHTRoutingStub extends PipelineHandler.Stub {

	private final Proxy.RoutingActivity routingActivity;
	
	public GHTRoutingStub(Proxy.RoutingActivity routingActivity) {
		this.routingActivity = routingActivity;
	}
	/* (non-Javadoc)
	 * @see PipelineHandler.Stub#process(java.util.Iterator, BaseService, IData, ServiceStatus)
	 */
	public void process(
		Iterator chain, BaseService service, IData pipeline, ServiceStatus status)
		throws ServerException {
		String function = GHTRoutingStub.class.getName() + ".process";
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(function, "Processing call for service " + service + ".");
		}
		boolean passThrough = false;
		try {

			GHTUtil.RoutingResponse routingResponse = 
				GHTUtil.route(routingActivity, pipeline);
			// Both cursors are destroyed in the finally below on every branch, including
			// pass-through.
			IDataCursor pipelineCursor = pipeline.getCursor();
			IDataCursor decodedOutputCursor = routingResponse.returnPipeline.getCursor();
			try {
				if(routingResponse.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
					// This responseCode is used to indicate that a service exception should be simulated.
					String message = IDataUtil.getString(decodedOutputCursor, "Message");
					String exception = IDataUtil.getString(decodedOutputCursor, "Exception");
					if (exception == null || exception.length() == 0) {
						exception = "com.wm.app.b2b.server.ServiceException";
					}
					try {
					    // The class is loaded without initializing it and must be an Exception
					    // subclass with a public (String) constructor. A bad name, a non-Exception
					    // class or a missing constructor falls to the catch below, which reports a
					    // ServiceException carrying that failure's message.
					    Class excClass = Class.forName(
					    	exception, false, GHTRoutingStub.class.getClassLoader())
					    	.asSubclass(Exception.class);
                        Constructor excCons = excClass.getConstructor(String.class);
						Exception svcException = (Exception)excCons.newInstance(new Object[] {message});
						status.setException(svcException);
					} catch( Throwable e) {
						status.setException(
							new ServiceException("#" + e.getMessage()));
					}
					// The untouched input pipeline is returned along with the simulated exception.
					status.setReturnValue(pipeline);
					// Error status.
					status.setStatus(-1);
					if(GHTUtil.DO_DEBUG) {
						GHTUtil.debug(
							function, 
							"Routing succeeded for service " + 
							service + ", exception simulated.");
					}
				} else if(routingResponse.responseCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
					// This code is used to indicate that none of the provided simulators
					// are up, so go ahead and passthrough to the live service.
					if(GHTUtil.DO_DEBUG) {
						GHTUtil.debug(
							function, 
							"No simulators able to handle service "  + service + 
							", passing through to the live one.");
					}
					passThrough = true;
				} else {
					//remove all content of returned pipeline		
					while (pipelineCursor.first())
					{
						pipelineCursor.delete();
					}
					//insert all from decoded output to returned pipeline 
					while (decodedOutputCursor.next())
					{
						pipelineCursor.insertAfter(
							decodedOutputCursor.getKey(), 
							decodedOutputCursor.getValue());

					}		   
					status.setReturnValue(pipeline);
					// Success status.
					status.setStatus(1);
					if(GHTUtil.DO_DEBUG) {
						GHTUtil.debug(
							function, 
							"Routing succeeded for service " + service + ".");
					}
				}
			} finally {
				pipelineCursor.destroy();
				decodedOutputCursor.destroy();
			}
		} catch(IOException e) {
		    
			GHTUtil.error(
				function, "Failed to route service call.  Recovering.", e);
			
			// There has been an error routing.  Try to stop it, then pass everything
			// through to the live service.
			try {
				// Removing the stub means later calls for this service go straight to the live
				// service until routing is started again.
				GHTRoutingStub.stopRouting(routingActivity.getId());
			} catch(Throwable t) {
				GHTUtil.error(
					function, 
					"Exception while trying to stop routing in error recovery.", t);
			}
			
			passThrough = true;
			
		} catch(Throwable t) {
            GHTUtil.error(function, "Failed to route service call.  Passing through.", t);
            passThrough = true;   
        }
		// Pass-through hands the call to the next processor in the invoke chain. chain.next()
		// assumes the chain still has one; this stub never ends the chain itself on that path.
		if(passThrough) {
			InvokeChainProcessor nextProcessor = 
				(InvokeChainProcessor)chain.next();
			nextProcessor.process(chain, service, pipeline, status);
		}
	}
	
	/* (non-Javadoc)
	 * @see PipelineHandler.Stub#getId()
	 */
	public String getId() {
		return routingActivity.getId();
	}
	
	/* (non-Javadoc)
	 * @see Object#toString()
	 */
	public String toString() {
		return "[" + getClass().getName() + " : " + routingActivity.toString() + "]";
	}
	
	/**
	 * Start routing of the recorded requests.
	 * The routing request is validated and exception is thrown if no 
	 * simulator from the routing list can be located - e.g. no simulator 
	 * is connected - if none can be then exception will be thrown and no stub remain
	 * installed.
	 * 
	 * @param routingActivity The request to start routing.
	 * @throws ServiceException if the request is invalid or no destination responds.
	 */
	public static void startRouting(
		Proxy.RoutingActivity routingActivity)
		throws ServiceException {
		String function = 
			GHTRoutingStub.class.getName() + ".startRouting";
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(
				function, "Adding routing: " + routingActivity + ".");
		}
		validate(routingActivity);
		// Check that at least one destination responds to a ping:
		boolean pingSuccessful = false;
		// Every destination is pinged; there is no early exit, so each reachable address is
		// logged. validate has already limited this list to exactly one destination.
		for (Iterator destinations = routingActivity.getDestinations().iterator();
			destinations.hasNext();) {
			Proxy.Address address = (Proxy.Address)destinations.next();
			if(GHTUtil.ping(address)) {
				if(GHTUtil.DO_DEBUG) {
					GHTUtil.debug(
						function, 
						"Successfully pinged address " + address);
				}
				pingSuccessful = true;
			}
		}
		// The stub is installed only after a ping succeeds, so a failed start leaves no stub
		// behind.
		if(!pingSuccessful) {
			throw new LoggedServiceException(function,
					"Failed to ping any address for routing activity "
					+ routingActivity);
		}
		GHTRoutingStub stub = new GHTRoutingStub(routingActivity);
		PipelineHandler.addStub(
			routingActivity.getService(), stub);
	}
	
	/**
	 * Stop routing of recorded requests to occur for the requested activity.
	 * 
	 * @param id The ID of the routing activity to stop.
	 */
	public static void stopRouting(String id) throws ServiceException {
		String function = 
			GHTRoutingStub.class.getName() + ".stopRouting";
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(
				function, "Stopping routing ID " + id + ".");
		}
		PipelineHandler.removeStub(id);
	}
	
	/**
	 * Check the identifier, service name and single destination of a routing request.
	 * 
	 * @param routingRequest The routing request to check.
	 * @throws ServiceException if any part of the request is invalid.
	 */
	private static void validate(Proxy.RoutingActivity routingRequest)
		throws ServiceException {
		
		String function = GHTRoutingStub.class.getName() + ".validate";
		
		// Checks run in order: id, service name, destination count, then address. The first
		// failure throws.
		if (!GHTUtil.isValidIdentifier(routingRequest.getId())) {
			throw new LoggedServiceException(function,
				"Invalid identifier \"" + routingRequest.getId() + "\".");
		}
		
		if (!GHTUtil.isValidServiceName(routingRequest.getService())) {
			throw new LoggedServiceException(function,
				"Invalid service name \"" + routingRequest.getService() + "\".");
		}
		
		if (routingRequest.getDestinations().size() != 1) {
			throw new LoggedServiceException(function,
				"Exactly one destination must be specified in routing activities (received "
					+ routingRequest.getDestinations().size() + ").");
		}

		// The cast is checked only for element 0. The size test above guarantees that element
		// exists.
		if (!GHTUtil.isValidAddress((Proxy.Address) routingRequest.getDestinations().get(0))) {
			throw new LoggedServiceException(function,
				"Invalid address \"" + routingRequest.getDestinations().get(0) + "\".");
		}
	}

	/**
	 * Check if the routing stub is ready for work.
	 * Try to contact at least one of the provided simulators.
	 * 
	 * @return <code>true</code> one of the remote destinations is 
	 * accessible, <code>false</code> destination(s) are inaccessible
	 *  
	 */
	public boolean verify() { 
		String function = GHTRoutingStub.class.getName() + ".verify";
		if(GHTUtil.DO_DEBUG) {
			GHTUtil.debug(
				function, 
				"Verifying routing stub " + toString() + ".");
		}
		boolean ret = false;
		// check every "destination" for routing activity
		for(Iterator i = routingActivity.getDestinations().iterator();
			i.hasNext();) {
			Proxy.Address destination = (Proxy.Address)i.next();
			ret = GHTUtil.ping(destination);
			if (ret) {
				break;
			}
		}
		return ret;
	}
}
