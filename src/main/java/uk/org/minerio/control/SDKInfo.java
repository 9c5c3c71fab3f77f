package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The toolkit version, read from the packaged Maven properties, and the
 * Apache attribution text to show in interfaces.
 */
public class SDKInfo
{
    public static final String VERSION;
    static
    {
        // The resource exists only in the Maven-built jar. When it is missing, VERSION stays
        // "0.0.0-dev".
        final InputStream is = SDKInfo.class
            .getResourceAsStream( "/META-INF/maven/uk-org-minerio/client-toolkit/pom.properties" );

        String version = "0.0.0-dev"; // assume this
        if ( is != null )
        {
            final Properties properties = new Properties();
            try
            {
                properties.load( is );
                // Properties.getProperty returns null if the file has no "version" key, so VERSION
                // can be null.
                version = properties.getProperty( "version" );
            }
            catch ( final IOException e )
            {
                // On a read failure the fallback version is kept and only logged.
                Logger.getLogger( SDKInfo.class ).error( "", e );
            }
        }

        VERSION = version;
    }

    public static final String PLAIN_APACHE_ATTRIBUTION = "This product includes software developed by the Apache Software Foundation (http://www.apache.org/)";


    // Not instantiable
    private SDKInfo()
    {
    }
}
