package uk.org.minerio.control;

/**
 * This interface defines a "super-set" of the methods defined by
 * {@link MineRioControl} and those defined by {@link MinimalAccelerometerControl}.
 * 
 */
public interface AccelerometerControl extends MineRioControl, MinimalAccelerometerControl
{
}
