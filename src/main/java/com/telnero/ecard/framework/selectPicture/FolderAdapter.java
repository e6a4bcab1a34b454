/*
 * Feeds a list of album folders, images or videos depending on videoMode, into a list view, where
 * each row shows the folder name, its count and a cover picture. The constructor stores the launch
 * options and calls initialize, which takes the hosting Activity's intent and replaces the folders
 * argument with buckets from the image or video helper singleton. getView binds rows, loading
 * image covers and two thumbnails through Glide or extracting a video frame on the calling thread.
 * Tapping a row adds the folder and the stored options to that same intent and starts
 * ShowAllPhotoActivity.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
	final String tag = "FolderAdapter";
	private BitmapCacheActivity helper;
	private boolean videoMode;
	public List<ImageFolder> folders;
	private Context context;
	private Intent intent;
	public ArrayList<ImageItem> selectedImages = new ArrayList<ImageItem>();
	private boolean isScan;
	private boolean isAutomaticCapture;
	private boolean isShowUploadDialog;
	private String serverId;
	private DisplayMetrics displayMetrics;
	private int hadSort;
	private long cardId;
	/**
	 * Reassigned on every getView call to the new or recycled row's holder, so it only describes
	 * the row being bound in that call.
	 */
	ViewHolder holder = null;

	private ImageAlbumHelper imageLoader;
	private VideoAlbumHelper videoLoader;

	/**
	 * The folders argument is stored but then replaced inside initialize, so the helper's buckets
	 * are what the adapter shows; context must be an Activity.
	 */
	public FolderAdapter(Context context, List<ImageFolder> folders,
						 ArrayList<ImageItem> selectedImages, boolean videoMode, boolean isScan, boolean isAutomaticCapture, boolean isShowUploadDialog, String serverId, int hadSort, long cardId) {
		this.selectedImages = selectedImages;
		helper = new BitmapCacheActivity();
		this.videoMode = videoMode;
		this.folders = folders;
		this.isScan = isScan;
		this.isAutomaticCapture = isAutomaticCapture;
		this.isShowUploadDialog = isShowUploadDialog;
		this.serverId = serverId;
		this.hadSort = hadSort;
		this.cardId = cardId;

		initialize(context);
	}

	/**
	 * Returns a frame near the start of the video, asking for time 1 in microseconds, or null if
	 * the source cannot be opened or decoded; the finally block releases the retriever on every
	 * path.
	 */
	public Bitmap loadVideoFrame(String videoUrl) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoUrl);
			bitmap = retriever.getFrameAtTime(1);
		}
		catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				retriever.release();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Refreshes the list from the helper that initialize created for the current mode; the list
	 * view redraws only after notifyDataSetChanged is called.
	 */
	public void reloadFolders() {
		if (!videoMode) {
			folders = imageLoader.getBuckets(false);
		} else {
			folders = videoLoader.getBuckets(false);
		}
	}

	public void initialize(Context context) {
		this.context = context;
		// The cast requires an Activity context; this intent is later changed and sent by each
		// row's click listener.
		intent = ((Activity) this.context).getIntent();
		displayMetrics = new DisplayMetrics();
		((Activity) this.context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// init must run before getBuckets, and only the helper matching videoMode is created,
		// which reloadFolders relies on.
		if (!videoMode) {
			imageLoader = ImageAlbumHelper.getInstance();
			imageLoader.init(context, videoMode);
			folders = imageLoader.getBuckets(false);
		} else {
			videoLoader = VideoAlbumHelper.getInstance();
			videoLoader.init(context, videoMode);
			folders = videoLoader.getBuckets(false);
		}
	}

	/**
	 * Folder covers load through Glide or on the calling thread, so no load task of this adapter
	 * is ever pending.
	 */
	public void cancelLoadTasks() {
	}

	public void setSelectedImages(ArrayList<ImageItem> selectedImages) {
		this.selectedImages = selectedImages;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the folder object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sns_plugin_camera_select_folder, null);
			holder = new ViewHolder();
			holder.container = (LinearLayout) convertView.findViewById(R.id.file);
			holder.cover = (ImageView) convertView.findViewById(R.id.file_image);
			holder.cover.setAdjustViewBounds(true);
			holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.thumbnail1 = (ImageView) convertView.findViewById(R.id.file_image1);
			holder.thumbnail2 = (ImageView) convertView.findViewById(R.id.file_image2);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.countView = (TextView) convertView.findViewById(R.id.filenum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String path = null;
		holder.nameView.setText(folders.get(position).name);
		// Shows the folder's imageCount field, not the size of its images list.
		holder.countView.setText("(" + folders.get(position).imageCount + ")");
		// A folder with no images list gets a marker path, which routes it to the default drawable
		// below.
		if(folders.get(position).images != null) {
			path = folders.get(position).images.get(0).imagePath;
		} else {
			path = "android_hybrid_camera_default";
		}
		if (!videoMode) {
			if (path.contains("android_hybrid_camera_default")) {
				holder.cover.setImageResource(R.drawable.ora_selectpic_defalt_image);
			} else {
				ImageItem imageItem = folders.get(position).images.get(0);
				Glide.with(context).load(imageItem.imagePath).error(0).into(holder.cover);

				// With more than three items, the third and second become the small thumbnails;
				// e.g. four images give thumbnail1 = images[2] and thumbnail2 = images[1].
				if (folders.get(position).images.size() > 3) {
					String thumbnail1 = folders.get(position).images.get(2).getImagePath();
					String thumbnail2 = folders.get(position).images.get(1).getImagePath();

					Glide.with(context).load(thumbnail1).error(0).into(holder.thumbnail1);
					Glide.with(context).load(thumbnail2).error(0).into(holder.thumbnail2);
				} else {
					// Loading null clears both slots, so a recycled row doesn't keep thumbnails
					// from the folder it showed before.
					Glide.with(context).load((String) null).into(holder.thumbnail1);
					Glide.with(context).load((String) null).into(holder.thumbnail2);
				}
			}
		} else { // 加载视频帧
			if (path
					.contains("android_hybrid_camera_default")) {
				holder.cover
						.setImageResource(R.drawable.ora_selectpic_defalt_image);
			} else {
				ImageItem imageItem = folders.get(position).images.get(0);
				holder.cover.setTag(imageItem.imagePath);
				// The frame is extracted synchronously while the row is being bound.
				holder.cover.setImageBitmap(loadVideoFrame(imageItem.imagePath));
			}
		}
		// A new listener per bind captures the current position, so a recycled row opens the
		// folder it now shows.
		holder.container.setOnClickListener(new ItemClickListener(position, intent, videoMode));
		return convertView;
	}

	private class ItemClickListener implements View.OnClickListener {
		private int position;
		private Intent intent;
		private boolean showVideo;

		public ItemClickListener(int position, Intent intent, boolean showVideo) {
			this.position = position;
			this.intent = intent;
			this.showVideo = showVideo;
		}

		@Override
		public void onClick(View v) {
			// The folder name is added only when folders has entries; the position is added
			// regardless.
			if (folders != null && folders.size() > 0) {
				String systemImage = folders.get(position).name; // folders中取出相册的名字
				intent.putExtra("folderName", systemImage); // 传递选中的相册的名字
			}
			intent.putExtra("folderposition", position);
			intent.putExtra("selectedBitmapPath", selectedImages);
			intent.putExtra("ShowVideo", showVideo);
			// setClass retargets the Activity's own intent, so extras it was launched with go
			// along with these.
			intent.setClass(context, ShowAllPhotoActivity.class);
			intent.putExtra("isScan", isScan);
			intent.putExtra("isAutomaticCapture", isAutomaticCapture);
			intent.putExtra("isShowUploadDialog", isShowUploadDialog);
			intent.putExtra("card_id", cardId);
			intent.putExtra("serverId", serverId);
			intent.putExtra("hadSort", hadSort);
			context.startActivity(intent);
		}

	}

	private class ViewHolder {
		public LinearLayout container;
		public ImageView cover;
		public ImageView thumbnail1;
		public ImageView thumbnail2;
		public TextView nameView;
		public TextView countView;
	}
}
