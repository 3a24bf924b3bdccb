/*
 * Services a component gets from its host: named stores backed by a serializer, the shared
 * configuration properties, a scheduled executor, message handlers keyed by message class, posting
 * to the team, and leadership state with promotion and demotion callbacks.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.messages.Message;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.util.concurrent.ScheduledExecutorService;

public interface ApplicationContext {
    <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String name);

    ConfigProperties config();

    @Deprecated
    ScheduledExecutorService executionContext();

    <M> void addHandler(Class<M> type, MessageHandler<M> handler);

    <M> void removeHandler(Class<M> type, MessageHandler<M> handler);

    void post(Message msg);

    boolean isTeamLeader();

    void onPromotion(Proc0 callback);

    void onDemotion(Proc0 callback);
}
