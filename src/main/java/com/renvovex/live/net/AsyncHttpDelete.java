/*
 * Requests each URI in a SparseArray on a background AsyncTask while a cancelable progress dialog
 * counts items done, then reports how many succeeded, failed and were left undone. execute() must
 * run on the UI thread; it builds and shows the dialog and starts DeleteFilesTask, and the
 * dialog's cancel listener cancels that task. The task counts a 200 or 204 reply as success and
 * sends one extra request to thumbnailUpdateUri if anything succeeded. On both a normal finish and
 * a cancel it calls onFinally, which gives the three counts to the handler and dismisses the
 * dialog. Dialog and task are per-call fields, so a second execute replaces them.
 */
package com.renvovex.live.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncHttpDelete {
    
    public interface OnHttpDeleteResult {
        public void onComplete(int success, int fail, int cancel);
    }
    
    private static final String TAG = AsyncHttpDelete.class.getSimpleName();
    private DeleteFilesTask deleteFilesTask;
    private ProgressDialog deleteDialog;
    private String thumbnailUpdateUri;

    public AsyncHttpDelete(String thumbnailUpdateUri) {
        this.thumbnailUpdateUri = thumbnailUpdateUri;
    }
    
    public void execute(SparseArray<String> resources, OnHttpDeleteResult onResultHandler, Context context, String dialogMessage) {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reads the field at cancel time, so it cancels the task from the latest execute;
                // cancel(true) may interrupt the running request.
                deleteFilesTask.cancel(true);
                dialog.dismiss();
            }
        };
        
        // The dialog's max is the item count, matching the i + 1 values the task publishes.
        deleteDialog = makeDeleteProgressDialog(context, dialogMessage, resources.size(), onCancelListener);
        deleteDialog.show();
        deleteFilesTask = new DeleteFilesTask(onResultHandler);
        deleteFilesTask.execute(resources);
    }

    private ProgressDialog makeDeleteProgressDialog(Context context, String message, int total, DialogInterface.OnCancelListener occl) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setCancelable(true);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(total);
        // Shows progress as a count such as "3/10", with the percent text hidden.
        progress.setProgressNumberFormat("%1d/%2d");
        progress.setProgressPercentFormat(null);
        progress.setCanceledOnTouchOutside(true);
        progress.setOnCancelListener(occl);
        return progress;
    }

    private class DeleteFilesTask extends AsyncTask<SparseArray<String>, Integer, Void> {

        private int totalCount;
        private int failCount;
        private int successCount;
        OnHttpDeleteResult onResultHandler;
        public DeleteFilesTask(OnHttpDeleteResult onResultHandler) {
            this.onResultHandler = onResultHandler;
        }

        @Override
        protected Void doInBackground(SparseArray<String>... uriListArray) {
            try {
                // Only the first SparseArray is used; items are walked by index with valueAt, so
                // keys are ignored.
                SparseArray<String> uriList = uriListArray[0];
                totalCount = uriList.size();
                successCount = 0;
                failCount = 0;
                for(int i = 0; i < totalCount; ++i) {
                    try {
                        String uri = uriList.valueAt(i);
                        URL obj = new URL(uri);
                        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                        con.setRequestMethod("GET");
                        con.setRequestProperty("Content-Type", "application/xml");
                        con.connect();
                        int respCode = con.getResponseCode();
                        Log.i(TAG, "HTTP GET " + uri + " : " + respCode);
                        // Only 200 and 204 count as success; any other code, including other 2xx
                        // codes, is a failure.
                        if( !( (respCode == HttpURLConnection.HTTP_OK) || (respCode == HttpURLConnection.HTTP_NO_CONTENT) ) )
                        {
                            Log.e(TAG, "Err, response code is " + con.getResponseCode() + " " + con.getResponseMessage() + " url:"+uri);
                            failCount++;
                        } else {
                            successCount++;
                        }
                        con.disconnect();
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "MalformedURLException", e);
                        failCount++;
                    } catch (ProtocolException e) {
                        Log.e(TAG, "ProtocolException", e);
                        failCount++;
                    } catch (IOException e) {
                        Log.e(TAG, "IOException", e);
                        // The current and all remaining items count as failed
                        failCount += totalCount - i;
                        // The break skips publishProgress, e.g. with 5 items and an IOException at
                        // i = 2, failCount grows by 3 and the dialog stays at 2/5.
                        break;
                    }
                    publishProgress(i + 1);
                    
                    // Checked after each item, so a cancel takes effect between requests; items
                    // not reached are counted later as cancelled.
                    if(isCancelled()) {
                        break;
                    }
                }
            } finally {
               // Runs even after a cancel or a break, as long as at least one item succeeded; its
               // reply is only logged.
               if(successCount > 0) {
                   try {
                       URL obj = new URL(thumbnailUpdateUri);
                       HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                       con.setRequestMethod("GET");
                       con.connect();
                       Log.i(TAG, "HTTP GET " + thumbnailUpdateUri + " : " + con.getResponseCode());
                       con.disconnect();
                   } catch (MalformedURLException e) {
                       Log.e(TAG, "MalformedURLException", e);
                   } catch (IOException e) {
                       Log.e(TAG, "IOException", e);
                   }
               }
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the number of items handled so far.
            deleteDialog.setProgress(values[0]);
        }
        
        protected void onFinally() {
            // Whatever is neither success nor failure was never reached, e.g. 10 items cancelled
            // after 3 successes and 1 failure report 3, 1, 6.
            int cancelCount = totalCount - successCount - failCount;
            onResultHandler.onComplete(successCount, failCount, cancelCount);
            deleteDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            onFinally();
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so exactly
         * one of them reaches onFinally.
         */
        @Override
        protected void onCancelled(Void result) {
            onFinally();
        }
    }
    
}
