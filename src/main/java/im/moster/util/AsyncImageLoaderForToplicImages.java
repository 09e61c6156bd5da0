/*
 * Fetches topic images by relative path on background threads, with a soft-reference memory cache
 * and a disk cache under moster/cache on external storage. loadDrawable answers at once from
 * memory; otherwise it starts a thread that runs loadImageFromUrl and later hands the result to
 * the ImageCallback through a Handler on the calling thread. loadImageFromUrl reads the disk copy
 * if there is one. Otherwise it downloads from the configured server, scales the image to display
 * width, writes it with saveBitmap and records it in memory. isInside checks each file path before
 * it is read or written.
 */
package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import im.moster.Content;
import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoaderForToplicImages {

    /**
     * Keys are the relative image paths and values are soft references, so the garbage collector
     * may clear a bitmap under memory pressure and loadDrawable then reloads it. The map is
     * synchronized because worker threads write it while the caller thread reads it.
     */
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /**
     * Returns the cached bitmap synchronously, or null when a load was started; in that case the
     * result, possibly null, arrives later through callback. Each miss starts its own thread, so
     * two calls for the same path before the first finishes download twice.
     */
    public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
            if (softReference.get() != null) {
                return softReference.get();
            }
        }
        // Handler() binds to the Looper of the calling thread, so loadDrawable must be called from
        // a thread that has a Looper, typically the UI thread, and the callback runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.imageLoaded((Bitmap) msg.obj, imageUrl);
            }
        };
        new Thread() {
            @Override
            public void run() {
                Bitmap drawable = loadImageFromUrl(imageUrl);
                handler.sendMessage(handler.obtainMessage(0, drawable));
            }
        }.start();
        return null;
    }
    
    // Scales the bitmap down to maxWidth, keeping the aspect ratio
    private Bitmap convertBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    { 
        Bitmap bitmapNew = bitmap;
        int width = bitmap.getWidth(); 
        int height = bitmap.getHeight(); 
        // Example: a 1440x900 bitmap with maxWidth 720 gives w 0.5 and a 720x450 result; a bitmap
        // no wider than maxWidth is returned unchanged.
        float w = (1.0f*maxWidth) /width;
        
        if(w<1)
        {
	        Matrix matrix = new Matrix(); 
	        matrix.setScale(w, w); 
	        bitmapNew = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);        
        }
        
        return bitmapNew;
    }    
    
	private void saveBitmap(Bitmap pic, String userfile,String imgPath)
	{
        try {       
        	String filename = imgPath;
	        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        String moster_dir = SDCard + "/" + "moster/cache";	        
	        String path = moster_dir+"/"+userfile+"/"+filename;
	        // Rejects paths whose canonical form leaves the cache directory, such as a segment of
	        // "..", and skips the write without any error.
	        if (!isInside(moster_dir, path))
	        {
	        	return;
	        }
	        File fpic = new File(path);
	        // Relies on the userfile directory already existing, which loadImageFromUrl ensures
	        // before saving. IOExceptions are only printed, so the caller cannot tell whether the
	        // file was written.
	        fpic.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fpic);
            pic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}        
    
    protected Bitmap loadImageFromUrl(String imgUrl) {    
    	java.lang.System.gc();   
		if (imgUrl.trim().length()==0)
		{
            return null;		
		}
        String fileName = "";
        String userfile = "";
        Bitmap bitmap = null;            
        
        if (imgUrl != null && imgUrl.length() != 0) 
	    { 
	        // The part before the first slash names the per-user subdirectory and the part after
	        // the last slash the file name; e.g. "42/photos/a.jpg" is stored as cache/42/a.jpg,
	        // while the full string is used in the download URL.
	        userfile = imgUrl.substring(0, imgUrl.indexOf("/")); 
	        fileName = imgUrl.substring(imgUrl.lastIndexOf("/")+1);
	    } 	    
	    String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	    String moster_dir = SDCard + "/" + "moster/cache";
	    if (!isInside(moster_dir, moster_dir+"/"+userfile+"/"+fileName))
	    {
	    	return null;
	    }
	    File f = new File(moster_dir+"/"+userfile);
	    // A plain file occupying the directory name is deleted and replaced by a directory.
	    if(!f.isDirectory())
	    {
	    	f.delete();
	    	f.mkdirs();
	    }
	    
	    String pathName = SDCard + "/" + "moster/cache" + "/" +userfile+ "/" + fileName;	    
	    File f1 = new File(pathName);
	    
	    if(f1.exists())
	    {
	        // The disk copy was saved already scaled, so it is decoded as is; a failed decode
	        // yields null and nothing is cached.
	        bitmap = BitmapFactory.decodeFile(pathName);	       
	    }else
	    {
	    	String url = "http://" + MosterSettings.getServer() + "/resources/userfiles/"+imgUrl;
	        URL imageUrl;
			try 
			{
				imageUrl = new URL(url);
		        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
		        conn.connect();
		        
		        InputStream is = conn.getInputStream();
		        bitmap  = BitmapFactory.decodeStream(is);	
		        is.close();
		        conn.disconnect();
		        
		        if(bitmap!=null)
		        {
		            // Scaling happens before saving, so the file and the cached bitmap both hold
		            // the reduced size.
		            bitmap = convertBitmap(bitmap,Content.mDisplay.getWidth(),Content.mDisplay.getHeight());
		            saveBitmap(bitmap,userfile,fileName);          
		        }        
			} catch (MalformedURLException e) 
			{
				e.printStackTrace();
				return null;
			} catch (IOException e) 
			{
				e.printStackTrace();
				return null;
			}
	    }	       
        if(bitmap!=null)
        {
            SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
            imageCache.put(imgUrl, softReference);
        }
        return bitmap;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The target must lie
     * strictly below base, so base itself fails, and any IOException counts as outside. Example:
     * base /sdcard/moster/cache and path /sdcard/moster/cache/../x resolves to /sdcard/moster/x,
     * giving false.
     */
    private static boolean isInside(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Receives the bitmap, or null when loading failed, together with the path that was requested.
     */
    public interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, String imageUrl);
    }

}
