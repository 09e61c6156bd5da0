/*
 * Creates and cleans the app's folders on external storage and decides when cached files are
 * stale. CreatFileDir lays out moster, moster/cache, moster/cache/userface and moster/tmp, which
 * the image loaders and ImageHolder write into. CreatDbDir records the database directory in
 * Content.moster_db. ClearDir deletes recursively, and FileIsOld gives the age test used for
 * cached faces.
 */
package im.moster.util;

import android.os.Environment;

import im.moster.Content;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileHolder {

	public static void CreatFileDir()
	{
        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        _CreatDir(SDCard + "/" + "moster" );      
        
        // An empty .nomedia file makes Android's media scanner skip the folder. If a directory has
        // that name it is emptied and removed, and the file is only created on a later call.
        String filename = SDCard + "/" + "moster" + "/.nomedia";
        File file = new File(filename);
        if(file.exists()&&file.isDirectory())
		{
        	ClearDir(filename);
        	file.delete();
		}else
		{        
	        try {
	        	file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}

        _CreatDir(SDCard + "/" + "moster/cache");  
        _CreatDir(SDCard + "/" + "moster/cache/userface");           		
		_CreatDir(SDCard + "/" + "moster/tmp");	
		
	}
	
	public static void CreatDbDir(String filepath)
	{
		if (filepath==null||filepath.trim().length()<=0)
		{
			return;
		}
	    // Sets the shared Content.moster_db field even if the directory cannot be created; blank
	    // input leaves it unchanged.
	    Content.moster_db = filepath + "/" + "sdb";			
		_CreatDir(Content.moster_db);		
	}	
	
	private static boolean _CreatDir(String filepath)
	{
        boolean result = false;		
        File file = new File(filepath);
		// An existing directory is kept. A plain file with that name is deleted first, and the
		// result is whatever mkdirs reports.
		if(file.exists()&&file.isDirectory())
			return true;
		else if(!file.exists()||!file.isDirectory())
		{
			if(file.exists())
				file.delete();
			result = file.mkdirs();
		}
		return result;
	}
	
	// Only the moster root directory and what lies inside it are cleared; any other path is left untouched
	public static boolean ClearDir(String dirPath)
	{
        boolean result = false;		
        
        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String moster_dir = SDCard + "/" + "moster";          
        // The appended slashes make the test match whole segments, so moster itself passes but a
        // sibling such as mosterX does not. The check compares text, not canonical paths.
        if(!(dirPath + "/").startsWith(moster_dir + "/"))
        {
        	return true;
        }
        
        File file = new File(dirPath);
        if(file.isDirectory())//处理文件夹
		{
        	String[] strFile = file.list();
			// Children are cleared depth first so the directory is empty before its own delete.
			// Their results are ignored, and only the final delete decides the return value.
			for(int i=0;i<strFile.length;i++)
			{
				ClearDir(dirPath+File.separator+strFile[i]);		
			}
		}
        
        result=file.delete();
		
		return result;
	}
	
	// A file counts as old after three days
	public static boolean FileIsOld(String filename)
	{
		try 
		{
            File file = new File(filename);
            
            long filedate = file.lastModified();
            Date date = new Date();
            long time = date.getTime();
            // Three days is 259,200,000 ms, which still fits in an int. A missing file reports
            // lastModified 0, so it always counts as old.
            long maxtime = 24*3600*1000*3;
                        
            if((filedate+maxtime)<=time)
			{
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}	
}
