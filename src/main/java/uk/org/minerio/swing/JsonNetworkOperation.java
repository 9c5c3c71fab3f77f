/*
 * Wraps a ProcessSiteListRequest around a client socket, giving it the socket's output stream when
 * write is true and its input stream otherwise.
 */
package uk.org.minerio.swing;

import java.io.IOException;
import java.net.Socket;

import org.json.simple.JSONObject;

public class JsonNetworkOperation extends ProcessSiteListRequest {

    public JsonNetworkOperation(JSiteTree jSiteTree, Socket client, JSONObject jsonObject, boolean write) throws IOException {
        super(jSiteTree, jsonObject, write);
        if(write) {
            super.setOutputStream(client.getOutputStream());
        } else {
            super.setInputStream(client.getInputStream());
        }
    }

}
