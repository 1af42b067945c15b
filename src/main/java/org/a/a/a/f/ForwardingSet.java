package org.a.a.a.f;

import java.util.Set;

/**
 * İşlemleri sarılan kümeye ileten soyut küme.
 *
 * @param <E> Hedef küme türü
 * @see org.a.a.a.f.AbstractForwardingSet
 * @see java.util.Collection#equals(Object)
 * @see java.util.Collection#hashCode()
 */
public abstract class ForwardingSet<E> extends org.a.a.a.b.a_2<E> implements Set<E> {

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
    protected final Set<E> a() {
        return (Set<E>) super.a();
    }

    /**
     * Aynı nesneyse ya da sarılan küme verilen nesneye eşitse {@code true} döndürür.
     */
    @Override
    public boolean equals(final Object nesne) {
        return this == nesne || a().equals(nesne);
    }

    /**
     * Sarılan kümenin {@code hashCode()} değerini döndürür.
     */
    @Override
    public int hashCode() {
        return a().hashCode();
    }
    
}
