package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.network.ApiException;

/**
 * Shows an API error to the user.
 */
public interface ErrorHost {
    void handleException(ApiException e);
}
