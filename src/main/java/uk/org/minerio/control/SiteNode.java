/*
 * Builds a tree of site folders from disk. A folder holding a siteinfo.ini file is a leaf; any
 * other folder gets one child per subdirectory, built recursively in the constructor. Children are
 * kept sorted case-insensitively by display name, which is the name parameter of the SITEINFO
 * section in siteinfo.ini or else the folder name.
 */
package uk.org.minerio.control;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class SiteNode {

    private static final Logger log = Logger.getLogger(SiteNode.class);
    private static final SiteinfoIniFilter siteinfoFilter = new SiteinfoIniFilter();
    private static final DirectoryFilter dirFilter = new DirectoryFilter();
    /**
     * Raw Vector holding SiteNode elements, kept in sorted order by addChild.
     */
    private final Vector children = new Vector();
    private File siteinfo = null;
    private File folder = null;
    private SiteNode parent = null;


    /**
     * A folder that is not a directory gives a node with no children that is not a leaf.
     */
    public SiteNode(final SiteNode parent, final File folder) {
        this.parent = parent;

        if (folder != null) {
            this.folder = folder;
            if (folder.isDirectory()) {
                // if this folder has siteinfo.ini then it is a leaf
                // if not then parse sub-folders
                String[] files = folder.list(siteinfoFilter);
                // Exactly one match is needed; because the filter ignores case, two spellings of
                // the file in one folder make it a parent folder instead of a leaf.
                if (files.length == 1) {
                    siteinfo = new File(folder, files[0]);
                } else {
                    files = folder.list(dirFilter);
                    for (String file : files) {
                        addChild(new SiteNode(this, new File(folder, file)));
                    }
                }
            }
        }
    }

    @Nullable
    public SiteNode getChild(int index) {
        if (index >= 0 && index < children.size()) {
            return (SiteNode) children.elementAt(index);
        }

        return null;
    }


    public int getNumberOfChildren() {
        return children.size();
    }


    public int getIndexOfChild(SiteNode child) {
        int numOfChildren = children.size();
        for (int i = 0; i < numOfChildren; ++i) {
            // Compares identity, not equality, so only the very instance stored is found.
            if (child == (SiteNode) children.elementAt(i)) {
                return i;
            }
        }
        return -1;
    }


    public File getFolder() {
        return folder;
    }


    public SiteNode getParent() {
        return parent;
    }


    public SiteNode[] getChildren() {


        // A new array is returned, so callers cannot reorder the stored children.
        SiteNode[] childArray = new SiteNode[children.size()];
        if (children.size() > 0) {
            children.copyInto(childArray);
        }
        return childArray;

    }


    public boolean isLeaf() {
        return siteinfo != null;
    }


    /**
     * Adds the specified site node as a child node. It is inserted alphabetically.
     *
     * @param child the child node
     */
    public void addChild(SiteNode child) {
        // Scans for the first existing child whose lowercased name sorts after the new one; equal
        // names go after existing ones. E.g. adding "beta" to "alpha", "Gamma" inserts at position
        // 1.
        int insertPos = 0;
        for (; insertPos < children.size(); ++insertPos) {
            final SiteNode existingChild = (SiteNode) children.elementAt(insertPos);
            if (child.toString().toLowerCase(Locale.ENGLISH).compareTo(existingChild.toString().toLowerCase(Locale.ENGLISH)) < 0) {
                break;
            }
        }

        children.insertElementAt(child, insertPos);
    }


    public String toString() {
        final SiteInfo info = getSiteInfo();
        if (info != null) {
            // Reads siteinfo.ini again on each call, including each comparison made by addChild.
            return info.getParameter("SITEINFO", "name");
        } else {
            return folder.getName();
        }
    }


    /**
     * Parses a new SiteInfo on every call; an IOException is logged at debug level and gives null,
     * so toString falls back to the folder name.
     */
    @Nullable
    public SiteInfo getSiteInfo() {
        try {
            if (siteinfo == null) {
                return null;
            } else {
                return new SiteInfo(siteinfo, false);
            }
        } catch (IOException ex) {
            log.debug(ex.getMessage());
            return null;
        }
    }


    static private void swap(String[] strings, int i, int j) {
        String temp = strings[i];
        strings[i] = strings[j];
        strings[j] = temp;
    }
}
