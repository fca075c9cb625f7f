/* Stand-in for AsyncFacebookRunner of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). Requests answer for the local user of a valid session:
   "me" is that user, the friends queries answer no friends, and photos.upload keeps the picture bytes it is sent
   in <files dir>/facebook_photos under a new id. */
package com.melvinor.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.UUID;

public class AsyncFacebookRunner {
    private static final String TAG = "AsyncFacebookRunner";

    private final Facebook facebook;

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(final String graphPath, Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        final String method = parameters.getString("method", "");
        final byte[] picture = parameters.getByteArray("picture");
        Log.d(TAG, "request " + httpMethod + " " + graphPath + " " + method);
        // The old Facebook SDK ran each request on a new background thread against the Graph
        // server and called the listener on that thread; this stub makes no network call and
        // answers on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!facebook.isSessionValid()) {
                    listener.onFacebookError(new FacebookError("An active access token must be used", "OAuthException"), state);
                } else if ("me".equals(graphPath)) {
                    listener.onComplete("{\"id\":\"" + Facebook.LOCAL_USER_ID + "\",\"name\":\"Local user\",\"first_name\":\"Local\","
                            + "\"last_name\":\"user\",\"link\":\"\"}", state);
                } else if ("fql.query".equals(method)) {
                    listener.onComplete("[]", state);
                } else if ("me/friends".equals(graphPath)) {
                    listener.onComplete("{\"data\":[]}", state);
                } else if ("photos.upload".equals(method) && picture != null) {
                    try {
                        String id = UUID.randomUUID().toString();
                        File dir = new File(application().getFilesDir(), "facebook_photos");
                        dir.mkdirs();
                        Files.write(new File(dir, id).toPath(), picture);
                        listener.onComplete("{\"id\":\"" + id + "\"}", state);
                    } catch (IOException e) {
                        listener.onIOException(e, state);
                    }
                } else {
                    listener.onFacebookError(new FacebookError("Unsupported request " + httpMethod + " " + graphPath + " " + method,
                            "GraphMethodException"), state);
                }
            }
        });
    }

    /**
     * The old SDK's logout also cleared the web cookies for the given context and expired the
     * session on the server; here the context is ignored and only the local token and expiry are
     * cleared.
     */
    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        Log.d(TAG, "logout: token cleared");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onComplete("", null);
                }
            });
        }
    }

    // Requests are given no context, so the uploads go to the running application's files folder.
    private static Context application() throws IOException {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("No application to keep the picture in", e);
        }
    }
}
