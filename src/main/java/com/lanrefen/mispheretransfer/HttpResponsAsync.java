package com.lanrefen.mispheretransfer;

/**
 * Fetches the camera's top listing and returns every link text: the camera's folders. A network or
 * parse failure returns an empty list, which is reported as the camera not being found.
 */
public class HttpResponsAsync extends HttpResponsAsyncGetImageList {

    @Override
    public boolean getIsImage(String fname) {
        return true;
    }
}
