/*
 * Holds two URL schemes; prependTo puts one, lower-cased, plus "://" before a string.
 */
package uk.org.minerio.swing;

import java.util.Locale;

public enum Protocol {
  HTTP, HTTPS;

  public String prependTo(final String url) {
    return toString().toLowerCase(Locale.ENGLISH) + "://" + url;
  }
}
