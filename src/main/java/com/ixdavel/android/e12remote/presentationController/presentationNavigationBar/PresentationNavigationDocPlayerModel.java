/*
 * Mutable holder for one document's id, name, attachment types, page info and file path, all kept
 * as strings. The constructor sets every field, and each field has its own getter and setter. No
 * validation or conversion happens, so a null passed in is stored and returned as null. PAGE_INFO
 * is kept as text and is not parsed here.
 */
package com.ixdavel.android.e12remote.presentationController.presentationNavigationBar;

public class PresentationNavigationDocPlayerModel {
    private String DOC_ID;
    private String DOC_NAME;
    private String FILE_TYPE_ATTACH;
    private String DOC_TYPE_ATTACH;
    private String PAGE_INFO;
    /**
     * Stored as given; it is not resolved against a storage root here.
     */
    private String FILE_PATH;

    public PresentationNavigationDocPlayerModel(String DOC_ID, String DOC_NAME, String FILE_TYPE_ATTACH, String DOC_TYPE_ATTACH, String PAGE_INFO, String FILE_PATH) {
        this.DOC_ID = DOC_ID;
        this.DOC_NAME = DOC_NAME;
        this.FILE_TYPE_ATTACH = FILE_TYPE_ATTACH;
        this.DOC_TYPE_ATTACH = DOC_TYPE_ATTACH;
        this.PAGE_INFO = PAGE_INFO;
        this.FILE_PATH = FILE_PATH;
    }

    public String getDOC_ID() {
        return DOC_ID;
    }

    public void setDOC_ID(String DOC_ID) {
        this.DOC_ID = DOC_ID;
    }

    public String getDOC_NAME() {
        return DOC_NAME;
    }

    public void setDOC_NAME(String DOC_NAME) {
        this.DOC_NAME = DOC_NAME;
    }

    public String getFILE_TYPE_ATTACH() {
        return FILE_TYPE_ATTACH;
    }

    public void setFILE_TYPE_ATTACH(String FILE_TYPE_ATTACH) {
        this.FILE_TYPE_ATTACH = FILE_TYPE_ATTACH;
    }

    public String getDOC_TYPE_ATTACH() {
        return DOC_TYPE_ATTACH;
    }

    public void setDOC_TYPE_ATTACH(String DOC_TYPE_ATTACH) {
        this.DOC_TYPE_ATTACH = DOC_TYPE_ATTACH;
    }

    public String getPAGE_INFO() {
        return PAGE_INFO;
    }

    public void setPAGE_INFO(String PAGE_INFO) {
        this.PAGE_INFO = PAGE_INFO;
    }

    public String getFILE_PATH() {
        return FILE_PATH;
    }

    public void setFILE_PATH(String FILE_PATH) {
        this.FILE_PATH = FILE_PATH;
    }
}
