/*
 * Read-only record of one brand: where its image lives, its code, description and tag line, and
 * the documents that belong to it. Every field is set once through the constructor and read
 * through getters. The navigation adapter shows DESCRIPTION and BRAND_CODE and loads the image
 * from IMG_URL.
 */
package com.ixdavel.android.e12remote.presentationController.presentationNavigationBar;

import java.util.List;

public class PresentationNavigationBrandListModel {
    private String IMG_FOLDER;
    /**
     * A path relative to the external storage root, which the adapter appends without adding a
     * separator.
     */
    private String IMG_URL;
    private String BRAND_CODE;
    private String DESCRIPTION;
    private String TAG_LINE;
    private String DOWNLOAD_IMG_URL;

    /**
     * Stored as passed, so the caller and this model share the same list.
     */
    private List<PresentationNavigationDocPlayerModel> docList;

    public String getIMG_FOLDER() {
        return IMG_FOLDER;
    }

    public String getIMG_URL() {
        return IMG_URL;
    }

    public String getBRAND_CODE() {
        return BRAND_CODE;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public String getTAG_LINE() {
        return TAG_LINE;
    }

    public String getDOWNLOAD_IMG_URL() {
        return DOWNLOAD_IMG_URL;
    }

    public List<PresentationNavigationDocPlayerModel> getDocList() {
        return docList;
    }

    public PresentationNavigationBrandListModel(String IMG_FOLDER, String IMG_URL, String BRAND_CODE, String DESCRIPTION, String TAG_LINE, String DOWNLOAD_IMG_URL, List<PresentationNavigationDocPlayerModel> docList) {
        this.IMG_FOLDER = IMG_FOLDER;
        this.IMG_URL = IMG_URL;
        this.BRAND_CODE = BRAND_CODE;
        this.DESCRIPTION = DESCRIPTION;
        this.TAG_LINE = TAG_LINE;
        this.DOWNLOAD_IMG_URL = DOWNLOAD_IMG_URL;
        this.docList = docList;
    }


}
