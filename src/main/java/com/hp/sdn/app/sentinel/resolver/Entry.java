package com.hp.sdn.app.sentinel.resolver;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;

/**
 * An entry of a dictionary, with the action to take on it and the CEF extensions that describe
 * it.
 */
public interface Entry {

    enum Action {
        DROP("drop"),
        NOTIFY("notify");

        private final String action;

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /**
         * Matches the action string ignoring case; an unknown or null value throws
         * CompletionException INVALID.
         */
        public static Action fromValue(String value) {
            for (Action a : values()) {
                if (a.action.equalsIgnoreCase(value))
                    return a;
            }
            throw new CompletionException(CompletionException.FailureReason.INVALID, "Invalid action : " + value);
        }
    }

    enum DictionaryType {
        TP_BLACKLIST
    }

    enum EntryType {
        DNS
    }

    DictionaryType getDictionaryType();

    String getEntry();

    Action getAction();

    CefExtensions getCefExtensions();

    EntryType getEntryType();
}
