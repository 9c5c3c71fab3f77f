package uk.org.minerio.swing;

import java.io.IOException;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;

/**
 * Implementation of HttpTask. This opens a connection and hands it to the
 * viewer's pipeline as a new image reader.
 */


class StartStreamTask extends HttpTask {
  private final JViewer jViewer;

  StartStreamTask(JViewer jViewer, ConnectionFactory url) {
  	super(url, jViewer.getConnectionTimeout());
  	this.jViewer = jViewer;
  }
	
  public void onSuccessfulConnection(Connection httpURLConnection) {
  	try {
      // Opening the stream first makes a failing connection throw here, so it is disconnected and
      // never given to the pipeline.
      httpURLConnection.getInputStream();
    	jViewer.pipeline.addNewImageReader(httpURLConnection);
    } catch (IOException ex) {
    	httpURLConnection.disconnect();
    }
  }

}
