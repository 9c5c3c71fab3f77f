/*
 * Builds a request URL from the configured service address and the coordinates, fetches the JSON
 * answer through the inherited readJson, and returns the first result's address, or none when the
 * answer holds no usable result.
 */
package uk.org.minerio.geocoding.google;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import fj.data.Option;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import uk.org.minerio.geocoding.Geocoder;

/**
 * Reverse geocoding through a Google-style geocoding service ("json?latlng=lat,lng", the first
 * result's "formatted_address"). The service address is the setting (system property)
 * "geocoding.google.url", by default on this machine.
 */
public class GoogleGeocoder extends Geocoder {

    public static final String URL_PROPERTY = "geocoding.google.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8090/geocode/json";

    public GoogleGeocoder() {
        super("Google");
    }

    @Override
    public Option<String> getAddress(double latitude, double longitude) throws IOException {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale, and %f prints
        // six decimals, so 51.5 and -0.12 become latlng=51.500000,-0.120000. The property is read
        // again on each call.
        URL url = new URL(String.format(Locale.ROOT, "%s?latlng=%f,%f",
                System.getProperty(URL_PROPERTY, DEFAULT_URL), latitude, longitude));
        Object answer = readJson(url);
        if (answer instanceof JSONObject) {
            Object results = ((JSONObject) answer).get("results");
            if (results instanceof JSONArray && !((JSONArray) results).isEmpty()) {
                Object address = ((JSONObject) ((JSONArray) results).get(0)).get("formatted_address");
                if (address != null) {
                    return Option.some(address.toString());
                }
            }
        }
        // Reached when the answer is not an object, "results" is missing or empty, or the first
        // result has no formatted_address.
        return Option.none();
    }
}
