package uk.org.minerio.observer;

// A time zone offset given in minutes, shown as [-]HH:MM; getValue returns the offset in seconds.
final class LocalTZ {

  private int min;
  private String s;

  /**
   * Example: -90 gives "-01:30" and getValue -5400; 600 gives "10:00" and 36000.
   */
  LocalTZ( int tzmins) { 
    min = tzmins;
    s = "";
    final int abs = (min < 0) ? -min : min;
    final int h = abs/60;
    final int m = abs%60;
    if (min < 0) s = "-";
    if (h <= -10 || h >= 10)  s += h; else  s += "0" + h;
    s += ':'; 
    if (m < 10)  s += "0" + m; else  s += m;
    // Done after the text is built, so the stored value becomes seconds.
    min *= 60;
  }
    
  public int getValue() { return min; }
  public String toString() { return s; }
    
}
