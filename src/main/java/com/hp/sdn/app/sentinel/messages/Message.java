package com.hp.sdn.app.sentinel.messages;

import com.hp.util.dcord.Node;

/**
 * A message posted to the team. Each member receives a copy stamped with the node it came from.
 */
public abstract class Message implements Cloneable {
    private Node node;

    public Node getNode() {
        return node;
    }

    /**
     * Returns a shallow copy of this message stamped with the node it came from.
     */
    public Message from(Node node) {
        try {
            Message copy = (Message) clone();
            copy.node = node;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
