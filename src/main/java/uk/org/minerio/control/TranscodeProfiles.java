package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import uk.org.minerio.util.Strings;

/**
 * A collection of {@link String}s representing MineRio transcoding profile names and their parameters.
 */
public
class TranscodeProfiles implements Map<String,String>
{
	/**
	 * A Comparator for {@link String}s that ignores differences in case.
	 */
	private static
	class CaseInsensitiveComparator implements Comparator<String>
	{
		/**
		 * Names that differ only in case compare as equal, so "High" and "high" are the same key.
		 * A put replaces the value and keeps the first spelling of the key.
		 */
		public
		int compare(String s1, String s2)
		{
			int result = 0;
			if(!Strings.equalsIgnoreCase(s1,s2))
			{
				result = s1.compareToIgnoreCase(s2);
			}
			return result;
		}
	}
//==================================================================================================
//	static stuff
//==================================================================================================
	private
	static final
	ResourceBundle	resources =
						ResourceBundle.getBundle(TranscodeProfiles.class.getName());

	/**
	 * The key for a MineRio transcoding setting to use the default transcoding profile.
	 */
	public static final String DEFAULT      = resources.getString("TranscodeProfiles.DEFAULT"     );
	/**
	 * The key for a MineRio transcoding setting to use the default profiles.
	 */
	public static final String DEFAULTS     = resources.getString("TranscodeProfiles.DEFAULTS"    );
	/**
	 * The key for a MineRio transcoding setting to use no transcoding (get resolution, q factor etc from the camera configuration)
	 */
	public static final String NO_TRANSCODING = resources.getString("TranscodeProfiles.NO_TRANSCODING");

	/**
	 * Tests if the specified {@link String} is a valid transcoding profile name.&nbsp;
	 * A profile name must:
	 * <ol>
	 * <li>Only contain alpha-numeric characters, underscores and spaces, and not start with a space;</li>
	 * <li>Not start with an underscore ["_"];</li>
	 * <li>Be 30 or less characters in length.</li>
	 * </ol>
	 *
	 * @param name
	 * the {@code String} to test
	 *
	 * @return
	 * {@code true} if the specified {@link String} is a valid transcoding profile name
	 */
	public static
	boolean isValidName(String name)
	{
		boolean	validName = false;
		
		if(name == null){
			validName = false;
		} else{
			// \w covers letters, digits and underscore, and the first character cannot be a space.
			// "High 1" passes. " High", "_x", "" and any name over 30 characters fail.
			Pattern pattern = Pattern.compile("[\\w]+[\\w ]*");
			validName =	pattern.matcher(name).matches()		&&
			            !name.startsWith("_")				&&
			            name.length() <= 30;
		}
		
		return validName;
	}

	/**
	 * Tests if the specified {@link String} is a valid profile parameter String.
	 *
	 * @param parameters
	 * the {@code String} to test
	 *
	 * @return
	 * {@code true} if the specified {@link String} is a valid profile parameter String
	 */
	public static
	boolean isValidParameterString(String parameters)
	{
		boolean	validParameterString = false;
		
		if(parameters != null){
			// This expects name=value pairs joined by &, with letters-only names and alphanumeric
			// values. "w=320&h=240" passes. "", "w=3.5" and "w=320&" fail.
			Pattern pattern = Pattern.compile("([a-zA-Z]+=[a-zA-Z0-9]+)(&[a-zA-Z]+=[a-zA-Z0-9]+)*");
			validParameterString = pattern.matcher(parameters).matches();
		}
		
		return validParameterString;
	}

//==================================================================================================
//	instance stuff
//==================================================================================================

	private final
	List<TranscodeProfileListener>	listeners = new ArrayList<TranscodeProfileListener>();

	/**
	 * Keys are held in case-insensitive sorted order. That order is also the order storeToXML
	 * writes.
	 */
	private final
	Map<String,String>	profiles =
							new TreeMap<String,String>
							  (new CaseInsensitiveComparator());

	/**
	 * Creates a new {@code TranscodeProfiles} with no profiles consisting of case-insensitive names and
	 * parameters.
	 */
	public
	TranscodeProfiles()
	{}

	/**
	 * Adds a listener to the {@code TranscodeProfiles}.&nbsp;
	 * The listener will receive notification of any changes to the profiles.
	 * <p>
	 * Where a listener has been registered as a listener to more than one {@code TranscodeProfiles}
	 * it will receive notification of changes to <i>all</i> those profiles.
	 * </p>
	 *
	 * @param listener
	 * the listener to add
	 *
	 * @see #removeTranscodeProfileListener
	 */
	public
	synchronized
	void addTranscodeProfileListener(TranscodeProfileListener listener)
	{
		if(listener == null)
		{
			throw new NullPointerException("listener == null");
		}
		// The list allows duplicates, so a listener added twice receives every event twice. Each
		// remove takes away one registration.
		listeners.add(listener);
	}

	@Override
	public
	synchronized
	void clear()
	{
		profiles.clear();

		fireProfilesCleared();
	}

	@Override
	public
	boolean containsKey(Object name)
	{
		boolean result;
		
		result = profiles.containsKey(name);
		
		return result;
	}

	@Override
	public
	boolean containsValue(Object parameters)
	{
		boolean result;
		
		result = profiles.containsValue(parameters);
		
		return result;
	}

	@Override
	public
	Set<Entry<String, String>> entrySet()
	{
		// The returned set is backed by the map. Changes made through it skip name and parameter
		// validation and fire no events. keySet and values behave the same way.
		Set<Entry<String, String>> results = profiles.entrySet();
		
		return results;
	}

	@Override
	public
	String get(Object name)
	{
		String result;

		// Null and non-String names are rejected before the lookup, so the comparator only ever
		// sees Strings.
		if(name == null)
		{
			throw new NullPointerException("name == null");
		}
		if(!(name instanceof String))
		{
			throw new ClassCastException("name is not a String");
		}

		result = profiles.get(name);
		
		return result;
	}

	public
	synchronized
	TranscodeProfileListener[]	getTranscodeProfileListeners()
	{
		// This returns a snapshot, so the caller can iterate it without holding the lock.
		return listeners.toArray(new TranscodeProfileListener[listeners.size()]);
	}

	@Override
	public
	boolean isEmpty()
	{
		return profiles.isEmpty();
	}

	@Override
	public
	Set<String> keySet()
	{
		Set<String> results = profiles.keySet();
		
		return results;
	}

	/**
	 * Loads profiles from an XML {@link InputStream}.
	 * If an {@link IOException} is thrown then no profiles will be added and the {@link
	 * TranscodeProfiles} will retain whatever profiles it already has.&nbsp;
	 * If a {@link RuntimeException} is thrown for any reason then the state of the {@link
	 * TranscodeProfiles} is undefined.
	 *
	 * @param in
	 * the {@link InputStream} from which to read the XML representation of the profiles
	 *
	 * @throws NullPointerException
	 * if {@code in == null}
	 *
	 * @throws IOException
	 * if {@code in} cannot be read or some other IO problem occurs.
	 *
	 * @see #storeToXML
	 */
	public
	synchronized
	void loadFromXML(InputStream in)
	throws IOException
	{
		// Profiles are collected in a separate map, so a failed load leaves the current profiles
		// untouched. The same comparator makes duplicate detection case-insensitive.
		Map<String,String>	temp = new TreeMap<String,String>(new CaseInsensitiveComparator());
		
		if(in == null)
		{
			throw new NullPointerException("in == null");
		}

		boolean	loadSuccessful = false;
		
		try			
		{
			SAXBuilder	builder = new SAXBuilder();
			// keep external entities and DTDs out of the parse
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document	xml =
											builder
											.build(in);

			Element		root =			xml
			                                .getRootElement();

			if(!root.getName().equals("profiles"))
			{
				throw new IOException("root element is not profiles");
			}

			List<?>	children =
											root
											.getChildren();

			for(Object aChildren : children)
			{
				Element	e	=	(Element)aChildren;
				String	name =			e
				                                .getAttributeValue("name");

				// Validation runs before the duplicate check, so a missing name is reported as
				// invalid rather than as a duplicate.
				validateProfileElement(e);

				if(temp.containsKey(name))
				{
					throw new IOException
						("Multiple occurences of profile name \"" + name + "\" found");
				}

				temp.put(name, e.getAttributeValue("parameters"));
			}
			loadSuccessful = true;
		}
		catch(JDOMException ex)
		{
			throw new IOException("Unable to parse XML from stream: " + ex.getLocalizedMessage());
		}
		finally
		{
			// The existing profiles are replaced only when the whole document was read. Each
			// profile goes through put, which validates it and notifies listeners again.
			if(loadSuccessful)
			{
				this.clear();

				for(String name : temp.keySet())
				{
					this.put(name, temp.get(name));
				}
			}
		}
	}

	@Override
	public
	synchronized
	String put(String name, String parameters)
	{
		String	oldParameters;

		if(name == null)
		{
			throw new NullPointerException("name == null");
		}
		if(parameters == null)
		{
			throw new NullPointerException("parameters == null");
		}
		if(!isValidName(name))
		{
			throw new IllegalArgumentException
				("TranscodeProfile.isValidName(\"" + name + "\" returns false");
		}
		if(!isValidParameterString(parameters))
		{
			throw new IllegalArgumentException
				("TranscodeProfile.isValidParameterString(\"" + parameters + "\" returns false");
		}

		// A replaced value fires profileUpdated even when the new parameters are identical to the
		// old ones.
		oldParameters = profiles.put(name, parameters);

		if(oldParameters == null)
		{
			fireProfileAdded(name,parameters);
		}
		else
		{
			fireProfileUpdated(name,oldParameters,parameters);
		}

		return oldParameters;
	}

	@Override
	public
	void putAll(Map<? extends String, ? extends String> m)
	{
		// Callers must use put for each entry, so every profile is validated and announced.
		throw new UnsupportedOperationException("putAll() method not supported by TranscodeProfiles class");
	}

	@Override
	public
	synchronized
	String remove(Object name)
	{
		String oldParameters;

		if(name == null)
		{
			throw new NullPointerException("name == null");
		}
		if(!(name instanceof String))
		{
			throw new ClassCastException("name is not a String");
		}

		oldParameters = profiles.remove(name);

		// Removing a name that is not present fires nothing and returns null.
		if(oldParameters != null)
		{
			fireProfileRemoved((String)name,oldParameters);
		}

		return oldParameters;
	}

	/**
	 * Removes a listener from the {@code TranscodeProfiles}.&nbsp;
	 * It is only necessary to remove a listener once, even if it has registered as a listener of
	 * more than one profile.
	 *
	 * @param listener
	 * the listener to remove
	 *
	 * @see #addTranscodeProfileListener
	 */
	public
	synchronized
	void removeTranscodeProfileListener(TranscodeProfileListener listener)
	{
		if(listener == null)
		{
			throw new NullPointerException("listener == null");
		}
		listeners.remove(listener);
	}

	@Override
	public
	int size()
	{
		int result;
		
		result = profiles.size();
		
		return result;
	}

	/**
	 * Stores the profiles in XML format to an {@link OutputStream}.
	 * Note that the {@link OutputStream} is not closed on completion.
	 *
	 * @param out
	 * the {@link OutputStream} to which to write the XML representation of the profiles
	 *
	 * @throws NullPointerException
	 * if {@code out == null}
	 * 
	 * @throws IOException
	 * if IO problems occur
	 *
	 * @see #loadFromXML
	 */
	public
	synchronized
	void storeToXML(OutputStream out)
	throws IOException
	{
		if(out == null)
		{
			throw new NullPointerException("out == null");
		}
		Element root = new Element("profiles");
		Document xml = new Document(root);
		Set<Entry<String, String>> profileSet =
					this
					.profiles
					.entrySet();

		for(Entry<String, String> profile : profileSet)
		{
			Element e = new Element("profile");

			e.setAttribute("name",profile.getKey());
			e.setAttribute("parameters",profile.getValue());

			root.addContent(e);
		}

		// The stream is left open for the caller to close.
		new XMLOutputter()
			.output(xml, out);
	}

	@Override
	public
	Collection<String> values()
	{
		Collection<String> results = profiles.values();
		
		return results;
	}

	private
	void fireProfileAdded(String name, String parameters)
	{
		// A listener must not add or remove listeners from inside a callback. The list is being
		// iterated, and the ArrayList iterator would throw ConcurrentModificationException.
		for(TranscodeProfileListener l : listeners)
		{
			l.profileAdded(name, parameters);
		}
	}

	private
	void fireProfileRemoved(String name, String oldParameters)
	{
		for(TranscodeProfileListener l : listeners)
		{
			l.profileRemoved(name, oldParameters);
		}
	}

	private
	void fireProfilesCleared()
	{
		for(TranscodeProfileListener l : listeners)
		{
			l.profilesCleared();
		}
	}

	private
	void fireProfileUpdated(String name, String oldParameters, String newParameters)
	{
		for(TranscodeProfileListener l : listeners)
		{
			l.profileUpdated(name, oldParameters, newParameters);
		}
	}

	private static
	void validateProfileElement(Element e)
	throws IOException
	{
		String	name =			e
		                                .getAttributeValue("name");
		String	parameters =	e
								.getAttributeValue("parameters");

		// The checks run in this order. The name and parameters attributes are read before the
		// element name is checked, and they are null when absent.
		if(!e.getName().equals("profile"))
		{
			throw new IOException
				("unknown child element found: "
				+ new XMLOutputter().outputString(e));
		}
		if(e.getChildren().size() > 0)
		{
			throw new IOException("profile elements cannot contain other elements");
		}
		if(name == null)
		{
			throw new IOException
				("name attribute missing: "
				+ new XMLOutputter().outputString(e));
		}
		if(!TranscodeProfiles.isValidName(name))
		{
			throw new IOException
				("name attribute invalid: "
				+ new XMLOutputter().outputString(e));
		}
		if(parameters == null)
		{
			throw new IOException
				("parameters attribute missing: "
				+ new XMLOutputter().outputString(e));
		}
		if(!TranscodeProfiles.isValidParameterString(parameters))
		{
			throw new IOException
				("parameters attribute invalid: "
				+ new XMLOutputter().outputString(e));
		}
	}
}
