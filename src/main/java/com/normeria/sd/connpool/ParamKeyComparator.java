/*
 * Orders parameter keys by natural String order, so the signature string is built in the same key
 * order every time.
 */
package com.normeria.sd.connpool;

import java.util.Comparator;

class ParamKeyComparator implements Comparator {
    final HttpRequester requester;

    ParamKeyComparator(HttpRequester requester) {
        this.requester = requester;
    }

    public int compareKeys(String first, String second) {
        return first.compareTo(second);
    }

    @Override
    public int compare(Object first, Object second) {
        // Both arguments are cast to String, so a key that is not a String throws
        // ClassCastException.
        return this.compareKeys((String) first, (String) second);
    }
}
