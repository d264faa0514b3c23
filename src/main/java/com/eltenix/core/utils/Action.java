package com.eltenix.core.utils;

/**
 * An action run while SessionInformation holds its lock on the stored requests.
 */
public interface Action {
    void invoke();
}
