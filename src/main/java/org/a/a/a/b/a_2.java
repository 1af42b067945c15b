package org.a.a.a.b;

import java.util.Collection;

import org.apache.commons.collections4.collection.AbstractCollectionDecorator;

/**
 * Tüm işlemleri sarılan koleksiyona ileten soyut koleksiyon.
 *
 * @param <E> Hedef koleksiyon türü
 */
public abstract class a_2<E> extends AbstractCollectionDecorator<E> {

    protected a_2(final Collection<E> gercekKoleksiyon) {
        super(gercekKoleksiyon);
    }

    /**
     * Sarılan koleksiyonu döndürür.
     */
    protected Collection<E> a() {
        return decorated();
    }
}
