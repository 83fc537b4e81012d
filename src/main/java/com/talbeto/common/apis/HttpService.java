/*
 * Sends a request, with or without a body, and reports back through a Response callback.
 */
package com.talbeto.common.apis;

public interface HttpService {
    void sendRequest(Response response);

    <T> void sendRequest(T req, Response response);
}
