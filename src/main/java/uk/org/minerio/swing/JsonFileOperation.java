/*
 * Site-list request that reads its JSON from a file or writes it to one. With write true the file
 * is opened for output, otherwise for input; a file that cannot be opened throws before the
 * request is used.
 */
package uk.org.minerio.swing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.simple.JSONObject;

public class JsonFileOperation extends ProcessSiteListRequest {

    public JsonFileOperation(JSiteTree siteTree, File file,
            JSONObject jsonObject, boolean write) throws IOException {
        super(siteTree, jsonObject, write);
        if (write) {
            super.setOutputStream(new FileOutputStream(file));
        } else {
            super.setInputStream(new FileInputStream(file));
        }
    }
}
