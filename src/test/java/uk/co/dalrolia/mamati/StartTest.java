/*
 * Launches the app and checks that categories were stored and that Home opens on the title tab
 * with all nine category tiles and three tabs.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.ViewGroup;

import org.junit.Test;

import uk.co.dalrolia.mamati.databases.CategoryDatabase;

public class StartTest extends AppDriver {

	@Test
	public void splashSyncsCategoriesThenHomeShowsTitleScreenTiles() {
		HomeScreen home = startApp();
		assertTrue(new CategoryDatabase(home).noOfElements("CATEGORIES") > 0);
		@SuppressWarnings("deprecation")
		Activity tab = ((TabActivity) home).getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof TitleScreen);
		int[] tiles = { R.id.footwear, R.id.handbags, R.id.boysshoes, R.id.girlsshoes, R.id.belts, R.id.bracelets,
				R.id.earings, R.id.necklaces, R.id.scarves };
		for (int tile : tiles)
			assertTrue(tab.findViewById(tile).isShown());
		assertEquals(3, ((ViewGroup) home.findViewById(android.R.id.tabs)).getChildCount());
	}
}
