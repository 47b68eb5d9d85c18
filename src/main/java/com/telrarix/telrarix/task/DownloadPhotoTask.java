/*
 * Downloads each URL in the list and saves the images either to the device gallery or, when
 * setCacheLocation was called, as temporary .jpg files in a subfolder of the app cache. Each
 * download goes through the inherited client with a FileAsyncHttpResponseHandler. That handler
 * receives a temporary file, saves or copies it, records the destination path in destUrls, and
 * deletes the temporary file. errcode is shared across all downloads, and any failure sets it to
 * -1. onPostExecute passes destUrls to the listener or reports failure.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadPhotoTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<String> destUris);
        void onFailure();
    }

    private List<String> urls;
    /**
     * Paths are appended in the order the success callbacks run, which need not match urls; a
     * gallery save that returns null adds nothing.
     */
    private List<String> destUrls;

    private File outputDir;

    private TaskListener listener;

    public DownloadPhotoTask(Context _context, List<String> _urls) {
        super(_context);

        urls = _urls;
        destUrls = new ArrayList<>();
        outputDir = null;
    }

    public void setListener(TaskListener _listener) {
        this.listener = _listener;
    }

    /**
     * Takes effect only if called before execute; relativePath is resolved under getCacheDir, and
     * mkdir creates only the last folder of that path.
     */
    public void setCacheLocation(String relativePath) {
        outputDir = new File(context.getCacheDir(), relativePath);

        if (!outputDir.exists())
            outputDir.mkdir();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        for (String url : urls) {
            client.get(context, url, new FileAsyncHttpResponseHandler(context) {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // A single failed download marks the whole task as failed.
                    errcode = -1;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // With no cache folder set, the image goes to the gallery through
                    // Utils.saveImageToGallery, which is passed two empty strings.
                    if (outputDir == null) {

                        String dest = Utils.saveImageToGallery(context.getContentResolver(), file, "", "");

                        if (dest != null)
                            destUrls.add(dest);
                    } else {
                        FileOutputStream outputStream = null;

                        try {
                            // createTempFile gives each copy its own name of the form
                            // telrarix_<random>.jpg, so several downloads do not overwrite one
                            // another.
                            File outputFile = File.createTempFile("telrarix_", ".jpg", outputDir);
                            outputStream = new FileOutputStream(outputFile);

                            Utils.copy(file, outputStream);

                            destUrls.add(outputFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            errcode = -1;
                        } finally {
                            if (outputStream != null) {
                                try { outputStream.close(); } catch (IOException e) { }
                            }
                        }
                    }

                    // Removes the handler's temporary file after its content has been saved or
                    // copied.
                    file.delete();
                    // A failed download or copy sets errcode to -1 and a later success keeps it, so
                    // the task succeeds only when every file arrived.
                    if (errcode != -1) {
                        errcode = 0;
                    }
                }
            });
        }

        // True only if errcode is 0 at this point; a -1 from any callback that has already run
        // makes it false.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // destUrls may hold fewer paths than urls when a gallery save returned null.
            listener.onSuccess(destUrls);
        } else {
            listener.onFailure();
        }
    }

}
