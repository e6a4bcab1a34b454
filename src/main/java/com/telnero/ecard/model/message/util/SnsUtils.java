/*
 * Static, stateless helpers for the messaging screens: turning timestamps and notice codes into
 * display text, highlighting a keyword, mapping paths to Uris and MIME types, saving and showing
 * images, a simple dialog, and index letters for name sorting. formatTime leans on daysBetween and
 * isYesterday, and isYesterday on clearTimeFields. showImageView and recycleImage share one
 * convention: the Bitmap a view currently shows is kept in its tag so it can be recycled when
 * replaced.
 */
package com.telnero.ecard.model.message.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.selectPicture.ImageUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PinyinConverter;
import com.telnero.ecard.framework.view.dialog.OraDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsUtils {

	/**
	 * Whole days between two calendars regardless of order: the millisecond difference is divided
	 * down and truncated, so 36 hours gives 1; returns -1 when either is null.
	 */
	private static long daysBetween(Calendar c1,Calendar c2){
		if(c1 != null && c2!=null){
			Calendar a =c1;
			Calendar b =c2;
			long ratio = (a.getTime().getTime()-b.getTime().getTime())/1000/60/60/24;
			return Math.abs(ratio);
		}else{
			return -1;
		}
	}

	/**
	 * Maps a path or URL string to a Uri, returning Uri.EMPTY for null or unrecognized input.
	 */
	public static Uri toUri(String value){
		Uri uri = null;
		uri = Uri.EMPTY;
		if(value != null){
			//for Local file
			if (value.startsWith(Environment.getExternalStorageDirectory().toString())||value.startsWith("/storage")|| value.startsWith(Environment.getDataDirectory().toString())||
					value.startsWith("/system")) {
				uri = Uri.parse("file://" + value);
			}
			//for web file
			if (value.startsWith("http") || value.startsWith("file://")) {
				uri = Uri.parse(value);
			}
		}
		return uri;
	}
	
	
	
	
	/**
	 * Colors every non-overlapping occurrence of target in text with public_orange and returns the
	 * spannable copy.
	 */
	public static SpannableStringBuilder highlightText(String text,String target){
		Logger.debug("SNS_Utils", "highlight -- text ："+text+" , target : "+target);
		SpannableStringBuilder spanText = new SpannableStringBuilder(text);
		// Pattern.quote makes target match literally, so characters such as . or + are not treated
		// as regex syntax.
		Pattern pattern = Pattern.compile(Pattern.quote(target));
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()){
			spanText.setSpan(new ForegroundColorSpan(
					BaseApplication.getAppContext().getResources().getColor(R.color.public_orange)),
					matcher.start(), 
					matcher.end(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanText;
	}

	/**
	 * Formats a timestamp for message lists, with new_state choosing the style: 11 or 21 today
	 * gives HH:mm, 13 gives yyyy/MM/dd, 22 and 11 within the week give yesterday plus time or a
	 * weekday, and the rest give MM/dd HH:mm this year or yyyy/MM/dd HH:mm otherwise.
	 */
	public static String formatTime(long time, Context context, int new_state) {
		// Values of at most 11 characters are taken as seconds: 1500000000 becomes 1500000000000,
		// while a 13-digit millisecond value passes through.
		if((time+"").length()<=11){
			time*=1000;
		}
		Date date =  new Date(time);
		Calendar today = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		calendar.setTime(date);
		String dateString = null;
		// A state-21 time that isn't today skips the weekday branches and falls to the final date
		// format.
		if((11 == new_state || 21 == new_state) &&
				today.get(Calendar.MONTH)==calendar.get(Calendar.MONTH) &&
				today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
				today.get(Calendar.DATE) == calendar.get(Calendar.DATE)
				) {
			format = new SimpleDateFormat("HH:mm");
			dateString = format.format(date);
		}else if(13 == new_state){
			dateString = new SimpleDateFormat("yyyy/MM/dd").format(date);
		}else if(22 == new_state
				&& (today.get(Calendar.MONTH)==calendar.get(Calendar.MONTH)
				&& today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& today.get(Calendar.WEEK_OF_MONTH) == calendar.get(Calendar.WEEK_OF_MONTH)
				|| (daysBetween(today,calendar))<=7)){
			//7天内的
				String[] weekDays = context.getResources().getStringArray(R.array.week_array_0);
				// The week test passes for the same month, year and week of month, or for dates at
				// most 7 whole days apart either way, since daysBetween is absolute; yesterday
				// wins over the weekday name and adds HH:mm.
				if(isYesterday(time)){
					dateString =  context.getString(R.string.yesterday_string)+" "+format.format(time);
				}else {
					// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 indexes
					// week_array_0 from 0; that array needs seven entries starting with Sunday.
					int wd = calendar.get(Calendar.DAY_OF_WEEK) - 1;// 指示一个星期中的某天。
					dateString = weekDays[wd];
				}
		} else if (11 == new_state
				&& (today.get(Calendar.MONTH)==calendar.get(Calendar.MONTH)
				&& today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& today.get(Calendar.WEEK_OF_MONTH) == calendar.get(Calendar.WEEK_OF_MONTH)
				|| (daysBetween(today,calendar))<=7)
				) {
			// Same week test as state 22, but here the weekday name is followed by the time, e.g.
			// a weekday and 14:05.
			String[] weekDays = context.getResources().getStringArray(R.array.week_array_0);
			if(isYesterday(time)){
				dateString =  context.getString(R.string.yesterday_string)+" "+format.format(time);
			}else {
				int wd = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 指示一个星期中的某天。
				dateString = weekDays[wd] + " " + format.format(time);
			}
		} else {
			SimpleDateFormat format_tmp = null;
			// Same-month and same-year branches use the same pattern; only a different year adds
			// yyyy.
			if (today.get(Calendar.MONTH)==calendar.get(Calendar.MONTH) && today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
				// same month

				format_tmp = new SimpleDateFormat("MM/dd HH:mm");
			} else if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
				//same year
				format_tmp = new SimpleDateFormat("MM/dd HH:mm");
			} else {
				// have diff year
				format_tmp = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			}
			dateString = format_tmp.format(date);
		}
		return dateString;
	}

	/**
	 * Builds a notice's display text: type picks a string resource, mostly with content as its
	 * format argument; types 62, 63, 71, 72 and unknown types return content unchanged.
	 */
	public static String parseNotice(Context context,String content,int type){
		// Null content becomes an empty string, so every branch returns a non-null string.
		if(content==null){
			content = "";
		}

		String result = null;

		result = content;
		Logger.debug("SNS_Utils", "parseNotice content : "+content);
		// 根据通知类型生成显示文本
		switch (type) {
			case 61:
				// Type 61 takes the text of the first message from MessageDao.getMessages(1),
				// falling back to online_service_message when that text is null.
				List<FromToMessage> messageList = MessageDao.getInstance().getMessages(1);
				FromToMessage message = messageList.get(0);
				result = message.message;
				if(result== null){
					result = context.getString(R.string.online_service_message);
				}
				break;

			case 62://暂时没有内容
				Logger.debug("SNS_Utils", "parseNotice IMFORMATION_PUSH");
				break;

			case 63:
				Logger.debug("SNS_Utils", "parseNotice ORANGEPULSE_SMALL_SECRETARY 橙脉小秘书");
				break;

			case 71:
				Logger.debug("SNS_Utils", "parseNotice: REMINDERS 日程提醒");
				break;

			case 72:
				Logger.debug("SNS_Utils", "parseNotice: CONNECTIONS_TO_SMALL_SECRETARY 人脉小秘书");
				break;

			case 16846850:
				result = context.getString(R.string.tips_start_receive_subscription_info);
				break;

			case 16846857:
				result = context.getString(R.string.add_friend_notify, content);
				break;
			case 16846858:
				result = context.getString(R.string.be_add_friend_notify, content);
				break;

			case 16846859:
				result = context.getString(R.string.add_friend_notify_alert, content);
				break;
			// This type and 16846862 use resources without arguments, so content is ignored.
			case 16846860:
				result = context.getString(R.string.be_add_friend_notify_alert);
				break;
			case 16846861:
				result = context.getString(R.string.add_friend_forbidden_alert, content);
				break;
			case 16846862:
				result = context.getString(R.string.be_add_friend_forbidden_alert);
				break;

			case 16846852:
				result = context.getString(R.string.setting_add_member, content);
				break;

			case 16846855:
				result = context.getString(R.string.gropu_icon_change, content);
				break;
			case 16846856:
				result = context.getString(R.string.gropu_name_change, content);
				break;

			case 1002:
				result = context.getString(R.string.setting_undo_message, content);
				break;

			case 16846849:
				result = context.getString(R.string.tips_start_chat, content);
				break;

			default:
				break;
		}


		return result;
	}

	/**
	 * Writes the bitmap as JPEG named name plus .JPEG into the image directory, replacing any
	 * existing file, and returns its absolute path, or null when opening or writing fails.
	 */
	public static String saveBitmap(Bitmap bitmap,String name,int quality) {
		File f = null;
		try {
			f = new File(FilePaths.getImageDir(), name+".JPEG");
			if (f.exists()) {
				f.delete();
			}

			FileOutputStream out = new FileOutputStream(f);
			// quality is passed straight to Bitmap.compress, which takes 0 to 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			out.close();
			return f.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * http paths go to Glide. Other non-empty paths are decoded off the main thread and
	 * scaled by size. An empty path does nothing.
	 */
	public static void showImageView(final Context context,final ImageView imageview,final String path,
									 WeakHashMap<View, AsyncTask> asyncTaskList,final int size){
		Logger.error("SNS_Utils", "showImageView path:"+path);
		Logger.error("SNS_Utils", "showImageView imageview:"+imageview);
		if(!TextUtils.isEmpty(path) && path.startsWith("http")){
			// Frees the bitmap an earlier local load left in the view's tag before Glide takes
			// over the view.
			recycleImage(imageview);
			Glide
					.with(context)
					.load(path)
					.placeholder(R.drawable.default_image)
					.into(imageview);
			return;
		}

		if(!TextUtils.isEmpty(path)){
			AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>(){
				// loadBitmap and showBitmap hold the decode and the UI update; doInBackground and
				// onPostExecute only delegate to them.
				protected Bitmap loadBitmap(String... params) {
					String path = params[0];
					Logger.error("SNS_Utils", "showImageView doInBackground path:"+path);
					return ImageUtils.decodeScaled(path,size);
				}
				protected void showBitmap(Bitmap bitmap) {
					Logger.error("SNS_Utils", "showImageView onPostExecute imageview:"+imageview);
					// Order matters: the new bitmap is shown first, then the old tagged one is
					// recycled, then the tag is replaced, so the view never draws a recycled
					// bitmap and the new one is not recycled.
					imageview.setImageBitmap(bitmap);
					imageview.invalidate();
					recycleImage(imageview);
					imageview.setTag(bitmap);
				}

				@Override
				protected Bitmap doInBackground(String[] params) {
					return loadBitmap(params);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					showBitmap(result);
				}
			};
			// Runs on the application thread pool instead of the default serial executor, so
			// several loads can proceed at once.
			task.executeOnExecutor(BaseApplication.getThreadPool(), path);
			if(asyncTaskList!=null){
				// Keys the task by its view, replacing any task stored for that view; the map
				// holds views weakly.
				asyncTaskList.put(imageview, task);
			}
		}
	}

	/**
	 * Shows a dialog with a fixed icon, optional message and title, and an OK button that
	 * dismisses it; cancel sets whether it can be cancelled, as with the back key.
	 */
	public static void showMessageDialog(Context context,String content,String title,boolean cancel){
		final OraDialog.Builder builder = new OraDialog.Builder(context);
		View view = View.inflate(context, R.layout.message_del_dialog_default, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_out);
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_record_reminder));

		TextView tv = (TextView) view.findViewById(R.id.dialog_message);
		builder.setCustomView(view);
		if(content!=null){
			tv.setText(content);
		}
		if(title !=null){
			builder.setTitle(title);
		}

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				builder.dismiss();
			}
		});

		OraDialog dialog = builder.create(false);
		dialog.setCancelable(cancel);
		dialog.show();
	}



	/**
	 * Recycles the Bitmap held in the view's tag, if any; the tag itself is left in place for the
	 * caller to replace.
	 */
	public static void recycleImage(ImageView imageview){
		Logger.error("SNS_Utils", "recycleImageViewContent");
		Object tag = imageview.getTag();
		if(tag != null && tag instanceof Bitmap ){
			((Bitmap)tag).recycle();
		}
	}

	private static void clearTimeFields(Calendar calendar, int... fields) {
		for (int field : fields) {
			calendar.set(field, 0);
		}
	}

	/**
	 * Compares midnight of the given time with midnight of the day before today in the default
	 * time zone: if now is 10:00 on the 5th, any time on the 4th yields true.
	 */
	public static boolean isYesterday(long millis){
		boolean isYesterday = false;
		Calendar today = Calendar.getInstance();

		clearTimeFields(today, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
		today.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday =  today.getTimeInMillis();

		today.setTimeInMillis(millis);
		clearTimeFields(today, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
		long time0 = today.getTimeInMillis();

		if(yesterday == time0){
			isYesterday = true;
		}

		return isYesterday;
	}

	/**
	 * Looks up a MIME type from the path's extension in lowercase, so photo.JPG maps through jpg
	 * to image/jpeg.
	 */
	public static String getMimeType(String path){
		String ext = getFileExtension(path);
		ext = ext.toLowerCase();

		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String mType = mtm.getMimeTypeFromExtension(ext);

		return mType;
	}

	private static String getFileExtension(String filename) {
		if (TextUtils.isEmpty(filename)) {
			return null;
		}
		// Takes everything after the last dot; with no dot, lastIndexOf gives -1 and the whole
		// string is returned.
		return filename.trim().substring(filename.lastIndexOf(".")+1);
	}


	/**
	 * Returns the uppercase pinyin of name for index sorting, or an empty string for a null or
	 * empty name.
	 */
	public static String getIndexLetter(String name) {
		String letter;
		if (TextUtils.isEmpty(name)) {
			letter = "";
		} else {
			letter = PinyinConverter.convert(name);
			if(letter!=null && letter.length()>0){
				letter = letter.toUpperCase();
				//无法判断的字符揪放在最后
				if(!letter.substring(0, 1).matches("[A-Z]")){
					// The { character sorts right after Z, so names not starting with a letter go
					// to the end of an alphabetical list.
					letter = "{"+letter;
				}
			}
		}
		return letter;
	}
}
