/*
 * Builds the list rows for a list of Posts. getView fills a row with the title, poster, like and
 * comment counts, a picture and an avatar that load asynchronously, a relative post time and the
 * distance to the post's location. Each finished row is cached per post through a soft reference,
 * so it is built only once while it stays reachable. Click handlers on the row open the image
 * viewer, a profile page or a guest prompt, and the map. SetNewView changes the vote text on a
 * cached row, and LookupTaskSendMsg sends a message in the background and shows the outcome in a
 * toast. The listeners and the task all read the ct field, which is assigned only when getView
 * inflates a row.
 */
package im.moster.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ImageShownActivity;
import im.moster.meister.Login;
import im.moster.meister.PersonalActivity;
import im.moster.meister.PersonalInformationActivity;
import im.moster.meister.R;
import im.moster.meister.Registration;
import im.moster.util.AsyncImageFacePhotoLoader;
import im.moster.util.AsyncImageLoader;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************************************************************
 ******************功能说明：列表适配器********************************************************************
 ***********************************************************************************************
 */

public class GeneralListViewListAdapter extends ArrayAdapter<Posts> {
  /**
   * Set only when getView builds a new row; it stays null until then, and click listeners and
   * LookupTaskSendMsg use it as their Context.
   */
  private	Context ct;
  private AsyncImageLoader imageLoader = new AsyncImageLoader();//图片异步加载
  private AsyncImageFacePhotoLoader imageFacePhotoLoader = new AsyncImageFacePhotoLoader();//图片异步加载
  /**
   * Row views are cached per post instead of recycling convertView; soft references let the
   * collector drop rows under memory pressure, after which getView builds them again.
   */
  private HashMap<Posts,SoftReference<View>> viewMap = new HashMap<Posts,SoftReference<View>>();
  /**
   * Passes 0 as the resource id because getView inflates R.layout.lvitemlist itself; the list
   * given to ArrayAdapter is what getItem reads from.
   */
  public GeneralListViewListAdapter(Activity context, List<Posts> newslist ) {
    super(context, 0, newslist);
 }


  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // The lookup is keyed on the Posts object, so it depends on how Posts implements equals and
    // hashCode.
    SoftReference<View> cacheview=viewMap.get(getItem(position));
    View rowView=null;
	// A cached row is returned as it is, so its texts are not refreshed from its post.
	if(cacheview!=null){
		if(cacheview.get()!=null){
		 rowView=cacheview.get();
		}
	}
    
    // Reached when no row was cached for this post or the collector cleared the soft reference.
    if(rowView==null){
    	ct= getContext();
	 // The constructor accepts only an Activity, so this cast matches the context passed to super.
	 Activity activity = (Activity) getContext();
    LayoutInflater inflater = activity.getLayoutInflater();
    rowView = inflater.inflate(R.layout.lvitemlist, null);
    final Posts posts = getItem(position);
    TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
    txtTitle.setText(posts.getPoTitle());
    TextView txtName=(TextView) rowView.findViewById(R.id.txtName);
    txtName.setText(posts.getPoster());
    
    
   
    Button btnNum=(Button)rowView.findViewById(R.id.btnNum);
    TextView  txtVoteNum=(TextView)rowView.findViewById(R.id.votebtnleft);
    txtVoteNum.setText( String.valueOf(posts.getNumLike()) + "最");
   
    TextView  commentCount=(TextView)rowView.findViewById(R.id.commentcount);
    commentCount.setText(String.valueOf(posts.getPoComt())+"条评论");
    
    // A value of 1 disables the button and shows "0"; any other value enables it and shows "+1".
    if(posts.getBtnLikeClick()==1){
    	btnNum.setEnabled( false );
    	btnNum.setText("0");
    }
    else
    {
    	btnNum.setEnabled( true );
    	btnNum.setText("+1");
    }
 
    final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgDesc);
    imageLoader.loadDrawable(posts.getUriPic(), new AsyncImageLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable,
				String imageUrl) {
			// If the loader hands back no bitmap, the picture view is hidden (GONE) and no
			// placeholder is shown.
			if (imageDrawable == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setImageBitmap(imageDrawable);
			}
			if(posts.getPoTitle().equals("最嫩嗞嗞的烤羊腿")){
            	Log.i("pic","picuri:"+posts.getUriPic());
            }
		}
	});
    
    imageView.setOnClickListener(new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
            	// The full-size address comes from replacing every "thumb" in the thumbnail URI
            	// with "image", so ".../thumb/a.jpg" becomes ".../image/a.jpg".
            	String picWeiBo=posts.getUriPic().replace("thumb", "image");
            	if(picWeiBo!=null){
            	 Intent intent = new Intent(ct,ImageShownActivity.class);
                 Bundle bundle = new Bundle();
                 bundle.putString("Poid",String.valueOf(posts.getPoid()));
                 bundle.putString("ImageUrl",picWeiBo);
                 // The viewer title is tag1 + "最" + tag2 + "的" + tag3, so tags "A", "B", "C" give
                 // "A最B的C".
                 bundle.putString("ImageTitle",posts.getTag1()+"最"+posts.getTag2()+"的"+posts.getTag3());
                 intent.putExtras(bundle);
                 ct.startActivity(intent);
            	}
            }
        	});
    
    
    
    final ImageView imagePhoto = (ImageView) rowView.findViewById(R.id.showphoto);
    // The avatar key is the user id followed by ".jpg", so user 42 gives "42.jpg"; when no bitmap
    // comes back, the default contact picture is used.
    imageFacePhotoLoader.loadDrawable(String.valueOf(posts.getUserid())+".jpg",new AsyncImageFacePhotoLoader.ImageCallback() { 
              @Override 
              public void imageLoaded(Bitmap imageDrawable,String imageUrl) { 
                   if (imageDrawable == null) { 
                	   imagePhoto.setImageResource(R.drawable.moster_contactman_picture); 
                   } else { 
                	   imagePhoto.setImageBitmap(imageDrawable);
                   } 
              }
    });
    
    imagePhoto.setOnClickListener(new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
        	// A guest gets a dialog with register, login and cancel buttons instead of a profile.
        	if(Content.isGuest){
        		new AlertDialog.Builder(ct).setTitle(ct.getResources().getString(R.string.string_prompt))//提示 
                .setMessage(ct.getResources().getString(R.string.string_notlongin))
                .setPositiveButton(ct.getString(R.string.string_register_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(ct, Registration.class);
                        ct.startActivity(intent);
                    }
                })
        	    .setNeutralButton(ct.getString(R.string.string_login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(ct, Login.class);
                        ct.startActivity(intent);
                    }
                })
                .setNegativeButton(ct.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
            }
        	else if(!String.valueOf(posts.getPoster()).equals("访客")){
        		Content.mOtherUid=String.valueOf(posts.getUserid());
        		// Both ids are compared as strings, so the user's own posts open PersonalActivity
        		// and carry no extras.
        		if(Content.mOtherUid.equals(Content.mUid)){
        			Intent intent = new Intent();
     			   intent.setClass(ct, PersonalActivity.class);
     			   ct.startActivity(intent);
        		}
        		else{
		        	Intent intent = new Intent();
					   intent.setClass(ct, PersonalInformationActivity.class);
					   Bundle bundle = new Bundle();
						bundle.putString("username", posts.getPoster());  
						intent.putExtras(bundle);
					   ct.startActivity(intent);
        		}
           }
           
    } 
  });
    
    
    TextView txtPostTime =(TextView)rowView.findViewById(R.id.txtPostTime);
    // postTime returns null when the date string fails to parse.
    txtPostTime.setText( postTime(posts.getPodate()));
    
    TextView txtDesc=(TextView)rowView.findViewById(R.id.txtDesc);
	txtDesc.setText(posts.getPoDesc());

   
	final Button txtLong = (Button)rowView.findViewById(R.id.txtLong);
	txtLong.setOnClickListener(new View.OnClickListener() {

		 public void onClick(View v)
		    {
		      // A post counts as having a location when either coordinate is non-zero, or when
		      // both are zero but the place name is not blank. The same test is used below to
		      // decide whether a distance is shown.
		      if (((posts.getLatitude().doubleValue() != 0.0D) || (posts.getLongitude().doubleValue() != 0.0D) || ((posts.getLatitude().doubleValue() == 0.0D) && (posts.getLongitude().doubleValue() == 0.0D) && (posts.getPlocat().trim().length() > 0))))
				{
		    	   String str="";
			       if(posts.getPlocat().trim().length() > 0){
			    	   str=posts.getPlocat().trim();
			       }
				   // A non-blank picture name is turned into a path under the external storage
				   // directory, so "a.jpg" becomes "<sdcard>/moster/cache/a.jpg"; a null or blank
				   // name is passed through unchanged.
				   String img=posts.getUriPic();
				   if((img!=null)&&(img.trim().length()>0)){
				   String SDCard = Environment.getExternalStorageDirectory()  
			         .getAbsolutePath();// 取得sdcard文件路径
				   img=SDCard+"/"+"moster/cache"+"/"+ img; 
				   }
		      Intent intent = new Intent();
		      intent.setClass(ct,AutoNaviMapview.class);
		      // Coordinates go to the map screen as strings, and the post title goes as the
		      // location label.
		      intent.putExtra("Latitude", String.valueOf(posts.getLatitude()).toString());
		      intent.putExtra("Longitude", String.valueOf(posts.getLongitude()).toString());
		      intent.putExtra("LocationString", posts.getPoTitle().toString());
		      intent.putExtra("Poi", str);// locationName
		      intent.putExtra("Image", img);
		      ct.startActivity(intent);
				}
		    };
		    
	 
    });	
	  // With no current fix, the button shows the no-GPS text. For a post without a location, the
	  // button keeps the text from the layout.
	  if(Content.mlocation==null){
		   txtLong.setText(ct.getResources().getString(R.string.string_moblie_nothavegps));
	   }
	   else if( ( (posts.getLatitude().doubleValue() != 0.0D) || (posts.getLongitude().doubleValue() != 0.0D) || ((posts.getLatitude().doubleValue() == 0.0D) && (posts.getLongitude().doubleValue() == 0.0D) && (posts.getPlocat().trim().length() > 0))))
		 { 
		 float lat_b;
		 float lng_b;
		 // The coordinates are converted to float through their string form, which keeps only
		 // float precision.
		 lat_b=Float.valueOf(posts.getLatitude().toString());
	     lng_b=Float.valueOf(posts.getLongitude().toString());
		 // The distance in meters is cut to an int before the units are chosen.
		 int ilng=(int)gps2m((float)Content.mlocation.getLatitude(),(float)Content.mlocation.getLongitude(),lat_b,lng_b);
		 String Einheit=ct.getResources().getString(R.string.string_units_meter);//"米"
		 String tLong;
		 // 850 m gives "850" plus the meter unit. 2500 m gives 2500/1000 = 2 in kilometers,
		 // because integer division drops the remainder. Anything above 5,000,000 m shows the
		 // "very long" text with no number.
		 if(ilng>1000)
		 {
			 if(ilng>5000000)// 500*10000
			 {
			 	tLong=ct.getResources().getString(R.string.string_very_long);//"相当长".
			 }
			 else
			 {
				 ilng=ilng/1000;
				 Einheit=ct.getResources().getString(R.string.string_units_kilometer);//"千米"
				 tLong=String.valueOf(ilng).toString().trim()+Einheit;
			 }
		 }
		 else
		 {
			 tLong=String.valueOf(ilng).toString().trim()+Einheit;
		 }
		 
		 // A non-empty place name is appended after "@", giving for example "2千米@place".
		 if((posts.getPlocat()!=null)&&(!posts.getPlocat().equals(""))&&(posts.getPlocat().length()!=0)){
			 txtLong.setText(tLong+"@"+posts.getPlocat()); 
		}
		else
		{
			txtLong.setText(tLong);
		}
	 }
	   
	
	 // Only newly built rows are cached; a row taken from the cache is returned without being
	 // stored again.
	 viewMap.put(posts, new SoftReference<View>(rowView));
    }
    
    return rowView;
  }
  
  /**
   * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. On the same calendar day, an
   * age of up to 300 s gives "刚刚更新", and under 3600 s gives whole minutes, so 1500 s gives
   * "25分钟之前". Older posts from the same day show zero-padded HH:mm, and posts from any other day
   * show year年month月day日. Any parse failure is printed and null is returned.
   */
  private String postTime(String timeStr)
  {
	   String resultTimeText=null;
	   SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   try
	   {
		  Date dateSource=dateFormate.parse(timeStr);
		  Date dateCur = new Date(System.currentTimeMillis());
		  // The string is parsed a second time here; this yields the same instant as dateSource.
		  long second = dateFormate.parse(timeStr).getTime() / 1000;
		  long secondCur = dateCur.getTime() / 1000;
		  long intVl=secondCur-second;
		  
		  int yearSrc=dateSource.getYear()+1900;
		  int monthSrc=dateSource.getMonth()+1;
		  int daySrc=dateSource.getDate();
		  
		  int hourSrc=dateSource.getHours();
		  int miniteSrc=dateSource.getMinutes();
		  String hourStr;
		  String miniteStr;
		  if(hourSrc<10)
		  {
			  hourStr="0"+String.valueOf(hourSrc);
		  }
		  else
		  {
			  hourStr=String.valueOf(hourSrc);
		  }
		  
		  if(miniteSrc<10)
		  {
			  miniteStr="0"+String.valueOf(miniteSrc);
		  }
		  else
		  {
			  miniteStr=String.valueOf(miniteSrc);
		  }
		  
		  
		  // The same-day check uses the deprecated Date getters, which work in local time. A post
		  // timestamped later today also falls in this branch and gets a negative interval, which
		  // is at most 300 and so shows "刚刚更新".
		  if(((dateCur.getYear()+1900)==yearSrc)&&((dateCur.getMonth()+1)==monthSrc)&&((dateCur.getDate())==daySrc))
		  {
			  if(intVl<=300)
			  {
				  resultTimeText="刚刚更新";
			  }
			  else if(intVl<3600)
			  {
				  int miniteValue = (int) (intVl / 60);
				  resultTimeText=String.valueOf(miniteValue)+"分钟之前";
			  }
			  else
			  {
			      resultTimeText=String.valueOf(hourStr)+":"+String.valueOf(miniteStr);
			  }
		  }
		  else
		  {
			  resultTimeText=String.valueOf(yearSrc)+"年"+String.valueOf(monthSrc)+"月"+String.valueOf(daySrc)+"日";
		  }
	   }
	   catch (Exception e)
	   {
	   		e.printStackTrace();
	   }
	   
	   return resultTimeText;
  }
  /**
   * Flat approximation: the latitude difference is scaled by jl_wd, the longitude difference by
   * jl_jd, and the straight-line length is returned.
   */
  private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) { 
      // jl_jd scales the longitude difference and jl_wd the latitude difference. For example, 0.01
      // degrees of latitude alone gives about 1117 m.
      double jl_jd = 102834.74258026089; 
      double jl_wd = 111712.69150641056; 
      double b = Math.abs((lat_a - lat_b) * jl_wd); 
      double a = Math.abs((lng_a - lng_b) * jl_jd); 
      return Math.sqrt(a*a + b*b); 
  } 
  
  /**
   * Expects getView to have already cached a row for this position. Only the vote text is changed
   * to num + "最"; the button state and the post data are left alone.
   */
  public void SetNewView(int position,int num) {
	  SoftReference<View> cacheview=viewMap.get(getItem(position));
	    View rowView=null;
		rowView=cacheview.get();
		if(rowView!=null){
			 TextView  txtVoteNum=(TextView)rowView.findViewById(R.id.votebtnleft);
			 txtVoteNum.setText( String.valueOf(num) + "最");
		}
  }
  
  
  /**
   * Sends a message from the current user, using the global Content.mUid and Content.mToken, to
   * toUserId. It reports the outcome through ct, so getView must have built a row first.
   */
  public class LookupTaskSendMsg extends AsyncTask<Void, Void,JSONObject> 
  {
	  String toUserId=null;
	  String msgContent=null;
	  public LookupTaskSendMsg(String touserid,String msgContent) 
		{
	          this.toUserId=touserid;
	          this.msgContent=msgContent;
	    }
	  
 @Override
 protected void onPostExecute(final JSONObject result){
	 	// A response without a "Result" key is reported as a failure. Only the exact string
	 	// "Success" counts as success.
	 	if(result.has("Result"))
	 	{
	 		try 
	 		{
	 			if(result.get("Result").toString().equals("Success"))
	 			{
	 				
	 				Toast.makeText(ct, ct.getText(R.string.string_sendinformation_succees), Toast.LENGTH_SHORT).show();	
	 			}
	 			else
	 			{
	 				Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();	
	 			}
	 		} 
	 		catch (JSONException e) 
	 		{
	 				e.printStackTrace();
	 		}
	 	}
	 	else
	 	{
	 		Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();	
	 	}
 }
 
 @Override
 protected void onPreExecute() 
 {
 	super.onPreExecute();
 }
    
 @Override
 protected JSONObject doInBackground(Void... params) {
	 // Runs off the UI thread, and the returned JSONObject is handed to onPostExecute.
	 return MosterAPIHelper.getInstance().SendMessage(ct, Content.mUid, Content.mToken, toUserId, this.msgContent);
 }
  }
  

}
