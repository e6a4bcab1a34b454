package com.telnero.ecard.view.settings.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;

/**
 *  toast显示的格式为自定义View的格式。
 */
public class ToastUtils {
	/**
	 * Only one toast is kept. Each new toast cancels the previous one so they replace each other
	 * instead of queueing.
	 */
	private static Toast toast;
	
	//取消显示
	public static void cancelToast(){
		// Does nothing if no toast has been shown yet.
		if (toast!=null) {
			toast.cancel();
		}
	}
	
	/**
	 * Toast短时显示实现方法
	 * @param context
	 * @param resId 需要显示的toast的String的Resid ID
	 */
	public static void showToast(Context context,int resId) {
		showToast(context.getApplicationContext(), resId,Toast.LENGTH_SHORT);
	}
	
	/**
	 * 
	 * @param resId
	 * @param duration [Toast.LENGTH_SHORT] 短时显示 [Toast.LENGTH_LONG] 长时显示
	 */
	public static void showToast(Context context,int resId,int duration){
		String text = context.getString(resId);
		showToast(context.getApplicationContext(), text, duration);
	}

	/**
	 * Toast短时显示实现方法
	 * @param context
	 * @param msg 需要显示的toast内容
	 */
	public static void showToast(Context context,String msg) {
		showToast(context.getApplicationContext(), msg,Toast.LENGTH_SHORT);
	}
	
	/**
	 * Toast 实现方法
	 * @param context
	 * @param msg 需要显示的toast内容
	 * @param duration [Toast.LENGTH_SHORT] 短时显示 [Toast.LENGTH_LONG] 长时显示
	 */
	public static void showToast(Context context,String msg,int duration){
		// An image id of 0 means no image, because showTopToast shows the image only when imageId
		// > 0.
		showToast(context.getApplicationContext(),msg,0,duration);
	}
	
	/**
	 * Toast 实现方法
	 * @param context
	 * @param msg    需要显示的toast内容
	 * @param resId  需要显示的toast的图片ID
	 * @param duration  [Toast.LENGTH_SHORT] 短时显示 [Toast.LENGTH_LONG] 长时显示
	 */
	public static void showToast(Context context,String msg,int resId,int duration){
	    showTopToast(context.getApplicationContext(), msg, duration, 0, resId);
	}

	public static void showTopToast(Context context, String text, int duration, int yOffSetInPx, int imageId) {
        // Uses the application context so the toast and its view do not hold an activity.
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.ora_toast_top, null);
        TextView toastString = (TextView)view.findViewById(R.id.toast_textview_center);

        toastString.setText(text);
        if (imageId > 0) {
            ImageView toastimage = (ImageView) view.findViewById(R.id.toast_image);
            toastimage.setBackgroundResource(imageId);
            toastimage.setVisibility(View.VISIBLE); // 默认不显示

        }
        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(context.getApplicationContext());
        // The toast is centred, and yOffSetInPx shifts it vertically from the centre. Every path
        // except showToastWithIcon passes 0.
        toast.setGravity(Gravity.CENTER, 0, yOffSetInPx);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

    public static void showToastWithIcon(Context context,String msg,int duration, int yOffSetInPx){
        showTopToast(context.getApplicationContext(), msg, duration, yOffSetInPx, 0);
    }
}
