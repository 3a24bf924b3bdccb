package com.hp.sdn.app.sentinel.messages;

/**
 * Tells the team that the TippingPoint data or filters were updated on the sending node.
 */
public class TippingPointEvent extends Message {

    @Override
    public String toString() {
        return "TippingPointEvent";
    }
}
