/*
 * Names the three kinds of entry a database keeps: domain names, IPv4 and IPv6.
 */
package com.hp.sdn.app.sentinel.tp;

public enum TPEntryType {
    FQDN, IPv4, IPv6
}
