package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldato.oldmos.db.SmallDb;

public class ImageHolder {

	
	// Crops the centered square and scales it down to fit the bounds
	public static Bitmap ConvertBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    { 
        Bitmap bitmapNew = bitmap;
        int width = bitmap.getWidth(); 
        int height = bitmap.getHeight(); 
        int mg = (width > height)?height:width;
        
        // Both factors use the square side mg and the smaller one wins, so the square fits both
        // bounds. Example: 400x300 with bounds 100x150 gives mg 300 and factors 0.33 and 0.5, so
        // the 300x300 square from x 50 becomes 100x100. If no shrinking is needed, the original is
        // returned uncropped.
        float scaleWidth = (1.0f*maxWidth) /mg;
        float scaleHeigh = (1.0f*maxHeight) /mg;
        
        float w = (scaleWidth<scaleHeigh)?scaleWidth:scaleHeigh;
        
        if(w<1)
        {
	        Matrix matrix = new Matrix(); 
	        matrix.setScale(w, w); 
	        bitmapNew = Bitmap.createBitmap(bitmap, (width-mg)/2, (height-mg)/2, mg, mg, matrix, true);	        
        }
        
        return bitmapNew;
    }

	public static Bitmap drawableToBitmap(Drawable drawable) 
	{ 
		// The drawable must report a positive intrinsic width and height, since the bitmap is
		// created at that size.
		int w = drawable.getIntrinsicWidth(); 
		int h = drawable.getIntrinsicHeight();
		
		// Content that is not fully opaque needs the alpha channel of ARGB_8888; opaque content
		// uses the smaller RGB_565.
		Bitmap.Config config = drawable.getOpacity()!= PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 
				                                                         : Bitmap.Config.RGB_565; 
		Bitmap bitmap = Bitmap.createBitmap(w, h, config); 
		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0, 0, w, h); 
		drawable.draw(canvas); 
		return bitmap; 
	} 
	
	public static String saveBitmap(Bitmap pic)
	{
        String imgPath = null;
        try {    
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            // The name is the current time to the second, so two saves in the same second target
            // the same file and the later one overwrites it. The path is returned even when
            // writing failed.
            imgPath = Environment.getExternalStorageDirectory() + "/moster/tmp/" + formatter.format(curDate)+".jpg";
	        File fpic = new File(imgPath);
	        fpic.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fpic);
            pic.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imgPath;
	}
	
    public static String saveBitmap(Bitmap pic, String picName) 
    {
        String imgPath = null;	    	
	    try {
	         String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	         String moster_dir = SDCard + "/" + "moster/cache/userface";		    
	         // ".jpg" is appended to picName; a name resolving outside the userface directory
	         // returns null without writing.
	         imgPath = moster_dir + "/" + picName+".jpg";
	         if (!isInside(moster_dir, imgPath))
	         {
	         	return null;
	         }
	         File fpic  = new File(imgPath);	          
	          // An existing file is deleted and recreated, so the save always replaces it.
	          if(fpic.exists()) 
	          {
	          	fpic.delete();	          	
	          }	         
	         Log.i("imgpath",SmallDb.getInstance().getDataBasePath() + "/" + picName+".jpg");   
	         fpic.createNewFile();
	         FileOutputStream fOut = new FileOutputStream(fpic);
	         pic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	         fOut.flush();
	         fOut.close();
	    } catch (IOException e) {
	         e.printStackTrace();
	    }
	    return imgPath;
    }	

    
    /**
     * Works like saveBitmap(Bitmap) but catches every Exception and starts from an empty string
     * instead of null.
     */
    public static String SaveBitmap(Bitmap pic)
    {
        String imgPath = "";
        try {    
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
	        
	        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        imgPath = SDCard + "/" + "moster/tmp" + "/" + formatter.format(curDate)+".jpg";
	        
	        File fpic = new File(imgPath);
	        fpic.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fpic);
            pic.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }        
        return imgPath;
    }
    
	public static String getBigPicPath(String imgUrl)
	{
		String picPath = null;
		if (imgUrl==null||imgUrl.trim().length()==0)
		{
            return picPath;		
		}
        String fileName = "";
        String userfile = "";        
        
        if (imgUrl != null && imgUrl.length() != 0) 
	    { 
	        // Splits the path like the topic image loader: "42/photos/a.jpg" maps to
	        // moster/cache/42/image/a.jpg.
	        userfile = imgUrl.substring(0, imgUrl.indexOf("/")); 
	        fileName = imgUrl.substring(imgUrl.lastIndexOf("/")+1);
	    } 	    
	    String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	    String moster_dir = SDCard + "/" + "moster/cache";
	    if (!isInside(moster_dir, moster_dir+"/"+userfile+"/"+"image"+"/"+fileName))
	    {
	    	return picPath;
	    }
	    // Creates the image directory as a side effect; the returned path may not have a file yet.
	    File f = new File(moster_dir+"/"+userfile+"/"+"image");
	    if(!f.isDirectory())
	    {
	    	f.delete();
	    	f.mkdirs();
	    }
	    
	    picPath= SDCard + "/" + "moster/cache" + "/" +userfile+ "/" + "image" + "/"+fileName;	
		
		return picPath;
	}
	
	/**
	 * Same canonical containment test as in the loaders: the target must be strictly below
	 * baseDir, and an IOException counts as outside.
	 */
	private static boolean isInside(String baseDir, String path)
	{
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static String getRemoteBigPicPath(String imgUrl)
	{
		String picPath = null;
		if (imgUrl==null||imgUrl.trim().length()==0)
		{
            return picPath;		
		}
        
	    // Uses the same server layout that the topic image loader downloads from, with the full
	    // relative path.
	    return "http://" + MosterSettings.getServer() + "/resources/userfiles/"+imgUrl;
	}
	
		
	public static boolean SaveRemoteBitmap(Bitmap bitmap, String userfile, String fileName)
	{
		boolean result = false;
        try {       
	        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();	        
	        // This is the same path getBigPicPath returns for that user and file name. The image
	        // directory must already exist, which getBigPicPath ensures.
	        String imgPath = SDCard + "/" + "moster/cache" + "/" +userfile+ "/" + "image" + "/" + fileName;
	        if (!isInside(SDCard + "/" + "moster/cache", imgPath))
	        {
	        	return result;
	        }
	        File fpic = new File(imgPath);
	        fpic.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fpic);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Becomes true only when the JPEG was written and closed without an IOException.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
		return result;
	}
    
}
