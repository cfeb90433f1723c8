/*
 * Turns a 200 reply's XML text into an instance of clazz with a Simple XML Persister.
 */
package com.renvovex.live.net;

import org.apache.http.client.HttpClient;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlApiRequest<ResponseType>  extends AsyncHttpRequest<ResponseType> {

    private Class<?> clazz;

    public XmlApiRequest(final HttpClient client, final String uri, final String body, final Class<?> clazz, String contentType) {
        super(client, uri, body, contentType);
        this.clazz = clazz;
    }

    @Override
    ResponseType postProcess(String s) {
        ResponseType ret = null;
        
        Serializer serializer = new Persister();
        
        // A parse failure is printed and gives a null result instead of an error; the cast is
        // unchecked, so clazz must match ResponseType.
        try {
            ret = (ResponseType)serializer.read(clazz, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }
}
