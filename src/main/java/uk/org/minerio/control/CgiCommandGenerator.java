/*
 * Contract for objects that take a model through setModel and produce CGI commands as
 * ConnectionFactory instances, named by getCgiGeneratorId.
 */
package uk.org.minerio.control;

public interface CgiCommandGenerator
{
//
// variables
//

	public static final String AND = "&";
	public static final String COMMA = ",";
	public static final String VDCCG_CGI_SLAVE_IP = "slaveip";
	public static final String VDCCG_CGI_CAMERA = "cam";
	public static final String VDCCG_CGI_SEQUENCE = "seq";
	public static final String VDCCG_CGI_DWELL = "dwell";
	public static final String VDCCG_CGI_LAYOUTS = "layouts";

	/**
	 * Percent-encoded forms of '&' and ','; like every interface field, these are static
	 * constants.
	 */
	public final String ENC_AND = "%26";

	public final String ENC_COMMA = "%2C";
	
//
// getCgiCommands
//

	public ConnectionFactory[] getCgiCommands();

//
// setModel
//

	public void setModel(Object newModel);
	
//
// getCgiGeneratorId
//
	public String getCgiGeneratorId();

}
