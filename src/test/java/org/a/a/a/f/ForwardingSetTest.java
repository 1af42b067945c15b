/*
 * Checks that an anonymous subclass of AbstractForwardingSet passes add and remove through to the
 * set it wraps, and that its equals and hashCode agree with that set.
 */
package org.a.a.a.f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ForwardingSetTest {

    @Test
    void forwardsToTheWrappedSetAndEqualsIt() {
        Set<String> wrapped = new HashSet<>(Set.of("a"));
        Set<String> set = new AbstractForwardingSet<>(wrapped) { };
        assertTrue(set.add("b"));
        assertTrue(set.remove("a"));
        assertEquals(Set.of("b"), wrapped);
        assertEquals(set, Set.of("b"));
        assertEquals(wrapped.hashCode(), set.hashCode());
    }
}
