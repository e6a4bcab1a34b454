/*
 * Binds a list of PageItem templates to RecyclerView rows. Each row shows a thumbnail of the
 * shared ECardEntity rendered at the item's index, plus a marker on the selected row. A thumbnail
 * already cached on a PageItem is shown at once; otherwise ThumbnailLoader renders it on a
 * background thread and caches it on the item. Row taps report the position to the listener set
 * with setOnItemClickListener, and setSelectedPosition rebinds all rows when the selection
 * changes.
 */
package com.telnero.ecard.view.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.editor.bean.PageItem;
import com.telnero.ecard.view.editor.entity.ECardEntity;

import java.lang.ref.WeakReference;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateViewHolder>{

    private Context context;
    /**
     * Held by reference; setTemplates only swaps it, and the rows change on the next notify call.
     */
    private List<PageItem> templates;
    private ECardEntity ecard;
    /**
     * Starts at 0, so the first row shows the marker until another position is set.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public TemplateAdapter(Context context, List<PageItem> templates) {
        this.context = context;
        this.templates = templates;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createTemplateHolder(viewGroup,viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener _listener){
        listener = _listener;
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder viewHolder, int position) {
        bindTemplateItem(viewHolder,position);
    }

    /**
     *
     *async load
     */
    class ThumbnailLoader {
        /**
         * Each loader serves one load call, holds the row image weakly and tags it with itself, so
         * only the latest request for that image sets it.
         */
        private WeakReference<ImageView> imageViewRef;
        private String picPath;
        private PageItem item;

        /**
         * Needs setEcard to have run first. An OutOfMemoryError gives null and clears the item's
         * cache, so a later bind tries again.
         */
        public Bitmap renderBitmap(int pageIndex) {
            Bitmap result;
            try{
                int screenWidth = DeviceUtil.getScreenWidth(context);
                int screenHight = DeviceUtil.getScreenHeight(context);
                int minSide = screenWidth > screenHight ? screenHight : screenWidth;

                Logger.error("XXX", "adapter " + minSide + "   " + minSide*720/1200);
                result = com.telnero.ecard.view.editor.render.CardRenderer.renderEntityCard(ecard, pageIndex);
                item.setBitmap(result);
            }catch (OutOfMemoryError e){
                result = null;
                item.setBitmap(null);
            }
            return result;
        }

        public void load(ImageView v,final PageItem item){
            if(v != null){
                imageViewRef = new WeakReference<>(v);
                picPath = item.getLabel();
                this.item = item;
                final ImageView imageView = imageViewRef.get();
                imageView.setTag(picPath);
                Logger.verbose("BottomTemplateAdapter","picPath:" + picPath);
                imageView.setTag(R.string.template,this);
                // Renders on a new thread and posts the result back to the row image's thread.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        final Bitmap bitmap = renderBitmap(item.getIndex());
                        final ImageView imageView1 = imageViewRef.get();
                        if (imageView1 != null) {
                            imageView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.verbose("BottomTemplateAdapter","tag:" + imageView1.getTag());
                                    // A recycled row rebound to another item holds a newer loader
                                    // or a cleared tag, so this older render is dropped.
                                    if (imageView1.getTag(R.string.template) != ThumbnailLoader.this) {
                                        return;
                                    }
                                    imageView1.setImageBitmap(bitmap);
                                    imageView1.setTag(R.string.template,null);

                                }
                            });
                        }
                    }
                }.start();
            }else {
                Logger.verbose("BottomTemplateAdapter","imageView is null");
            }
        }
    }

    public void bindTemplateItem(TemplateViewHolder viewHolder,final int position) {
        // The click listener is replaced on every bind, so it always reports the position this
        // holder was last bound to.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TemplateAdapter.this.listener != null){
                    TemplateAdapter.this.listener.onItemClick(position);
                }
            }
        });

        final PageItem item = templates.get(position);

        viewHolder.cardImage.setTag(item.getLabel());
        Bitmap bitmap = item.getBitmap();
        if(bitmap != null){
            viewHolder.cardImage.setImageBitmap(bitmap);
            // Clearing the loader tag stops a render still pending for this row's previous item
            // from overwriting the cached image.
            viewHolder.cardImage.setTag(R.string.template, null);
        }else{
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
            thumbnailLoader.load(viewHolder.cardImage,item);
        }

        // Every bind sets the marker either way, because recycled rows keep the visibility they
        // had before.
        if (selectedPosition == position) {
            viewHolder.selectImage.setVisibility(View.VISIBLE);
        }else {
            viewHolder.selectImage.setVisibility(View.GONE);
        }
    }

    public void setEcard(ECardEntity ecard){
        this.ecard = ecard;
    }

    public void setTemplates(List<PageItem> templates) {
        this.templates = templates;
    }

    public TemplateViewHolder createTemplateHolder(ViewGroup viewGroup,int viewType){
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.editor_adapter_template, viewGroup, false);
        ImageView cardImage = (ImageView) itemView.findViewById(R.id.card_img);
        ImageView selectImage = (ImageView) itemView.findViewById(R.id.select_img);
        return new TemplateViewHolder(itemView, cardImage,selectImage);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Repeating the current position does nothing. A change rebinds every row, which also
        // starts new renders for items with no cached bitmap.
        if (this.selectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }
}
