package com.hp.sdn.app.sentinel.messages;

/**
 * Tells the team that a policy artifact (e.g. a filter with the given id) has changed.
 */
public class PolicyArtifactChangeEvent extends Message {
    public enum Type { THREATDV_FILTER_CHANGED }

    private final Type type;
    private final String id;

    public PolicyArtifactChangeEvent(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return "PolicyArtifactChangeEvent{type=" + type + ", id=" + id + "}";
    }
}
