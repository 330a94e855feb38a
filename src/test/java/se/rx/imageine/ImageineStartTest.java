/*
 * Starts the app through Player, saves a screenshot under target/screens, and checks that the game
 * view sits in state 1 with the main menu as its current screen.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.rx.imageine.jigsaw.MainMenuScreen;

/** The start: Imageine opens on the main menu. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageineStartTest {

	@Test
	public void opensOnTheMainMenu() throws Exception {
		Player player = Player.start();
		player.screenshot("start");
		// State 1 is the one Player.start already waited for, so this confirms it held.
		assertEquals(1, player.state());
		assertTrue(player.screen() instanceof MainMenuScreen);
	}
}
