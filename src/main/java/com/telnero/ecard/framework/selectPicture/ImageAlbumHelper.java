/*
 * Loads the device media store into albums: a build reads thumbnail paths, then every image row
 * (or video row, by the init flag), groups rows by bucket ID into ImageFolder objects and keeps
 * both the folders and a flat item list sorted newest first by file modification time. A lazily
 * created single instance is set up by init, which registers a content observer. Each store change
 * clears loaded and posts message 0, on which the handler rebuilds through getBuckets(true).
 * getBuckets and getImages build under one static lock and hand back the same list objects every
 * time, so each build changes lists that callers already hold.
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
 * 图片辅助类
 * 
 */
public class ImageAlbumHelper {
	final String logTag = "AlbumHelper";

    /**
     * Chooses the image or video tables for every query; only the first init sets it, and it stays
     * until clear drops the context.
     */
    private boolean isVideo;
	
	/**
	 * 构造函数
	 */
	private ImageAlbumHelper() {
	}

	/**
	 * Non-null once init has run; it gates init, so later calls change nothing, and gates
	 * onChange, so no rebuild is posted after clear.
	 */
	private Context context;
	private ContentResolver contentResolver;

	/**
	 * 初始化
	 * 
	 */
	public void init(Context context, boolean isVideo) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
            this.isVideo = isVideo;
			contentResolver = context.getContentResolver();
            if (!isVideo)
			    contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            else
                contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);

		}
	}

	// 缩略图列表
	HashMap<String, String> thumbnailPaths = new HashMap<String, String>();

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the helper, so
	 * observer-driven rebuilds run on that thread, and the first getInstance call must come from a
	 * thread with a looper.
	 */
	private Handler handler = new MainHandler(ImageAlbumHelper.this);

	/**
	 * Holds the helper only weakly; a message that arrives after the helper is collected is
	 * dropped.
	 */
	private static class MainHandler extends Handler {
		private WeakReference<ImageAlbumHelper> outerRef = null;

		public MainHandler(ImageAlbumHelper outer) {
			outerRef = new WeakReference<ImageAlbumHelper>(outer);
		}

		@Override
		public void handleMessage(Message msg) {
			final ImageAlbumHelper outer = outerRef.get();
			if (outer != null) {
				if (msg.what == 0)
					outer.getBuckets(true);
			}
		}
	}

	/**
	 * Built with a null handler, so onChange runs on the thread that delivers the notification and
	 * only schedules work on handler.
	 */
	ContentObserver contentObserver = new ContentObserver(null) {

		@Override
		public void onChange(boolean selfChange) {
			Logger.error(logTag, "ContentObserver onChange");
			if (context != null) {
				loaded = false;
				// Removing any pending message 0 before sending a new one collapses a burst of
				// changes into a single queued rebuild.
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
            int thumbID, imageIdIndex, dataIndex;
            if (!isVideo) {
                thumbID = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
			    // 原始图片的ID
			    imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                dataIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            }else{
                thumbID = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);
                // 原始视频的ID
                imageIdIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                dataIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            }

			cursor.getInt(thumbID);
			int imageId = cursor.getInt(imageIdIndex);

			// 缩略图路径
			String thumbnailPath = cursor.getString(dataIndex);

			// The int ID becomes its decimal string, e.g. 42 becomes "42", the same form the _id
			// column yields when buildBucketList looks the path up.
			thumbnailPaths.put(imageId + "", thumbnailPath);

		}
	}

	/**
	 * 得到缩略图
	 */
	private void queryThumbnails() {
		Cursor cur = null;
        Uri thumbStore = null;
        String[] projection = null;
        if (!isVideo){
            thumbStore = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            projection = new String[] { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.DATA,  };
        }else{
            thumbStore = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.Video.Thumbnails._ID,MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};
        }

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
	 * Set at the end of every build, even a failed one, and cleared by onChange and clear; while
	 * it is true, getBuckets(false) and getImages(false) reuse the cached lists.
	 */
	boolean loaded = false;

	/**
	 * Flat list of every item across all buckets, holding the same ImageItem objects as the
	 * folders' own lists.
	 */
	ArrayList<ImageItem> images = new ArrayList<ImageItem>();

	// 图片Bucket列表
	HashMap<String, ImageFolder> buckets = new HashMap<String, ImageFolder>();
	List<ImageFolder> bucketList = new ArrayList<ImageFolder>();

	/**
	 * 建立图片Bucket列表
	 */
	private void buildBucketList() {
		long start = System.currentTimeMillis();
		buckets.clear();

		images.clear();

		// thumbnailPaths is cleared first, so entries from earlier builds do not stay.
		thumbnailPaths.clear();
		// Must run before the media query, because each item's thumbnail path is looked up in the
		// map this fills.
		queryThumbnails();

		Cursor cur = null;

		try {
            Uri bucketStore = null;
            String[] projection = null;
            if (!isVideo) {
                bucketStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaColumns._ID,
                        MediaColumns.BUCKET_ID,
                        MediaStore.Images.Media.PICASA_ID,
                        MediaColumns.DATA,
                        MediaColumns.DISPLAY_NAME,
                        MediaColumns.TITLE,
                        MediaColumns.SIZE,
                        MediaColumns.BUCKET_DISPLAY_NAME};
            }else{
                bucketStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaColumns._ID,
                        MediaColumns.BUCKET_ID,
                        MediaColumns.DATA,
                        MediaColumns.DISPLAY_NAME,
                        MediaColumns.TITLE,
                        MediaColumns.SIZE,
                        MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.DURATION,};
            }
            cur = contentResolver.query(bucketStore, projection, null, null, null);

			// An empty cursor skips the loop and leaves no buckets; a null cursor throws into the
			// catch with the same result.
			if (cur.moveToFirst()) {
                int photoIDIndex, photoPathIndex, photoNameIndex, photoTitleIndex,
                        photoSizeIndex, bucketDisplayNameIndex, bucketIdIndex, picasaIdIndex,duration;
                if (!isVideo) {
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
                    picasaIdIndex = cur
                            .getColumnIndexOrThrow(MediaStore.Images.Media.PICASA_ID);
                    duration = 0;
                }else{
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
                    picasaIdIndex = 0;                }

				do {
					String _id = cur.getString(photoIDIndex);
					String name = cur.getString(photoNameIndex);
					String path = cur.getString(photoPathIndex);
					String title = cur.getString(photoTitleIndex);
					String size = cur.getString(photoSizeIndex);
					String bucketName = cur.getString(bucketDisplayNameIndex);
					String bucketId = cur.getString(bucketIdIndex);
                    String picasaId;
                    String videosize;
					// Image rows are logged in full; video rows instead read the duration column
					// into videosize.
					if (!isVideo) {
						picasaId = cur.getString(picasaIdIndex);
                        videosize = "";
						Logger.info(logTag, _id + ", bucketId: " + bucketId
								+ ", picasaId: " + picasaId + " name:" + name
								+ " path:" + path + " title: " + title + " size: "
								+ size + " bucket: " + bucketName + "---");
                    }else {
                        videosize = cur.getString(duration);
                        Logger.debug(logTag,"videoSizes :"+videosize);
                    }

					// Folders are keyed by BUCKET_ID; the display name comes from the first row
					// seen for that bucket.
					ImageFolder bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageFolder();
						buckets.put(bucketId, bucket);
						bucket.images = new ArrayList<ImageItem>();
						bucket.name = bucketName;
					}
					// Counts the rows added, so after a full build it equals the size of the
					// folder's images list.
					bucket.imageCount++;

					ImageItem imageItem = new ImageItem();
					imageItem.imageId = _id;
					imageItem.imagePath = path;
					// Null when no thumbnail row named this ID.
					imageItem.thumbnailPath = thumbnailPaths.get(_id);
                    if (isVideo){
                        imageItem.videosize = videosize;
                    }
					bucket.images.add(imageItem);

					images.add(imageItem);

				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			// 查询失败时保留已读取的数据
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		Collections.sort(images, new ItemTimeComparator());

		loaded = true;

		long end = System.currentTimeMillis();

		// The list is emptied and refilled in place, so a caller holding it from an earlier call
		// sees the new contents.
		bucketList.clear();

		// HashMap iteration order is unspecified, so the folders start in arbitrary order until
		// getBuckets sorts them.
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
	 * Static, so a single lock covers every build of this class; VideoAlbumHelper uses its own.
	 */
	private static final Object lock = new Object();

	/**
	 * 得到图片Bucket列表
	 * 
	 * @param refresh 是否重新加载
	 * @return Bucket列表，重新加载后为空时返回null
	 */
	public List<ImageFolder> getBuckets(boolean refresh) {
		synchronized (lock) {
			// The condition reduces to refresh || !loaded.
			if (refresh || (!refresh && !loaded)) {
				buildBucketList();

				// 仅在重新加载后排序
				try {
					// loaded is already true here, so a following getBuckets(false) returns the
					// same empty list instead of null.
					if (bucketList ==null || bucketList.size()==0) return null;
					for (int i = 0; i < bucketList.size(); i++) {
						// Every bucket of two or more items is time-sorted here, so its first
						// row, which BucketTimeComparator compares, is its newest item.
						if (bucketList.get(i).getImages() != null
								&& bucketList.get(i).getImages().size() > 1) {
							Collections.sort(bucketList.get(i).getImages(),
									new ItemTimeComparator());
						}
					}
					// With one or two buckets, the order stays as the HashMap gave it.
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

	private static ImageAlbumHelper instance = null;

	/**
	 * Lazily creates the single instance; the constructor is private, so this is the only way to
	 * get one.
	 */
	public static ImageAlbumHelper getInstance() {
		if (instance == null) {
			instance = new ImageAlbumHelper();
		}
		return instance;
	}

	/**
	 * Rebuilds under the lock when isDebug is true or nothing is loaded, then returns the shared
	 * flat list, already sorted newest first; unlike getBuckets it never returns null.
	 */
	public ArrayList<ImageItem> getImages(boolean isDebug) {
		synchronized (lock) {
			if (isDebug || (!isDebug && !loaded)) {
				buildBucketList();
			}
		}
		return images;
	}

	/**
	 * Orders items newest first by negating Date.compareTo: an item modified at 2000 ms against
	 * one at 1000 ms gives -1, so it comes first. File.lastModified returns 0 for a missing file,
	 * so such items sort last; each comparison reads the file system.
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
	 * Orders folders by their first item's modification time, newest first. It needs every folder
	 * to be non-empty, which holds because buildBucketList creates a folder only when it adds an
	 * item, and it relies on each folder having been sorted beforehand.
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
		// Empties the caches, unregisters the observer and drops the context so the next init()
		// runs again. loaded is reset, so getBuckets(false) afterwards rebuilds.
		loaded = false;
		if (contentResolver != null)
			contentResolver.unregisterContentObserver(contentObserver);
		if (buckets != null)
			buckets.clear();
		if (images != null)
			images.clear();
		if (thumbnailPaths != null)
			thumbnailPaths.clear();
		if (bucketList != null)
			bucketList.clear();
		// With context null, onChange stops posting rebuilds, and the next init registers the
		// observer again with its own isVideo flag.
		if (context != null)
			context = null;
	}

}
