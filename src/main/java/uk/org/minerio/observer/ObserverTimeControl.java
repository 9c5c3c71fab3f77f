/*
 * Bridges a date chooser and a shared control set. When the user picks a time in the chooser, the
 * chosen instant is passed on through TimeControlSupport. When a new time arrives, it is shown in
 * the chooser, shifted by a server offset only if the GMT offset is in use. The offset is kept in
 * milliseconds and is refreshed from the current host's "ServerTimeOffset" property when the host
 * property changes or when an incoming offset is out of range. Host changes are heard only after
 * setControlSet has registered this object on the control set.
 */
package uk.org.minerio.observer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.TimeControl;
import uk.org.minerio.control.TimeControlSupport;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.swing.JDateChooserDropDown;

final class ObserverTimeControl implements TimeControl, ChangeListener, PropertyChangeListener {
   private final JDateChooserDropDown dateChooserDropDown;
   private final TimeControlSupport controlSupport;
   private int offsetInMilliseconds;
   private final MineRioObserVer mineRioObserVer;

   /**
    * The GMT offset is switched off here, so onNewTimeReceived shows the received instant
    * unchanged unless the support object later reports the offset as in use.
    */
   ObserverTimeControl(MineRioObserVer mineRioObserVer, JDateChooserDropDown dateChooserDropDown) {
      this.mineRioObserVer = mineRioObserVer;
      controlSupport = new TimeControlSupport(this);
      this.dateChooserDropDown = dateChooserDropDown;
      dateChooserDropDown.addChangeListener(this);
      controlSupport.setUseGMTOffset(false);
   }

   /* TimeControl interface methods */
   public void setControlSet(ControlSet newCS) {
      controlSupport.setControlSet(newCS);
      newCS.addPropertyChangeListener(this);
   }

   public ControlSet getControlSet() {
      return controlSupport.getControlSet();
   }

   /**
    * Falls back to zero when no host is set or the host has no ServerTimeOffset. The property
    * holds seconds, so for example 3600 becomes 3600000 ms.
    */
   private void redoOffsetInMilliseconds() {
      int secs = 0;
      if (mineRioObserVer.getJViewer().getHost().isSome()) {
         HostData hostData = HostData.getHostData(Hosts.fromString(mineRioObserVer.getJViewer().getHost().map(Hosts.toString).orSome((String) null)));
         if (hostData != null && hostData.getHostProperty("ServerTimeOffset") != null) {
            secs = (Integer) hostData.getHostProperty("ServerTimeOffset");
         }
      }
      offsetInMilliseconds = secs * 1000;
   }

   public void onNewTimeReceived(Calendar datetime, int offsetInSeconds) {
      long timeInMillis = datetime.getTimeInMillis();
      offsetInMilliseconds = offsetInSeconds * 1000;
      // 50400000 ms is 14 hours. Outside that band, the incoming offset is replaced by the host's
      // configured one.
      if (offsetInMilliseconds < -50400000 || offsetInMilliseconds > 50400000) {
         redoOffsetInMilliseconds();
         Logger.getLogger(getClass()).warn("ObserverTimeControl: onNewTimeReceived() - offsetInMilliseconds outside valid range (-50400000,50400000), value = " + offsetInMilliseconds + ". Reset.");
      }

      if (isUseGMTOffset()) {
         timeInMillis -= offsetInMilliseconds;
      }
      datetime.setTimeInMillis(timeInMillis);

      dateChooserDropDown.updateDisplayedTime(datetime.getTimeInMillis(), dateChooserDropDown.getTimeZone());
   }

   public void onViewerPause() {
   }

   public void onViewerUnPause() {
   }
   /* End TimeControl interface methods */

   private void gotoTime(long time) {
      controlSupport.gotoTime(time);
   }

   private boolean isUseGMTOffset() {
      return controlSupport.isUseGMTOffset();
   }

   /* ChangeListener methods */
   public void stateChanged(ChangeEvent e) {
      gotoTime(dateChooserDropDown.getSelectedTime());
   }
   /* End ChangeListener methods  */

   /* PropertyChangeListener methods */
   public void propertyChange(PropertyChangeEvent evt) {
      // Only a change to a present host triggers a recompute, so clearing the host keeps the
      // previous offset.
      if (ViewerProperties.host.matches(evt) && ViewerProperties.host.newValue(evt).isSome()) {
         redoOffsetInMilliseconds();
      }
   }

}
