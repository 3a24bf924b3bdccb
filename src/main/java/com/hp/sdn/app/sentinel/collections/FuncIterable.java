/*
 * An Iterable whose iterator() gives a FuncIterator, so callers get map, filterNonNull and toList.
 */
package com.hp.sdn.app.sentinel.collections;

public interface FuncIterable<T> extends Iterable<T> {
    @Override
    FuncIterator<T> iterator();
}
