package uk.org.minerio.observer;

/**
 * Reference class for the Observer application, allowing resources (e.g. property
 * files) to be loaded relative to it. This class should not contain any code.
 */
public class ApplicationAnchor
{
}
