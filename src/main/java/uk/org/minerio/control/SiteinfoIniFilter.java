/*
 * Accepts only the name siteinfo.ini in any letter case, lowercasing with English rules so the
 * default locale cannot change the result.
 */
package uk.org.minerio.control;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

class SiteinfoIniFilter implements FilenameFilter {

    private static final String SITEINFO_INI = "siteinfo.ini";


    public boolean accept(final File dir, final String name) {
        return name.toLowerCase(Locale.ENGLISH).equals(SITEINFO_INI);
    }
}
