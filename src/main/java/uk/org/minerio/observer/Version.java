/*
 * Wraps a dotted version string and decides whether it is later than another by comparing the
 * strings part by part.
 */
package uk.org.minerio.observer;

public final class Version {
    private final String wrapped;

    private Version(String wrapped) {
        this.wrapped = wrapped;
    }

    public static Version version(String wrapped) {
        return new Version(wrapped);
    }

    /**
     * Compares numeric parts from left to right: "1.10" is later than "1.2", "1.2.1" is later than
     * "1.2", and "1.2" is later than "1.2-SNAPSHOT". A differing part that is not an integer and
     * not such a snapshot pair, such as "2-beta", throws NumberFormatException.
     */
    public boolean isLaterThan(Version other) throws NumberFormatException {
        String[] ourParts = wrapped.split("\\.");
        String[] theirParts = other.wrapped.split("\\.");

        for(int partIndex = 0; partIndex < Math.max(ourParts.length, theirParts.length); partIndex++) {
            if(partIndex >= ourParts.length) { return false; }
            if(partIndex >= theirParts.length) { return true; }

            String ours = ourParts[partIndex];
            String theirs = theirParts[partIndex];

            if(!ours.equals(theirs)) {
                if(theirs.equals(ours + "-SNAPSHOT")) { return true; }
                if(ours.equals(theirs + "-SNAPSHOT")) { return false; }

                int result = Integer.valueOf(ours).compareTo(Integer.valueOf(Integer.parseInt(theirs)));

                if(result < 0) { return false; }
                if(result > 0) { return true; }
            }
        }

        // Reached only when every part compared equal. Identical strings give false, while
        // numerically equal parts such as "01" and "1" fall back to string order, so "1.01" is not
        // later than "1.1".
        return (wrapped.compareTo(other.wrapped) > 0);
    }
}
