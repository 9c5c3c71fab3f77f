package uk.org.minerio.control;

import org.jetbrains.annotations.Nullable;

/**
 * Common interface for controls. Each control has a control set object which exposes its properties.
 */
public interface MineRioControl {

    void setControlSet(final ControlSet cs);

    /**
     * Returns null while no control set is attached.
     */
    public
    @Nullable
    ControlSet getControlSet();
}
