/*
 * Carries one document's identity, index page name, type and file path, plus mutable download
 * progress. It is built either directly or from a PresentationPlayerModel, and because it is
 * Serializable it can travel in a Bundle. The five document fields have no setters, so only the
 * download fields change after construction.
 */
package com.ixdavel.android.e12remote.presentationController;

import java.io.Serializable;

// Serializable, so that a page keeps its model in its arguments when the system recreates it
public class PresentationBLEModel implements Serializable {
    private String docId;
    private String docName;
    private String pageInfo;
    private String fileTypeAttach;
    private String filepath;
    /**
     * Not checked against any range; it is 0 until setDownloadPercent is called.
     */
    private int downloadPercent;

    /**
     * Both flags start false, and nothing here ties them together: a model can be marked
     * downloading and downloaded at once.
     */
    private boolean isDownloading = false;
    private boolean isDownloaded = false;

    public PresentationBLEModel(String docId,String docName,String pageInfo,String fileTypeAttach,String filepath ){
        this.docId = docId;
        this.docName = docName;
        this.pageInfo = pageInfo;
        this.fileTypeAttach = fileTypeAttach;
        this.filepath = filepath;
    }

    /**
     * Copies only the five fields this class has; order, docTypeAttach, htmlpath and pageselected
     * from the player model are dropped, and a null model throws NullPointerException.
     */
    public PresentationBLEModel(PresentationPlayerModel model) {
        this(model.getDocId(), model.getDocName(), model.getPageInfo(), model.getFileTypeAttach(), model.getFilepath());
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public String getPageInfo() {
        return pageInfo;
    }

    public String getFileTypeAttach() {
        return fileTypeAttach;
    }

    public String getFilepath() {
        return filepath;
    }

    public int getDownloadPercent() {
        return downloadPercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    @Override
    public String toString() {
        // Lists only the five document fields; download percent and the two flags are left out.
        return "PresentationBLEModel{" +
                "docId='" + docId + '\'' +
                ", docName='" + docName + '\'' +
                ", pageInfo='" + pageInfo + '\'' +
                ", fileTypeAttach='" + fileTypeAttach + '\'' +
                ", filepath='" + filepath + '\'' +
                '}';
    }
}
