package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import uk.org.minerio.i18n.Common;

/**
 * Picks a date, and optionally a time, shown in UTC. With a time offset in use the shown date is
 * the local (offset) date, and getDate gives the same moment without the offset. OK or Cancel
 * hides the picker; getSelectedButton then tells which (1 = OK).
 */
public class JDateTimePicker extends JPanel
{
    /**
     * Day first, then month and year, read and written in UTC by the editor set up in
     * setIncludeTime.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private final SpinnerDateModel model = new SpinnerDateModel();
    private final JSpinner spinner = new JSpinner(model);
    private final JCheckBox useOffset = new JCheckBox("GMT offset");
    private boolean hideOnSelect = true;
    private int timeOffset = 0;
    private int selectedButton = 0;

    public JDateTimePicker()
    {
        // Opens at midnight UTC today, so with the time shown it reads 00:00:00.
        this(todayUTC());
    }

    public JDateTimePicker(Date utcDate)
    {
        super(new BorderLayout());
        model.setValue(utcDate);
        setIncludeTime(true);
        useOffset.setVisible(false);
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton ok = new JButton(Common.OK);
        final JButton cancel = new JButton(Common.CANCEL);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                select(1);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                select(0);
            }
        });
        buttons.add(useOffset);
        buttons.add(ok);
        buttons.add(cancel);
        add(spinner, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Midnight at the start of the current UTC day, whatever the machine's own time zone is.
     */
    private static Date todayUTC()
    {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private void select(int button)
    {
        selectedButton = button;
        // The owner reads the choice when the picker hides. Without hide-on-select the picker
        // still hides on OK and Cancel, which close it.
        setVisible(false);
    }

    public void setIncludeTime(boolean includeTime)
    {
        // A new editor on each call switches between date and date-time display; the model, and so
        // the chosen date, is kept.
        final JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, includeTime ? DATE_TIME_FORMAT : DATE_FORMAT);
        // Formats in UTC to match todayUTC; without this the shown time would move by the
        // machine's zone offset.
        editor.getFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
        spinner.setEditor(editor);
    }

    public void setHideOnSelect(boolean hide)
    {
        hideOnSelect = hide;
    }

    public boolean isHideOnSelect()
    {
        return hideOnSelect;
    }

    /** @param seconds the offset of the shown time from UTC */
    public void setTimeOffset(int seconds)
    {
        timeOffset = seconds;
        // The offset check box shows only when there is an offset to apply; zero hides it.
        useOffset.setVisible(seconds != 0);
    }

    public void setUseTimeOffset(boolean use)
    {
        useOffset.setSelected(use);
    }

    public boolean useTimeOffset()
    {
        return useOffset.isSelected();
    }

    public int getSelectedButton()
    {
        return selectedButton;
    }

    /** The date as shown (with the offset applied when in use). */
    public Date getUTCDate()
    {
        return model.getDate();
    }

    /** The chosen moment: the shown date less the offset when the offset is in use. */
    public Date getDate()
    {
        final Date shown = model.getDate();
        // A null date, an unticked box or a zero offset all give the shown date unchanged.
        if (shown == null || !useTimeOffset() || timeOffset == 0)
            return shown;
        // Example: offset 3600 (one hour ahead) and shown 10:00 gives 09:00 UTC. The 1000L makes
        // the product a long.
        return new Date(shown.getTime() - timeOffset * 1000L);
    }
}
