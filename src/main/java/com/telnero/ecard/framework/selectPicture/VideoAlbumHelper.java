/*
 * Loads the device video store into albums: each build reads video thumbnail paths, then every
 * video row with its duration, groups rows by bucket ID into ImageFolder objects and keeps both
 * the folders and a flat video list sorted newest first by file modification time. A lazily
 * created single instance is set up by init, which always registers a content observer on the
 * video table; the isVideo flag only appears in log output. Each store change clears loaded and
 * posts message 0, on which the handler rebuilds through getBuckets(true). getBuckets and
 * getVideos build under one static lock and return the same list objects every time.
 */
package com.telnero.ecard.framework.selectPicture;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.telnero.ecard.framework.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 视频辅助类
 * 
 */
public class VideoAlbumHelper {
	final String logTag = "AlbumVideoHelper";

    /**
     * Stored by init but only written to logs; every query here uses the video tables.
     */
    private boolean isVideo;
	
	/**
	 * 构造函数
	 */
	private VideoAlbumHelper() {
	}

	/**
	 * Non-null once init has run; it gates init and onChange, and clear drops it.
	 */
	private Context context;
	private ContentResolver contentResolver;

	/**
	 * 初始化
	 * 
	 */
	public void init(Context context, boolean isVideo) {
		if (this.context == null) {
			this.context = context;
            this.isVideo = isVideo;
            Logger.debug(logTag,"mShowVideoTag   "+ isVideo);
			contentResolver = this.context.getContentResolver();
            Logger.debug(logTag,"mShowVideoTag   视频inti"+ isVideo);

            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI ,true, contentObserver);

        }
	}

	// 缩略图列表
	HashMap<String, String> thumbnailPaths = new HashMap<String, String>();

	/**
	 * Bound to the looper of the constructing thread, so the first getInstance call needs a thread
	 * with a looper, and observer-driven rebuilds run there.
	 */
	private Handler handler = new MainHandler(VideoAlbumHelper.this);

	/**
	 * The weak reference lets the helper be collected while a message is queued; such a message is
	 * then dropped.
	 */
	private static class MainHandler extends Handler {
		private WeakReference<VideoAlbumHelper> outerRef = null;

		public MainHandler(VideoAlbumHelper outer) {
			outerRef = new WeakReference<VideoAlbumHelper>(outer);
		}

		@Override
		public void handleMessage(Message msg) {
			final VideoAlbumHelper outer = outerRef.get();
			if (outer != null) {
				if (msg.what == 0)
					outer.getBuckets(true);
			}
		}
	}

	/**
	 * With a null handler, onChange runs on the delivering thread and only schedules work on
	 * handler.
	 */
	ContentObserver contentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			Logger.error(logTag, "ContentObserver onChange");
			if (context != null) {
				loaded = false;
				// Clearing a pending message 0 first leaves at most one rebuild queued for a burst
				// of changes.
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			}
			super.onChange(selfChange);
		};
	};

	/**
	 * 从数据库中读取缩略图
	 * 
	 * @param cursor
	 */
	private void readThumbnails(Cursor cursor) {
		while (cursor.moveToNext()) {
			// 缩略图保存的ID
            int thumbID;
            int videoIdIndex;
            int dataIndex;
            Logger.debug(logTag,"mShowVideoTag   视频getYhumbnailColumnData"+ isVideo);

            thumbID = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);
            // 原始视频的ID
            videoIdIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
            dataIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);

			cursor.getInt(thumbID);
			int imageId = cursor.getInt(videoIdIndex);

			// 缩略图路径
			String thumbnailPath = cursor.getString(dataIndex);

			thumbnailPaths.put(imageId + "", thumbnailPath);

		}
	}

	/**
	 * 得到缩略图
	 */
	private void queryThumbnails() {
		Cursor cur = null;

        Logger.debug(logTag,"mShowVideoTag   视频getThumbnail"+ isVideo);

        Uri thumbStore = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Video.Thumbnails._ID,MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};

		// Query errors and a null cursor are swallowed; the videos then get no thumbnail path.
		try {

            cur = contentResolver.query(thumbStore, projection, null, null, null);

			readThumbnails(cur);

		} catch (Exception e) {
			// 查询失败时不读取缩略图
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * True after any build, failed or not; while it is set, getBuckets(false) and getVideos(false)
	 * reuse the cached lists.
	 */
	boolean loaded = false;

	/**
	 * Every video across all buckets, as the same ImageItem objects the folders hold.
	 */
	ArrayList<ImageItem> videos = new ArrayList<ImageItem>();

	// 视频Bucket列表
	HashMap<String, ImageFolder> buckets = new HashMap<String, ImageFolder>();
	/**
	 * Refilled in place on each build, so callers holding it see the newest contents.
	 */
	List<ImageFolder> bucketList = new ArrayList<ImageFolder>();

    /**
	 * 建立视频Bucket列表
	 */
	private void buildBucketList() {
		long start = System.currentTimeMillis();
		buckets.clear();

		videos.clear();

		// Thumbnail paths of earlier builds are dropped too, so none outlives its video.
		thumbnailPaths.clear();
		queryThumbnails();

        Logger.debug(logTag, "mShowVideoTag   视频buildImageBucketList" + isVideo);
        Uri bucketStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaColumns._ID,
                MediaColumns.BUCKET_ID,
                MediaColumns.DATA,
                MediaColumns.DISPLAY_NAME,
                MediaColumns.TITLE,
                MediaColumns.SIZE,
                MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,};

		Cursor cur = null;

		try {

            cur = contentResolver.query(bucketStore, projection, null, null, null);

			// An empty or null cursor leaves no buckets; the null case lands in the catch.
			if (cur.moveToFirst()) {
                int photoIDIndex, photoPathIndex, photoNameIndex, photoTitleIndex,
                        photoSizeIndex, bucketDisplayNameIndex, bucketIdIndex, duration;
                photoIDIndex = cur
                        .getColumnIndexOrThrow(MediaColumns._ID);
                photoPathIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.DATA);
                photoNameIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME);
                photoTitleIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.TITLE);
                photoSizeIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.SIZE);
                bucketDisplayNameIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.BUCKET_DISPLAY_NAME);
                bucketIdIndex = cur
                        .getColumnIndexOrThrow(MediaColumns.BUCKET_ID);
                duration = cur
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);

				do {
					String _id = cur.getString(photoIDIndex);
					cur.getString(photoNameIndex);
					String path = cur.getString(photoPathIndex);
					cur.getString(photoTitleIndex);
					cur.getString(photoSizeIndex);
					String bucketName = cur.getString(bucketDisplayNameIndex);
					String bucketId = cur.getString(bucketIdIndex);
                    String videosize;
                    // The duration column is read as a string into videosize.
                    videosize = cur.getString(duration);
                    Logger.debug(logTag,"videoSizes :"+videosize);

					ImageFolder bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageFolder();
						buckets.put(bucketId, bucket);
						bucket.images = new ArrayList<ImageItem>();
						bucket.name = bucketName;
					}
					// Equals the size of the folder's list after a full build.
					bucket.imageCount++;

					ImageItem imageItem = new ImageItem();
					imageItem.imageId = _id;
					imageItem.imagePath = path;
					imageItem.thumbnailPath = thumbnailPaths.get(_id);
                    imageItem.videosize = videosize;
					bucket.images.add(imageItem);

					videos.add(imageItem);

				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			// 查询失败时保留已读取的数据
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		Collections.sort(videos, new ItemTimeComparator());

		loaded = true;

		long end = System.currentTimeMillis();

		bucketList.clear();

		// HashMap order is unspecified, so the folders start in arbitrary order.
		Iterator<Map.Entry<String, ImageFolder>> itr = buckets.entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ImageFolder> entry = itr.next();
			ImageFolder bucket = entry.getValue();
			bucketList.add(bucket);
		}

		Logger.debug(logTag, "getImagesBucketList: end ");

		Logger.debug(logTag, "use time: " + (end - start) + " ms");
	}

	/**
	 * One lock for this class, separate from ImageAlbumHelper's.
	 */
	private static final Object lock = new Object();

	/**
	 * 得到视频Bucket列表
	 * 
	 * @param refresh 是否重新加载
	 * @return Bucket列表，重新加载后为空时返回null
	 */
	public List<ImageFolder> getBuckets(boolean refresh) {
		synchronized (lock) {
			if (refresh || (!refresh && !loaded)) {
				buildBucketList();

				// 仅在重新加载后排序
				try {
					// loaded is already true here, so the next getBuckets(false) returns the empty
					// list, not null.
					if (bucketList ==null || bucketList.size()==0) return null;
					for (int i = 0; i < bucketList.size(); i++) {
						// Every bucket of two or more items is time-sorted, so its first item,
						// which BucketTimeComparator compares, is its newest.
						if (bucketList.get(i).getImages() != null
								&& bucketList.get(i).getImages().size() > 1) {
							Collections.sort(bucketList.get(i).getImages(),
									new ItemTimeComparator());
						}
					}
					if (bucketList.size() > 2){
						Collections.sort(bucketList, new BucketTimeComparator());
					}
				} catch (Exception e) {
					Logger.error(logTag, "getImagesBucketList exception:" + e);
					return bucketList;
				}
			}

			return bucketList;
		}
	}

	private static VideoAlbumHelper instance = null;

	/**
	 * Lazily creates the single instance; the private constructor makes this the only way to get
	 * one.
	 */
	public static VideoAlbumHelper getInstance() {
		if (instance == null) {
			instance = new VideoAlbumHelper();
		}
		return instance;
	}

	/**
	 * Rebuilds under the lock when isDebug is true or nothing is loaded, then returns the shared
	 * flat list, which is never null.
	 */
	public ArrayList<ImageItem> getVideos(boolean isDebug) {
		synchronized (lock) {
			if (isDebug || (!isDebug && !loaded)) {
				buildBucketList();
			}
		}
		return videos;
	}

	/**
	 * Newest first: the negated Date.compareTo puts a file modified at 5000 ms before one at 3000
	 * ms. A missing file reads as 0 and sorts last.
	 */
	private class ItemTimeComparator implements Comparator {
		public ItemTimeComparator() {
		}

		public int compareImageTime(ImageItem imageA, ImageItem imageB) {
			Date dateA = new Date(new File(imageA.imagePath).lastModified());
			Date dateB = new Date(new File(imageB.imagePath).lastModified());
			return -dateA.compareTo(dateB);
		}

		public int compare(Object objectA, Object objectB) {
			return compareImageTime((ImageItem) objectA, (ImageItem) objectB);
		}
	}

	/**
	 * Compares folders by their first video, which the earlier per-folder sort makes the newest;
	 * folders are never empty, because one is created only when a video is added.
	 */
	private class BucketTimeComparator implements Comparator {
		public BucketTimeComparator() {
		}

		public int compareBucketTime(ImageFolder folderA, ImageFolder folderB) {
			Date dateA = new Date(new File(folderA.getImages().get(0)
					.getImagePath()).lastModified());
			Date dateB = new Date(new File(folderB.getImages().get(0)
					.getImagePath()).lastModified());
			return -dateA.compareTo(dateB);
		}

		public int compare(Object objectA, Object objectB) {
			return compareBucketTime((ImageFolder) objectA,
					(ImageFolder) objectB);
		}
	}

	/**
	 * 清理缓存
	 */
	public void clear() {
		// Drops the context so the next init() runs again, and unregisters the observer. loaded is
		// reset, so getBuckets(false) or getVideos(false) afterwards rebuilds.
		loaded = false;
		if (thumbnailPaths != null) 
			thumbnailPaths.clear();
		if (buckets != null)
			buckets.clear();
		if (bucketList != null)
			bucketList.clear();
		if (videos != null)
			videos.clear();
		// The observer is unregistered only when init has run, so clearing a helper that was never
		// set up leaves the resolver alone.
		if (context != null) {
			contentResolver.unregisterContentObserver(contentObserver);
			context = null;
		}
	}

}
