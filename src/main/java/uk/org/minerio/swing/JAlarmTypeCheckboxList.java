/*
 * Shows a checkbox list of the alarm types All, GPS, System, VMD and Zone, and mirrors it to and
 * from the event query's masks. rebuildFilter ticks a type when its mask is non-empty, and
 * setFilter sets or clears each mask from the ticks. Both read the query parameters from the
 * EventDBControlSupport, so setEventDBControlSupport must be called before either.
 */
package uk.org.minerio.swing;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JList;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControlSupport;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.i18n.Common;

/**
 * Checkbox list panel, created using JCheckboxListPanel, for selecting the
 * alarm types used to filter event database queries.
 */
public class JAlarmTypeCheckboxList extends JCheckboxListPanel<String> {

    /**
     * Held separately from any other control set in the class hierarchy; only the accessors below
     * read or write it.
     */
    private ControlSet _controlSet = null;
    private EventDBControlSupport _eventSupport = null;

    // defined values
    private Vector<String> alarmTypes = null;

    /**
     * Builds the list of alarm types and sets it up as an exclusive-mode list.
     */
    public JAlarmTypeCheckboxList() {
        super(EDT.create(new JList<String>()));
        // The five entries are added in this order, which is the order the list shows.
        alarmTypes = new Vector<String>(5);
        alarmTypes.add(JEventDBTable.ALL);
        alarmTypes.add(JEventDBTable.GPS);
        alarmTypes.add(JEventDBTable.SYSTEM);
        alarmTypes.add(JEventDBTable.VMD);
        alarmTypes.add(JEventDBTable.ZONE);
        setGroupBoxTitle(Common.ALARM_TYPE_FILTER);
        createAlarmTypeFilter();
    }

    private void createAlarmTypeFilter() {
        // Exclusive mode is switched on before the model is installed.
        this.setExclusiveMode(true);
        this.setModel(alarmTypes);
    }

    /**
     * VMD maps to the vmd mask, GPS to gps, System to sys and Zone to the alm mask.
     */
    public void rebuildFilter() {
        EventQueryParams eqp = _eventSupport.getEventQueryParams();
        Iterator i = alarmTypes.iterator();
        while (i.hasNext()) {
            Object alarmType = i.next();
            // The All entry has an empty branch, so its tick is left as it is.
            if (alarmType.toString().equals(JEventDBTable.ALL)) {

            }
            if (alarmType.toString().equals(JEventDBTable.VMD)) {
                if (eqp.getVmdmask().isEmpty()) {
                    this.setSelected(alarmType, false);
                } else {
                    this.setSelected(alarmType, true);
                }
            }
            if (alarmType.toString().equals(JEventDBTable.GPS)) {
                if (eqp.getGpsmask().isEmpty()) {
                    this.setSelected(alarmType, false);
                } else {
                    this.setSelected(alarmType, true);
                }
            }
            if (alarmType.toString().equals(JEventDBTable.SYSTEM)) {
                if (eqp.getSysmask().isEmpty()) {
                    this.setSelected(alarmType, false);
                } else {
                    this.setSelected(alarmType, true);
                }
            }
            if (alarmType.toString().equals(JEventDBTable.ZONE)) {
                if (eqp.getAlmmask().isEmpty()) {
                    this.setSelected(alarmType, false);
                } else {
                    this.setSelected(alarmType, true);
                }
            }
        }
    }

    /**
     * Writes into the masks of the EventQueryParams it gets back: a tick fills the mask, no tick
     * clears it. With VMD and Zone ticked, for example, the vmd and alm masks are filled and gps
     * and sys are cleared. The All entry changes no mask.
     */
    public void setFilter() {
        EventQueryParams eqp = _eventSupport.getEventQueryParams();
        Iterator i = alarmTypes.iterator();
        while (i.hasNext()) {
            Object alarmType = i.next();
            boolean selected = this.isSelected(alarmType);
            if (alarmType.toString().equals(JEventDBTable.VMD)) {
                if (selected) {
                    eqp.getVmdmask().setAll();
                } else {
                    eqp.getVmdmask().clear();
                }
            }
            if (alarmType.toString().equals(JEventDBTable.GPS)) {
                if (selected) {
                    eqp.getGpsmask().setAll();
                } else {
                    eqp.getGpsmask().clear();
                }
            }
            if (alarmType.toString().equals(JEventDBTable.SYSTEM)) {
                if (selected) {
                    eqp.getSysmask().setAll();
                } else {
                    eqp.getSysmask().clear();
                }
            }
            if (alarmType.toString().equals(JEventDBTable.ZONE)) {
                if (selected) {
                    eqp.getAlmmask().setAll();
                } else {
                    eqp.getAlmmask().clear();
                }
            }
        }
    }

    /**
     * set the ControlSet to which this filter is connected
     */
    public void setControlSet(ControlSet cs) {
        _controlSet = cs;
    }

    /**
     * get the ControlSet to which this filter is connected
     */
    public ControlSet getControlSet() {
        return _controlSet;
    }

    /**
     * pass any eventDatabase reference to the filter module.
     *
     * @param s the eventDatabase reference.
     */
    public void setEventDBControlSupport(EventDBControlSupport s) {
        // The support stored here is the one rebuildFilter and setFilter query.
        _eventSupport = s;
    }
}
