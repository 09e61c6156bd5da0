/*
 * Shows one received message per list row with content, formatted time, sender name and sender
 * avatar, and opens the sender's profile or a login prompt when the avatar is tapped. Rows are
 * built once per position and kept in a strong map for the adapter's lifetime, so the list's
 * convertView recycling is bypassed and each row keeps the data it was built with. Time text comes
 * from postTime, using the same rules as the topic list.
 */
package im.moster.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.moster.Content;
import im.moster.datatype.MessageData;
import im.moster.meister.Login;
import im.moster.meister.PersonalActivity;
import im.moster.meister.PersonalInformationActivity;
import im.moster.meister.R;
import im.moster.meister.Registration;
import im.moster.util.AsyncImageFacePhotoLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends ArrayAdapter<MessageData> {

	/**
	 * Assigned from getContext() when a row is built; the click handlers read it.
	 */
	private Context ct;
	/**
	 * Reassigned for every new row, so these fields only refer to the most recently built row.
	 */
	private TextView txtContent;
	private TextView txtDate;
	private TextView txtFromUser;
	private AsyncImageFacePhotoLoader imageFacePhotoLoader = new AsyncImageFacePhotoLoader();
	
	/**
	 * Strong cache keyed by position: nothing is ever evicted, and a changed item at a cached
	 * position keeps showing its old row.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public MessageAdapter(Context context, int textViewResourceId, List<MessageData> objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = viewMap.get(position);
		if(rowView == null){
			ct = getContext();
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvmessage, null);
			txtContent = (TextView)rowView.findViewById(R.id.textinfo);
			txtDate = (TextView)rowView.findViewById(R.id.textdate);
			txtFromUser = (TextView)rowView.findViewById(R.id.fromuser);
			final ImageView showPhoto = (ImageView)rowView.findViewById(R.id.showphoto);
			txtContent.setText(getItem(position).getMessageContent());
			txtDate.setText(postTime(getItem(position).getMessageTime()));
			txtFromUser.setText(getItem(position).getFromUserName());
			// Avatar file name is the sender id plus .jpg; a null bitmap falls back to the default
			// contact picture.
			imageFacePhotoLoader.loadDrawable(String.valueOf(getItem(position).getFromUserId())+".jpg", new AsyncImageFacePhotoLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					if(imageDrawable==null){
						showPhoto.setImageResource(R.drawable.moster_contactman_picture);
					}else{
						showPhoto.setImageBitmap(imageDrawable);
					}
				}
			});
			showPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Guests see a register, login or cancel dialog instead of a profile.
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
						
					}else{
						// The sender id goes into the shared Content.mOtherUid; if it equals
						// Content.mUid the user's own PersonalActivity opens, otherwise
						// PersonalInformationActivity. Unlike the topic list there is no check on
						// the sender's name.
						Content.mOtherUid = String.valueOf(getItem(position).getFromUserId());		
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
		}
		
		return rowView;
	}
	/**
	 * 转换新闻发布时间
	 * @param timeStr 传入数据库的的时间
	 * @return 拼成时间显示文本的字符串
	 */
	private String postTime(String timeStr){
		// Returns null if parsing fails. Same-day messages get relative text (at most 300 s old:
		// just-updated text; under an hour: whole minutes, e.g. 600 s gives 10; otherwise HH:mm),
		// older ones year, month and day.
		String resultTimeText = null;
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			Date dateSource = dateFormate.parse(timeStr);
			Date dateCur=new Date(System.currentTimeMillis());
			long second = dateFormate.parse(timeStr).getTime() / 1000;
			long secondCur = dateCur.getTime() / 1000;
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
}
