package uk.org.minerio.control;

import fj.data.Option;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.event.CommentEvent;

/**
 * <p>
 * Represents a connection to a given resource or 'location'. It ensures that, regardless of whether the location is a file, url or something else, we can still get an
 * InputStream.
 * </p>
 * 
 * 
 */
public interface ConnectionFactory
{
	/**
	 * <p>
	 * Opens a connection and gets an input stream. Upon successfully loading/reaching the resource, there is no guarantee as to the type of resource..
	 * </p>
	 * 
	 * @throws java.io.IOException
	 */
	Connection openConnection() throws IOException; 

	/**
	 * Gets the URL referred to by this ConnectionFactory instance. It is
	 * important to note that: there may be no such URL and if there was one it
	 * could be invalidated after the call.
	 */
	String toExternalForm();
	
	/**
	 * <p>
	 * returns the host name for the connection factory.
	 * </p>
	 * 
	 * @return Host name for this connection
	 */
	String getHost();
	
	/**
	 * <p>
	 * returns the port number for the connection factory.
	 * </p>
	 * 
	 * @return Port number for this connection
	 */
	int getPort();
		
	/**
	 * Get the query part of the URL factory for this connection, if there is any.
	 * @return The query part, if there is any.
	 */
	@NotNull Option<String> getQueryOption();
	
	/**
	 * <p>
	 * returns the path component of the URL for the connection factory.
	 * </p>
	 * 
	 * @return String containing the path
	 */
	String getPath();
	
	/**
	 * <p>
	 * This returns a Host instance that is based on the parameters of the URL connection factory. This uses the host and port 
	 * number to create a Host object.
	 * </p>
	 * 
	 * @return A new Host instance based on the host and port of this URL
	 */
	Host getHostAsHost();
	
	/**
	 *
	 * @param comment
	 * @return	the camera that received the comment
	 */
	public int getChannel(Option<CommentEvent> comment);
}
