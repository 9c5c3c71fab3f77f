/*
 * Generic no-argument supplier whose apply returns a value of type T.
 */
package uk.org.minerio.util;

public interface Factory<T> { 
  public T apply();
}
