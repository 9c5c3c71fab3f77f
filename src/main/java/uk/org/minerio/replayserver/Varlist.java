/*
 * Holds variable names in order; the constructor and getNames each copy the list, so callers never
 * share the stored one.
 */
package uk.org.minerio.replayserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of variables.
 *
 */
public final class Varlist
{
	private final List<String> names;

	public Varlist(final String... names)
	{
		this.names = new ArrayList<String>(Arrays.asList(names));
	}

	public List<String> getNames()
	{
		return new ArrayList<String>(this.names);
	}

}
