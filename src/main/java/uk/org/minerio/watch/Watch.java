/*
 * Fans out each reported old/new value pair to registered callbacks, invoking them in the order
 * they were added.
 */
package uk.org.minerio.watch;

import java.util.ArrayList;
import java.util.List;

public final class Watch<T>
{

    private final List<ChangeAction<T>> actions = new ArrayList<>();

    public void addAction(final ChangeAction<T> action)
    {
        // Duplicates are kept, so an action added twice runs twice.
        actions.add(action);
    }

    public void changed(final T oldValue, final T newValue)
    {
        for (final ChangeAction<T> action : actions)
        {
            action.changed(oldValue, newValue);
        }
    }

    public void removeAction(final ChangeAction<T> action)
    {
        actions.remove(action);
    }
}
