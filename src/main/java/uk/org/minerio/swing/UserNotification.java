/*
 * Declares an abstract way to tell, notify and ask the user, with each method tagged with what
 * replaces it.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;

/**
 * Tells, notifies and prompts the user.
 */
@Deprecated
@DeleteAfter("2013-05-09")
public abstract class UserNotification
{
    @ReplacedBy("JStatusBar.setMainMessageAndClear")
    @DeleteAfter("2013-05-09")
    @Deprecated
    public abstract void tell(String message);

    @ReplacedBy("JOptionPane.showMessageDialog")
    @DeleteAfter("2013-05-09")
    @Deprecated
    public abstract void notify(String message);

    /**
     * The Option result lets an implementation report that no option was picked.
     */
    @ReplacedBy("In Observer, UnifiedExport.chooseOneOf.  Otherwise, nothing, use JOptionPane directly.")
    @DeleteAfter("2013-05-09")
    @Deprecated
    public abstract Option<String> chooseOneOf(String question, String... options);
}
