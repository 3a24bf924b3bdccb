/*
 * Holds the list of ThreatDV filters in an atomic reference, loaded from and saved to a config
 * store, and keeps other nodes in step through PolicyArtifactChangeEvent messages. activate
 * obtains the store and registers the event handler. load must finish before stored filters can be
 * looked up or changed: until then lookups return null and changes are refused with a warning.
 * add, remove and update each derive the next TPFilters from the current one through
 * AtomicRefUtils.update. saveIfChanged then persists the result synchronously and posts a
 * THREATDV_FILTER_CHANGED event carrying the filter id. When such an event comes from another
 * node, the handler reloads the configuration from the store.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.filter.TPFiltersJsonSerializer;
import com.hp.sdn.app.sentinel.utils.AtomicRefUtils;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class TPFiltersServiceManager implements TPFiltersService {
    private static final Logger logger = LoggerFactory.getLogger(TPFiltersServiceManager.class.getName());

    private AsyncConfigStore<TPFilters> configStore;

    @Reference
    volatile ApplicationContext appContext;

    /**
     * Null until load finishes; this null is what the "not available yet" checks test for.
     */
    private final AtomicReference<TPFilters> filtersRef = new AtomicReference<>();
    
    private final TPFiltersJsonSerializer tpFilterJsonSerializer = new TPFiltersJsonSerializer();
    
    /**
     * A single handler instance, registered in activate, that reloads the filters when another
     * node reports a change.
     */
    private final  PolicyChangeHandler pch = new PolicyChangeHandler();

    @Activate
    protected void activate() throws Exception {
    	configStore = appContext.getStore(tpFilterJsonSerializer, CONFIG_FILE_NAME);
    	appContext.addHandler(PolicyArtifactChangeEvent.class,pch);
        logger.info("Activated");
    }

    @Override
    public Future<TPFilters> load() {
        return configStore.load().map(new Func1<TPFilters, TPFilters>() {
                @Override
                public TPFilters apply(TPFilters loaded) {
                TPFilters cfg;

                // A missing stored configuration is treated as an empty filter list and is not
                // written back.
                if (loaded == null) {
                    logger.info("No filters available");
                    cfg = new TPFilters();
                } else {
                    logger.info("Succesfully loaded filters configuration");
                    cfg = loaded;
                }
                filtersRef.set(cfg);
                return cfg;
                }
            }).recover(new Func1<Exception, TPFilters>() {
                @Override
                public TPFilters apply(Exception e) {
                // A failed load replaces both the stored and the in-memory configuration with a
                // new TPFilters; the result of the save is not checked.
                logger.warn("Error loading filters configuration", e);
                TPFilters cfg = new TPFilters();
                configStore.save(cfg);
                filtersRef.set(cfg);
                return cfg;
                }
            });
    }

    @Override
    public TPFilters getFilters() {
        return filtersRef.get();
    }

    @Override
    public TPFilter findFilter(String id) {

        // The two reserved ids map to the fixed none and all filters and are resolved before, and
        // independently of, the loaded configuration.
        if (MINIMAL_FILTER_ID.equals(id))
            return noneFilter;

        if (MAXIMAL_FILTER_ID.equals(id))
            return allFilter;

        TPFilters filters = filtersRef.get();

        if (filters == null) {
            logger.warn("Filters are not available yet");
            return null;
        }

        return filters.find(id);
    }

    @Override
    public TPFilter findFilterByName(String filterName) {

        // Only the minimal name is reserved here; there is no by-name lookup for the all filter.
        if (MINIMAL_FILTER_NAME.equals(filterName))
            return noneFilter;

        TPFilters allFilters = filtersRef.get();

        if (allFilters == null) {
            logger.warn("Filters are not available yet");
            return null;
        }

        return allFilters.findByName(filterName);
    }

    @Override
    public boolean addFilter(final TPFilter filter) {

        // Snapshot taken before the change. saveIfChanged compares it by reference with the result
        // to decide whether anything must be saved and announced.
        final TPFilters oldConfig = filtersRef.get();
        TPFilters newConfig;

        if (oldConfig == null) {
            logger.warn("Filters are not available yet");
            return false;
        }

        newConfig = AtomicRefUtils.update(filtersRef, new Func1<TPFilters, TPFilters>() {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            @Override
            public TPFilters apply(TPFilters current) {
            // A null current value yields a one-filter list instead of calling added on null.
            return current == null ? new TPFilters(Collections.singletonList(filter)) :
                   current.added(filter);
            }
        });

        // Returns true both when the filter was saved and when the configuration did not change;
        // it returns false only after a save failure.
        return saveIfChanged(oldConfig, newConfig, filter.getId());
    }

    @Override
    public void removeFilter(final String id) {
        // id must not be null because equals is called on it. The default filter is never removed.
        if (id.equals(DEFAULT_FILTER_ID)) {
            logger.warn("Default filter cannot be removed");
            return;
        }

        final TPFilters oldConfig = filtersRef.get();
        TPFilters newConfig;

        if (oldConfig == null) {
            logger.warn("Filters are not available yet");
            return;
        }

        newConfig = AtomicRefUtils.update(filtersRef, new Func1<TPFilters, TPFilters>() {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            @Override
            public TPFilters apply(TPFilters current) {
            // Unlike in addFilter, current is not checked for null here.
            return current.removed(id);
            }
        });

        saveIfChanged(oldConfig, newConfig, id);
    }

    @Override
    public void updateFilter(final TPFilter filter) {

        final TPFilters oldConfig = filtersRef.get();
        TPFilters newConfig;

        if (oldConfig == null) {
            logger.warn("Filters are not available yet");
            return;
        }

        newConfig = AtomicRefUtils.update(filtersRef, new Func1<TPFilters, TPFilters>() {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            @Override
            public TPFilters apply(TPFilters current) {
            // Replaces the filter stored under filter.id with the given one.
            return current.updated(filter.id, filter);
            }
        });
       // The save result is ignored, so callers of updateFilter are not told when a save fails.
       saveIfChanged(oldConfig, newConfig, filter.getId());
    }

    /**
     * Returns false when the save failed.
     */
    private synchronized boolean saveIfChanged(TPFilters oldConfig, TPFilters newConfig, String filterid) {
        // Reference inequality is the only change test. The method is synchronized so two saves
        // and their events do not interleave.
        if (oldConfig != newConfig) {
            logger.info("Saving new filter manager configuration");
            try {
                // The configuration current now is saved, so a save that comes late cannot write
                // back an older one over a newer change.
                configStore.saveSync(filtersRef.get());
                // The event is posted only after the save succeeded; a failed save posts nothing.
                PolicyArtifactChangeEvent  event = new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.THREATDV_FILTER_CHANGED, filterid);
                appContext.post(event);
            } catch (Exception e) {
                logger.error("Error in saving TPFilters, {}", e.getMessage());
                logger.debug("{}", e);
                return false;
            }
    }
        return true;
    }

	public TPFiltersJsonSerializer getTPFiltersJsonSerializer() {
		return tpFilterJsonSerializer;
	}


    protected void bindAppContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    protected void unbindAppContext(ApplicationContext context) {
        // Clears the reference only when the departing context is the bound one, so an unbind
        // arriving after a rebind keeps the newer context.
        if (appContext == context) {
            appContext = null;
        }    
    } 
    
    private class PolicyChangeHandler implements MessageHandler<PolicyArtifactChangeEvent> {

        @Override
        public void handle(PolicyArtifactChangeEvent msg) {
        	logger.info("entered the handler method and msg type is: " + msg.type());
            if (msg.type() == PolicyArtifactChangeEvent.Type.THREATDV_FILTER_CHANGED) {
            	logger.info("enters if type is THREATDV_FILTER_CHANGED");
                // Events from this node are skipped because the local change already updated
                // filtersRef before the event was posted.
                if (!msg.getNode().isLocal()) {
                	logger.info("enters if not local");
                    load();
                }
            }
        }
    }
}
