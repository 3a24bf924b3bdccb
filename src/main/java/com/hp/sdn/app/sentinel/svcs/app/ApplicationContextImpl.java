/*
 * Implements the application context for one member of a controller team. The properties file and
 * every store live under dataDir and share one four-thread scheduled executor. Team messages
 * arrive through the receiver set in the constructor. Each is stamped with its sending node and
 * dispatched to the handlers registered for its exact class. stop ends the member's use of the
 * team and the executor, so nothing should be scheduled after it.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.config.FileConfigProperties;
import com.hp.sdn.app.sentinel.config.FileConfigStore;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.messages.Message;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.util.dcord.Node;
import com.hp.util.dcord.Team;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's context on one member of the controller team: stores and properties in the
 * data folder the members share, one executor, and messages and leadership through the team.
 */
public class ApplicationContextImpl implements ApplicationContext {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationContextImpl.class);

    /**
     * Name of the properties file in the data folder.
     */
    public static final String CONFIG_FILE = "sentinel.properties";

    private final File dataDir;
    private final Team.Member member;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
    private final ConfigProperties config;
    /**
     * Holds the handlers for each message class. Each list is copy-on-write, so delivery can
     * iterate while other threads add or remove handlers.
     */
    private final ConcurrentMap<Class<?>, List<MessageHandler<?>>> handlers =
            new ConcurrentHashMap<Class<?>, List<MessageHandler<?>>>();

    public ApplicationContextImpl(File dataDir, Team.Member member) {
        this.dataDir = dataDir;
        this.member = member;
        // A cancelled schedule leaves the executor's queue at once.
        executor.setRemoveOnCancelPolicy(true);
        config = new FileConfigProperties(new File(dataDir, CONFIG_FILE), this);
        member.setReceiver(new Team.Receiver() {
            @Override
            public void receive(Object msg, Node from) {
                // Each incoming object is cast to Message, so any other type fails with
                // ClassCastException. It is then shallow-copied and stamped with the sender,
                // leaving the received instance unchanged.
                deliver(((Message) msg).from(from));
            }
        });
    }

    @Override
    public <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String name) {
        // Each call builds a new store over the named file in the data folder; two calls with one
        // name give two store objects on the same file.
        return new FileConfigStore<T>(new File(dataDir, name), serializer, executor);
    }

    @Override
    public ConfigProperties config() {
        return config;
    }

    @Override
    @Deprecated
    public ScheduledExecutorService executionContext() {
        return executor;
    }

    @Override
    public <M> void addHandler(Class<M> type, MessageHandler<M> handler) {
        List<MessageHandler<?>> list = new CopyOnWriteArrayList<MessageHandler<?>>();
        // putIfAbsent makes concurrent first registrations for a type share one list: the losing
        // thread's new list is discarded and its handler goes into the winner's list. Adding the
        // same handler twice makes it run twice.
        List<MessageHandler<?>> old = handlers.putIfAbsent(type, list);
        (old != null ? old : list).add(handler);
    }

    @Override
    public <M> void removeHandler(Class<M> type, MessageHandler<M> handler) {
        List<MessageHandler<?>> list = handlers.get(type);
        // Removes one occurrence. The emptied list stays in the map, and deliver treats it like no
        // handlers.
        if (list != null)
            list.remove(handler);
    }

    @Override
    public void post(Message msg) {
        member.post(msg);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Message msg) {
        // The lookup uses the exact runtime class, so a handler registered for a superclass such
        // as Message receives nothing.
        List<MessageHandler<?>> list = handlers.get(msg.getClass());
        if (list == null)
            return;
        for (MessageHandler<?> handler : list) {
            // A RuntimeException from one handler is logged and the remaining handlers still run;
            // Errors are not caught.
            try {
                ((MessageHandler<Message>) handler).handle(msg);
            } catch (RuntimeException e) {
                logger.warn("Message handler failed", e);
            }
        }
    }

    @Override
    public boolean isTeamLeader() {
        return member.isLeader();
    }

    @Override
    public void onPromotion(Proc0 callback) {
        member.onPromotion(runnable(callback));
    }

    @Override
    public void onDemotion(Proc0 callback) {
        member.onDemotion(runnable(callback));
    }

    /**
     * Adapts a Proc0 for the team callbacks, logging any exception it throws instead of letting it
     * escape.
     */
    private static Runnable runnable(final Proc0 callback) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    callback.call();
                } catch (Exception e) {
                    logger.warn("Team callback failed", e);
                }
            }
        };
    }

    /**
     * Leaves the team (the next member may be promoted) and stops the executor.
     */
    public void stop() {
        // Leaves the team first so leadership can pass on, then interrupts running tasks and drops
        // queued ones.
        member.leave();
        executor.shutdownNow();
    }
}
