/*
 * Callback that receives both the previous and new value of a watched change.
 */
package uk.org.minerio.watch;

public interface ChangeAction<T>
{
    public void changed(T oldVal, T newVal);
}
