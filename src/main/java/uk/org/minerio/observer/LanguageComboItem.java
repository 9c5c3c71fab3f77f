/*
 * Wraps a Locale for a combo box, so that the box shows the language's display name.
 */
package uk.org.minerio.observer;

import java.util.Locale;

public class LanguageComboItem {
  Locale locale;
  
  public LanguageComboItem(Locale locale) {
    this.locale = locale;
  }
  
  public String  toString() { return locale.getDisplayLanguage(); }
  
  public Locale getLocale() { return locale; }

}
