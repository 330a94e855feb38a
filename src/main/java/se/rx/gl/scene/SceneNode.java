/*
 * Keeps a tree of rectangular scene nodes and draws it onto an Android Canvas. Each node holds its
 * bounds, an optional background fill and stroke, a flat or 3D rotation (the 3D one uses the
 * Camera and Matrix shared through the Scene), a uniform scale and an alpha. draw renders the node
 * and then its children, recursively, inside the node's transform. translate, setScale and the
 * alpha setters all push their effect down through every descendant, so a child ends up with
 * whatever its parent last pushed. When the scale is not 1, a separate scaled rectangle centred on
 * the bounds is used for drawing, hit tests and positioning.
 */
package se.rx.gl.scene;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import se.rx.scenegl.Scene;
import se.rx.scenegl.SafeList;
import se.rx.scenegl.MathUtils;
import se.rx.gl.api.Bounded;

public class SceneNode implements Bounded {

	/**
	 * Unscaled rectangle in canvas coordinates. Children hold absolute coordinates too, not
	 * offsets from the parent, which is why translate has to move every descendant.
	 */
	protected final RectF bounds;
	/**
	 * Null while the scale is 1. Otherwise it is the bounds scaled about their centre, and it may
	 * be shifted so the node follows a scaled parent.
	 */
	protected RectF scaledBounds;
	protected final Paint paint;
	protected int strokeColor;
	/**
	 * A stroke is drawn centred on its rectangle, so insetting by half its width keeps the outer
	 * edge on the bounds. For example, width 4 on bounds 0..100 gives a rectangle of 2..98 whose
	 * outer edge reaches 0..100.
	 */
	protected float strokeWidth, halfStrokeWidth;
	protected RectF strokeBounds;
	protected SceneNode parent;
	/**
	 * The rotations are stored as the negation of the setter arguments, and the getters negate
	 * them back. The pivot is a fraction of the size, except that flatRotation makes it absolute
	 * coordinates. depth pushes the node away from the camera along z.
	 */
	protected float rotationX, rotationY, rotationZ, pivotX, pivotY, depth;
	private boolean visible = true;
	protected boolean clipChildren = false;
	// Whether the children take this node's own alpha into their alpha multiplier.
	protected boolean childrenFollowAlpha = false;
	/**
	 * effectiveAlpha is alpha times alphaMultiplier, truncated and clamped to 0..255, and it is
	 * the value the drawing code uses.
	 */
	protected int alpha = 255, effectiveAlpha = 255;
	/**
	 * Set by the parent through propagateAlpha; 1 means the parent adds no fading.
	 */
	protected float alphaMultiplier = 1;
	protected int backgroundColor = 0x00000000;

	protected final SafeList<SceneNode> children = new SafeList<>();
	protected final Scene renderer;
	protected boolean flatRotation = false;
	protected float scale = 1;

	public SceneNode(final Scene renderer, float left, float top, int width, int height) {
		bounds = new RectF(left, top, left + width, top + height);

		this.renderer = renderer;
		paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}
	public SceneNode(final Scene renderer) {
		this(renderer, 0, 0, 0, 0);
	}
	public SceneNode(final Scene renderer, int width, int height) {
		this(renderer, 0, 0, width, height);
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void draw(final Canvas canvas) {
		if (!visible) {
			return;
		}
		// The same test runs again after the children, so this save pairs with a restore. The
		// camera save stays open while the children draw, and children that rotate nest their own
		// save and restore on the shared Camera.
		if (rotationX != 0 || rotationY != 0 || depth != 0) {
			canvas.save();

			Camera camera = renderer.getCamera();
			camera.save();
			// Before Jelly Bean the depth is ignored and only the rotations are applied.
			if (depth == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				camera.rotateX(rotationX);
				camera.rotateY(rotationY);
				camera.rotateZ(rotationZ);
				final Matrix matrix = this.renderer.getMatrix();
				camera.getMatrix(matrix);
				// pre moves the pivot to the origin and post moves it back, so the rotation turns
				// about the pivot. For example, bounds left 100 and width 200 with pivotX 0.5 put
				// the pivot at x 200.
				matrix.preTranslate(-(bounds.width() * pivotX + bounds.left), -(bounds.height() * pivotY + bounds.top));
				matrix.postTranslate(bounds.width() * pivotX + bounds.left, bounds.height() * pivotY + bounds.top);
				
				canvas.concat(matrix);
			} else {
				// The translation is applied before the rotations, so the node is pushed back
				// along z first and then rotated.
				camera.translate(0, 0, -depth);
				camera.rotateX(rotationX);
				camera.rotateY(rotationY);
				camera.rotateZ(rotationZ);
				final Matrix matrix = this.renderer.getMatrix();
				camera.getMatrix(matrix);
				
				final float[] trueMatrixValues = new float[9];
				
				matrix.getValues(trueMatrixValues);
				
				matrix.setValues(trueMatrixValues);
				
				matrix.preTranslate(-(bounds.width() * pivotX + bounds.left), -(bounds.height() * pivotY + bounds.top));
				matrix.postTranslate(bounds.width() * pivotX + bounds.left, bounds.height() * pivotY + bounds.top);
				
				canvas.concat(matrix);
			}
		} else if (rotationZ != 0) {
			canvas.save();
			if (flatRotation) {
				// rotationZ holds the negated angle, so rotating by -rotationZ turns the canvas by
				// the value given to the setter. Absolute pivots apply only on this flat path; the
				// 3D path always treats the pivot as fractions.
				canvas.rotate(-rotationZ, pivotX, pivotY);
			} else {
				canvas.rotate(-rotationZ, bounds.width() * pivotX + bounds.left, bounds.height() * pivotY + bounds.top);
			}
		}

		if (bounds != null) {
			drawBackground(canvas);

			if (strokeWidth > 0) {
				paint.setColor(strokeColor);
				// The node's effective alpha scales the stroke colour's own alpha. For example,
				// effectiveAlpha 128 with stroke alpha 128 gives 128*128/255 = 64.
				paint.setAlpha(MathUtils.clamp(0, 255, effectiveAlpha * Color.alpha(strokeColor) / 255));
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
				final RectF sb = getScaledBounds();
				strokeBounds.set(sb.left + halfStrokeWidth, sb.top + halfStrokeWidth, sb.right - halfStrokeWidth, sb.bottom - halfStrokeWidth);
				canvas.drawRect(strokeBounds, paint);
				// Puts the paint back to FILL so the next fill drawn with the shared paint is not
				// outlined.
				paint.setStyle(Paint.Style.FILL);
			}

		}
		
		if (clipChildren && bounds != null) {
			canvas.save();
			// The clip is applied after the node's own background and stroke, so it limits only
			// the children.
			canvas.clipRect(scaledBounds != null ? scaledBounds : bounds);
		}
		
		// Children draw in list order, so later children paint over earlier ones, and
		// insertChildFirst puts a child underneath the rest.
		for (final SceneNode child : children) {
			child.draw(canvas);
		}

		if (clipChildren && bounds != null) {
			canvas.restore();
		}

		if (rotationX != 0 || rotationY != 0 || depth != 0) {
			renderer.getCamera().restore();
			canvas.restore();
		} else if (rotationZ != 0) {
			canvas.restore();
		}
	}

	protected void drawBackground(Canvas canvas) {
		// Only the value 0 skips the fill. Another colour with zero alpha still reaches drawRect,
		// with alpha 0. Either way the paint's alpha ends at effectiveAlpha.
		if (backgroundColor != 0x00000000) {
			paint.setColor(backgroundColor);
			paint.setAlpha(MathUtils.clamp(0, 255, effectiveAlpha * Color.alpha(backgroundColor) / 255));
			canvas.drawRect(scaledBounds != null ? scaledBounds : bounds, paint);
			paint.setAlpha(effectiveAlpha);
		} else {
			paint.setAlpha(effectiveAlpha);
		}
	}

	public void setParent(final SceneNode parent) {
		this.parent = parent;
	}

	public SceneNode getParent() {
		return parent;
	}

	/**
	 * The new child takes on this node's scale and alpha multiplier only at the next setScale or
	 * alpha call on this node.
	 */
	public void addChild(final SceneNode child) {
		children.add(child);
		child.setParent(this);
	}

	/**
	 * Grows the unscaled bounds to cover the child's unscaled bounds; scaledBounds stays as
	 * setScale last set it. For example, 0,0,100,100 plus a child at 50,50,150,80 gives
	 * 0,0,150,100.
	 */
	public void addChildAndGrowBounds(final SceneNode child) {
		addChild(child);
		final RectF childBounds = child.getBounds();
		if (bounds.left > childBounds.left) {
			bounds.left = childBounds.left;
		}
		if (bounds.right < childBounds.right) {
			bounds.right = childBounds.right;
		}
		if (bounds.top > childBounds.top) {
			bounds.top = childBounds.top;
		}
		if (bounds.bottom < childBounds.bottom) {
			bounds.bottom = childBounds.bottom;
		}
	}

	public void insertChildFirst(final SceneNode child) {
		children.add(0, child);
		child.setParent(this);
	}

	public void removeChild(final SceneNode child) {
		children.remove(child);
		child.setParent(null);
	}

	/**
	 * These pivot coordinates are honoured only while there is no X or Y rotation and no depth.
	 */
	public void setRotationAbsolutePivot(final float rotation, final float pivotX, final float pivotY) {
		flatRotation = true;
		rotationZ = -rotation;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void setRotation(final float rotation) {
		setRotationRelativePivot(rotation, 0.5f, 0.5f);
	}

	public void setRotationRelativePivot(final float rotation, final float pivotX, final float pivotY) {
		flatRotation = false;
		rotationZ = -rotation;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void setRotation3D(final float rotationX, final float rotationY, final float rotationZ) {
		setRotation3DWithPivot(rotationX, rotationY, rotationZ, 0.5f, 0.5f);
	}

	/**
	 * depth is left unchanged, and flatRotation is cleared, so the pivot is read as fractions
	 * again.
	 */
	public void setRotation3DWithPivot(final float rotationX, final float rotationY, final float rotationZ, final float pivotX, final float pivotY) {
		flatRotation = false;
		this.rotationX = -rotationX;
		this.rotationY = -rotationY;
		this.rotationZ = -rotationZ;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public float getRotationX() {
		return -rotationX;
	}

	public float getRotationY() {
		return -rotationY;
	}

	public float getRotationZ() {
		return -rotationZ;
	}

	public float getLeft() {
		return bounds.left;
	}

	public float getTop() {
		return bounds.top;
	}

	public float getHeight() {
		return bounds.height();
	}

	public float getWidth() {
		return bounds.width();
	}

	@Override
	public RectF getBounds() {
		return bounds;
	}

	public RectF getScaledBounds() {
		return scaledBounds != null ? scaledBounds : bounds;
	}

	public boolean containsPoint(final float x, final float y) {
		return getScaledBounds().contains(x, y);
	}

	public SafeList<SceneNode> getChildren() {
		return children;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public void setClipChildren(boolean clipChildren) {
		this.clipChildren = clipChildren;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Offsets both rectangles by the same amount and then every descendant, which keeps the whole
	 * subtree in place relative to this node.
	 */
	public void translate(final float dx, final float dy) {
		if (scaledBounds != null) {
			scaledBounds.offset(dx, dy);
		}
		if (bounds != null) {
			bounds.offset(dx, dy);
		}
		for (final SceneNode child : children) {
			child.translate(dx, dy);
		}
	}

	/**
	 * The pivot is a fraction of the scaled size. For example, a scaled width of 100, x 300 and
	 * xPivot 0.5 give a left edge of 250.
	 */
	public void setPivotPosition(float x, float y, float xPivot, float yPivot) {
		setPosition(x - getScaledBounds().width() * xPivot, y - getScaledBounds().height() * yPivot);
	}

	/**
	 * Moves the scaled top-left corner to x,y. The unscaled bounds shift by the same delta.
	 */
	public void setPosition(float x, float y) {
		translate(x - getScaledBounds().left, y - getScaledBounds().top);
	}

	public float getScale() {
		return scale;
	}

	/**
	 * The scale is absolute, not multiplied by the parent's. Each child receives this same value,
	 * which overwrites any scale of its own. A value of exactly 1 drops scaledBounds.
	 */
	public void setScale(float scale) {
		this.scale = scale;

		if (scale == 1) {
			this.scaledBounds = null;
		} else {
			float w = bounds.width() * scale;
			float h = bounds.height() * scale;

			if (this.scaledBounds == null) {
				this.scaledBounds = new RectF();
			}
			this.scaledBounds.set(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2);

			// The parent sets its own scaledBounds before looping over its children, so when this
			// node reads the parent's scaled bounds they are already current.
			if (parent != null) {
				final RectF scaledParentBounds = parent.getScaledBounds(), parentBounds = parent.getBounds();
				// This is a reference comparison: an unscaled parent returns the bounds object
				// itself. For example, with parent scale 2, a child centre 50 to the right of the
				// parent's centre ends up 100 to the right of the parent's scaled centre.
				if (scaledParentBounds != parentBounds) {
					final float parentScale = scaledParentBounds.width() / parentBounds.width();

					// Keep the offset from the parent's center scaled along with the parent.
					final float x = (bounds.centerX() - parentBounds.centerX()) * parentScale;
					final float y = (bounds.centerY() - parentBounds.centerY()) * parentScale;
					scaledBounds.offset(x - (this.scaledBounds.centerX() - scaledParentBounds.centerX()), y - (this.scaledBounds.centerY() - scaledParentBounds.centerY()));
				}
			}
		}

		for (final SceneNode child : children) {
			child.setScale(scale);
		}
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(final int alpha) {
		setAlpha(alpha, false);
	}
	/**
	 * The flag is stored, so later calls to setAlphaMultiplier pass alpha to the children by the
	 * same rule. For example, alpha 128 with the flag set gives children a multiplier of about
	 * 0.502, so a child with alpha 255 gets 128.
	 */
	public void setAlpha(final int alpha, boolean childrenFollowAlpha) {
		if (alpha > 255 || alpha < 0) {
			throw new IllegalArgumentException("Alpha: " + alpha);
		}
		this.childrenFollowAlpha = childrenFollowAlpha;

		this.alpha = alpha;
		this.effectiveAlpha = MathUtils.clamp(0, 255, (int) (this.alpha * alphaMultiplier));
		
		if (childrenFollowAlpha) {
			propagateAlpha((alphaMultiplier * this.alpha) / 255f);
		} else {
			// Children take this node's multiplier, as in setAlphaMultiplier.
			propagateAlpha(alphaMultiplier);
		}
	}

	/**
	 * Overwrites each child's multiplier. setAlphaMultiplier then passes a value on to that
	 * child's children in turn, so the change reaches the whole subtree.
	 */
	public void propagateAlpha(final float multiplier) {
		for (final SceneNode child : children) {
			child.setAlphaMultiplier(multiplier);
		}
	}

	public void setAlphaMultiplier(final float alphaMultiplier) {
		this.alphaMultiplier = alphaMultiplier;
		effectiveAlpha = MathUtils.clamp(0, 255, (int) (this.alpha * alphaMultiplier));
		
		if (childrenFollowAlpha) {
			propagateAlpha((alphaMultiplier * this.alpha) / 255f);
		} else {
			propagateAlpha(alphaMultiplier);
		}
	}

	public void fitBoundsToAllChildren() {
		fitBoundsToChildren(true);
	}
	/**
	 * Drops scaledBounds but leaves the scale field as it was. The first counted child seeds the
	 * extremes. If no child is counted, the bounds become 0,0,0,0.
	 */
	public void fitBoundsToChildren(boolean includingHidden) {
		scaledBounds = null;
		float minLeft = 0, minTop = 0, maxRight = 0, maxBottom = 0;
		
		boolean isFirstVisible = true;
		for (int i = 0; i < children.size(); i++) {
			SceneNode child = children.get(i);
			
			if (!includingHidden && !child.isVisible()) {
				continue;
			}
			
			//can provide false values, if there is a scaling...
			final float childLeft = child.getLeft();
			final float childTop = child.getTop();
			final float childRight = child.getWidth() + childLeft;
			final float childBottom = child.getHeight() + childTop;

			if (isFirstVisible) {
				minLeft = child.getLeft();
				minTop = child.getTop();
				maxRight = child.getWidth() + minLeft;
				maxBottom = child.getHeight() + minTop;

				isFirstVisible = false;
				
				continue;
			}

			if (childLeft < minLeft) {
				minLeft = childLeft;
			}
			if (childRight > maxRight) {
				maxRight = childRight;
			}
			if (childTop < minTop) {
				minTop = childTop;
			}
			if (childBottom > maxBottom) {
				maxBottom = childBottom;
			}
		}
		// Only the unscaled child bounds are read, so a scaled child is measured at its unscaled
		// size.
		bounds.set(minLeft, minTop, maxRight, maxBottom);
	}

	public void alignTo(final float xPivot, final float yPivot, final Bounded base, final float basePivotX, final float basePivotY) {
		alignTo(xPivot, yPivot, base, basePivotX, basePivotY, false);
	}
	/**
	 * Takes the base's unscaled bounds through getBounds. For example, own scaled width 40 with
	 * xPivot 0.5, and a base with left 100, width 200 and basePivotX 1, give a left edge of
	 * 100+200-20 = 280.
	 */
	public void alignTo(final float xPivot, final float yPivot, final Bounded base, final float basePivotX, final float basePivotY, boolean snapPositionToPixels) {
		RectF baseBounds = base.getBounds();
		
		// The scaled size, matching setPosition, which places the scaled top-left corner.
		final float topLeftX = getScaledBounds().width() * xPivot;
		final float topLeftY = getScaledBounds().height() * yPivot;
		
		final float basePosX = baseBounds.width() * basePivotX;
		final float basePosY = baseBounds.height() * basePivotY;
		
		final float newPosX = baseBounds.left + basePosX - topLeftX;
		final float newPosY = baseBounds.top + basePosY - topLeftY;
		
		if (snapPositionToPixels) {
			setPosition(Math.round(newPosX), Math.round(newPosY));
		} else {
			setPosition(newPosX, newPosY);
		}
	}
	
	/**
	 * Rounds the scaled top-left corner, and translate moves the unscaled bounds and the children
	 * by the same fraction.
	 */
	public void snapPositionToPixels() {
		setPosition(Math.round(getScaledBounds().left), Math.round(getScaledBounds().top));
	}
	
	/**
	 * strokeBounds is allocated once and reused on every draw. draw touches it only while
	 * strokeWidth is above 0.
	 */
	public void setStroke(float strokeWidth, int strokeColor) {
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.halfStrokeWidth = strokeWidth / 2;
		if (strokeBounds == null) {
			strokeBounds = new RectF();
		}
	}

}
