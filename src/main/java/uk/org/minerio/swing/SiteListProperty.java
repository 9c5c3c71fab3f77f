/*
 * Key names for site list data. The indentation shows which keys sit under metadata, sitelist,
 * directory and server.
 */
package uk.org.minerio.swing;

public enum SiteListProperty {
  metadata,
    application,
    platform,
    version,
    devicename, 
  sitelist, 
    directory,
    directoryname,
    server, 
      address,
      servername,
      videoport,
      username,
      password,
      liveformat,
      livetxMode,
      liveresolution,
      replayformat,
      replaytxmode,
      replayresolution,
}
