/*
 * Holds one card item: it inflates an item layout and, through load, runs a task that works on the
 * UI thread after the background step. That task computes the card's position and size and builds
 * a CardEditor into the item's base layout. When the editor reports its view ready, the base
 * layout is cleared, given that view, and its bottom is passed to the height listener. refresh
 * forwards to the editor, if one exists.
 */
package com.telnero.ecard.view.editor.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.editor.entity.CardPositionEntity;
import com.telnero.ecard.view.editor.entity.ECardEntity;

import java.lang.ref.WeakReference;

public class CardItemView2 {

    private AbsoluteLayout layout;
    private EventBusActivity host;
    public View itemView;
    public CardEditor cardView;
    public ECardEntity ecard;
    /**
     * When true, the card is sized to the full screen at the origin; otherwise it is sized to the
     * item view.
     */
    public boolean editable=false;
    /**
     * Passed to CardEditor as its version string, which picks the background bitmap and the
     * default text color.
     */
    private String cardId;
    
    public interface OnHeightChangedListener {
    	void onHeightChanged(int height);
    }
    private OnHeightChangedListener heightListener;
    
	private void onHeightChanged(int height) {
		if (heightListener!=null) {
			heightListener.onHeightChanged(height);
		}
	}
	
	public CardItemView2(Activity activity, ECardEntity ecard, boolean editable) {
        this.ecard = ecard;
        this.editable=editable;
        this.host = (EventBusActivity) activity;
        itemView = host.getLayoutInflater().inflate(R.layout.editor_business_card_item, null);
        initViews();
    }

    private void initViews() {
        layout = (AbsoluteLayout) itemView.findViewById(R.id.editor_baseLayout);
    }
    
    public void refresh() {
    	if (cardView!=null) {
    		cardView.refresh();
    	}
    }
    
    public void setCardId(String id) {
    	this.cardId=id;
    }
    
    public void load() {
        // The id and the editable flag are copied into the task here, so setCardId must be called
        // before load.
        new CardLoadTask(host, this, this.editable, this.cardId).execute();
    }

    /**
     * Calculates the card position and builds the card view once the task finishes.
     */
    private static class CardLoadTask extends AsyncTask<Void, Void, Void> {
		
        /**
         * Weak references let the activity and the item be collected while the task is pending;
         * buildCard returns early if either is gone.
         */
        final WeakReference<EventBusActivity> hostRef;
        final WeakReference<CardItemView2> cardRef;
        final boolean editable;
        final String cardId;
            
        CardLoadTask(EventBusActivity host, CardItemView2 card, boolean editable, String cardID) {
            hostRef = new WeakReference<EventBusActivity>(host);
            cardRef = new WeakReference<CardItemView2>(card);
            this.editable=editable;
            this.cardId=cardID;
        }

        @Override
        protected Void doInBackground(Void... unused) {
                     
            // No background work: everything runs in onPostExecute on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            buildCard(result);
        }
        protected void buildCard(Void result) {
        	final CardItemView2 cardItem = cardRef.get();
        	final EventBusActivity activity = hostRef.get();
        	if (cardItem == null || activity == null || activity.isFinishing()) {
        		return;
        	}
			cardItem.layout.removeAllViews();
            CardPositionEntity positionEntity = new CardPositionEntity();

            if (editable) {
                positionEntity.mWidth = DeviceUtil.getScreenWidth(hostRef.get());
                positionEntity.mHeight = DeviceUtil.getScreenHeight(hostRef.get());
                positionEntity.mStart_x = 0;
                positionEntity.mStart_y = 0;
            }
            else {
                // Uses the item's measured size and its location on screen.
                positionEntity.mWidth = cardItem.itemView.getWidth();
                positionEntity.mHeight = cardItem.itemView.getHeight();
                int[] location = new int[2];
                cardItem.itemView.getLocationOnScreen(location);
                positionEntity.mStart_x = location[0];
                positionEntity.mStart_y = location[1];
                // A width of 0 means the item is not laid out yet, so the screen is used instead;
                // for example, a 1080-wide screen with start x 40 gives width 1000, and height is
                // the screen height minus start y.
                if (positionEntity.mWidth == 0) {
                    positionEntity.mWidth = DeviceUtil.getScreenWidth(hostRef.get()) - positionEntity.mStart_x * 2;
                    positionEntity.mHeight = DeviceUtil.getScreenHeight(hostRef.get()) - positionEntity.mStart_y;
                }
            }

            Logger.error("CardFragment", "CardPositionEntity is " + positionEntity.toString());

            if (cardItem.ecard != null) {
                // The position only counts if the shared layout config was reset; otherwise the
                // earlier layout is reused.
                cardItem.cardView = new CardEditor(hostRef.get(), cardItem.ecard, positionEntity,cardId);
                cardItem.layout.addView(cardItem.cardView.layout);
                cardItem.cardView.setOnViewReadyListener(new CardEditor.OnViewReadyListener() {
                    @Override
                    public void onViewReady(View view) {
                    	// Replaces the editor's layout, added just above, with the view the editor
                    	// hands back.
                    	cardItem.layout.removeAllViews();
						cardItem.layout.addView(view);
						cardItem.onHeightChanged(cardItem.layout.getBottom());
                    }
                });
            }
        }
    }
}
