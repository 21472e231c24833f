/*
 * Checks that the launcher entry opens MainActivity and that, right after launch, the new-arrivals
 * tab button is disabled as the current tab. The ranking, search and other tab buttons stay
 * enabled, and the header shows the app name.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class LaunchTest extends ShopTestCase {

    @Test
    public void launcherStartsMainActivityWithNewTabActive() {
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        launch();
        assertFalse(activity.findViewById(R.id.btn_new).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_ranking).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_search).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_mybox).isEnabled());
        assertEquals("StickerShop", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
    }
}
