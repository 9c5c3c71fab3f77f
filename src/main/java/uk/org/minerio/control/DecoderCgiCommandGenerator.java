package uk.org.minerio.control;

/**
 * Interface implemented by classes which can have
 * one or more CGI commands associated with them. For undefined commands, null
 * should be returned.
 * <p/>
 */
public interface DecoderCgiCommandGenerator {

    /** Variable CGI command */
    String TEST_VAR = "test.var";
    /** Commonly-used part of CGI */
    String VARIABLE_CGI = "ad_variable.cgi?variable=";
    /** Commonly-used part of CGI (connections) */
    String VARIABLE_CONNECTIONS = "connections[]";
    /** Commonly-used part of CGI (layouts) */
    String VARIABLE_LAYOUTS = "layouts[]";

    /** Live (single-monitor) display CGI */
    String LIVE_CGI = "ad_display_pic.cgi?";

    /**
     * In DecoderCGICommand, OBSERVER_LAYOUT makes connections use the camera channel.
     * PROPERTY_SHEET makes them use the sequence mask and dwell time instead.
     */
    enum DecoderConfigurationSource
    {
        OBSERVER_LAYOUT,
        PROPERTY_SHEET
    }

    /**
     * The CGI which retrieves the connections variable.
     *
     * @return the connections CGI part
     */
     String getConnectionsCGI();

    /**
     * The CGI which retrieves the layouts variable.
     *
     * @return the layouts CGI part
     */
     String getLayoutsCGI();

    /**
     * Set whether this is live or not for possible thumbnail prefetching.
     */
    void setLive(final boolean isLive);

    /**
     * Sets the hard-coded live CGI commands.
     */
    void setLiveCgis(final String[] cgi);

    /**
     * Sets the hard-coded replay CGI commands.
     */
    void setReplayCgis(final String[] cgi);

    /**
     * This selects between the camera form and the sequence form of the connection string in the
     * generated variable CGI.
     */
    DecoderCgiCommandGenerator.DecoderConfigurationSource getCgiConnectionSource();

    void setCgiConnectionSource(
                final DecoderCgiCommandGenerator.DecoderConfigurationSource source);

}
