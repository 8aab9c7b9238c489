/*
 * Loads a small bitmap for an attachment on a background thread and shows it in an ImageView. If
 * the attachment already holds a bitmap, that bitmap is returned without any network access.
 * Otherwise the URL in the first parameter is opened twice: once to read only the image bounds,
 * and once to decode a reduced bitmap sized by ImageUtils.fitAspectRatio within a 96 by 96 bound.
 * On the UI thread the result is set on the view and stored back on the attachment, so later runs
 * reuse it.
 */
package app.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.Point2D;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class AttachImageLoader extends AsyncTask<String, Void, Bitmap> {
    private AttachFileItem attachItem; 
    /**
     * Weak, so a pending task does not keep the view alive; onPostExecute skips the update once it
     * has been collected.
     */
    private final WeakReference<ImageView> imageRef;
    
    public AttachImageLoader(ImageView imageView, AttachFileItem attachItem) {
        imageRef = new WeakReference<ImageView>(imageView);
        this.attachItem = attachItem;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
           InputStream in = null;
           Bitmap bitmap = attachItem.getBitmap();
           if (bitmap != null) {
            return bitmap;
        } else {
        
            try {
            		URL url = new URL(params[0]);
	            in = url.openStream();
	            // only for image size
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // With this flag, decodeStream only fills outWidth and outHeight and allocates no
	            // pixels.
	            options.inJustDecodeBounds = true;
	            
	            BitmapFactory.decodeStream(in, null, options);
	            Point2D Point2D = ImageUtils.fitAspectRatio(options.outWidth, options.outHeight, 96.0F, 96.0F);
	            // The bounds pass has consumed the stream, so it is closed here and the URL is
	            // reopened for the real decode.
	            in.close();
			
	            in = url.openStream();
	            // decode a scaled bitmap                        
	            bitmap = ImageUtils.decodeSampled(in, Point2D.getX(), Point2D.getY(),  1);
            } catch (IOException | OutOfMemoryError e) {
    	    		// OutOfMemoryError is caught as well, so a huge image just leaves bitmap null
    	    		// instead of crashing the task.
    	    		AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                try {                
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
        	    		AppLog.errorThrowable(ex.getMessage(), ex);
                }
            }
            // Null when either fetch or decode failed; onPostExecute then leaves the view and the
            // attachment unchanged.
            return bitmap;
        }
    }
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        final ImageView imageView = imageRef.get();
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            attachItem.setBitmap(bitmap);
        }
    }    
}
