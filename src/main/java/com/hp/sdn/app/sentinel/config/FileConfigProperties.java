/*
 * Reads named values from a Java properties file and keeps pending changes in memory until
 * commit(). getString checks the pending map first and otherwise rereads the file on every call,
 * so values committed by another instance show up at once. commit() merges the pending changes
 * into a fresh read of the file, writes the file, clears the changes and then posts a
 * PropertyChangeEvent through the application context.
 */
package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.messages.PropertyChangeEvent;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties kept in a file that the members sharing the data folder share. Values set here are
 * seen by this instance only until commit() writes them to the file.
 */
public class FileConfigProperties implements ConfigProperties {
    /**
     * The lock is static, so every instance shares one lock around file reads, writes and pending
     * changes.
     */
    private static final Object LOCK = new Object();

    private final File file;
    private final ApplicationContext context;
    /**
     * A key mapped to null is a pending removal, which differs from a key that is absent.
     */
    private final Map<String, String> changes = new HashMap<String, String>();

    public FileConfigProperties(File file, ApplicationContext context) {
        this.file = file;
        this.context = context;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        // Whitespace around the number is ignored; a non-numeric value throws
        // NumberFormatException instead of returning the default.
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value;
        synchronized (LOCK) {
            // containsKey is used instead of get so that a pending removal hides the file's value:
            // after setProperty("a", null), getString("a", "d") gives "d" even when the file holds
            // a=1.
            value = changes.containsKey(key) ? changes.get(key) : read().getProperty(key);
        }
        return value == null ? defaultValue : value;
    }

    @Override
    public void setProperty(String key, long value) {
        setProperty(key, String.valueOf(value));
    }

    /**
     * A null value removes the key on commit.
     */
    @Override
    public void setProperty(String key, String value) {
        synchronized (LOCK) {
            changes.put(key, value);
        }
    }

    /**
     * Writes the values set since the last commit to the file, then posts a PropertyChangeEvent
     * carrying these properties.
     */
    @Override
    public void commit() {
        synchronized (LOCK) {
            // Starts from the file's current contents, so values written by other instances since
            // the last read are kept.
            Properties props = read();
            for (Map.Entry<String, String> e : changes.entrySet()) {
                if (e.getValue() == null)
                    props.remove(e.getKey());
                else
                    props.setProperty(e.getKey(), e.getValue());
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // store writes the whole property set, replacing the file's previous contents.
                    props.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A write failure throws before the clear below, so the pending changes stay in
                // place for a later commit.
                throw new UncheckedIOException(e);
            }
            changes.clear();
        }
        // The event is posted after the lock is released, so listeners do not hold up reads and
        // writes by other instances.
        context.post(new PropertyChangeEvent(this));
    }

    private Properties read() {
        Properties props = new Properties();
        // A missing file reads as empty properties rather than as an error.
        if (!file.exists())
            return props;
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
