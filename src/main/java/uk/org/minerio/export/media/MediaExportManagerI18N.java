/*
 * Holds no state and can't be instantiated; getString always throws UnsupportedOperationException.
 */
package uk.org.minerio.export.media;

public class MediaExportManagerI18N
{
    private MediaExportManagerI18N()
    {
    }

    public static String getString(String key)
    {
        throw new UnsupportedOperationException();
    }
}
