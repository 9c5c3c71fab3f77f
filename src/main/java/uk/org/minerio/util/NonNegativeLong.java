/*
 * Immutable long wrapper whose constructor rejects negatives, so each instance holds zero or more.
 */
package uk.org.minerio.util;

public final class NonNegativeLong {

  private final long value;

  public static final NonNegativeLong zero = new NonNegativeLong(0);

  public NonNegativeLong(final long value) {
    if(value < 0) {
      throw new IllegalArgumentException(String.valueOf(value));
    } else {
      this.value = value;
    }
  }

  public long longValue() {
    return this.value;
  }

  /**
   * Sums below zero throw: 3 plus -5 gives -2, rejected by the constructor.
   */
  public NonNegativeLong plus(final long toAdd) {
    return new NonNegativeLong(this.value + toAdd);
  }

}
