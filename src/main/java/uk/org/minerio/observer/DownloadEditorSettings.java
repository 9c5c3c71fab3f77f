package uk.org.minerio.observer;

import org.jdom.Element;

/**
 * Simple structure holding the settings of the download dialog, stored as
 * elements under a settings node of the dialog's configuration.
 */
public final class DownloadEditorSettings {
    public static final String DOWNLOAD_DIALOG_SETTING_NODE = "downloadSettings";
    public static final String DOWNLOAD_DIALOG_SETTING_XPOS = "xpos";
    public static final String DOWNLOAD_DIALOG_SETTING_YPOS = "ypos";
    public static final String DOWNLOAD_DIALOG_SETTING_WIDTH = "width";
    public static final String DOWNLOAD_DIALOG_SETTING_HEIGHT = "height";
    public static final String DOWNLOAD_DIALOG_SETTING_PAUSE_VIDEO = "pauseVideo";
    public static final String DOWNLOAD_DIALOG_SETTING_RAW_PATH = "rawPath";
    public static final String DOWNLOAD_DIALOG_SETTING_DOWNLOAD_TYPE = "downloadType";
    /**
     * These defaults stand only when there is no root, or when the settings node has no matching
     * child.
     */
    private Element _xpos = new Element(DOWNLOAD_DIALOG_SETTING_XPOS).setText("100");
    private Element _ypos = new Element(DOWNLOAD_DIALOG_SETTING_YPOS).setText("100");
    private Element width = new Element(DOWNLOAD_DIALOG_SETTING_WIDTH).setText("800");
    private Element height = new Element(DOWNLOAD_DIALOG_SETTING_HEIGHT).setText("600");
    private Element pauseVideo = new Element(DOWNLOAD_DIALOG_SETTING_PAUSE_VIDEO).setText("true");
    private Element rawPath = new Element(DOWNLOAD_DIALOG_SETTING_RAW_PATH).setText(".");
    private Element _downloadType = new Element(DOWNLOAD_DIALOG_SETTING_DOWNLOAD_TYPE).setText("FilteredDownload");
    
    /** Instantiate settings for the download dialog, note it does allow the case when we
     * have no settings at all, in which case the default values are used. 
     * 
     */
    public DownloadEditorSettings(JDownloadDialog jDownloadDialog) {
        // With no root the defaults are kept and nothing is written back.
        if (jDownloadDialog.getRoot() != null) {
            Element _settingsNode = jDownloadDialog.getRoot().getChild(DOWNLOAD_DIALOG_SETTING_NODE);
            boolean created = false;
            // A missing settings node is built here and attached only after all children are
            // resolved.
            if (_settingsNode == null) {
                _settingsNode = new Element(DOWNLOAD_DIALOG_SETTING_NODE);
                created = true;
            }

            // Each field is replaced by what getElement returns for the settings node, so later
            // setters change that element.
            _xpos = JDownloadDialog.getElement(_xpos, _settingsNode);
            _ypos = JDownloadDialog.getElement(_ypos, _settingsNode);
            width = JDownloadDialog.getElement(width, _settingsNode);
            height = JDownloadDialog.getElement(height, _settingsNode);
            pauseVideo = JDownloadDialog.getElement(pauseVideo, _settingsNode);
            rawPath = JDownloadDialog.getElement(rawPath, _settingsNode);
            _downloadType = JDownloadDialog.getElement(_downloadType, _settingsNode);			

            if (created) {
                // Attaching only a newly created node keeps the root from holding a duplicate
                // settings node.
                jDownloadDialog.getRoot().addContent(_settingsNode);
            }
        }
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return JDownloadDialog.getInt(height);
    }

    /**
     * @param height the height to set
     */
    public void setHeight(final int height) {
        this.height.setText(String.valueOf(height));
    }

    /**
     * @return the rawPath
     */
    public String getRawPath() {
        // Trimmed, so surrounding whitespace in a stored path is dropped.
        return rawPath.getTextTrim();
    }

    /**
     * @param path the rawPath to set
     */
    public void setRawPath(final String path) {
        this.rawPath.setText(path);
    }

    /**
     * @return the pauseVideo
     */
    public boolean isPauseVideo() {
        return JDownloadDialog.getBoolean(pauseVideo);
    }

    /**
     * @param pauseVideo the pauseVideo to set
     */
    public void setPauseVideo(boolean pauseVideo) {
        this.pauseVideo.setText(String.valueOf(pauseVideo));
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return JDownloadDialog.getInt(width);
    }

    /**
     * @param width the width to set
     */
    public void setWidth(final int width) {
        this.width.setText(String.valueOf(width));
    }

    /**
     * @param xpos the xpos to set
     */
    public void setXpos(int xpos) {
        this._xpos.setText(String.valueOf(xpos));
    }

    /**
     * @param ypos the ypos to set
     */
    public void setYpos(int ypos) {
        this._ypos.setText(String.valueOf(ypos));
    }
    
    /**
     * 
     * @param dt The download type.
     */
    public void setDownloadType(final String dt) {
        this._downloadType.setText(dt);
    }

    /**
     * 
     * @return The download type.
     */
    public String getDownloadType() {
        // Trimmed like the raw path.
        return this._downloadType.getTextTrim();
    }	
}
