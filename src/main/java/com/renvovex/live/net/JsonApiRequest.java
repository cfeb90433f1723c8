/*
 * Turns a 200 reply's JSON text into an instance of clazz via Json.toType.
 */
package com.renvovex.live.net;

import com.renvovex.live.util.Json;

import org.apache.http.client.HttpClient;

public class JsonApiRequest<ResponseType>  extends AsyncHttpRequest<ResponseType> {

    private Class<?> clazz;

    public JsonApiRequest(final HttpClient client, final String uri, final String body, final Class<?> clazz, final String contentType) {
        super(client, uri, body, contentType);
        this.clazz = clazz;
    }

    @Override
    ResponseType postProcess(String s) {
        return (ResponseType) Json.toType(s, clazz);
    }

}
