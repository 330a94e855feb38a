/*
 * Renders nodes of a 100 by 100 Scene into a real ARGB bitmap under Robolectric's native graphics
 * and reads pixels back. The checks cover paint order, how a 3D rotation combines with the canvas
 * transform, alpha on borders and through children, and placement of scaled nodes. The Scene's
 * clock stays at 0, so nothing animates during a draw.
 */
package se.rx.gl.scene;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.rx.gl.api.Timeline;
import se.rx.scenegl.Scene;

/**
 * How the engine paints and places nodes: paint order, transforms, alpha, and scaled nodes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneNodeTest {

	private Scene scene;
	private Bitmap bitmap;
	private Canvas canvas;

	@Before
	public void setUp() {
		Timeline clock = new Timeline() {
			@Override public void start() {}
			@Override public void stop() {}
			@Override public long getTime() { return 0; }
		};
		scene = new Scene(100, 100, clock, RuntimeEnvironment.getApplication(), new Typeface[0]);
		bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	/**
	 * A size by size square at left, top filled with color, so one pixel inside it shows whether
	 * and where it was painted.
	 */
	private SceneNode box(float left, float top, int size, int color) {
		SceneNode node = new SceneNode(scene, left, top, size, size);
		node.setBackgroundColor(color);
		return node;
	}

	@Test
	public void backgroundIsPaintedBehindTheLayersAndTransformsAddToTheCanvas() {
		// The full-size red background covers every pixel, so only the 20-pixel green layer at the
		// corner can show at 10,10.
		scene.setBackground(box(0, 0, 100, Color.RED));
		scene.addLayer(box(0, 0, 20, Color.GREEN));
		scene.draw(canvas);
		assertEquals(Color.GREEN, bitmap.getPixel(10, 10));
		assertEquals(Color.RED, bitmap.getPixel(50, 50));

		// A tilted node inside a moved view stays where the view puts it.
		bitmap.eraseColor(Color.TRANSPARENT);
		SceneNode tilted = box(0, 0, 20, Color.BLUE);
		// A nonzero y rotation makes the node draw through a 3D transform, which must compose with
		// the canvas translate so the box lands around 50..70 and not at the origin.
		tilted.setRotation3D(0, 1, 0);
		canvas.save();
		canvas.translate(50, 50);
		tilted.draw(canvas);
		canvas.restore();
		assertEquals(Color.BLUE, bitmap.getPixel(60, 60));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 10));

		// A border fades with its node.
		bitmap.eraseColor(Color.TRANSPARENT);
		SceneNode framed = new SceneNode(scene, 0, 0, 40, 40);
		framed.setStroke(4, Color.WHITE);
		// Alpha 0 must cover the stroke too; a white border pixel at 1,20 would show if it did
		// not.
		framed.setAlpha(0);
		framed.draw(canvas);
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 20));
	}

	@Test
	public void childrenStayFadedWithTheirAncestorWhenANodeBetweenSetsItsAlpha() {
		SceneNode root = new SceneNode(scene, 0, 0, 100, 100);
		SceneNode panel = new SceneNode(scene, 0, 0, 100, 100);
		SceneNode label = box(0, 0, 20, Color.GREEN);
		root.addChild(panel);
		panel.addChild(label);
		// The second argument sets alpha as a fade tween does; panel then sets its own alpha to
		// 255, and the label must still be invisible because root's 0 applies to the whole
		// subtree.
		root.setAlpha(0, true); // as a fade tween leaves it
		panel.setAlpha(255);
		root.draw(canvas);
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 10));
	}

	@Test
	public void scaledNodesAreAlignedAndSnappedByTheirScaledCorner() {
		SceneNode base = new SceneNode(scene, 0, 0, 100, 100);
		SceneNode node = new SceneNode(scene, 0, 0, 20, 20);
		node.setScale(2);
		// Scale 2 makes the node 40 wide, so centring it on base's centre 50 puts its scaled left
		// at 50 - 20 = 30.
		node.alignTo(0.5f, 0.5f, base, 0.5f, 0.5f);
		assertEquals(30, node.getScaledBounds().left, 0.01f);
		assertEquals(50, node.getScaledBounds().centerY(), 0.01f);

		node.translate(0.3f, 0.3f);
		// Snapping works on the scaled corner: after the sub-pixel nudge, left and top both land
		// back on the whole pixel 30.
		node.snapPositionToPixels();
		assertEquals(30, node.getScaledBounds().left, 0.01f);
		assertEquals(30, node.getScaledBounds().top, 0.01f);
	}
}
