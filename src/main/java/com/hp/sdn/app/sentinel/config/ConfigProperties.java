package com.hp.sdn.app.sentinel.config;

/**
 * Named configuration values. Changes are kept until commit(), which saves them and posts a
 * PropertyChangeEvent.
 */
public interface ConfigProperties {
    long getLong(String name, long defaultValue);

    String getString(String name, String defaultValue);

    void setProperty(String name, long value);

    void setProperty(String name, String value);

    void commit();
}
