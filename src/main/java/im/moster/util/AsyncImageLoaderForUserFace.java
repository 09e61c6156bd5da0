/*
 * Loads user face images by file name, keeping full-size copies flat in moster/cache/userface and
 * handing out 128x128 versions. loadDrawable checks a soft-reference map; otherwise it runs
 * loadImageFromUrl on a new thread and posts the result to the ImageCallback through a Handler
 * bound to the calling thread. loadImageFromUrl reuses a disk copy that FileHolder.FileIsOld does
 * not report as old. Otherwise it downloads, saves and converts the image. isInside keeps every
 * read and write inside the userface directory.
 */
package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoaderForUserFace {

    private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Returns a hit from imageCache synchronously; otherwise returns null and delivers the result,
     * possibly null, through callback once the worker thread finishes. Handler() uses the calling
     * thread's Looper, so the caller needs one, such as the UI thread.
     */
    public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
            if (softReference.get() != null) {
                return softReference.get();
            }
        }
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
    
    // Crops the centered square and scales it when the bitmap exceeds the bounds
    private Bitmap convertBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    { 
        Bitmap bitmapNew = bitmap;
        int width = bitmap.getWidth(); 
        int height = bitmap.getHeight(); 
        // mg is the shorter side, which is the edge of the centered square that gets cropped.
        int mg = (width > height)?height:width;
        if (width>maxWidth||height>maxHeight)
        {        	
	        float scaleWidth = (1.0f*maxWidth) /width;
	        float scaleHeigh = (1.0f*maxHeight) /height;
	        if (scaleWidth<1||scaleHeigh<1)
	        {
		        // Taking the larger factor makes the shorter side meet its bound. With both bounds
		        // 128 it equals 128/mg: a 300x200 bitmap gives factors 0.43 and 0.64, so w is 0.64
		        // and a 200x200 crop from x 50 is scaled to 128x128. Bitmaps within both bounds
		        // are returned uncropped.
		        float w = (scaleWidth>scaleHeigh)?scaleWidth:scaleHeigh;
		        Matrix matrix = new Matrix(); 
		        matrix.setScale(w, w); 
		        bitmapNew = Bitmap.createBitmap(bitmap, (width-mg)/2, (height-mg)/2, mg, mg, matrix, true);	        
	        }
        }
                
        return bitmapNew;
    }
    
	private void saveBitmap(Bitmap pic, String userfile,String imgPath)
	{
        try {       
        	String filename = imgPath;
	        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        String moster_dir = SDCard + "/" + "moster/cache/userface";	        
	        // Files sit directly in the userface directory, named by imgPath.
	        String path = moster_dir+"/"+filename;
	        if (!isInside(moster_dir, path))
	        {
	        	return;
	        }
	        File fpic = new File(path);
	        // Writes JPEG at quality 100; IOExceptions are printed and swallowed.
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
		if (imgUrl==null||imgUrl.trim().length()==0)
		{
            return null;		
		}
        String fileName = "";
        String userfile = "";
        Bitmap bitmap = null;  
        // Stays true until a fresh disk copy has been decoded and converted; while it is true the
        // image is downloaded.
        boolean FileError = true;
        
        if (imgUrl != null && imgUrl.length() != 0) 
	    { 
	        userfile = ""; 
	        // The whole identifier becomes the file name, so the disk cache is one flat directory.
	        fileName = imgUrl;
	    } 	    
	    String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	    String moster_dir = SDCard + "/" + "moster/cache/userface";
	    // Rejects names that resolve outside the userface directory, for example ones containing
	    // "../".
	    if (!isInside(moster_dir, moster_dir + "/" + fileName))
	    {
	    	return null;
	    }
	    File f = new File(moster_dir);
	    if(!f.isDirectory())
	    {
	    	f.delete();
	    	f.mkdirs();
	    }
	    
	    String pathName = SDCard + "/" + "moster/cache/userface" + "/" + fileName;	    
	    File f1 = new File(pathName);	    
	    if(f1.exists())
	    {
	    	try {
	        		// Copies that count as old are deleted so the download below replaces them. If
	        		// decodeFile returns null, convertBitmap throws, the catch swallows it and
	        		// FileError stays true, so an unreadable file also leads to a download.
	        		if (!FileHolder.FileIsOld(pathName))				    
				    {
				    	bitmap = BitmapFactory.decodeFile(pathName);	   
				        bitmap = convertBitmap(bitmap,128,128);
				        FileError = false;
				    }
				    else
				    {
				    	f1.delete();
				    }
	    		}catch(Exception e){}
	    }
	    
		if (FileError)
		{	    	
	    	String url = "http://" + MosterSettings.getServer() + "/resources/userface/" + imgUrl;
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
		        
		        if (bitmap != null)
		        {					        	  
		        	// The full-size download is saved before converting, so the disk keeps the
		        	// original and each later read converts it again.
		        	saveBitmap(bitmap,userfile,fileName);
		        	bitmap = convertBitmap(bitmap,128,128);	        	
		        }        
		        
			} catch (MalformedURLException e) 
			{
				// Failures leave bitmap null, which is what the method then returns.
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) 
			{
				e.printStackTrace();
				bitmap = null;
			}	    	
		}        
        return bitmap;
    }

    private static boolean isInside(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, String imageUrl);
    }

}
