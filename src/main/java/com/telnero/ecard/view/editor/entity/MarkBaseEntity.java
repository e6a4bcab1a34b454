/*
 * Keeps nine named lists of MarkItemEntity entries; each list starts empty, so a default instance
 * can be appended to without null checks.
 */
package com.telnero.ecard.view.editor.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class MarkBaseEntity implements Serializable{
	public ArrayList<MarkItemEntity> FN = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> ADR = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> CELL = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> FAX = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> WORK = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> ORG = new ArrayList<MarkItemEntity>();
	public ArrayList<MarkItemEntity> URL = new ArrayList<MarkItemEntity>();
	/**
	 * Adding a list here also means updating the constructor, its argument order and toString,
	 * because each of them names every list by hand.
	 */
	public ArrayList<MarkItemEntity> EMAIL = new ArrayList<MarkItemEntity>();

    //company_logo markinfo
	public ArrayList<MarkItemEntity> LOGO = new ArrayList<MarkItemEntity>();

	/**
	 * Prints each list through ArrayList.toString, which joins its items' own toString output.
	 */
	@Override
    public String toString() {
        return "MarkBaseEntity [FN=" + this.FN + ", ADR=" + this.ADR + ", CELL=" + this.CELL
                + ", FAX=" + this.FAX + ", WORK=" + this.WORK + ", ORG=" + this.ORG + ", URL="
                + this.URL + ", EMAIL=" + this.EMAIL + ", LOGO=" + this.LOGO + "]";
    }

    /**
     * The field initializers first build empty lists, then this constructor replaces each one with
     * its argument as given, so a null argument leaves that list null and a passed list stays
     * shared with the caller.
     */
    public MarkBaseEntity(final ArrayList<MarkItemEntity> fN,
                          final ArrayList<MarkItemEntity> aDR, final ArrayList<MarkItemEntity> cELL,
                          final ArrayList<MarkItemEntity> fAX,
                          final ArrayList<MarkItemEntity> wORK,
                          final ArrayList<MarkItemEntity> oRG, final ArrayList<MarkItemEntity> uRL,
                          final ArrayList<MarkItemEntity> eMAIL,
                          final ArrayList<MarkItemEntity> logo) {
        super();
        this.FN = fN;
        this.ADR = aDR;
        this.CELL = cELL;
        this.FAX = fAX;
        this.WORK = wORK;
        this.ORG = oRG;
        this.URL = uRL;
        this.EMAIL = eMAIL;
        this.LOGO = logo;
    }

    public MarkBaseEntity() {
	}
}
