/*
 * Renders each post as a list row, building the row once per position and keeping it in a map of
 * soft references so later calls reuse it while memory allows. getView fills the text fields,
 * starts two asynchronous image loads, computes a distance from Content.mlocation and a relative
 * post time, and wires click handlers that open the full image, a profile, a registration or login
 * prompt, or a map. SetNewView rewrites the vote count of a cached row in place. The context field
 * ct is only assigned inside getView, so the click handlers and LookupTaskSendMsg depend on
 * getView having run first.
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

public class GeneralListViewTopicAdapter extends ArrayAdapter<Posts> {

	
	/**
	 * Set from getContext() each time a row is built; shared by every listener and by
	 * LookupTaskSendMsg.
	 */
	private Context ct;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private AsyncImageFacePhotoLoader imageFacePhotoLoader = new AsyncImageFacePhotoLoader();
	
	/**
	 * Row cache keyed by list position; soft references let the garbage collector drop rows under
	 * memory pressure, in which case getView rebuilds them. convertView is never used, so reuse
	 * goes through this map alone.
	 */
	private  HashMap<Integer,SoftReference<View>> viewMap = new HashMap<Integer,SoftReference<View>>(); 
	public GeneralListViewTopicAdapter(Activity activity, List<Posts> newslist) {
		super(activity, 0,newslist);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		SoftReference<View> cacheview = viewMap.get(position);
		View rowView=null;
		if (cacheview != null) { 
            if (cacheview.get() != null) { 
                rowView = cacheview.get(); 
            } 
        }
		// A cache miss (never built, or cleared by the collector) rebuilds the whole row from the
		// current item.
		if(rowView == null){
			ct = getContext();
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			// Even positions use lvitemlist and odd positions lvitemtopiclist, so rows alternate
			// layouts; e.g. position 4 gets lvitemlist, position 5 lvitemtopiclist.
			if(position % 2 == 0)
				rowView = inflater.inflate(R.layout.lvitemlist, null);
			else
				rowView = inflater.inflate(R.layout.lvitemtopiclist, null);
			
			final Posts posts = getItem(position);
		    TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
			txtTitle.setText(posts.getPoTitle());
			TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
			txtName.setText(posts.getPoster());
			
			final Button btnNum = (Button) rowView.findViewById(R.id.btnNum);
					
			final TextView txtVoteNum = (TextView) rowView.findViewById(R.id.votebtnleft);
			txtVoteNum.setText(String.valueOf(posts.getNumLike())+"最");
			TextView commentCount = (TextView) rowView.findViewById(R.id.commentcount);
			commentCount.setText(String.valueOf(posts.getPoComt())+"条评论");
					
			// A like flag of 1 disables the +1 button and shows 0; any other value leaves it
			// clickable with +1.
			if(posts.getBtnLikeClick()==1){
				btnNum.setEnabled(false);
				btnNum.setText("0");
			}else{
				btnNum.setEnabled(true);		
				btnNum.setText("+1");
			}

			final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgDesc);
			imageLoader.loadDrawable(posts.getUriPic(), new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					// When the picture can't be loaded the image view is removed from the layout
					// rather than left empty.
					if(imageDrawable==null){
						imageView.setVisibility(View.GONE);
					}else{
						imageView.setImageBitmap(imageDrawable);
					}
				}
			});
			
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Builds the full-size picture URL by swapping every thumb substring for image
					// in the thumbnail URL, then passes the post id and a title joined from the
					// three tags to ImageShownActivity.
					String picWeiBo = posts.getUriPic().replace("thumb", "image");
					if(picWeiBo!=null){
						Intent intent = new Intent(ct, ImageShownActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("Poid", String.valueOf(posts.getPoid()));
						bundle.putString("ImageUrl", picWeiBo);
						bundle.putString("ImageTitle", String.valueOf(posts.getTag1())+"最"+posts.getTag2()+"的"+posts.getTag3());
						intent.putExtras(bundle);
						ct.startActivity(intent);					
					}
					
				}
			});
			final ImageView imagePhoto = (ImageView) rowView.findViewById(R.id.showphoto);
			// Avatars are requested by the poster's user id plus .jpg, e.g. user 42 gives 42.jpg;
			// a null result falls back to the default contact picture.
			imageFacePhotoLoader.loadDrawable(String.valueOf(posts.getUserid())+".jpg", new AsyncImageFacePhotoLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					if(imageDrawable==null){
						imagePhoto.setImageResource(R.drawable.moster_contactman_picture);
					}else{
						imagePhoto.setImageBitmap(imageDrawable);
					}
				}
			});
			imagePhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Guests get a dialog offering registration or login instead of a profile;
					// cancel only dismisses it.
					if(Content.isGuest){
						AlertDialog.Builder builder = new AlertDialog.Builder(ct);
						builder.setTitle(ct.getResources().getString(R.string.string_prompt)).setMessage(ct.getResources().getString(R.string.string_notlongin))
						.setPositiveButton(ct.getString(R.string.string_register_button), new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ct, Registration.class);
								ct.startActivity(intent);
							}
						}).setNeutralButton(ct.getString(R.string.string_login), new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ct, Login.class);
								ct.startActivity(intent);
							}
						}).setNegativeButton(ct.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
						
					}else if (!String.valueOf(posts.getPoster()).equals("访客")) {
						// Posts whose poster name is the literal 访客 open nothing. The selected id
						// is written to the shared Content.mOtherUid before launching, and
						// comparing it with Content.mUid decides between the own PersonalActivity
						// and PersonalInformationActivity.
						Content.mOtherUid = String.valueOf(posts.getUserid());		
						//查看个人主页
						if (Content.mOtherUid.equals(Content.mUid)) {
							Intent intent=new Intent();
							intent.setClass(ct, PersonalActivity.class);
							ct.startActivity(intent);
						} else {
							Intent intent=new Intent();
							intent.setClass(ct, PersonalInformationActivity.class);
							ct.startActivity(intent);
						}
					}
				}
			});
			TextView txtPostTime = (TextView) rowView.findViewById(R.id.txtPostTime);
			txtPostTime.setText(postTime(posts.getPodate()));
			
			TextView txtDesc = (TextView) rowView.findViewById(R.id.txtDesc);
			txtDesc.setText(posts.getPoDesc());
			
			Button txtLong = (Button)rowView.findViewById(R.id.txtLong);
			txtLong.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The condition reduces to both coordinates being zero with a blank place
					// name; only then does the click do nothing, otherwise the map opens with the
					// coordinates, title, place name and image path.
					if(posts.getLatitude()==0 && posts.getLongitude()==0 && (posts.getLatitude()!= 0 || posts.getLongitude()!= 0 || posts.getPlocat().trim().length()<=0)){
						
					}else{
						String str="";
						if(posts.getPlocat().trim().length()>0)
							str = posts.getPlocat().trim();
						String img = posts.getUriPic();
						// A non-blank image name is turned into a path under moster/cache on
						// external storage; a null or blank one is passed on unchanged.
						if(img!=null&&img.trim().length()>0){
			        		String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();//获取跟目录
			        		img = SDCard + "/" + "moster/cache" + "/" +  img;
						}
						Intent intent=new Intent();
						intent.setClass(ct, AutoNaviMapview.class);
						intent.putExtra("Latitude", String.valueOf(posts.getLatitude()).toString());
						intent.putExtra("Longitude", String.valueOf(posts.getLongitude()).toString());
						intent.putExtra("LocationString", posts.getPoTitle().toString());
						intent.putExtra("Poi",str);
						intent.putExtra("Image",img);
						ct.startActivity(intent);
					}
				}
			});
			//判断GPS计算距离
			if(Content.mlocation==null){
				// Without a current location no distance is computed and a fixed no-GPS message is
				// shown.
				txtLong.setText(ct.getResources().getString(R.string.string_moblie_nothavegps));
			}else{				
				// Same test as the click handler: with zero coordinates and no place name the
				// button keeps its layout text.
				if(posts.getLatitude()==0 && posts.getLongitude()==0 && (posts.getLatitude()!= 0 || posts.getLongitude()!= 0 || posts.getPlocat().trim().length()<=0))
				{
				}
				else
				{				
					float lat_b=Float.valueOf(posts.getLatitude().toString());
					float lng_b=Float.valueOf(posts.getLongitude().toString());				
					// Distance in whole metres from the device position to the post, truncated by
					// the int cast.
					int ilng=(int)gps2m((float)Content.mlocation.getLatitude(), (float)Content.mlocation.getLongitude(), lat_b, lng_b);
					//距离单位是米
					String tLong;
					// Up to 1000 m is shown in metres; above that, integer division gives whole
					// kilometres, e.g. 2500 m becomes 2 with the kilometre unit; above 5,000,000 m
					// the very-long string replaces the number.
					String Einheit=ct.getResources().getString(R.string.string_units_meter);
					
					//超过1000米
					if (ilng>1000)
					{
						//超过5000千米
						if (ilng>(5000*1000))
						{
							tLong=ct.getResources().getString(R.string.string_very_long);
						}
						else
						{
							//距离单位是千米
							ilng=ilng/1000;
							Einheit=ct.getResources().getString(R.string.string_units_kilometer);
							tLong=String.valueOf(ilng).toString().trim()+Einheit;
						}
					}
					else
					{
						tLong=String.valueOf(ilng).toString().trim()+Einheit;
					}			
					// A non-empty place name is appended after @, e.g. 350 plus the metre unit,
					// then @ and the place.
					if(posts.getPlocat()==null || posts.getPlocat().equals("") || posts.getPlocat().length()==0)
					{
						txtLong.setText(tLong);
					}
					else
					{
						txtLong.setText(tLong+"@"+posts.getPlocat());
					}
				}
			}
			// The row is cached only after it is fully wired, so later calls return it without
			// reloading images or rebinding listeners.
			viewMap.put(position,new SoftReference<View>(rowView));
		}
			
		return rowView;
	}
	
	/**
	 * 转换新闻发布时间
	 * @param timeStr 传入数据库的的时间
	 * @return 拼成时间显示文本的字符串
	 */
	private String postTime(String timeStr){
		// Returns null when the string doesn't match yyyy-MM-dd HH:mm:ss, since the exception is
		// only logged.
		String resultTimeText = null;
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			Date dateSource = dateFormate.parse(timeStr);
			Date dateCur=new Date(System.currentTimeMillis());
			long second = dateFormate.parse(timeStr).getTime() / 1000;
			long secondCur = dateCur.getTime() / 1000;
			// Age in whole seconds; a timestamp in the future gives a negative value, which falls
			// in the first branch below.
			long intVl = secondCur-second;
			int yearSrc= dateSource.getYear()+1900;
			int monthSrc=dateSource.getMonth()+1;
			int daySrc=dateSource.getDate();
			int hourSrc=dateSource.getHours();
			int miniteSrc=dateSource.getMinutes();
			//时间至少显示为两位			
			String hourStr;
			if(hourSrc<10){
				hourStr = "0"+String.valueOf(hourSrc);
			}else{
				hourStr=String.valueOf(hourSrc);
			}
			String miniteStr;
			if(miniteSrc<10){
				miniteStr = "0"+String.valueOf(miniteSrc);
			}else{
				miniteStr=String.valueOf(miniteSrc);
			}			
			//首先比较年 如果相同则比较月 否则直接返回
			if(dateCur.getYear()+1900 == yearSrc && dateCur.getMonth()+1==monthSrc && dateCur.getDate() == daySrc){
				// Reached only for a post dated today in the device's default time zone: up to 300
				// s gives the just-updated text, under 3600 s whole minutes (e.g. 1250 s gives
				// 20), otherwise zero-padded HH:mm such as 09:05; any other day gives unpadded
				// year, month and day.
				if(intVl<=300){
					resultTimeText = "刚刚更新";
				}else if(intVl<3600){
					int minute = (int)(intVl/60);
					resultTimeText=String.valueOf(minute) + "分钟之前";
				}else{
					resultTimeText=hourStr+":"+miniteStr;
				}
			}else{
				resultTimeText = String.valueOf(yearSrc)+"年"+ String.valueOf(monthSrc) + "月"  + String.valueOf(daySrc)+"日";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return resultTimeText;
	}
	
    /**
     * 计算当前位置A与点B之间的近似平面距离
     * 返回距离：直接给出距离(单位是：米)
     */
    private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) {
        // Flat approximation: the degree differences are scaled by these two fixed factors into
        // metre offsets and combined with Pythagoras, e.g. a latitude difference of 0.01 alone
        // gives about 1117 m.
        double jl_jd = 102834.74258026089;
        double jl_wd = 111712.69150641056;
        double latDist = Math.abs((lat_a - lat_b) * jl_wd);
        double lngDist = Math.abs((lng_a - lng_b) * jl_jd);
        return Math.sqrt(lngDist * lngDist + latDist * latDist);
    }

	/**
	 * Updates the vote text of an already built row without a full refresh; if the row was never
	 * built or its soft reference has been cleared, nothing happens and the next getView shows
	 * getNumLike() instead.
	 */
	public void SetNewView(int position,int num){
		SoftReference<View> cacheview = viewMap.get(position);
		View rowView=null;
		if (cacheview != null && cacheview.get() != null) { 
            rowView = cacheview.get(); 
		}
		if(rowView!=null){
			TextView txtVoteNum = (TextView) rowView.findViewById(R.id.votebtnleft);
			txtVoteNum.setText(String.valueOf(num)+"最");
		}
	}
	/**
	 * Sends a message to toUserId as the signed-in user (Content.mUid and Content.mToken) off the
	 * UI thread and reports the outcome with a toast; it uses the outer ct, so it must run after a
	 * row has been built.
	 */
	public class LookupTaskSendMsg extends AsyncTask<Void, Void, JSONObject> {

		String toUserId=null;
		String msgContent=null;
		public LookupTaskSendMsg(String touserid,String msgContent){
			this.toUserId=touserid;
			this.msgContent=msgContent;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// Success is reported only when the Result key exists and its string value is Success;
			// a missing key or any other value shows the failure toast.
			if(result.has("Result")){
				try {
					if(result.get("Result").toString().equals("Success")){
						Toast.makeText(ct, ct.getText(R.string.string_sendinformation_succees), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return MosterAPIHelper.getInstance().SendMessage(ct, Content.mUid, Content.mToken, toUserId, msgContent);
		}
	}
}
