/*
 * Holds one marked item: two points kept as text, a rotation and a value, exposed through getters
 * and setters with lowercase names.
 */
package com.telnero.ecard.view.editor.entity;

public class MarkItemEntity implements java.io.Serializable {
	/**
	 * Points are stored as given and never parsed here; both default to the text "0,0".
	 */
	private String lpoint = "0,0";
	private String rpoint = "0,0";
	/**
	 * A float, unlike the int ROTATE in ControlsEntity.
	 */
	private float rotate = 0f;
	private String value = "";

	@Override
    public String toString() {
        return "ControlsEntity [lpoint=" + this.lpoint + ", rpoint=" + this.rpoint + ", rotate="
                + this.rotate + ", value=" + this.value + "]";
    }

    /**
     * Arguments are stored unchecked, so null strings pass straight through to the getters.
     */
    public MarkItemEntity(final String lpoint, final String rpoint,
                          final float rotate, final String value) {
		super();
		this.lpoint = lpoint;
		this.rpoint = rpoint;
		this.rotate = rotate;
		this.value = value;
	}

	public MarkItemEntity() {
	}

	public String getlpoint() {
		return this.lpoint;
	}

	public float getrotate() {
		return this.rotate;
	}

	public String getrpoint() {
		return this.rpoint;
	}

	public String getvalue() {
		return this.value;
	}

	public void setlpoint(final String lpoint) {
		this.lpoint = lpoint;
	}

	public void setrotate(final float rotate) {
		this.rotate = rotate;
	}

	public void setrpoint(final String rpoint) {
		this.rpoint = rpoint;
	}

	public void setvalue(final String value) {
		this.value = value;
	}
}
