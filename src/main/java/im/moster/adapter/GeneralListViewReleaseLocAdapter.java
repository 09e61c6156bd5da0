/*
 * Builds one list row for each post, showing its title, like count, a vote button and its distance
 * from the device. Each post's view is built once and kept in a map keyed by the post. A vote
 * click updates the count at once, sends the vote on a background thread and passes the result
 * code to a Handler that sets the buttons' enabled state. Distance text comes from gps2m, and
 * postTime formats the post's date string.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.R;
import im.moster.util.AsyncImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GeneralListViewReleaseLocAdapter extends ArrayAdapter<Posts>
{
	/**
	 * Loads the post's picture asynchronously and calls back with the bitmap, or null, once it is
	 * available.
	 */
	private AsyncImageLoader imageLoader;
    /**
     * Holds each post's built row, so later calls return the same View with its listeners and
     * button state intact.
     */
    private Map<Posts, View> viewMap;
	
	public GeneralListViewReleaseLocAdapter(Activity context,
			List<Posts> newslist) 
	{
		// Passes 0 as the layout resource because getView inflates its own layout and never uses
		// the ArrayAdapter default.
		super(context, 0, newslist);
		imageLoader = new AsyncImageLoader();
       
        viewMap = new HashMap<Posts, View>();	
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
        // rows are cached per post instead of recycling convertView
        View rowView = viewMap.get(getItem(position));
        // On a cache miss the row is inflated and filled, then stored at the end. A hit returns it
        // unchanged, so later changes to a Posts object are not reflected.
        if (rowView == null)
		{
	        final Context ct=getContext();
	        
	        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvitemtitleloc, null);
			final Posts posts= getItem(position);

			TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
			txtTitle.setText(posts.getPoTitle());
			
			final Button btnNum = (Button) rowView.findViewById(R.id.btnNum);
			final Button txtVoteNum=(Button) rowView.findViewById(R.id.votebtnleft);
			txtVoteNum.setText(posts.getNumLike());
			
			// A value of 1 marks the post as already liked, so both vote controls start disabled
			// and the button shows "0" instead of "+1".
			if(posts.getBtnLikeClick()==1)
			{
				txtVoteNum.setEnabled(false);
				btnNum.setEnabled(false);
				btnNum.setText("0");
			}else{
				txtVoteNum.setEnabled(true);
				btnNum.setEnabled(true);
				btnNum.setText("+1");
			}
			
			// Created on the UI thread, so handleMessage runs there and may touch the buttons. The
			// vote threads report their outcome through msg.what.
			final Handler handler=new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					switch(msg.what)
					{
					// Code 1 is what the vote thread sends on success; the buttons stay disabled
					// so the post cannot be voted twice.
					case 1:
						btnNum.setEnabled(false);
						txtVoteNum.setEnabled(false);
						break;
					case 2:
						Toast.makeText(ct, ct.getResources().getString(R.string.string_isvote), Toast.LENGTH_SHORT).show();
						btnNum.setEnabled(false);
						txtVoteNum.setEnabled(false);
						break;
					// Code 0, sent after any API failure, enables both buttons again so the user
					// can retry.
					default:
						btnNum.setEnabled(true);
						txtVoteNum.setEnabled(true);
						break;
					}
				}
			};
			// Shows the new count right away, assuming the vote will succeed, and disables both
			// controls until the thread reports back. For example, a count of "7" shows as 8
			// immediately.
			btnNum.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The like count is stored as a string, so it is parsed here; the posts field
					// itself is not updated.
					int t = Integer.valueOf(posts.getNumLike());
					t=t+1;
					txtVoteNum.setText(String.valueOf(t).toString());
					btnNum.setText("0");
					
					btnNum.setEnabled(false);
					txtVoteNum.setEnabled(false);
					new Thread(){
						@Override
						public void run()
						{
							MosterAPIHelper mah=MosterAPIHelper.getInstance();
							JSONObject json=mah.doVote(ct, Content.mUid, Content.mToken, String.valueOf(posts.getPoid()).toString());
							int errcode=0;
							// A null response or a "SystemError" key counts as failure. The error
							// code is read if present and shown, and then the message code is
							// forced to 0, which re-enables the buttons.
							if(json==null||json.has("SystemError"))
							{
								if(json!=null&&json.has("SystemError"))
								{
									try {
										errcode=json.getInt("SystemError");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								MosterAPIException.ShowApiExpception(ct,errcode);
								errcode=0;
							}else{ errcode=1;}
							
							handler.sendMessage(handler.obtainMessage(errcode));
						}
					}.start();
				}
			});
			// Clicking the count button runs the same vote steps as btnNum.
			txtVoteNum.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int t = Integer.valueOf(posts.getNumLike());
					t=t+1;
					txtVoteNum.setText(String.valueOf(t).toString());
					btnNum.setText("0");
					
					btnNum.setEnabled(false);
					txtVoteNum.setEnabled(false);
					new Thread(){
						@Override
						public void run()
						{
							MosterAPIHelper mah=MosterAPIHelper.getInstance();
							JSONObject json=mah.doVote(ct, Content.mUid, Content.mToken, String.valueOf(posts.getPoid()).toString());
							int errcode=0;
							if(json==null||json.has("SystemError"))
							{
								if(json!=null&&json.has("SystemError"))
								{
									try {
										errcode=json.getInt("SystemError");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								MosterAPIException.ShowApiExpception(ct,errcode);
								errcode=0;
							}else{ errcode=1;}
							
							handler.sendMessage(handler.obtainMessage(errcode));
						}
					}.start();
				}
			});
			final ImageView imageView = (ImageView) rowView
					.findViewById(R.id.imgDesc);
			
			// The callback may set the bitmap, or hide the image when the load returns null.
			imageLoader.loadDrawable(posts.getUriPic(),new AsyncImageLoader.ImageCallback() {
	        	@Override
	        	public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
	        		if(imageDrawable==null)
	        		{
	        			imageView.setVisibility(View.GONE);
	        		}
	        		else	
	        		{imageView.setImageBitmap(imageDrawable);}
	        	}
	        });
			
			TextView txtPostTime=(TextView) rowView.findViewById(R.id.txtPostTime);
			txtPostTime.setText(postTime(posts.getPodate()));
			
			TextView txtDesc=(TextView) rowView.findViewById(R.id.txtDesc);
			txtDesc.setText(posts.getPoDesc());
			
			// The image, description and time views are hidden whatever their content, leaving
			// only the title, votes and distance visible.
			imageView.setVisibility(View.GONE);
			txtDesc.setVisibility(View.GONE);
			txtPostTime.setVisibility(View.GONE);
			
			TextView txtLong=(TextView) rowView.findViewById(R.id.txtLong);
			// With no device location, no distance can be worked out, so a fixed message is shown
			// instead.
			if(Content.mlocation==null)
			{	txtLong.setText(ct.getResources().getString(R.string.string_moblie_nothavegps));}
			else{
				// Distance is shown when either coordinate is non-zero, or when both are zero but
				// the post has a non-blank place name.
				if(posts.getLatitude()!=0||posts.getLongitude()!=0||(posts.getLatitude()==0&&posts.getLongitude()==0&&posts.getPlocat().trim().length()>0))
				{	
					float lat_b=Float.valueOf(posts.getLatitude().toString()).floatValue();
					float lng_b=Float.valueOf(posts.getLongitude().toString()).floatValue();
					// The distance in meters is truncated to an int before choosing units.
					int ilng=(int) gps2m((float)Content.mlocation.getLatitude(), (float)Content.mlocation.getLongitude(), lat_b, lng_b);
					String Einheit=ct.getResources().getString(R.string.string_units_meter);
					String tLong="";
					// Below 1000 m the value is shown in meters. Up to 5,000,000 m it is divided
					// by 1000 with truncation, so 2500 becomes "2" plus the kilometer unit. Above
					// that, a fixed far-away text is used.
					if(ilng>1000)
					{
						if(ilng>5000000)
						{	
							tLong=ct.getResources().getString(R.string.string_very_long);
						}else{
							ilng=ilng/1000;
							Einheit=ct.getResources().getString(R.string.string_units_kilometer);
							tLong=String.valueOf(ilng).toString().trim()+Einheit;
						}
					}else{
						tLong=String.valueOf(ilng).toString().trim()+Einheit;
					}
					// A non-empty place name is appended after "@", for example "2km@" followed by
					// the name.
					if(posts.getPlocat()!=null&&!posts.getPlocat().equals("")&&posts.getPlocat().length()!=0)
					{
						tLong=tLong+"@"+posts.getPlocat();
					}
					
					txtLong.setText(tLong);
				}
			}
			viewMap.put(posts, rowView);
		}
		return rowView;
	}
	
	/**
	 * Returns null if the string does not parse as yyyy-MM-dd HH:mm:ss.
	 */
	private String postTime(String timeStr)
	{
		String resultTimeText=null;
		SimpleDateFormat dateFormate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			Date dateSource = dateFormate.parse(timeStr);
			Date dateCur = new Date(System.currentTimeMillis());
			long second = dateFormate.parse(timeStr).getTime() / 1000;
			long secondCur = dateCur.getTime() / 1000;
			long intVl = secondCur - second;

			int yearSrc = dateSource.getYear() + 1900;
			int monthSrc = dateSource.getMonth() + 1;
			int daySrc = dateSource.getDate();
			int hourSrc = dateSource.getHours();
			int miniteSrc = dateSource.getMinutes();
			String hourStr = "";
			String miniteStr = "";
			if (hourSrc < 10)
				hourStr = "0" + String.valueOf(hourSrc);
			else
				hourStr = String.valueOf(hourSrc);
			if (miniteSrc < 10)
				miniteStr = "0" + String.valueOf(miniteSrc);
			else
				miniteStr = String.valueOf(miniteSrc);

			// On the same calendar day: at 120 s old the fixed recent label is used, at 1800 s
			// "30" plus a minutes-ago suffix, and at 7200 s the zero-padded HH:mm. Any other day
			// shows year, month and day with date suffixes.
			if ((dateCur.getYear() + 1900 == yearSrc
					&& dateCur.getMonth() + 1 == monthSrc && dateCur.getDate() == daySrc)) {
				if (intVl <= 300)// 5 minutes
				{
					resultTimeText="刚刚更新";
				} else {
					if (intVl < 60 * 60)// 1hour
					{
						resultTimeText= String.valueOf((int) (intVl / 60))+ "分钟之前";
					} else {
						resultTimeText=hourStr + ":"+ miniteStr;
					}
				}
			} else {
				resultTimeText= String.valueOf(yearSrc) + "年"+
						 String.valueOf(monthSrc) + "月"+
						 String.valueOf(daySrc) + "日";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultTimeText;
	}
	/**
	 * Uses a flat-plane approximation: the latitude and longitude differences are each scaled by a
	 * fixed per-degree factor, and the Euclidean length is returned. getView treats the result as
	 * meters.
	 */
	private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) 
	{
		double jl_jd = 102834.74258026089786013677476285;// 每经度含米数
		double jl_wd = 111712.69150641055729984301412873;
		// a1 a2 b1 b2 角度
		float a1 = lat_a;
		float a2 = lng_a;
		float b1 = lat_b;
		float b2 = lng_b;
		// Taking absolute values does not change the squares; only the magnitude of each leg
		// matters.
		double t1 = (a1 - b1) * jl_wd;
		double t2 = (a2 - b2) * jl_jd;
		t1 = Math.abs(t1);
		t2 = Math.abs(t2);
		double result = Math.sqrt(t1 * t1 + t2 * t2);
		return result;
	}
	
}
