/*
 * Holds one of three progress states for an operation as immutable value objects, created through
 * the static factories and read through the visitor-style match (which returns a value) or _switch
 * (side effects only). Each variant passes itself to the block, and static overload resolution on
 * its own type picks the matching _case, so callers never use instanceof or casts. InProgress and
 * Failed carry a numerator, denominator, brief payload and detail text. Complete carries only
 * brief and detail. Nothing checks that the numerator lies between zero and the denominator, or
 * that the denominator is non-zero.
 */
package uk.org.minerio.swingflow;

/**
 * The progress of an operation: still in progress, completed or failed.
 */
public abstract class Progress<T> {

    /**
     * Private, so only the nested classes can extend Progress, which keeps InProgress, Complete
     * and Failed as the only variants any MatchBlock must handle.
     */
    private Progress() {
    }

    /**
     * Returns the base type, so callers hold a Progress and read it through match or _switch
     * rather than through the subclass fields.
     */
    public static final <T> Progress<T> _InProgress(int numerator, int denominator, T brief, String detail) {
        return new InProgress<T>(numerator, denominator, brief, detail);
    }

    public static final <T> Progress<T> _Complete(T brief, String detail) {
        return new Complete<T>(brief, detail);
    }

    public static final <T> Progress<T> _Failed(int numerator, int denominator, T brief, String detail) {
        return new Failed<T>(numerator, denominator, brief, detail);
    }

    /**
     * Each subclass implements this by calling matchBlock._case(this), so the overload chosen is
     * fixed at compile time by the subclass's own type, and the block's result is returned
     * unchanged.
     */
    public abstract <ResultType> ResultType match(MatchBlock<T, ResultType> matchBlock);

    /**
     * Same dispatch as match, for blocks that act on the state rather than compute a value.
     */
    public abstract void _switch(SwitchBlock<T> switchBlock);

    /**
     * This indicates that the operation has not yet completed.
     * <p/>
     * It should not be construed as an error - use the {@link Failed failed} class for that.
     */
    public final static class InProgress<T> extends Progress<T> {

        /**
         * Stored as given; any ratio or percentage is left to the reader, which must handle a zero
         * denominator itself.
         */
        public final int     numerator;
        public final int     denominator;
        /** May contain information about the state of an operation. */
        public final T       brief;
        /**
         * May contain a short, plain-English string echoing the current activity of an operation.
         * 
         * @see #brief
         */
        public final String  detail;

        public InProgress(int numerator, int denominator, T brief, String detail) {
            super();
            this.numerator = numerator;
            this.denominator = denominator;
            this.brief = brief;
            this.detail = detail;
        }

        @Override
        public <ResultType> ResultType match(final MatchBlock<T, ResultType> matchBlock) {
            // Here this has static type InProgress<T>, so the InProgress overload of _case is
            // selected.
            return matchBlock._case(this);
        }

        @Override
        public void _switch(final SwitchBlock<T> switchBlock) {
            switchBlock._case(this);
        }

        @Override
        public int hashCode() {
            // Combines all four fields with the usual multiply-by-31 scheme, counting null as 0,
            // so objects that are equal hash alike; e.g. numerator 1, denominator 2, both others
            // null: 32, then 994, then 30814, then 955234.
            final int prime = 31;
            int result = 1;
            result = prime * result + numerator;
            result = prime * result + denominator;
            result = prime * result + (brief == null ? 0 : brief.hashCode());
            result = prime * result + (detail == null ? 0 : detail.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Compares exact classes, so an InProgress never equals a Failed even when every field
            // matches.
            if (getClass() != obj.getClass()) return false;
            final InProgress other = (InProgress) obj;
            if (numerator != other.numerator) return false;
            if (denominator != other.denominator) return false;
            // Null-aware comparison: two null briefs count as equal, and a null never equals a
            // non-null.
            if (brief == null) {
                if (other.brief != null) return false;
            } else if (!brief.equals(other.brief)) return false;
            if (detail == null) {
                if (other.detail != null) return false;
            } else if (!detail.equals(other.detail)) return false;
            return true;
        }

        @Override
        public String toString() {
            return "InProgress(numerator = " + numerator + ", denominator = " + denominator + ", brief = " + brief + ", detail = " + detail + ")";
        }
    }

    /**
     * This indicates that the operation has completed successfully.
     */
    public final static class Complete<T> extends Progress<T> {

        /**
         * No counts are held here, so hashCode and equals cover only brief and detail.
         */
        public final T      brief;
        /** May contain a short, plain-English string alerting the user to successful completion. */
        public final String detail;

        public Complete(T brief, String detail) {
            super();
            this.brief = brief;
            this.detail = detail;
        }

        @Override
        public <ResultType> ResultType match(final MatchBlock<T, ResultType> matchBlock) {
            return matchBlock._case(this);
        }

        @Override
        public void _switch(final SwitchBlock<T> switchBlock) {
            switchBlock._case(this);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (brief == null ? 0 : brief.hashCode());
            result = prime * result + (detail == null ? 0 : detail.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final Complete other = (Complete) obj;
            if (brief == null) {
                if (other.brief != null) return false;
            } else if (!brief.equals(other.brief)) return false;
            if (detail == null) {
                if (other.detail != null) return false;
            } else if (!detail.equals(other.detail)) return false;
            return true;
        }

        @Override
        public String toString() {
            return "Complete(brief = " + brief + ", detail = " + detail + ")";
        }
    }

    /**
     * This indicates that the operation has completed unsuccessfully.
     */
    public final static class Failed<T> extends Progress<T> {

        /**
         * Same four fields as InProgress, so a failure can report how far the counts had got.
         */
        public final int     numerator;
        public final int     denominator;
        /** The accompanying information may be useful. */
        public final T       brief;
        /**
         * A short, plain-English string echoing the error.
         * 
         * @see #brief
         */
        public final String  detail;

        public Failed(int numerator, int denominator, T brief, String detail) {
            super();
            this.numerator = numerator;
            this.denominator = denominator;
            this.brief = brief;
            this.detail = detail;
        }

        @Override
        public <ResultType> ResultType match(final MatchBlock<T, ResultType> matchBlock) {
            // Selects the Failed overload of _case.
            return matchBlock._case(this);
        }

        @Override
        public void _switch(final SwitchBlock<T> switchBlock) {
            switchBlock._case(this);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Same formula as InProgress, so an InProgress and a Failed with equal fields share a
            // hash code yet stay unequal through the class check in equals.
            result = prime * result + numerator;
            result = prime * result + denominator;
            result = prime * result + (brief == null ? 0 : brief.hashCode());
            result = prime * result + (detail == null ? 0 : detail.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final Failed other = (Failed) obj;
            if (numerator != other.numerator) return false;
            if (denominator != other.denominator) return false;
            if (brief == null) {
                if (other.brief != null) return false;
            } else if (!brief.equals(other.brief)) return false;
            if (detail == null) {
                if (other.detail != null) return false;
            } else if (!detail.equals(other.detail)) return false;
            return true;
        }

        @Override
        public String toString() {
            return "Failed(numerator = " + numerator + ", denominator = " + denominator + ", brief = " + brief + ", detail = " + detail + ")";
        }
    }

    /** Match over a Progress without having to deconstruct it or use instanceof. */
    public interface MatchBlock<T, ResultType> {
        /**
         * Implementations must supply all three overloads, so a match cannot silently leave a
         * state unhandled.
         */
        public ResultType _case(InProgress<T> x);

        public ResultType _case(Complete<T> x);

        public ResultType _case(Failed<T> x);
    }

    /**
     * Specialisation of the MatchBlock that allows a single default behaviour for all possibly matched messages.
     * 
     * @param <T>
     * @param <ResultType>
     */
    public static abstract class MatchBlockWithDefault<T, ResultType> implements MatchBlock<T, ResultType> {

        /**
         * Each case forwards to _default, so a subclass overrides only the states it treats
         * specially and the rest fall through.
         */
        @Override
        public ResultType _case(InProgress<T> x) {
            return _default(x);
        }

        @Override
        public ResultType _case(Complete<T> x) {
            return _default(x);
        }

        @Override
        public ResultType _case(Failed<T> x) {
            return _default(x);
        }

        /**
         * Receives the state as the base type; the subclass can still call match or _switch on it
         * to tell the variants apart.
         */
        protected abstract ResultType _default(Progress<T> progress);

    }

    /** Switch over a Progress without having to create a MatchBlock. */
    public interface SwitchBlock<T> {
        /**
         * Void counterpart of MatchBlock; all three overloads are required here too.
         */
        public void _case(InProgress<T> x);

        public void _case(Complete<T> x);

        public void _case(Failed<T> x);
    }

    /**
     * Specialisation of the SwitchBlock that allows a single default behaviour for all possible switched messages.
     * 
     * @param <T>
     */
    public static abstract class SwitchBlockWithDefault<T> implements SwitchBlock<T> {

        /**
         * Forwards every state to _default unless overridden.
         */
        @Override
        public void _case(InProgress<T> x) {
            _default(x);
        }

        @Override
        public void _case(Complete<T> x) {
            _default(x);
        }

        @Override
        public void _case(Failed<T> x) {
            _default(x);
        }

        /**
         * Called for every state whose _case is not overridden.
         */
        protected abstract void _default(Progress<T> progress);

    }
}
