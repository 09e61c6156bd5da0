/*
 * Stores one JSON object per file at DataBasePath/Table/Where.sdb, or at Where_Page.sdb when a
 * page is given, through a single shared instance. InsertDb creates the table directory and
 * rewrites the file, SelectDb reads it back, DeleteDb removes it, getMaxPage counts the
 * consecutive numbered pages and ClearDb deletes a table or the whole base directory. Every path
 * is built from DataBasePath, so setDataBasePath must be called first.
 */
package net.jaldato.oldmos.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallDb {
	
	private static SmallDb mSmallDb = new  SmallDb();
	public String Version = "0.1"; 	// 版本号
	
	private SmallDb() {
		
	}
	
	public static SmallDb getInstance() {
		return mSmallDb;
	}
	
	// 数据库路径
	private String DataBasePath = "";
	public void setDataBasePath(String DataBasePath) {
		this.DataBasePath = DataBasePath;
	}
	public String getDataBasePath() {
		return DataBasePath;
	}
	
	/* 初始化数据库
	 * Table 表名
	 */
	public boolean CreatDb(String Table) {
		boolean Return = false;
		if(Table != null) {
			// Returns true only when a directory is created here; an existing directory gives
			// false, and a plain file in its place is replaced.
			File tmpFile = new File(getDataBasePath() + "/" + Table);
			if(tmpFile.exists()) {
				if(!tmpFile.isDirectory()) {
					tmpFile.delete();
					Return = tmpFile.mkdirs();
				}
			} else {
				Return = tmpFile.mkdirs();
			}
		}
		return Return;
	}
	
	/* 查询数据库
	 * Table 表名
	 * Where 关键字
	 * Page 分页 
	 */
	public JSONObject SelectDb(String Table, String Where, String Page) {
		
		String FilePath = (getDataBasePath()+"/"+Table+"/"+Where);
		if(Page != null) {
			FilePath += "_"+Page;
		}
		FilePath += ".sdb";
		
		String line = null;
		String tmpline = "";
		JSONObject Return = null;
		File mFile = new File(FilePath);
		if(mFile.exists() && !mFile.isDirectory()) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mFile))); 
				while ((line = in.readLine()) != null){
					// Lines are joined without newlines, which JSON parsing does not need.
					tmpline += line;
				}
				in.close();
				// An empty or missing file, or invalid JSON, yields null.
				if(tmpline.trim().length() > 0) {
					Return = new JSONObject(tmpline);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return Return;
	}
	
	/* 插入数据到数据库
	 * Table 表名
	 * Where 关键字
	 * Page 分页 
	 * Data 插入的数据
	 */
	public boolean InsertDb(String Table, String Where, String Page, JSONObject Data) {
		boolean Return = false;
		try {
			
			// Its result is ignored, because a table directory that already exists returns false
			// but can still be used.
			CreatDb(Table);
			
			String FilePath = (getDataBasePath()+"/"+Table+"/"+Where);
			if(Page != null) {
				FilePath += "_"+Page;
			}
			FilePath += ".sdb";
			
			File mFile = new File(FilePath);
			if(mFile.exists()) {
				if(mFile.isDirectory()) {
					// A directory at the record path is left alone and false is returned.
					return Return;
				} else {
					mFile.delete();
				}
			}
			mFile.createNewFile();
			FileOutputStream o = new FileOutputStream(mFile);
			o.write(Data.toString().trim().getBytes("UTF-8"));
			o.close(); 
			Return = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Return;
	}

	/* 从数据库删除一条数据
	 * Table 表名
	 * Where 关键字
	 * Page 分页 
	 */
	public boolean DeleteDb(String Table, String Where, String Page) {
		
		String FilePath = (getDataBasePath()+"/"+Table+"/"+Where);
		if(Page != null) {
			FilePath += "_"+Page;
		}
		FilePath += ".sdb";
		
		File mFile = new File(FilePath);
		if(!mFile.exists() && mFile.isDirectory()) {
			return false;
		}
		
		return mFile.delete();
	}
	
	/*
	 * 获取一个数据的最大页数
	 */
	public int getMaxPage(String Table, String Where) {
		int Return = 1;
		
		File mFile; 
		boolean done = false;
		do {
			// Example: with Where_1.sdb and Where_2.sdb present but not Where_3.sdb, Return climbs
			// to 3 and then drops to 2; with no pages it ends at 0.
			mFile = new File(getDataBasePath()+"/"+Table+"/"+Where+"_"+Return+".sdb");
			if(mFile.exists() && !mFile.isDirectory()){
				Return ++;
			} else {
				Return --;
				// The first missing page path is also removed, including any directory there and
				// its contents.
				_doDelete(mFile.getAbsolutePath());
				mFile.delete();
				done = true;
			}
		} while (!done);
		
		return Return;
	}
	
	/*
	 * 清空数据表
	 */
	public void ClearDb(String Table) {
		if(Table == null) {
			_doDelete(getDataBasePath());
		} else {
			_doDelete(getDataBasePath()+"/"+Table);
		}
	}
	
	// 删除文件或目录
	private void _doDelete(String str)
	{
		File file = new File(str);
		if (file.isDirectory())
		{
			String[] strFile = file.list();
			// Children are deleted first because a directory can only be removed once it is empty.
			for (int i = 0; i < strFile.length; i++)
			{
				_doDelete(str + File.separator + strFile[i]);
			}
		}
		file.delete();
	}

}
