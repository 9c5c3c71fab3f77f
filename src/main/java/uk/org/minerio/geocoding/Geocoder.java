package uk.org.minerio.geocoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import fj.data.Option;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import uk.org.minerio.geocoding.google.GoogleGeocoder;
import uk.org.minerio.geocoding.openStreetMap.OpenStreetMapGeocoder;

/**
 * A location provider: turns a latitude/longitude into a street address through a web service.
 * toString() is the provider name that the options store in "locationProvider".
 */
public abstract class Geocoder {

    /**
     * Used for both connecting and reading, so a silent service fails after about 5 seconds at
     * each stage instead of blocking.
     */
    private static final int TIMEOUT_MS = 5000;

    private final String name;

    protected Geocoder(String name) {
        this.name = name;
    }

    /**
     * The street address at the given position, or none if the service knows no address there.
     */
    public abstract Option<String> getAddress(double latitude, double longitude) throws IOException;

    /**
     * The provider with the given name (case ignored); OpenStreetMap for an unknown name.
     */
    public static Geocoder forName(String name) {
        // Only Google is matched by name; any other name, null included, falls back to
        // OpenStreetMap.
        Geocoder google = new GoogleGeocoder();
        if (google.toString().equalsIgnoreCase(name)) {
            return google;
        }
        return new OpenStreetMapGeocoder();
    }

    /**
     * Reads a JSON answer from url.
     */
    protected static Object readJson(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        // HttpURLConnection throws IOException here for an HTTP error status, so only a successful
        // answer reaches the parser.
        InputStream in = c.getInputStream();
        try {
            Reader r = new InputStreamReader(in, "UTF-8");
            return new JSONParser().parse(r);
        } catch (ParseException e) {
            // Parse errors become IOException so that callers handle a single failure type.
            throw new IOException("Bad answer from " + url + ": " + e);
        } finally {
            in.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name, so two instances of the same provider compare equal
        // and match the stored option.
        return o instanceof Geocoder && ((Geocoder) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
