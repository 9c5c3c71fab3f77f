/*
 * map, filter and uniqueBy each build a new ArrayList in the order of the input and leave the
 * input list as it was.
 */
package uk.org.minerio.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fj.F;

/**
 * Small functional helpers over java.util.List.
 */
public class Lists {

    private Lists() {
    }

    public static <A, B> List<B> map(List<A> list, F<A, B> f) {
        List<B> result = new ArrayList<B>(list.size());
        for (A a : list) {
            result.add(f.f(a));
        }
        return result;
    }

    public static <A> List<A> filter(List<A> list, F<A, Boolean> predicate) {
        List<A> result = new ArrayList<A>();
        for (A a : list) {
            // The predicate returns a boxed Boolean, so a null result throws when it is unboxed.
            if (predicate.f(a)) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Keeps the first element for each key, in the original order.
     */
    public static <A, K> List<A> uniqueBy(List<A> list, F<A, K> key) {
        Set<K> seen = new HashSet<K>();
        List<A> result = new ArrayList<A>();
        for (A a : list) {
            // Set.add returns false for a key already seen, so later duplicates are dropped; for
            // example, keyed by first letter, [ab, ac, b] gives [ab, b].
            if (seen.add(key.f(a))) {
                result.add(a);
            }
        }
        return result;
    }
}
