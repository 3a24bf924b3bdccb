/*
 * Base type for predicates that accept or reject a single TPEntry.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.data.Predicate;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public abstract class TPMatcher extends Predicate<TPEntry> {
}
