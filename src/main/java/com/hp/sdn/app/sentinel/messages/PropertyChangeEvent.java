package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.config.ConfigProperties;

/**
 * Posted when configuration properties are committed; carries the committed properties.
 */
public class PropertyChangeEvent extends Message {
    private final ConfigProperties payload;

    public PropertyChangeEvent(ConfigProperties payload) {
        this.payload = payload;
    }

    public ConfigProperties payload() {
        return payload;
    }
}
