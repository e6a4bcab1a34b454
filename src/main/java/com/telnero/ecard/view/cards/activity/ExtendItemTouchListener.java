/*
 * Handles touches on the rows of the card detail list: dragging rows of the user's own card, and
 * opening a text, image or video viewer for the clicked row's bean. Each viewer is started for a
 * result and gets the row's on-screen position from getLocationOnScreen plus its width and height.
 * The default activity transition is turned off right after each start. The listener reads and
 * writes fields of the enclosing NewCardDetailActivity through outer.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.framework.util.VibrateUtil;
import com.telnero.ecard.model.cards.group.CardContact;

import java.io.Serializable;
import java.util.List;

/**
 * Long press starts a drag, and a click opens a viewer chosen by the bean's kind. A holder whose
 * getAdapterPosition() equals extendItems.size() is ignored by both; with 5 beans,
 * getAdapterPosition() == 5 does nothing.
 */
class ExtendItemTouchListener extends NewCardDetailActivity.RecyclerItemTouchListener {
  ExtendItemTouchListener(  NewCardDetailActivity outerObj,  RecyclerView recyclerView) {
    // RecyclerItemTouchListener is an inner class of NewCardDetailActivity, so this qualified
    // super call binds the base listener to outerObj; outer then keeps the same instance for the
    // handlers below.
    outerObj.super(recyclerView);
    outer = outerObj;
  }
  /** 
 * 长按，开始拖动
 */
  @Override public void onItemLongPress(  RecyclerView.ViewHolder viewHolder){
    // Only a primary card's rows can be dragged; the size check keeps the trailing row, which has
    // no bean, from being picked up.
    if (outer.cardBean.isPrimary() && viewHolder.getAdapterPosition() != outer.extendItems.size()) {
      outer.itemTouchHelper.startDrag(viewHolder);
      // The cast requires mContext to be an Activity.
      VibrateUtil.vibrate2((Activity)outer.mContext,70L);
    }
  }
  /** 
 * 点击条目，根据类型打开对应的详情界面
 */
  @Override public void onItemClick(  RecyclerView.ViewHolder viewHolder){
    if (viewHolder.getAdapterPosition() == outer.extendItems.size())     return;
    // The bean is looked up by layout position, which can differ from the adapter position checked
    // above while adapter changes are pending, so it needs its own bound check.
    int position=viewHolder.getLayoutPosition();
    // Returns before extendItems.get when the position is past the last bean.
    if (position > outer.extendItems.size() - 1)     return;
    int kind=outer.extendItems.get(position).getKind();
    List<CardContact> contacts=outer.getExtendsByKind(kind);
    switch (kind) {
case 0:
    CardContact detailBean;
  // previousCount is recorded before every viewer is opened, and all three viewers use request
  // code 90.
  outer.previousCount=outer.extendItems.size();
detailBean=outer.extendItems.get(position);
int[] location=new int[2];
viewHolder.itemView.getLocationOnScreen(location);
int left=location[0];
int top=location[1];
int wight=viewHolder.itemView.getWidth();
int height=viewHolder.itemView.getHeight();
 Intent intent=new Intent(outer,CardDetailTextActivity.class);
intent.putExtra("left",left).putExtra("top",top).putExtra("wight",wight).putExtra("height",height);
intent.putExtra("isSelf",outer.cardBean.isPrimary());
intent.putExtra("from",261);
intent.putExtra("card_id",outer.cardBean.getLocalId());
intent.putExtra("card_server_id",outer.cardBean.getServerId());
intent.putExtra("card_extend_bean",(Serializable)detailBean);
outer.startActivityForResult(intent,90);
outer.overridePendingTransition(0,0);
break;
case 1:
// A deleted card logs an analytics event before the image viewer opens; kind 2 does the same with
// its own event.
if (outer.cardBean.isDeleted()) {
MobclickAgent.onEvent(outer.getApplicationContext(),"OP0119");
}
int currentItemPriority=outer.extendItems.get(position).getPriority();
outer.previousCount=outer.extendItems.size();
// newPosition ends as the index, within the same-kind list, of the last contact whose priority
// equals the clicked bean's, or 0 when none matches; with priorities [3, 7, 9] and a clicked
// priority of 7 it is 1.
int newPosition=0;
for (int i=0; i < contacts.size(); i++) {
CardContact contactBean=contacts.get(i);
int indexPriority=contactBean.getPriority();
if (indexPriority == currentItemPriority)newPosition=i;
}
Intent intent1=new Intent(outer,CardDetailImageActivity.class);
intent1.putExtra("isSelf",outer.cardBean.isPrimary());
intent1.putExtra("newPostion",newPosition);
intent1.putExtra("onlyTypeBeans",(Serializable)contacts);
int left1=0;
int top1=0;
int[] location1=new int[2];
viewHolder.itemView.getLocationOnScreen(location1);
left1=location1[0];
top1=location1[1];
intent1.putExtra("left",left1);
intent1.putExtra("top",top1);
intent1.putExtra("height",viewHolder.itemView.getHeight());
intent1.putExtra("width",viewHolder.itemView.getWidth());
outer.startActivityForResult(intent1,90);
outer.overridePendingTransition(0,0);
break;
case 2:
if (outer.cardBean.isDeleted()) {
MobclickAgent.onEvent(outer.getApplicationContext(),"OP0118");
}
outer.previousCount=outer.extendItems.size();
Intent intent2=new Intent(outer.mContext,PlayerActivity.class);
CardContact bean = outer.extendItems.get(position);
// getExtra and getMobile must both hold decimal integers or parseInt throws NumberFormatException;
// mode is 1 only when the first is larger, so 2048 against 512 gives 1 and equal values give 0.
int videoSize = Integer.parseInt(bean.getExtra());
int SmallvideoSize = Integer.parseInt(bean.getMobile());
int mode = videoSize > SmallvideoSize ? 1 : 0;
intent2.putExtra("smallpath",bean.getUrl());
intent2.putExtra("isSelf",outer.cardBean.isPrimary());
intent2.putExtra("mode",mode);
intent2.putExtra("videopath",bean.getAddress());
intent2.putExtra("localpath",bean.getTitle());
int locationVideo[]=new int[2];
viewHolder.itemView.getLocationOnScreen(locationVideo);
intent2.putExtra("left",locationVideo[0]);
intent2.putExtra("top",locationVideo[1]);
intent2.putExtra("height",viewHolder.itemView.getHeight());
intent2.putExtra("wight",viewHolder.itemView.getWidth());
intent2.putExtra("status",bean.getLevel());
// A bean with priority 0 opens nothing; any other priority is sent as beanserverid.
if (bean.getPriority() == 0)return;
intent2.putExtra("beanserverid",bean.getPriority());
outer.startActivityForResult(intent2,90);
outer.overridePendingTransition(0,0);
break;
}
}
final  NewCardDetailActivity outer;
}
