/*
 * Downloads an image from the first URL passed to execute on a background thread, caches it as a
 * file in the app's cache directory and decodes it into a Bitmap. onPostExecute then hides the
 * optional progress bar and shows the bitmap in the image view. The network is used only when no
 * cached file for that URL exists yet. Errors are printed and produce a null bitmap, which clears
 * the image view.
 */
package at.theapp.unitedoptics.affiliates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
    public ImageView iv = null;
    public ProgressBar pb = null;
    public Context ctx = null;
    File cacheDir = null;

    public ImageLoadTask(Context ctx, ImageView iv) {
        this.iv = iv;
        this.ctx = ctx;
        cacheDir = ctx.getCacheDir();
    }

    public ImageLoadTask(Context ctx, ImageView iv, ProgressBar pb) {
        this(ctx, iv);
        this.pb = pb;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bm = null;
        String url = null;
        // Null or empty arguments, or a null first URL, return null without any network access.
        if (urls != null && urls.length != 0) {
            url = urls[0];
            if (url == null) return null;
        } else {
            return bm;
        }

        // Dropbox links get ?dl=1 appended
        if (url.toLowerCase().contains("dropbox")) {
            url += "?dl=1";
        }

        try {
            File f = new File(cacheDir, url.replace("/", "-").replace(".", "_"));
            // The download goes to a part file that becomes the cached file only when complete, so
            // a download that fails midway is tried again on the next load.
            if (!f.exists()) {
                File part = new File(cacheDir, f.getName() + ".part");
                URLConnection connection = new URL(url).openConnection();
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(part);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                is.close();
                fos.flush();
                fos.close();
                part.renameTo(f);
            }
            FileInputStream fis = new FileInputStream(f);
            // decodeStream returns null for data that is not a decodable image, so a cached file
            // like that yields null on every later load.
            bm = BitmapFactory.decodeStream(fis);
            fis.close();


        } catch (MalformedURLException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread, so the views can be changed here.
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
        if (iv != null) {
            // The image view is made visible even when the result is null, which leaves it empty.
            iv.setVisibility(View.VISIBLE);
            iv.setImageBitmap(result);
        }
    }
}
