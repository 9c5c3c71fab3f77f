/*
 * Lets a bean builder edit an integer title position through the tags TOP and BOTTOM, which map by
 * array index to 16 and 17.
 */
package uk.org.minerio.awt;

import java.beans.PropertyEditorSupport;

public class TitlePositionEditor extends PropertyEditorSupport
{
    private static String [] resourceStrings =
    {
        "TOP",
        "BOTTOM"
    };

    private static int [] intValues =
    {
        16,
        17
    };

    private static String [] sourceCodeStrings =
    {
        "16",
        "17"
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
            // An Integer 16 gives "TOP"; a value equal to neither code returns null.
            if (value.equals(new Integer(intValues[i])))
                return resourceStrings[i];
        }

        return null;
    }

    public void setAsText(String s)
    {
        for (int i = 0; i < resourceStrings.length; i++)
        {
            // Tags must match exactly; unknown text is ignored and the value stays as it was.
            if (resourceStrings[i].equals(s))
            {
                setValue(new Integer(intValues[i]));
                return;
            }
        }
    }
}
