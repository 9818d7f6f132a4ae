package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PipelineHandler implements InvokeChainProcessor {

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// Section: services that can't be filtered. 
    ////////////////////////////////////////////////////////////////////////////
    private static Set FORBIDDEN_SERVICES = new HashSet();
    static {
        // These services are in the record and route packages.
        //
        forbidService("ZaldaRex.record:sendEventRecord");
        forbidService("ZaldaRex.record:startRecording");
        forbidService("ZaldaRex.record:stopRecording");
        forbidService("ZaldaRex.route:startRouting");
        forbidService("ZaldaRex.route:stopRouting");

        // These are from the util package.
        //
        forbidService("ZaldaRex.util:allowService");
        forbidService("ZaldaRex.util:clearAll");
        forbidService("ZaldaRex.util:clearFilters");
        forbidService("ZaldaRex.util:clearStubs");
        forbidService("ZaldaRex.util:debugOff");
        forbidService("ZaldaRex.util:debugOn");
        forbidService("ZaldaRex.util:dumpState");
        forbidService("ZaldaRex.util:forbidService");
        forbidService("ZaldaRex.util:listAllPipelines");
        forbidService("ZaldaRex.util:listForbiddenServices");
        forbidService("ZaldaRex.util:listServiceHandlerIds");
        forbidService("ZaldaRex.util:listServicePipeline");

        // The debug logging service.
        //
        forbidService("pub.flow:debugLog");
    }

    /**
     * Add serviceName to the list of services that are forbidden 
     * to be stubbed or filtered.
     */
    public static synchronized void forbidService(String serviceName) {
        FORBIDDEN_SERVICES.add(serviceName);
    }

    /**
     * Remove serviceName from the list of services that are forbidden 
     * to be stubbed or filtered.
     */
    public static synchronized void allowService(String serviceName) {
        FORBIDDEN_SERVICES.remove(serviceName);
    }

    /**
     * Returns an unmodifiable (read-only) collection of services that are 
     * forbidden to be stubbed or filtered.
     */
    public static synchronized Collection listForbiddenServices() {
        // A copy taken under this lock, so later forbid and allow calls don't show through it.
        return Collections.unmodifiableSet(new HashSet(FORBIDDEN_SERVICES));
    }
    ////////////////////////////////////////////////////////////////////////////
    ////////////////// End of section: services that can't be filtered. 
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// Section: state 
    ////////////////////////////////////////////////////////////////////////////
    private static volatile Map SERVICE_PIPELINES = 
        Collections.unmodifiableMap( new HashMap() ); // serviceName -> pipeline
    private static Map SERVICE_HANDLERS_BY_ID = new HashMap(); // id -> ServiceHandler
    private static Map STATISTIC_COUNTERS = new HashMap(); // id -> Statistics 


    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// End of section: state 
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// Section: service filter management
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the ServicePipeline object for the specified service.  If
     * no such ServicePipeline object exists then it is created, and
     * the SERVICE_PIPELINES Map is updated appropriately.
     */
    private static synchronized ServicePipeline getOrCreateServicePipeline(final String serviceName) {

        final String function = PipelineHandler.class.getName() + ".getOrCreateServicePipeline";

        ServicePipeline servicePipeline = (ServicePipeline) SERVICE_PIPELINES.get(serviceName);

        if (null==servicePipeline) {
            // Service pipeline does not exist; create one.
            //
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "No service pipeline exists for service " 
                            + serviceName + ": creating one.");
            }
            servicePipeline = new ServicePipeline(serviceName);

            //---- Begin change to thread-safe "copy-on-write" data structure
            final Map newServicePipelines = new HashMap(SERVICE_PIPELINES);
            newServicePipelines.put(serviceName, servicePipeline);
            // This replaces the unmodifiable wrapper set at startup with a plain HashMap. Readers
            // must still treat the map as read-only, because all writes go through a fresh copy.
            SERVICE_PIPELINES = newServicePipelines;
            //---- End of change to thread-safe "copy-on-write" data structure
        }

        return servicePipeline;
    }

    /**
     * Adds the given Filter to the ServicePipeline object associated
     * with the specified service.  Also updates SERVICE_HANDLERS_BY_ID 
     * to make the new Filter accessible by id.
     */
    public static synchronized void addFilter(final String serviceName, Filter filter) 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".addFilter";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Adding filter to service " + serviceName + ": " + filter + ".");
        }

        // Filters are checked against FORBIDDEN_SERVICES here, and stubs in addStub below.
        if (FORBIDDEN_SERVICES.contains(serviceName)) {
            throw new LoggedServiceException(function, "It is forbidden to filter service "
                                                       + serviceName + ".");
        }

        final String filterId = filter.getId();
        // Ids are unique across filters and stubs together, since both share
        // SERVICE_HANDLERS_BY_ID.
        if (SERVICE_HANDLERS_BY_ID.containsKey(filterId)) {
            throw new LoggedServiceException(function, "A service handler with id \"" 
                                              + filterId + "\" already exists.");
        }

        // The pipeline is created before the filter is attached. If filter.add throws, the empty
        // pipeline stays in SERVICE_PIPELINES and the id is never registered.
        ServicePipeline servicePipeline = getOrCreateServicePipeline(serviceName);
        filter.add(servicePipeline);
        SERVICE_HANDLERS_BY_ID.put(filterId, filter);

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "SERVICE_HANDLERS_BY_ID now contains "
                          + SERVICE_HANDLERS_BY_ID.keySet());
        }
    }

    /**
     * Removes the specified Filter from the ServicePipeline 
     * to which it is attached.  Also updates SERVICE_HANDLERS_BY_ID 
     * to remove the filter.  Throws an exception if such a 
     * Filter does not exist.
     */
    public static synchronized void removeFilter(final String filterId) 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".removeFilter";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Removing filter with id \"" + filterId + "\".");
        }

        ServiceHandler serviceHandler = (ServiceHandler) SERVICE_HANDLERS_BY_ID.get(filterId);
        if (null==serviceHandler) {
            throw new LoggedServiceException(function, "No filter found with id \"" 
                                              + filterId + "\".");
        }

        // The service name is read before removal, because removeAsFilter nulls the handler's
        // servicePipeline.
        final String serviceName = serviceHandler.servicePipeline.serviceName;
        // Passing a stub's id here reaches Stub.removeAsFilter, which throws, so the id stays
        // registered.
        serviceHandler.removeAsFilter();
        SERVICE_HANDLERS_BY_ID.remove(filterId);
        removePipelineIfEmpty(serviceName);

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "SERVICE_HANDLERS_BY_ID now contains "
                          + SERVICE_HANDLERS_BY_ID.keySet());
        }
    }

    /**
     * Returns true if there is a filter whose id is id, false otherwise.
     */
    public static synchronized boolean isFilter(String id) {
        return SERVICE_HANDLERS_BY_ID.containsKey(id);
    }




    /**
     * Adds the given Stub to the ServicePipeline object associated
     * with the specified service.  Also updates SERVICE_HANDLERS_BY_ID 
     * to make the new Stub accessible by id.
     */
    public static synchronized void addStub(final String serviceName, Stub stub) 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".addStub";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Adding stub to service " + serviceName + ": " + stub + ".");
        }

        if (FORBIDDEN_SERVICES.contains(serviceName)) {
            throw new LoggedServiceException(function, "It is forbidden to stub service "
                                                       + serviceName + ".");
        }

        final String stubId = stub.getId();
        if (SERVICE_HANDLERS_BY_ID.containsKey(stubId)) {
            throw new LoggedServiceException(function, "A service handler with id \"" 
                                              + stubId + "\" already exists.");
        }

        ServicePipeline servicePipeline = getOrCreateServicePipeline(serviceName);
        stub.add(servicePipeline);
        SERVICE_HANDLERS_BY_ID.put(stubId, stub);

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "SERVICE_HANDLERS_BY_ID now contains "
                          + SERVICE_HANDLERS_BY_ID.keySet());
        }
    }

    /**
     * Removes the specified stub from the ServicePipeline 
     * to which it is attached.  Also updates SERVICE_HANDLERS_BY_ID 
     * to remove the stub.  Throws an exception if no such 
     * Stub exists.
     */
    public static synchronized void removeStub(final String stubId) 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".removeStub";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Removing stub with id \"" + stubId + "\".");
        }

        ServiceHandler serviceHandler = (ServiceHandler) SERVICE_HANDLERS_BY_ID.get(stubId);
        if (null==serviceHandler) {
            throw new LoggedServiceException(function, "No stub found with id \"" 
                                              + stubId + "\".");
        }

        // Read before removeAsStub so the pipeline can still be found afterwards.
        final String serviceName = serviceHandler.servicePipeline.serviceName;
        // A filter's id passed here reaches Filter.removeAsStub and throws.
        serviceHandler.removeAsStub();
        SERVICE_HANDLERS_BY_ID.remove(stubId);
        removePipelineIfEmpty(serviceName);

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "SERVICE_HANDLERS_BY_ID now contains "
                          + SERVICE_HANDLERS_BY_ID.keySet());
        }
    }

    /**
     * If the ServicePipeline object associated with 
     * serviceName contains no Filter objects or Stub
     * object, it is removed from the SERVICE_PIPELINES 
     * Map.
     */
    private static synchronized void removePipelineIfEmpty(final String serviceName) {
        ServicePipeline servicePipeline = (ServicePipeline) SERVICE_PIPELINES.get(serviceName);
        if (servicePipeline != null)
            if (servicePipeline.isEmpty()) {
                //---- Begin change to thread-safe "copy-on-write" data structure
                final Map newServicePipelines = new HashMap(SERVICE_PIPELINES);
                newServicePipelines.remove(serviceName);
                SERVICE_PIPELINES = newServicePipelines;
                //---- End of change to thread-safe "copy-on-write" data structure
            }
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// End of section: service filter management
    ////////////////////////////////////////////////////////////////////////////




    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// Section: clearing filters, stubs, and state.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Removes all Filter objects.
     */
    public static synchronized void clearFilters() 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".clearFilters";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Clearing all service filters.");
        }

        // The iterator walks the map that was current when the loop started. removePipelineIfEmpty
        // swaps in a new map rather than editing this one, so removing entries mid-loop does not
        // disturb the iteration.
        Iterator servicePipelineIterator = SERVICE_PIPELINES.values().iterator();
        while (servicePipelineIterator.hasNext()) {
            ServicePipeline servicePipeline = (ServicePipeline) servicePipelineIterator.next();
            String serviceName = servicePipeline.serviceName;
            servicePipeline.clearFilters();
            removePipelineIfEmpty(serviceName);
        }
    }

    /**
     * Removes all Stub objects.
     */
    public static synchronized void clearStubs() 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".clearStubs";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Clearing all service stubs.");
        }

        // Same snapshot iteration as clearFilters: removePipelineIfEmpty publishes a new map, and
        // this loop keeps walking the old one.
        Iterator servicePipelineIterator = SERVICE_PIPELINES.values().iterator();
        while (servicePipelineIterator.hasNext()) {
            ServicePipeline servicePipeline = (ServicePipeline) servicePipelineIterator.next();
            String serviceName = servicePipeline.serviceName;
            servicePipeline.clearStub();
            removePipelineIfEmpty(serviceName);
        }
    }

    /**
     * Clears all service pipelines for serviceName.
     */
    public static synchronized void clearService(final String serviceName) 
                                        throws ServiceException {
        final String function = PipelineHandler.class.getName() + ".clearService";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Clearing service " + serviceName + ".");
        }

        ServicePipeline servicePipeline = (ServicePipeline) SERVICE_PIPELINES.get(serviceName);
        if (null != servicePipeline) {
            servicePipeline.clearFilters();
            servicePipeline.clearStub();
            removePipelineIfEmpty(serviceName);
        }
    }

    /**
     * Removes all Filter and Stub objects.  Note that this does NOT
     * tell WebMethods that the filtered or stubbed services are now 
     * unfiltered and unstubbed.
     */
    public static synchronized void clearAll() {
        final String function = PipelineHandler.class.getName() + ".clearAll";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Clearing all service pipelines.");
        }

        // Both maps are replaced outright; the handlers themselves are not unlinked, so any
        // handler object still held elsewhere keeps its old links.
        SERVICE_HANDLERS_BY_ID = new HashMap(); 
        // A fresh unmodifiable empty map, matching the initial state; the next added handler
        // replaces it through copy-on-write.
        SERVICE_PIPELINES = Collections.unmodifiableMap( new HashMap() );
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// End of section: clearing filters, stubs, and state.
    ////////////////////////////////////////////////////////////////////////////






    ////////////////////////////////////////////////////////////////////////////
    //  Section: invoke ChainProcessor process() method: where the action is.
    ////////////////////////////////////////////////////////////////////////////
    public void process(Iterator systemChain,
                        BaseService service,
                        IData pipeline,
                        ServiceStatus status)
                            throws ServerException {
        // Pipelines are keyed by service.toString(), so names passed to addFilter, addStub and
        // forbidService must match that form exactly.
        String serviceName = service.toString();
        // This read is deliberately unsynchronized: SERVICE_PIPELINES is volatile and only ever
        // replaced whole (copy-on-write), so one read yields a complete map.
        ServicePipeline servicePipeline = (ServicePipeline) SERVICE_PIPELINES.get(serviceName);
        // Any error is captured rather than thrown at once, so the statistics entry is finished
        // before the error propagates to the caller.
        Throwable error = null;
        // Returns null when no counters are running; the null check below then skips finishing the
        // stats.
        CounterStats.Entry statEntry = startLogStats(serviceName);
        try {
            if (servicePipeline != null) {
                final String function = PipelineHandler.class.getName() + ".process";
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Processing service pipeline for service " 
                                            + service + ".");
                }
                servicePipeline.process(systemChain, service, pipeline, status);
            } else {
                // With no pipeline for this service, control passes straight to the next system
                // processor. The systemChain iterator is shared along the chain, so each processor
                // must advance it exactly once.
                InvokeChainProcessor nextProcessor = (InvokeChainProcessor) systemChain.next();
                nextProcessor.process(systemChain, service, pipeline, status);
            }
        } catch (Throwable t) {
            error = t;
        }
        if (statEntry != null)
            finishLogStats(statEntry, System.currentTimeMillis(), error);
        // The captured error is rethrown only after finishLogStats has run; when error is null,
        // processing completed normally.
        GHTUtil.throwErrorIfNonNull(error);
    }
    ////////////////////////////////////////////////////////////////////////////
    //  End of section: invoke ChainProcessor process() method: where the action is.
    ////////////////////////////////////////////////////////////////////////////



    ////////////////////////////////////////////////////////////////////////////
    //  Section: methods for listing pipelines and service handler ids.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Returns a list containing a string description of each filter
     * and stub (if present) in the service pipeline for serviceName.
     */
    public static List listServicePipeline(String serviceName) {
        final String function = PipelineHandler.class.getName() + ".listServicePipeline";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Listing pipeline for service " + serviceName + ".");
        }

        ServicePipeline servicePipeline = (ServicePipeline) SERVICE_PIPELINES.get(serviceName);
        if (servicePipeline == null) {
            // Null, rather than an empty list, signals that the service has no pipeline.
            return null;
        } else {
            List pipelineList = new ArrayList();
            servicePipeline.listPipeline(pipelineList);
            return pipelineList;
        }
    }

    /**
     * Returns an unmodifiable (read-only) set of all keys 
     * used in SERVICE_HANDLERS_BY_ID.   This consists of 
     * the ids of filters and stubs.
     */
    public static synchronized Set listServiceHandlerIds() {
        // A read-only copy taken under the lock, so handlers added or removed later don't show
        // through it.
        return Collections.unmodifiableSet(new HashSet(SERVICE_HANDLERS_BY_ID.keySet()));
    }

    /**
     * Returns a list containing a string description of each filter
     * and stub (if present) in all the service pipelines.
     */
    public static List listAllPipelines() {
        final String function = PipelineHandler.class.getName() + ".listServicePipeline";

        if (GHTUtil.DO_DEBUG) {
            GHTUtil.debug(function, "Listing pipelines for all services.");
        }
        List pipelineList = new ArrayList();
        Iterator servicePipelineIterator = SERVICE_PIPELINES.values().iterator();
        while (servicePipelineIterator.hasNext()) {
            ServicePipeline servicePipeline = (ServicePipeline) servicePipelineIterator.next();
            servicePipeline.listPipeline(pipelineList);
        }
        return pipelineList;
    }
    ////////////////////////////////////////////////////////////////////////////
    //  End of section: methods for listing pipelines and service handler ids.
    ////////////////////////////////////////////////////////////////////////////



    ////////////////////////////////////////////////////////////////////////////
    //  Section: methods for starting and stopping the statistics counters.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Starts a statistics counter with the given id, which is used 
     * later to stop a counter and retrieve the final counter values.
     */
    public synchronized static void startStatCounter(String id) {
        // Starting a counter with an id already in use replaces the earlier counter and discards
        // its counts.
        STATISTIC_COUNTERS.put(id, new CounterStats());
    }

    /**
     * Stops a statistics counter and returns the counted values.
     */
    public synchronized static IData stopStatCounter(String id) {
        // The counter is removed, so each id can be stopped only once per start.
        CounterStats stats = (CounterStats) STATISTIC_COUNTERS.remove(id);
        return stats.toIData();
    }
    ////////////////////////////////////////////////////////////////////////////
    //  End of section: methods for starting and stopping the statistics counters.
    ////////////////////////////////////////////////////////////////////////////










    ////////////////////////////////////////////////////////////////////////////
    //   SubSection: helpers to start and end logging statistics
    ////////////////////////////////////////////////////////////////////////////
    public static synchronized CounterStats.Entry startLogStats(String name) {
        // With no counters registered, no Entry is created, so an uncounted invocation costs
        // almost nothing.
        if (STATISTIC_COUNTERS.size() == 0)
            return null; // short-circuit: no  need to update stats if no counters

        CounterStats.Entry entry = new CounterStats.Entry(name, System.currentTimeMillis());
        Iterator counters = STATISTIC_COUNTERS.values().iterator();
        while (counters.hasNext()) {
            CounterStats counter = (CounterStats) counters.next();
            // One Entry object is logged in every active counter, so the single finish() call
            // below completes it for all of them at once.
            counter.log(entry);
        }
        return entry;
    }

    /**
     * Not synchronized: it touches only the Entry created for this invocation.
     */
    public void finishLogStats(CounterStats.Entry entry, long endTime, Throwable error) {
        entry.finish(endTime, error);
    }
    ////////////////////////////////////////////////////////////////////////////
    //  End of section: helpers to start and end logging statistics
    ////////////////////////////////////////////////////////////////////////////








    ////////////////////////////////////////////////////////////////////////////
    ////////////////////// Inner classes
    ////////////////////////////////////////////////////////////////////////////



    ////////////////////////////////////////////////////////////////////////////
    ///////////////  Begin section private static class ServicePipeline 
    ////////////////////////////////////////////////////////////////////////////
    private static class ServicePipeline {
        /**
         * Also the key in SERVICE_PIPELINES; it must equal the service's toString() for process()
         * to find this pipeline.
         */
        private final String serviceName;
        private Filter firstFilter = null;
        private Stub stub = null;

        /**
         * Places a textual description of each filter 
         * in this service pipeline, followed by a description of the stub
         * (if one exists) to pipelineList.
         */
        public void listPipeline(Collection pipelineList) {
            // Filters are listed head first, which is the order they run in.
            Filter filterRef = firstFilter;
            while (filterRef != null) {
                pipelineList.add( filterRef.toString() );
                filterRef = filterRef.next;
            }
            Stub stubRef = stub;
            if (stubRef != null)
                pipelineList.add( stubRef.toString() );
        }

        /**
         * Returns true if this contains no Filters or Stubs, false otherwise.
         */
        private boolean isEmpty() {
            return ((firstFilter==null) && (stub==null));
        }

        private ServicePipeline(String serviceName) {
            this.serviceName = serviceName;
        }

        /**
         * Invoke this method to process the service pipeline.
         */
        private void process(Iterator systemChain, 
                             BaseService service, 
                             IData pipeline, 
                             ServiceStatus status)
                            throws ServerException {

            // The head filter drives the rest of the chain through continueProcessing. The stub
            // and the system chain are reached here only when there are no filters.
            Filter filterRef = firstFilter;
            if (filterRef != null) {
                // There is a filter.  Process it.  It will call the next processor
                // at the appropriate time.
                //
                filterRef.process(systemChain, service, pipeline, status);
            } else {
                // A stub with no filters takes over the invocation; whether the system chain still
                // runs is up to the stub's own process().
                Stub stubRef = stub;
                if (stubRef != null) {
                    // There is a stub, but no filter.  Process it.  It will call the next processor
                    // at the appropriate time.
                    //
                    stubRef.process(systemChain, service, pipeline, status);
                } else {
                    // There is no filter or stub.  Fallback to the system processors.
                    //
                    InvokeChainProcessor nextProcessor = (InvokeChainProcessor) systemChain.next();
                    nextProcessor.process(systemChain, service, pipeline, status);
                }
            }
        }

        /**
         * Removes all Filter objects attached to this.
         */
        private synchronized void clearFilters() 
                                            throws ServiceException {
            // removeAsFilter moves firstFilter to the next filter, so the loop ends once the chain
            // is empty. If a removal failed to unlink the head, this loop would spin forever.
            while (firstFilter != null) {
                SERVICE_HANDLERS_BY_ID.remove(firstFilter.getId());
                firstFilter.removeAsFilter();
            }
        }

        /**
         * Removes the Stub attached to this.
         */
        private synchronized void clearStub() 
                                            throws ServiceException {
            // Also called from clearService and clearStubs; a pipeline without a stub is left
            // unchanged.
            if (stub != null) {
                SERVICE_HANDLERS_BY_ID.remove(stub.getId());
                stub.removeAsStub();
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////  End section private static class ServicePipeline 
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    ///////////////  Begin section static abstract class Filter
    ////////////////////////////////////////////////////////////////////////////
    public static abstract class Filter extends ServiceHandler 
                                        implements InvokeChainProcessor {
        private Filter next = null;
        private Filter previous = null;

        /**
         * Invoke this to properly attach filter to the pipeline maintained in 
         * servicePipeline.
         */
        private void add(ServicePipeline servicePipeline) 
                            throws ServiceException {
            final String function = Filter.class.getName() + ".add";
            // Only called from addFilter, which passes a pipeline from getOrCreateServicePipeline.
            if (servicePipeline == null) {
                throw new LoggedServiceException(function, 
                        "Attempted to remove a filter from a null service pipeline : " 
                        + this + ".");
            }
            final String serviceName = servicePipeline.serviceName;
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Adding filter " + this + " to service " 
                                        + serviceName + ".");
            }
            this.servicePipeline = servicePipeline;
            // New filters are pushed on the front of the doubly linked list. The most recently
            // added filter therefore runs first, and earlier filters run inside it through
            // continueProcessing.
            this.next = servicePipeline.firstFilter;
            this.previous = null;
            if (servicePipeline.firstFilter != null)
                servicePipeline.firstFilter.previous = this;
            servicePipeline.firstFilter = this;
        }

        /**
         * Removes the filter from the pipeline to which it is attached.
         */
        protected final void removeAsFilter() 
                            throws ServiceException {
            final String function = Filter.class.getName() + ".removeAsFilter";
            if (servicePipeline == null) {
                throw new LoggedServiceException(function, 
                        "Attempted to remove a filter with service pipeline == null : " 
                        + this + ".");
            }
            // Locks the pipeline while relinking, the same monitor that
            // ServicePipeline.clearFilters and clearStub hold, so unlinking does not interleave
            // with a clear on the same pipeline.
            synchronized (servicePipeline) {
                final String serviceName = servicePipeline.serviceName;
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Removing filter " + this + " from service " 
                                            + serviceName + ".");
                }
                if (next != null) {
                    next.previous = previous;
                }
                // A null previous means this filter is the head, so the pipeline's firstFilter
                // must move to next; otherwise the head would still point at a removed filter.
                if (previous == null) {
                    servicePipeline.firstFilter = next;
                } else {
                    previous.next = next;
                }
                // Clearing servicePipeline marks the filter as detached. A second removal then
                // fails with the null-pipeline exception instead of relinking neighbours again.
                servicePipeline = null;
            }
        }

        /**
         * Attempts to remove a Filter object by treating it as a stub; throws an 
         * exception.
         */
        protected final void removeAsStub() 
                            throws ServiceException {
            final String function = Filter.class.getName() + ".removeAsStub";
            // removeAsStub and removeAsFilter are both abstract on ServiceHandler, so each
            // subclass rejects the removal path that does not match its kind.
            throw new LoggedServiceException(function, 
                        "Attempt to remove filter as if it were a stub: " 
                        + this);
        }

        /**
         * Subclasses call this from their own process() to hand control down the chain: next
         * filter, then the stub, then the system processors. It returns the Throwable instead of
         * throwing it, so the filter can act on the error after the downstream work finishes; null
         * means success.
         */
        protected final Throwable continueProcessing(Iterator systemChain,
                                                     BaseService service,
                                                     IData pipeline,
                                                     ServiceStatus status)
                                                        throws ServerException {
            final String function = Filter.class.getName() + ".continueProcessing";
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Continuing processing for filter " + this + ".");
            }
            try {
                Filter nextRef = next;
                if (nextRef != null) {
                    // There is a filter.  Process it.  It will call this method at the 
                    // appropriate time.
                    //
                    if (GHTUtil.DO_DEBUG) {
                        GHTUtil.debug(function, "Invoking next filter " + nextRef + ".");
                    }
                    nextRef.process(systemChain, service, pipeline, status);
                } else {
                    // Only the last filter reaches this branch, so the stub always runs after
                    // every filter and never before one.
                    // A filter removed while this call passes through it has no pipeline any
                    // more; the service's current pipeline, if any, then gives the stub.
                    ServicePipeline pipelineRef = servicePipeline;
                    if (pipelineRef == null) pipelineRef = (ServicePipeline) SERVICE_PIPELINES.get(service.toString());
                    Stub stubRef = (pipelineRef == null) ? null : pipelineRef.stub;
                    if (stubRef != null) {
                        // There is a stub.  Process it.
                        //
                        if (GHTUtil.DO_DEBUG) {
                            GHTUtil.debug(function, "Invoking stub " + stubRef + ".");
                        }
                        stubRef.process(systemChain, service, pipeline, status);
                    } else {
                        // There is no filter or stub.  Fallback to the system processors.
                        //
                        if (GHTUtil.DO_DEBUG) {
                            GHTUtil.debug(function, "Invoking system processing chain.");
                        }
                        // When neither a filter nor a stub remains, the real service runs through
                        // the rest of the system chain.
                        InvokeChainProcessor nextProcessor = (InvokeChainProcessor) systemChain.next();
                        nextProcessor.process(systemChain, service, pipeline, status);
                    }
                }   
            } catch (Throwable t) {
                return t;
            }   
            return null;
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////  End of class static abstract class Filter
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ///////////////  Begin section static abstract class Stub
    ////////////////////////////////////////////////////////////////////////////
    public static abstract class Stub extends ServiceHandler 
                                      implements InvokeChainProcessor {
        /**
         * Returns true if this stub is still valid.  When a new stub is added 
         * for a service whose existing stub is valid, an exception is thrown; 
         * an existing stub that does not verify is replaced by the new one.
         */
        public abstract boolean verify();

        /**
         * Invoke this to properly attach stub to the pipeline maintained in 
         * servicePipeline.
         */
        private void add(ServicePipeline servicePipeline) 
                            throws ServiceException {
            final String function = Stub.class.getName() + ".add";
            if (servicePipeline == null) {
                throw new LoggedServiceException(function, 
                        "Attempted to add a stub to a null service pipeline : " 
                        + this + ".");
            }
            final String serviceName = servicePipeline.serviceName;
            // A pipeline holds at most one stub, unlike filters, which form a list.
            if (servicePipeline.stub == null) {
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Setting stub for service " + serviceName 
                                            + ": " + this + ".");
                }
                this.servicePipeline = servicePipeline;
                servicePipeline.stub = this;
            } else {
                if (GHTUtil.DO_DEBUG) {
                    GHTUtil.debug(function, "Stub already exists for service " + serviceName 
                                            + ": " + servicePipeline.stub + ".");
                }
                // Only a stub whose verify() returns true blocks the new one. A stub that fails
                // verification is logged as an error and replaced.
                if (servicePipeline.stub.verify()) {
                    if (GHTUtil.DO_DEBUG) {
                        GHTUtil.debug(function, "Existing stub verifies OK.");
                    }
                    throw new LoggedServiceException(function, 
                                "Valid stub already exists for service " + serviceName 
                                + ": " + servicePipeline.stub + ".");
                } else {
                    // The existing stub is not OK.  Replace it.
                    //
                    GHTUtil.error(function, "Existing stub for service " + serviceName 
                                + " does not verify.  Replacing: "
                                + "old stub = " + servicePipeline.stub 
                                + " new stub = " + this 
                                + ".");
                    // Replacing an unverified stub goes back through the public removeStub and
                    // addStub. That keeps SERVICE_HANDLERS_BY_ID and SERVICE_PIPELINES consistent,
                    // and the lock is reentrant when we are called from addStub. removeStub may
                    // drop the now-empty pipeline, so addStub looks it up again and may create a
                    // new one.
                    PipelineHandler.removeStub(servicePipeline.stub.getId());
                    // The recursive addStub registers this stub's id, and the outer addStub then
                    // puts the same id and object again, which leaves the map unchanged.
                    PipelineHandler.addStub(serviceName, this);
                }
            }
        }

        /**
         * Removes the stub from the pipeline to which it is attached.
         */
        protected final void removeAsStub() 
                            throws ServiceException {
            final String function = Stub.class.getName() + ".removeAsStub";
            if (servicePipeline == null) {
                throw new LoggedServiceException(function, 
                        "Attempted to remove a stub with service pipeline == null : " 
                        + this + ".");
            }
            final String serviceName = servicePipeline.serviceName;
            if (GHTUtil.DO_DEBUG) {
                GHTUtil.debug(function, "Removing stub " + this + " from service " 
                                        + serviceName + ".");
            }
            // Clearing servicePipeline marks the stub as detached, as for filters, so a later
            // removal by its id can't empty a slot that a newer stub holds.
            servicePipeline.stub = null;
            servicePipeline = null;
        }

        /**
         * Attempts to remove a Stub object by treating it as a filter; throws an 
         * exception.
         */
        protected final void removeAsFilter() 
                            throws ServiceException {
            final String function = Stub.class.getName() + ".removeAsFilter";
            throw new LoggedServiceException(function, 
                        "Attempt to remove stub as if it were a filter: " 
                        + this);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////  End section static abstract class Stub
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ///////////////  Begin section static abstract class ServiceHandler
    ////////////////////////////////////////////////////////////////////////////
    public static abstract class ServiceHandler {
        /**
         * Returns the id for this handler, which is used to remove handler.
         */
        public abstract String getId();

        /**
         * Removes the handler from the pipeline to which it is attached.
         */
        protected abstract void removeAsStub() 
                            throws ServiceException;
        /**
         * Removes the handler from the pipeline to which it is attached.
         */
        protected abstract void removeAsFilter() 
                            throws ServiceException;

        /**
         * Set while the handler is attached and cleared by removeAsFilter and removeAsStub; the
         * null check in each removal relies on this.
         */
        protected ServicePipeline servicePipeline;
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////  End section static abstract class ServiceHandler
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////// End of section: inner classes
    ////////////////////////////////////////////////////////////////////////////

}
