/*
 * A panel that stacks text sprites vertically between a header rule and a footer rule, optionally
 * on a translucent black background. Each addTitle() or addLabel() call places its sprite under
 * the previous one, tracked in lastLabel, and grows the bounds by the added height. growBottom()
 * moves the footer so it stays 4 pixels above the bottom.
 */
package se.rx.imageine.effects;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;

public class TitledPanel extends SceneNode {

	private final int titleSize;
	private final int textSize;
	private final boolean shaded;

	private SceneNode lastLabel;

	private final int width;
	private SceneNode footerLine;
	
	public TitledPanel(Scene renderer, int titleSize, int textSize, int width, boolean shaded) {
		// textSize also sets the starting height, e.g. 20 gives 25.
		super(renderer, width, (int) (textSize * 1.25f));
		this.titleSize = titleSize;
		this.textSize = textSize;
		this.shaded = shaded;
		this.width = width;
		if (shaded) {
			setBackgroundColor(0xB0000000);
		}
		
		// Both rules are 1 pixel high and span the panel width; the header sits 3 pixels below the
		// top.
		SceneNode headerLine = new SceneNode(renderer, width, 1);
		headerLine.setBackgroundColor(0xe0ffffff);
		headerLine.setPosition(getLeft(), getTop() + 3);
		addChild(headerLine);

		footerLine = new SceneNode(renderer, width, 1);
		footerLine.setBackgroundColor(0xe0ffffff);
		footerLine.setPosition(getLeft(), getTop() + getHeight() - 4);
		addChild(footerLine);
	}

	public TextSprite addTitle(String title) {
		TextSprite label = new TextSprite(renderer, titleSize, title, 0xfff4cc13);
		if (lastLabel != null) {
			// Later labels hang from the previous one, and the panel grows only by how far the new
			// bottom passes the old one.
			label.alignTo(0.5f, 0, lastLabel, 0.5f, 2);					
			growBottom(label.getBounds().bottom - lastLabel.getBounds().bottom);
		} else {
			// The first label grows the panel by its own height before being centred in it.
			growBottom(label.getHeight());
			label.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		}
		addChild(label);
		lastLabel = label;
		return label;
	}
	
	public TextSprite addLabel(String text) {
		TextSprite label = new TextSprite(renderer, textSize, text);
		if (lastLabel != null) {
			label.alignTo(0.5f, 0, lastLabel, 0.5f, 1.25f);					
			growBottom(label.getBounds().bottom - lastLabel.getBounds().bottom);
		} else {
			growBottom(label.getHeight());
			label.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		}
		addChild(label);
		lastLabel = label;
		return label;
	}

	public void growBottom(float amount) {
		// Changing the bounds directly does not move the footer, so it is repositioned here.
		this.getBounds().bottom += amount;
		footerLine.setPosition(getLeft(), getTop() + getHeight() - 4);
	}
}
