/*
 * Receives a search outcome: a SearchResult on success, or an error code and message on failure.
 */
package com.talvetra.mncertification.callback;

import com.talvetra.mncertification.resultbean.SearchResult;

public interface OnSearchResultCallback {

    void onSuccess(SearchResult searchResult);

    void onFailure(int code , String msg);
}
