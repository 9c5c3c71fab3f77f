package uk.org.minerio.control;

/**
 * Device view that exposes only its display name.
 */
public interface IMineRioDevice {
   /**
    * Return the name of this item.
    */
   public String getText();
}
