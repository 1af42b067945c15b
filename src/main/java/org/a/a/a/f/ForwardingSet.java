package org.a.a.a.f;

import java.util.Set;

import org.apache.commons.collections4.collection.AbstractCollectionDecorator;

/**
 * İşlemleri sarılan kümeye ileten soyut küme.
 *
 * @param <E> Hedef küme türü
 * @see org.a.a.a.f.AbstractForwardingSet
 * @see java.util.Collection#equals(Object)
 * @see java.util.Collection#hashCode()
 */
public abstract class ForwardingSet<E> extends AbstractCollectionDecorator<E> implements Set<E> {

    /**
     * Oluşturur.
     *
     * @param gercekKume sarılan küme
     */
    protected ForwardingSet(final Set<E> gercekKume) {
        super(gercekKume);
    }

    /**
     * Sarılan kümeyi döndürür.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final Set<E> decorated() {
        // The cast holds because the only constructor accepts a Set.
        return (Set<E>) super.decorated();
    }

    /**
     * Aynı nesneyse ya da sarılan küme verilen nesneye eşitse {@code true} döndürür.
     */
    @Override
    public boolean equals(final Object nesne) {
        // Delegating equality makes the wrapper equal to any set with the same elements, as the
        // Set contract requires.
        return this == nesne || decorated().equals(nesne);
    }

    /**
     * Sarılan kümenin {@code hashCode()} değerini döndürür.
     */
    @Override
    public int hashCode() {
        // Must agree with equals: equal sets must give equal hash codes.
        return decorated().hashCode();
    }
    
}
