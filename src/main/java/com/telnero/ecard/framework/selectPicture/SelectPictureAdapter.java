/*
 * Shows a grid of picture or video items, loads each thumbnail off the main thread and tracks
 * which items the user has checked. getView reuses rows through ViewHolder, shows a placeholder
 * and starts an AsyncTask on the application thread pool. That task decodes a thumbnail file, a
 * downsampled original or a video frame, then posts the bitmap back into the holder. Each
 * ImageView's tag holds a Pair of position and bitmap, so a recycled view that already shows its
 * position is not reloaded, and pendingTasks lets a stale load be cancelled. Selection lives in
 * the items' flags, selectedIds and selectedDataList, and changes are reported through
 * OnItemSelectListener.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class SelectPictureAdapter extends BaseAdapter {
    final String logTag = getClass().getSimpleName();

    /**
     * Image ids of checked items, rebuilt by setSelectedImages and extended by the click handlers;
     * an id can be added more than once, and remove drops only its first copy.
     */
    private ArrayList<String> selectedIds =new ArrayList<>();

    private ArrayList<ImageItem> selectedDataList;
    private Context context;
    private List<ImageItem> dataList;
    private boolean showCheckBox;
    private boolean showVideoTag;

    private OnItemSelectListener listener;

    /**
     * Weak keys keep this map from holding a discarded ImageView reachable; each view maps to the
     * task last started for it, which getView and cancelLoadTasks cancel.
     */
    private WeakHashMap<View, AsyncTask> pendingTasks;
    private DisplayMetrics displayMetrics;
    private BitmapCacheActivity bitmapCache;

    private class ViewHolder {
        public ImageView imageView;
        public ImageView coverView;
        public CheckBox checkBox;
        public RelativeLayout videoTag;
        public TextView videoLengthText;
    }

    /**
     * The context must be an Activity, because it is cast to read the display metrics; list and
     * mlist must be non-null, since size() is called on both.
     */
    public SelectPictureAdapter(Context c, List<ImageItem> list, ArrayList<ImageItem> mlist, boolean showTag, boolean checkBox){
        context = c;
        bitmapCache = new BitmapCacheActivity();
        this.dataList = list;
        selectedDataList = mlist;
        showVideoTag = showTag;
        showCheckBox = checkBox;
        displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setSelectedImages(mlist);
        pendingTasks = new WeakHashMap<View, AsyncTask>();
        Logger.debug(logTag, "dataList  mSelectedDataList  mShowVideoTag  : " +dataList.size() + "---" + mlist.size() + "---" + showTag);
    }

    /**
     * Uses the smaller of the rounded height and width ratios, so the decoded image stays at least
     * about the requested size on one side. Example: 4000 wide by 3000 high with 320x320 gives
     * round(9.375)=9 and round(12.5)=13, so 9. If neither side exceeds the request, the result is
     * 1, which also covers the -1 sizes left after a failed bounds decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * 通过图片路径初始化bitmap对象，并且压缩图片。
     *
     * @param imagePath
     *            图片路径
     * @param reqWidth
     *            所需图片宽度
     * @param reqHeight
     *            所需图片高度
     * @return Bitmap
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        // 首先仅向获取图片的尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The returned bitmap is ignored here; this pass only fills outWidth and outHeight, which
        // calculateInSampleSize reads.
        BitmapFactory.decodeFile(imagePath, options);
        // 获取合适的inSampleSize(采样率)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Logger.debug("AlbumGridViewAdapter","decodeSampledBitmapFromResource inSampleSize : " + options.inSampleSize);
        // 真正载入压缩后的位图
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Pads values 0 to 9 to two digits; larger values are returned unchanged.
     */
    private static String padTwoDigits(int num) {
        return (num < 10 ? "0" : "") + num;
    }

    /**
     * Turns milliseconds into hours, minutes and seconds. Example: 3725000 ms gives 3725 s, then
     * 62 min 5 s, then 1 h 2 min, so "01:02:05". Hours are not capped, so they can take more than
     * two digits.
     */
    private static String formatDuration(final Long __duration)
    {
        int dur = __duration.intValue() / 1000;
        int hrs = 0;
        int mins = 0;
        if (dur >= 60)
        {
            mins = dur / 60;
            dur %= 60;
        }
        if (mins >= 60)
        {
            hrs = mins / 60;
            mins %= 60;
        }
        return padTwoDigits(hrs) + ":" + padTwoDigits(mins) + ":" + padTwoDigits(dur);
    }

    /**
     * Builds a one-button warning with the video-file message; OK gets no click listener. It is
     * shown when a video longer than 60 seconds is checked or tapped.
     */
    private void showDeleteDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(context);
        View deletePicDialogView = View.inflate(context, R.layout.message_del_dialog_default, null);
        ImageView dialog_alert = (ImageView)deletePicDialogView.findViewById(R.id.image_out);
        dialog_alert.setImageResource(R.drawable.ic_me_alert_warning);
        TextView mesTv = (TextView) deletePicDialogView.findViewById(R.id.dialog_message);
        builder.setCustomView(deletePicDialogView);
        mesTv.setText(R.string.cards_video_message_file);
        builder.setPositiveButton(R.string.ok, null);
        builder.create(true).show();
    }

    /**
     * getFrameAtTime takes microseconds, so this asks for the frame nearest the very start.
     * Returns null when the source cannot be set or read; the retriever is released in every case.
     */
    public Bitmap extractVideoFrame(String mVideoPath){
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retr.setDataSource(mVideoPath);
            bitmap = retr.getFrameAtTime(1);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retr.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }
    /**
     * Cancels, with interruption, every task still in the map; entries are never removed, so
     * finished tasks are included, and cancelling them has no effect.
     */
    public void cancelLoadTasks() {
        for (AsyncTask task : pendingTasks.values()) {
            task.cancel(true);
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener l) {
        listener = l;
    }

    /**
     * Recycles the bitmap kept in the second slot of the ImageView's tag Pair. getView puts the
     * old bitmap into a Pair(-1, old) tag and shows the placeholder before a load starts, so the
     * bitmap freed here is no longer drawn.
     */
    public void recycleViewBitmap(Object v) {
        if (v != null && v instanceof ViewHolder) {
            Logger.error(logTag,"recycleViewBitmap");
            ViewHolder h = (ViewHolder)v;
            Object tag = h.imageView.getTag();

            if (tag != null && tag instanceof Pair) {
                Pair<Integer, Bitmap> pair = (Pair<Integer, Bitmap>)tag;
                if (pair != null) {
                    Bitmap bitmap = pair.second;
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }

        }
    }

    /**
     * The list must be non-null. Item flags in dataList are not cleared here; getView later flags
     * items whose paths match this list.
     */
    public void setSelectedImages(ArrayList<ImageItem> mSelectedImages) {
        selectedDataList = mSelectedImages;
        selectedIds.clear();
        for (int i=0;i<selectedDataList.size();i++){
            selectedIds.add(selectedDataList.get(i).getImageId());
        }
        Logger.debug(logTag, "mSelectedDataList  mSeletedID  : " +selectedDataList.size() + "---" + selectedIds.size());
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated only once and its child lookups are cached in the holder stored as the
        // view's tag.
        if (convertView == null) {

            holder = new ViewHolder();
            Logger.debug(logTag,"convertView == null");
            convertView = LayoutInflater.from(context).inflate(R.layout.sns_plugin_camera_select_imageview, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            holder.coverView = (ImageView) convertView.findViewById(R.id.image_view_cover);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.choosedbt);

           // Checkbox and video tag visibility are set only when a row is inflated; recycled rows
           // keep what they had.
           if (!showCheckBox && ImageSelector.getMode()==1) {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.videoTag = (RelativeLayout) convertView.findViewById(R.id.video_tag);
            holder.videoLengthText = (TextView) convertView.findViewById(R.id.video_length);
            if (showVideoTag) {
                holder.videoTag.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Logger.debug(logTag, "dataList.size  :" + dataList.size());
        // A position past the list end or a path containing "camera_default" shows the default
        // drawable and starts no load.
        String path = dataList != null && dataList.size() > position ? dataList.get(position).imagePath : "camera_default";
        if (path.contains("camera_default")) {
            holder.imageView.setImageResource(R.drawable.ora_selectpic_defalt_image);
        }
        else {
            Pair<Integer, Bitmap> pair = null;
            // The task captures this holder and position; it is created on every bind but run only
            // when the view does not already show this position.
            AsyncTask<String, Void, Bundle> task = new AsyncTask<String, Void, Bundle>() {
                @Override
                protected Bundle doInBackground(String... params) {
                    return loadThumbnail(params);
                }

                @Override
                protected void onPostExecute(Bundle result) {
                    applyResult(result);
                }

                // Runs on a worker thread. Pictures use an existing thumbnail file, rotated by the
                // degree ImageUtils reports, or else the original decoded at about 320 pixels;
                // videos use their first frame. The bitmap and the video size go into a new
                // ImageItem under "folder"; an out-of-range position leaves the bundle empty.
                protected Bundle loadThumbnail(String... params) {
                    // Frees the bitmap from this view's earlier load, which the placeholder step
                    // left in the tag.
                    recycleViewBitmap(holder);
                    Bitmap bmp = null;
                    String pickedDir = null;

                    int position = Integer.valueOf(params[0]).intValue();
                    Bundle bundle = new Bundle();

                    if (dataList != null && dataList.size() > position) {
                        ImageItem mImageItem = dataList.get(position);
                        pickedDir = mImageItem.getThumbnailPath();
                        String videopath = mImageItem.getImagePath();
                        String videosize = mImageItem.getVideosize();
                        if (!showVideoTag) {
                            if (!TextUtils.isEmpty(pickedDir)) {
                                   if (new File(pickedDir).exists()) {
                                       bmp = BitmapFactory.decodeFile(pickedDir);
                                       Logger.debug(logTag,"bmp:" +(bmp == null));
                                       if (bmp != null) {
                                           int degree = ImageUtils.readPictureDegree(pickedDir);
                                           if (degree != 0) {
                                               Bitmap bitmap_k = ImageUtils.rotateBitmap(degree, bmp);
                                               // The source bitmap is recycled once its rotated
                                               // copy replaces it.
                                               bmp.recycle();
                                               bmp = bitmap_k;
                                           }
                                       }
                                    }
                                    else {
                                       if (!TextUtils.isEmpty(videopath)) {
                                           bmp = decodeSampledBitmap(videopath, 320, 320);
                                       }
                                   }
                                }
                                else {
                                if (!TextUtils.isEmpty(videopath)) {
                                    bmp = decodeSampledBitmap(videopath, 320, 320);
                                }
                               }
                               }
                               else {
                                   bmp = extractVideoFrame(videopath);
                               }
                        ImageItem imageItem_v = new ImageItem();

                        imageItem_v.setmBitmap(bmp);
                        imageItem_v.setVideosize(videosize);
                        bundle.putSerializable("folder", imageItem_v);

                        }
                    return bundle;
                }

                // Runs on the main thread, and only for tasks not cancelled, so a cancelled load
                // never paints a reused view. An empty bundle yields a null item and nothing is
                // shown. Storing Pair(position, bmp) in the tag lets the next bind skip reloading
                // and lets recycleViewBitmap find the bitmap; for videos the size is read as
                // milliseconds and formatted.
                protected void applyResult(Bundle firstImagePathBundle) {
                    ImageItem mFirstImageItem = null;

                    Bitmap bmp = null;
                    if (dataList != null && dataList.size() >= position) {
                    mFirstImageItem = (ImageItem) firstImagePathBundle.getSerializable("folder");
                        Log.d(logTag, "onPostExecute dataList , position : " + position + " mImageItem : " + mFirstImageItem);
                    bmp = (mFirstImageItem == null) ? null : mFirstImageItem.getmBitmap();
                    if (bmp != null) {
                        holder.imageView.setImageBitmap(bmp);
                        Pair<Integer, Bitmap> pair = new Pair<Integer, Bitmap>(position, bmp);
                        holder.imageView.setTag(pair);
                        if (showVideoTag) {
                            String movietime_str = formatDuration(Long.parseLong(mFirstImageItem.getVideosize()));
                            holder.videoLengthText.setText(movietime_str);
                        }

                    }
                }
            }
        };
        Object tag = holder.imageView.getTag();

        if (tag != null && tag instanceof Pair) {
            pair = (Pair<Integer, Bitmap>) tag;
        }

         // Reloads only when the view has no Pair or shows another position. Example: a view last
         // showing 7 rebound to 12 cancels its task, shows the placeholder, gets tag Pair(-1, old
         // bitmap) and loads "12". While a load runs the tag holds -1, so rebinding the same
         // position restarts it.
         if (pair == null || pair.first.intValue() != position) {
            AsyncTask task0 = pendingTasks.get(holder.imageView);
            if (task0 != null) {
            task0.cancel(true);
            }

        holder.imageView.setImageResource(R.drawable.ora_selectpic_defalt_image);
        holder.imageView.setTag(new Pair<Integer, Bitmap>(-1, pair == null ? null : pair.second));

            // The position travels as a String because that is the task's parameter type; the
            // shared executor lets several thumbnails load at once.
            task.executeOnExecutor(BaseApplication.getThreadPool(), String.valueOf(position));
           pendingTasks.put(holder.imageView, task);
         }
    }

        // The click handler reads the row's position back from this tag.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                if (dataList != null && listener != null && pos < dataList.size()) {
                    // isChecked already holds the new state. A video whose size over 1000 exceeds
                    // 60, for example 61000 ms giving 61, is unchecked again, the warning is shown
                    // and the listener is not told. Otherwise the item flag and selectedIds are
                    // updated and the listener receives the position and new state; with no
                    // listener set, clicks change nothing.
                    if (((CheckBox)v).isChecked()) {

                        if (showVideoTag) {
                            if (Long.parseLong(dataList.get(pos).getVideosize()) / 1000 > 60) {
                                ((CheckBox)v).setChecked(false);
                                showDeleteDialog();
                                return;
                            }else{
                                dataList.get(pos).setIsSelected(true);
                                selectedIds.add(dataList.get(pos).getImageId());}
                        }
                        else {
                            dataList.get(pos).setIsSelected(true);
                            selectedIds.add(dataList.get(pos).getImageId());
                        }
                    }
                    else {
                        dataList.get(pos).setIsSelected(false);
                        selectedIds.remove(dataList.get(pos).getImageId());
                    }
                    listener.onItemChecked(pos, ((CheckBox)v).isChecked(), (CheckBox)v);
                }
            }
        });

        // The cover is reset to the usable color on every bind, since a recycled row may still
        // carry the not-usable color from a long video.
        holder.coverView.setImageResource(R.color.person_video_use);
        final ViewHolder finalHolder = holder;
        // A listener must be set before images are tapped, as this handler calls it without a
        // check. Videos of at most 60 seconds are flagged, added to selectedIds and previewed;
        // longer ones get the not-usable cover and the warning. Pictures are previewed directly.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             if (showVideoTag) {
                if (Long.parseLong(dataList.get(position).getVideosize()) / 1000 <= 60) {
                    dataList.get(position).setIsSelected(true);
                    selectedIds.add(dataList.get(position).getImageId());

                    listener.onItemPreview(position);
                }
                else {
                    finalHolder.coverView.setImageResource(R.color.person_video_not_use);
                    showDeleteDialog();
                }
            }
             else {
                 finalHolder.coverView.setImageResource(R.color.person_video_use);
                 listener.onItemPreview(position);
             }
            }
        });
        // Items whose path matches one in selectedDataList are flagged selected, and this flag is
        // never cleared here. Taking the two blocks together, the checkbox ends up checked only
        // when the item is flagged and its id is in selectedIds.
        if(dataList!=null && dataList.size()>0) {
            for(int seletedpath=0;seletedpath<selectedDataList.size();seletedpath++) {
                if (dataList.get(position).getImagePath().equals(selectedDataList.get(seletedpath).getImagePath())){
                    dataList.get(position).setIsSelected(true);
                }
            }
            if (dataList.get(position).isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        if (selectedIds.contains(dataList.get(position).getImageId())){
            if (dataList.get(position).isSelected()) {
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }

        }else{
            holder.checkBox.setChecked(false);

        }

        }
        return convertView;

    }

    /**
     * onItemChecked receives the position, the new checked state and the checkbox itself;
     * onItemPreview receives the position of the tapped image.
     */
    public interface OnItemSelectListener {
        public void onItemChecked(int position, boolean checked, CheckBox checkBox);
        public void onItemPreview(int position);
    }

}
