package org.a.a.a.f;

import java.util.Set;

/**
 * Verilen kümeyi saran soyut küme.
 *
 * @param <E> Hedef küme türü
 * @see org.a.a.a.f.ForwardingSet
 */
public abstract class AbstractForwardingSet<E> extends ForwardingSet<E> {

    /**
     * Only passes the set on; equals and hashCode come from ForwardingSet.
     */
    protected AbstractForwardingSet(final Set<E> gercekKume) {
        super(gercekKume);
    }

}
