/*
 * Base for movable card controls, holding position, size, rotation and order; rotate resizes and
 * turns a control about a center point that is cached on its first call.
 */
package com.telnero.ecard.view.editor.entity;

/**
 * 控件的基类：
 */
public abstract class ControlsEntity extends BaseEntity {
	public float WIDTH = 100;
	public float HEIGHT = 100;
	public float MINX = 100;
	public float MINY = 100;
	public int ROTATE = 0;

	@Override
	public abstract int getObjectTag();

	@Override
    public String toString() {
        return "ControlsEntity [WIDTH=" + this.WIDTH + ", HEIGHT=" + this.HEIGHT
                + ", MINX=" + this.MINX + ", MINY=" + this.MINY + ", ROTATE="
                + this.ROTATE + ", ORDER=" + this.ORDER + ", ID=" + this.ID + "]";
    }

    public int ORDER = 0;

	/**
	 * Transient, so Java serialization skips these and a deserialized control rebuilds them on its
	 * next rotate.
	 */
	private transient double aspectRatio = 0;
	private transient float centerX = 200;
	private transient float centerY = 200;
	private transient boolean initial = false;

	ControlsEntity() {
	}

	public ControlsEntity(final String id, final float width, final float height,
                          final float minx, final float miny, final int rotate) {
		super(id);
		this.WIDTH = width;
		this.HEIGHT = height;
		this.MINX = minx;
		this.MINY = miny;
		this.ROTATE = rotate;
	}

	/**
	 * Runs once per object, so later rotate calls keep the first center and ratio even if the box
	 * has changed since.
	 */
	private void init() {
		initial = true;
		centerX = MINX + WIDTH / 2;
		centerY = MINY + HEIGHT / 2;
		aspectRatio = (double) HEIGHT / WIDTH;
	}

	/**
	 * 根据拖动点 (x, y) 相对控件中心重新计算尺寸、位置和旋转角度，宽高比保持不变，最小边长为 30。
	 */
	public void rotate(int x, int y, final int margin) {
		if (!this.initial) {
			this.init();
		}

		double radius = Math.sqrt((x - this.centerX) * (x - this.centerX) + (y - this.centerY) * (y - this.centerY));
		double temp = (1 + this.aspectRatio * this.aspectRatio);
		double half_b = (1 + this.aspectRatio) * 2 * margin;
		// Takes the positive root of (1+a²)w² + 2m(1+a)w + 2m² − r² = 0, where a is the ratio, m
		// the margin and r the drag distance, so the margin-padded corner (w+m, aw+m) lies on the
		// drag circle; a 200×100 box at 0,0 with margin 0, dragged to (200,100), gives w=100.
		this.WIDTH = (int) ((-half_b + Math.sqrt(half_b * half_b - 1
				* (margin * 2 * margin - radius * radius) * (4 * temp)))
				/ 2 / temp);
		this.HEIGHT = (int) (this.aspectRatio * this.WIDTH);

		if (this.WIDTH < 30) {
			this.WIDTH = 30;
			this.HEIGHT = (int) (this.aspectRatio * this.WIDTH);
		}
		// The second clamp can undo the first: at ratio 0.5, a half-width of 20 becomes 30 with
		// height 15, then the height is raised to 30 and the width to 60.
		if (this.HEIGHT < 30) {
			this.HEIGHT = 30;
			this.WIDTH = (int) (this.HEIGHT / this.aspectRatio);
		}
		this.MINX = this.centerX - this.WIDTH;
		this.MINY = this.centerY - this.HEIGHT;
		// Subtracts the padded corner's angle from the drag point's angle and scales the result
		// from radians to about degrees, negated; the example above yields 0.
		this.ROTATE = -(int) ((Math.atan(((double) this.HEIGHT + margin)
				/ (this.WIDTH + margin)) - Math.atan2(y - this.centerY, x
				- this.centerX)) * 57.3);
		// The half sizes were truncated to whole numbers before doubling, so the stored sizes are
		// always even.
		this.WIDTH = this.WIDTH * 2;
		this.HEIGHT = this.HEIGHT * 2;
	}
}
