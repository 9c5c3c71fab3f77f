/*
 * Factory that picks the split button class for a button type: RECORD gets a record button, the
 * frame and speed types get a speed button, and any other type returns null.
 */
package uk.org.minerio.swing;

import com.jidesoft.swing.JideSplitButton;

public class JVideoSplitButton extends JideSplitButton {

	public static JideSplitButton createSplitButton(JVideoButtonEnum vbEnum) {
		JideSplitButton retButton = null;
		switch(vbEnum)
		{
			case RECORD:
                            retButton = new JVideoRecordSplitButton(vbEnum);
                            break;
                        case FRAME_ADVANCE:
			case FRAME_REWIND:
			case FAST_FORWARD:
			case REWIND:
                            retButton = new JVideoSpeedSplitButton(vbEnum);
                            break;
		}

		return retButton;
	}
}
