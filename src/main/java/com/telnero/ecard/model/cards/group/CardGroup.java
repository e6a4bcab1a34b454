/*
 * Describes a serializable card group. Several accessor pairs are aliases for one field: count
 * through getCount/getCardCount and setCount/setCardCount, sortOrder through
 * setSortOrder/setPosition, and groupId through setGroupId/setId. Type 0 takes its display and
 * edit names from string resources instead of the stored name.
 */
package com.telnero.ecard.model.cards.group;

import android.content.Context;

import com.telnero.ecard.R;

import java.io.Serializable;

public class CardGroup implements Serializable{
    private long groupId;
    private String name;
    private String note;
    private boolean important;
    private String serverId;
    private int count;
    private int type;
    private int state;
    private long createdTime;
    private int sortOrder;

    public long getGroupId() {
        return groupId;
    }

    /**
     * Type 0 returns the resource string whatever name holds. Any other type returns name, which
     * may be null.
     */
    public String getLocalizedName(Context context) {
        if(getType() == 0) {
            return context.getString(R.string.cardcase_important_group_name);
        } else {
            return getName();
        }
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public String getName() {
        return name;
    }

    /**
     * Follows the same type-0 rule as getLocalizedName, using the edit-screen string.
     */
    public String getEditableName(Context context) {
        if(getType() == 0) {
            return context.getString(R.string.cardcase_important_group_name_edit);
        } else {
            return getName();
        }
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getServerId() {
        return serverId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getState() {
        return state;
    }

    public int getCount() {
        return count;
    }

    public void setId(long groupId) {
        this.groupId = groupId;
    }

    public int getCardCount() {
        return count;
    }

    public void setCardCount(int count) {
        this.count = count;
    }

    public void setPosition(int position) {
        this.sortOrder = position;
    }

    /**
     * Same result as getLocalizedName.
     */
    public String getDisplayName(Context context) {
        return getLocalizedName(context);
    }

    /**
     * Type 0 (the fixed important group) keeps its name: 0 means not editable.
     */
    public int getEditable() {
        return type;
    }

    @Override
    public String toString(){
        // Multi-line debug text. note, important, state, createdTime and sortOrder are not
        // included.
        return "id:" + Long.toString(groupId) +
                "\nname:" + name +
                "\ntype:" + Integer.toString(type) +
                "\ncount:" + Integer.toString(count) +
                "\nserverid:" + serverId;
    }
}
