/*
 * Finds a query parameter in a URL string by splitting everything from the '?' on '=' and '&' and
 * reading the tokens as name and value pairs. For "x?Cam=3&res=640" and "cam" the tokens are
 * "?Cam", "3", "res", "640", and the result is Some("3").
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class URLUtility {
    public static
    Option<String> getParam(String urls, String what)
     throws MalformedURLException
    {
        String surl = urls;
        String token;
        String value;
        int idx;
        Option<String> retValue = Option.none();

		idx = surl.indexOf("?");

		if(idx==-1) throw new MalformedURLException("No question mark (?) found in the URL [" + surl + ']');

		// The '?' stays on the first name ("?cam"), which still matches because the test is
		// containment.
		surl = surl.substring(idx);
        StringTokenizer st = new StringTokenizer(surl, "=&");
		while(st.hasMoreTokens())
        {
            token = st.nextToken().toLowerCase(Locale.ENGLISH);
            // Names are lower-cased but what is not, so what needs lower case; containment means
            // "cam" also matches "camera", and a later match overwrites an earlier one.
            if(token.contains(what))	{
                try{
                    value = st.nextToken();
                    retValue = Option.some(value);
                 }
                catch(NoSuchElementException e){
                    throw new MalformedURLException("Reached the end of the URL earlier than expected in the URL [" + urls + ']');
                }
            }
            else{
                try{
                    // A name with no value after it, as in "x?a=1&b", ends the tokens early and is
                    // reported as malformed.
                    st.nextToken(); //just eat the next value
                }catch(NoSuchElementException e){
                    throw new MalformedURLException("Reached the end of the URL earlier than expected in the URL [" + urls + ']');
                }
            }
        }
        return retValue;
    }
}
