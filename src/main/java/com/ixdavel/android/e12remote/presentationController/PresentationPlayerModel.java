/*
 * Holds the nine string fields that describe one document entry for the player: position, id,
 * name, two type values, index page, file path, HTML path and selected page. Instances are
 * read-only after the constructor. A static function name sits beside them and is shared by every
 * instance.
 */
package com.ixdavel.android.e12remote.presentationController;

public class PresentationPlayerModel {

    private String order;
    private String docId;
    private String docName;
    private String docTypeAttach;
    private String fileTypeAttach;
    private String pageInfo;
    private String filepath;
    private String htmlpath;
    private String pageselected;

    /**
     * Static, so setFunctionName changes the value seen through every instance and every caller,
     * not just one model.
     */
    private static String functionName;



    /**
     * All nine parameters are strings passed by position, so swapping, for example, filepath and
     * htmlpath compiles and goes unnoticed.
     */
    public PresentationPlayerModel(String order,String docId,String docName,String docTypeAttach, String fileTypeAttach, String pageInfo, String filepath, String htmlpath, String pageselected) {
        this.order = order;
        this.docId = docId;
        this.docName = docName;
        this.docTypeAttach = docTypeAttach;
        this.fileTypeAttach = fileTypeAttach;
        this.pageInfo = pageInfo;
        this.filepath = filepath;
        this.htmlpath = htmlpath;
        this.pageselected = pageselected;
    }

    public static String getFunctionName() {
        return functionName;
    }

    public static void setFunctionName(String fnname) {
        functionName= fnname;
    }

    public String getOrder() {
        return order;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public String getDocTypeAttach() {
        return docTypeAttach;
    }

    public String getFileTypeAttach() {
        return fileTypeAttach;
    }

    public String getPageInfo() {
        return pageInfo;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getHtmlpath() {
        return htmlpath;
    }

    public String getPageselected() {
        return pageselected;
    }
}
