/*
 * Decides whether a list of objects passes two name filters from Mimolette24mois, using the name
 * Langres.nameOf gives each element. If any element's name equals a blocklist entry, the list is
 * rejected. Otherwise it passes when at least one element's name is accepted by WildcardMatcher
 * against an allowlist entry. An empty list or an empty allowlist gives false.
 */
package io.presage;

import java.util.Collection;
import java.util.List;

public final class Morbier {

    private final Mimolette24mois filters;

    public Morbier(Mimolette24mois filters) {
        this.filters = filters;
    }

    /**
     * The blocklist pass covers the whole list before any allowlist check, so a block wins. For
     * example, with elements a and b, where b is blocklisted and a is allowlisted, the result is
     * false.
     */
    public final boolean matchesFilter(List<? extends Object> list) {
        boolean hasBlocked = false;
        for (Object obj : list) {
            if (matchesBlocklist(obj)) {
                hasBlocked = true;
                break;
            }
        }
        if (!hasBlocked) {
            for (Object obj : list) {
                if (matchesAllowlist(obj)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private final boolean matchesBlocklist(Object obj) {
        boolean found = false;
        String name = Langres.nameOf(obj);
        Iterable blocklist = filters.getBlocklist();
        // An empty Collection returns early. Other Iterable types are always walked in full.
        if ((blocklist instanceof Collection) && ((Collection) blocklist).isEmpty()) {
            return false;
        }
        for (Object next : blocklist) {
            // A blocklist entry counts only when it is exactly equal to the name; this pass does
            // no pattern matching.
            if (EqualityUtil.areEqual((Object) ((String) next), (Object) name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private final boolean matchesAllowlist(Object obj) {
        boolean found = false;
        String name = Langres.nameOf(obj);
        Iterable<String> allowlist = filters.getAllowlist();
        if ((allowlist instanceof Collection) && ((Collection) allowlist).isEmpty()) {
            return false;
        }
        for (String str : allowlist) {
            // The element's name goes first and the allowlist entry second, so the entries act as
            // the patterns.
            if (WildcardMatcher.matches(name, str)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
