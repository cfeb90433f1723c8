/*
 * Runs one HTTP call as an AsyncOperation by giving it a Task built in the constructor. The Task
 * sends GET when body is null, PUT with the body when contentType is "application/json", and POST
 * with it otherwise, then reads the whole reply as UTF-8 text. A 200 reply goes to the subclass's
 * postProcess, whose value becomes the result. Any other status becomes an HttpException, handed
 * to errorHandler before it is thrown. Cancelling the Task also aborts the request on a pool
 * thread.
 */
package com.renvovex.live.net;

import android.os.AsyncTask;
import android.util.Log;

import com.renvovex.live.util.AsyncOperation;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public abstract class AsyncHttpRequest<ResponseType> extends AsyncOperation<ResponseType> {
    
    public interface ErrorHandler {
        public void handleError(Exception e);
    }
    
    
    public static class HttpException extends Exception {

        private StatusLine statusLine;

        public HttpException(StatusLine statusLine) {
            super();
            this.statusLine = statusLine;
        }

        public final StatusLine getStatusLine() {
            return statusLine;
        }
        
        /**
         * Uses the status line's reason phrase, e.g. "Not Found" for a 404.
         */
        @Override
        public String getMessage() {
            return statusLine.getReasonPhrase();
        }
        
    }
    
    /**
     * Set it before the request runs; it is read only when a non-200 reply arrives.
     */
    private ErrorHandler errorHandler;
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
    
    public AsyncHttpRequest(final HttpClient client, final String uri, final String body, final String contentType) {
        
        Log.i("renvovex", "Making AsyncHttpRequest: " + uri);
        
        super.task = new Task() {
            
            HttpRequestBase httpRequest;
            HttpResponse response;

            @Override
            protected ResponseType doInBackground()
                    throws Exception {
                Log.i("renvovex", "Executing AsyncHttpRequest: " + uri);
                if(body == null) {
                    httpRequest = new HttpGet(uri);
                } else {
                    // contentType must be non-null whenever body is, or this call throws
                    // NullPointerException.
                    if(contentType.equals("application/json")) {
                        HttpPut req = new HttpPut(uri);
                        req.addHeader("Content-Type", contentType);
                        StringEntity stringEntity = new StringEntity(body, "UTF-8");
                        req.setEntity(stringEntity);
                        httpRequest = req;
                    } else {
                        HttpPost req = new HttpPost(uri);
                        req.addHeader("Content-Type", contentType);
                        StringEntity stringEntity = new StringEntity(body, "UTF-8");
                        req.setEntity(stringEntity);
                        httpRequest = req;
                    }
                }
                
                response = client.execute(httpRequest);
                ResponseType ret = null;
                // An abort from cancel() leaves the result null and skips status handling.
                if( !httpRequest.isAborted() ) {
                    StatusLine statusLine = response.getStatusLine();
                    Log.i("renvovex", "AsyncHttpRequest : " + uri + " completed with: " + statusLine.getStatusCode());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole body is buffered in memory before the status is checked. A reply
                    // such as 204 has none.
                    if (response.getEntity() != null)
                        response.getEntity().writeTo(out);
                    out.close();
                    String responseString = new String(out.toByteArray(), "UTF-8");
                    
                    if(statusLine.getStatusCode() == 200){
                        ret = postProcess(responseString);
                    } else {
                        Exception e = new HttpException(statusLine);
                        // The handler sees the same exception that is then thrown, so both it and
                        // the AsyncOperation get the failure.
                        if(AsyncHttpRequest.this.errorHandler != null) {
                            AsyncHttpRequest.this.errorHandler.handleError(e);
                        }
                        throw e;
                    }
                    
                } else {
                    Log.i("renvovex", "AsyncHttpRequest aborted: " + uri);
                }
                return ret;
            }
            
            @Override
            public void cancel() {
                super.cancel();
                // The abort runs on the pool executor, not the caller's thread. httpRequest is
                // still null if cancel comes before doInBackground builds it, and the null check
                // covers that case.
                new AsyncTask<HttpRequestBase, Void, Void>(){

                    @Override
                    protected Void doInBackground(HttpRequestBase... params) {
                        HttpRequestBase req = params[0];
                        if( (req != null) && (!req.isAborted()) ) {
                            req.abort();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
            }
        };
    }
    
    /**
     * Called only with the text of a 200 reply; its return value becomes the request's result.
     */
    abstract ResponseType postProcess(String s);
}
