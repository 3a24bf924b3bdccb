// Stands in for the SDN controller that hosts the components: its team, its services and its
// Declarative Services runtime, which binds the components' references and activates them.
package controller;

import com.hp.sdn.adm.app.LocalHealthService;
import com.hp.sdn.adm.license.LocalLicenseService;
import com.hp.sdn.app.sentinel.lic.LicensingServiceImpl;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContextImpl;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistryImpl;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.impl.TPDBServiceManager;
import com.hp.sdn.app.sentinel.tp.impl.TPFiltersServiceManager;
import com.hp.sdn.app.sentinel.tp.impl.TPProtocolServiceManager;
import com.hp.sdn.app.sentinel.tp.impl.TippingPointServiceManager;
import com.hp.sdn.app.sentinel.tp.protocol.HostInfoBuilder;
import com.hp.util.dcord.Team;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts members that share one data folder. The feed URL, key and check interval are read from
 * the properties file ApplicationContextImpl.CONFIG_FILE in that folder.
 */
public final class ControllerHost {
    private static final Logger logger = LoggerFactory.getLogger(ControllerHost.class);

    static final List<Class<?>> COMPONENTS = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            TPProtocolServiceManager.class, TPDBServiceManager.class, TPFiltersServiceManager.class,
            TippingPointServiceManager.class, HostInfoBuilder.class));

    private final File dataDir;
    private final Team team = new Team();
    private final List<Member> members = new ArrayList<Member>();

    private ControllerHost(File dataDir) {
        this.dataDir = dataDir;
    }

    public static ControllerHost start(File dataDir, int count) throws Exception {
        dataDir.mkdirs();
        ControllerHost host = new ControllerHost(dataDir);
        for (int i = 0; i < count; i++)
            host.members.add(host.new Member());
        return host;
    }

    public Member member(int i) {
        return members.get(i);
    }

    public void stopMember(int i) {
        members.get(i).stop();
    }

    public void handLead(int from, int to) {
        team.handLead(members.get(from).teamMember, members.get(to).teamMember);
    }

    public void stop() {
        for (Member member : members)
            member.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ControllerHost <dataDir> [members]");
            System.exit(2);
        }
        final ControllerHost host = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                host.stop();
            }
        });
        logger.info("Started {} member(s) on {}", host.members.size(), host.dataDir);
        new CountDownLatch(1).await();
    }

    /**
     * One controller member: its services, and the components bound and activated in dependency
     * order.
     */
    public final class Member {
        private final Team.Member teamMember = team.join();
        private final ApplicationContextImpl context = new ApplicationContextImpl(dataDir, teamMember);
        private final LocalHealthService health = new LocalHealthService();
        private final LocalLicenseService licenseService = new LocalLicenseService(dataDir);
        private final List<Object> services = new ArrayList<Object>(Arrays.asList(context, health, licenseService,
                new LicensingServiceImpl(licenseService), new JsonCodecRegistryImpl()));
        private final Map<Object, ComponentDescription> active = new LinkedHashMap<Object, ComponentDescription>();
        private boolean stopped;

        private Member() throws Exception {
            Map<Object, ComponentDescription> pending = new LinkedHashMap<Object, ComponentDescription>();
            for (Class<?> cls : COMPONENTS)
                pending.put(cls.newInstance(), ComponentDescription.read(cls));
            while (!pending.isEmpty()) {
                Object started = null;
                for (Map.Entry<Object, ComponentDescription> e : pending.entrySet()) {
                    if (satisfied(e.getValue())) {
                        started = e.getKey();
                        for (ComponentDescription.Ref ref : e.getValue().refs)
                            invoke(started, ref.bind, service(ref.type));
                        if (e.getValue().activate != null)
                            invoke(started, e.getValue().activate);
                        active.put(started, e.getValue());
                        // Every component that is activated here becomes a service, whatever it
                        // declares, while the runtime registers a component only under the service
                        // interfaces named in its description.
                        services.add(started);
                        break;
                    }
                }
                if (started == null)
                    throw new IllegalStateException("Unsatisfied references: " + pending.keySet());
                pending.remove(started);
            }
        }

        private boolean satisfied(ComponentDescription desc) {
            for (ComponentDescription.Ref ref : desc.refs)
                if (service(ref.type) == null)
                    return false;
            return true;
        }

        private Object service(Class<?> type) {
            for (Object service : services)
                if (type.isInstance(service))
                    return service;
            return null;
        }

        public ApplicationContextImpl context() {
            return context;
        }

        public LocalHealthService healthService() {
            return health;
        }

        public LocalLicenseService licenseService() {
            return licenseService;
        }

        public TippingPointService tippingPointService() {
            return (TippingPointService) service(TippingPointService.class);
        }

        public TPFiltersService filtersService() {
            return (TPFiltersService) service(TPFiltersService.class);
        }

        public TPDBService dbService() {
            return (TPDBService) service(TPDBService.class);
        }

        public TPProtocolService protocolService() {
            return (TPProtocolService) service(TPProtocolService.class);
        }

        /**
         * Withdraws the service of the given type from one component, as the runtime does when
         * that service goes away.
         */
        public void unbind(Object component, Class<?> type) throws Exception {
            // Only this one component is unbound, and the service stays in the list, so service()
            // keeps returning it; policy is not consulted, unlike the runtime, which unbinds every
            // bound component and deactivates those holding a static reference.
            for (ComponentDescription.Ref ref : active.get(component).refs)
                if (ref.type == type)
                    invoke(component, ref.unbind, service(type));
        }

        /**
         * Deactivates and unbinds the components in reverse order, then leaves the team.
         */
        public synchronized void stop() {
            if (stopped)
                return;
            stopped = true;
            List<Object> components = new ArrayList<Object>(active.keySet());
            Collections.reverse(components);
            for (Object component : components) {
                ComponentDescription desc = active.get(component);
                try {
                    if (desc.deactivate != null)
                        invoke(component, desc.deactivate);
                    for (ComponentDescription.Ref ref : desc.refs)
                        invoke(component, ref.unbind, service(ref.type));
                } catch (Exception e) {
                    logger.warn("Error stopping {}", component, e);
                }
            }
            context.stop();
        }

        private void invoke(Object target, String name, Object... args) throws Exception {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Class<?>[] params = m.getParameterTypes();
                    if (m.getName().equals(name) && params.length == args.length
                            && (args.length == 0 || params[0].isInstance(args[0]))) {
                        m.setAccessible(true);
                        try {
                            m.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                        }
                        return;
                    }
                }
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
    }
}
