package uk.org.minerio.replayserver;

/**
 * A single variable requested from variable.cgi.
 */
public final class Variable
{
	private final String name;

	public Variable(final String name)
	{
		// The name is fixed at construction.
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

}
