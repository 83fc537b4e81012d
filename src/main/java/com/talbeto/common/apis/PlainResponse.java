/*
 * Callback for replies handled as raw text, with an error string on failure.
 */
package com.talbeto.common.apis;

public interface PlainResponse {
    void onSuccess(String data);

    void onError(String err);
}
