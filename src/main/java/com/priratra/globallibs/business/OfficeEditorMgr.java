/*
 * Hands a file URL to MainService and returns the view URL it builds; holds no state of its own.
 */
package com.priratra.globallibs.business;

public class OfficeEditorMgr {
    private static OfficeEditorMgr _instance;

    public static OfficeEditorMgr getInstance() {
        if (_instance == null) {
            _instance = new OfficeEditorMgr();
        }
        return _instance;
    }

    public String getViewURL(String fileurl) {
       return MainService.getInstance().getViewURL(fileurl);
    }
}
