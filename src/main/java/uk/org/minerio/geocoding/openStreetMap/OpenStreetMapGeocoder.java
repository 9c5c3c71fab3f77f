package uk.org.minerio.geocoding.openStreetMap;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import fj.data.Option;

import org.json.simple.JSONObject;

import uk.org.minerio.geocoding.Geocoder;

/**
 * Reverse geocoding through a Nominatim-style service ("reverse?format=json&lat=..&lon=..", the
 * answer's "display_name"). The service address is the setting (system property)
 * "geocoding.openStreetMap.url", by default on this machine.
 */
public class OpenStreetMapGeocoder extends Geocoder {

    public static final String URL_PROPERTY = "geocoding.openStreetMap.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8090/reverse";

    public OpenStreetMapGeocoder() {
        super("OpenStreetMap");
    }

    @Override
    public Option<String> getAddress(double latitude, double longitude) throws IOException {
        // Locale.ROOT keeps the decimal point, so a longitude of -0.1 is sent as -0.100000 in any
        // locale.
        URL url = new URL(String.format(Locale.ROOT, "%s?format=json&lat=%f&lon=%f",
                System.getProperty(URL_PROPERTY, DEFAULT_URL), latitude, longitude));
        Object answer = readJson(url);
        // A missing or null display_name gives none, not an error.
        if (answer instanceof JSONObject && ((JSONObject) answer).get("display_name") != null) {
            return Option.some(((JSONObject) answer).get("display_name").toString());
        }
        return Option.none();
    }
}
