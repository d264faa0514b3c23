package com.eltenix.core.utils;

/**
 * Told once per UrlRequest.send whether the server answered with status 200.
 */
public interface OnUrlRequestSend {
    void OnSend(boolean isCompleted);
}
