/*
 * Lets a bean builder edit an integer alignment property through the tags LEFT, CENTRE and RIGHT,
 * which map by array index to 32, 33 and 34.
 */
package uk.org.minerio.awt;

import java.beans.PropertyEditorSupport;

public class TitleAlignmentEditor extends PropertyEditorSupport
{
    private static String [] resourceStrings =
    {
        "LEFT",
        "CENTRE",
        "RIGHT"
    };

    private static int [] intValues =
    {
        32,
        33,
        34
    };

    private static String [] sourceCodeStrings =
    {
        "32",
        "33",
        "34"
    };

    public String [] getTags()
    {
        return resourceStrings;
    }

    public String getAsText()
    {
        Object value = getValue();

        for (int i = 0; i < intValues.length; i++)
        {
            // Only an Integer equal to one of the three codes matches; any other value makes this
            // return null.
            if (value.equals(new Integer(intValues[i])))
                return resourceStrings[i];
        }

        return null;
    }

    public void setAsText(String s)
    {
        for (int i = 0; i < resourceStrings.length; i++)
        {
            // The comparison is case-sensitive, and text matching no tag leaves the current value
            // unchanged.
            if (resourceStrings[i].equals(s))
            {
                setValue(new Integer(intValues[i]));
                return;
            }
        }
    }
}
