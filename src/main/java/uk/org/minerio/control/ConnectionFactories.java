/*
 * Builds ConnectionFactory instances and converts them to and from strings. fromURL wraps an
 * already parsed URL. fromJpegURL keeps the raw string and parses it again in every accessor, so a
 * MalformedURLException surfaces as a RuntimeException at whichever call first hits it. The
 * fromString function goes through fromURL, so a malformed string also throws a RuntimeException
 * there.
 */
package uk.org.minerio.control;

import fj.F;
import fj.data.Option;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.event.CommentEvent;

/**
 * 
 * <p>
 * ConnectionFactories provides utility code for ConnectionFactory's.
 * </p>
 * 
 *
 */
public class ConnectionFactories
{
	/**
	 * For factories built by fromURL this is the URL text, which fromString can parse back into a
	 * factory.
	 */
	public static final F<ConnectionFactory, String> toString = new F<ConnectionFactory, String>()
	{
		@Override
		public String f(ConnectionFactory connectionFactory)
		{
			return connectionFactory.toString();
		}
	};

	public static final F<String, ConnectionFactory> fromString = new F<String, ConnectionFactory>()
	{
		@Override
		public ConnectionFactory f(String s)
		{
			try
			{
				return fromURL(new URL(s));
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Create a connection factory from a given URL. The resulting 
	 * instance is based internally on an HttpURLConnection.
	 * 
	 * @param url The URL to use.
	 * @return A new connection factory.
	 */
	public static ConnectionFactory fromURL(URL url)
	{
		return new MyConnectionFactory(url);
	}

	/**
	 * The string is not checked here; a malformed URL only fails when an accessor parses it.
	 */
	public static ConnectionFactory fromJpegURL(final String url)
	{
		return new ConnectionFactory()
		{
			@Override
			public Connection openConnection()
			{
				return Connections.fromJpegURL(this, url);
			}

			@Override
			public String toExternalForm()
			{
				try
				{
					return new URL(url).toExternalForm();
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public String getHost()
			{
				try
				{
					return new URL(url).getHost();
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public int getPort()
			{
				try
				{
					// Yields -1 when the URL names no port.
					return new URL(url).getPort();
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}
			}

			@NotNull
			@Override
			public Option<String> getQueryOption()
			{
				try
				{
					return Option.fromNull(new URL(url).getQuery());
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public String getPath()
			{
				try
				{
					return new URL(url).getPath();
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public Host getHostAsHost()
			{
				// Port 80 and an absent port (-1) are dropped from the host string, so a URL on
				// port 8080 gives "<host>:8080" and one on port 80 gives just "<host>".
				return Hosts.fromString(getHost() + (!(getPort() == 80 || getPort() == -1) ? ":" + getPort() : ""));
			}

			@Override
			public int getChannel(Option<CommentEvent> comment)
			{
				// The comment is not consulted; this factory always reports channel 1.
				return 1;
			}
		};
	}

	/**
	 * A basic implementation of the interface that indirects to some existing
	 * URL-object. It also provides an implementation of toString() that
	 * returns the URL.
	 */
	private static final class MyConnectionFactory implements ConnectionFactory
	{ 
		private final URL url;

		private MyConnectionFactory(URL url)
		{
			this.url = url;
		}

		@Override
		public Connection openConnection() throws IOException
		{
			// The cast means only URLs whose connection is an HttpURLConnection, such as http and
			// https ones, can be opened.
			return Connections.fromURLConnection((HttpURLConnection) url.openConnection());
		}

		@Override
		public String toExternalForm()
		{
			return this.url.toExternalForm();
		}

		/**
		 * @see uk.org.minerio.control.ConnectionFactory#getHost()
		 */
		@Override
		public String getHost()
		{
			return this.url.getHost();
		}

		/**
		 * @see uk.org.minerio.control.ConnectionFactory#getPort()
		 */
		@Override
		public int getPort()
		{
			return this.url.getPort();
		}

		/**
		 * @see uk.org.minerio.control.ConnectionFactory#getQueryOption()
		 */
		@NotNull
		@Override
		public Option<String> getQueryOption()
		{
			return Option.fromNull(this.url.getQuery());
		}

		@Override
		public String toString()
		{
			return this.url.toString();
		}

		@Override
		public boolean equals(Object other)
		{
			// Equality and hashCode both rest on the URL text, so two factories built from the
			// same URL string act as the same key.
			return (other instanceof MyConnectionFactory) && other.toString().equals(this.toString());
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		/**
		 * @see uk.org.minerio.control.ConnectionFactory#getPath()
		 */
		@Override
		public String getPath()
		{
			return this.url.getPath();
		}

		/**
		 * @see uk.org.minerio.control.ConnectionFactory#getHostAsHost()
		 */

		@Override
		public Host getHostAsHost()
		{
			// Same host-string rule as in fromJpegURL: port 80 or no port adds no ":port" suffix.
			return Hosts.fromString(getHost() + (!(getPort() == 80 || getPort() == -1) ? ":" + getPort() : ""));
		}

		private boolean isDbProxyEnabled()
		{
			try
			{
				// Only the first dbproxy value is examined, and only the exact text "1" counts as
				// enabled; a URL without the parameter gives false.
				for (final String dbProxyParameter : URLUtility.getParam(this.url.toExternalForm(), "dbproxy"))
					return dbProxyParameter.equals("1");
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}

			return false;
		}

		@Override
		public int getChannel(Option<CommentEvent> comment)
		{
			try
			{
				// Without a comment the channel is 1. With one, its alias is parsed when dbproxy=1
				// is in the URL and its number otherwise, so dbproxy=1 with an alias of "7" gives
				// 7.
				return (comment.isSome() ? Integer.parseInt(isDbProxyEnabled() ? comment.some().getAlias() : comment.some().getNumber()) : 1);
			}
			catch (NumberFormatException ex)
			{
				// A non-numeric alias or number is logged and falls back to channel 1.
				Logger.getLogger(getClass()).error("", ex);
				return 1;
			}
		}
	}
}
