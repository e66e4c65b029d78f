/*
 * Checks how AetherBannerAd puts a view into a window of its own, running under Robolectric with a
 * fresh Game for each test. Each case builds a banner on the game's activity, shows a plain View
 * through it and reads back the WindowManager.LayoutParams of the window the view ends up in. The
 * cases cover how the position string picks a gravity, how width, height and the focus flag follow
 * the banner's settings, the lightbox background, resizing a window that is already showing, and
 * what destroy does to the view and the dismiss listener.
 */
package com.dordenix.aether.plugin.mediation;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AetherBannerAdTest {
    /**
     * setUp replaces this Game and tearDown stops it for each test, so no banner, window or
     * activity carries over into the next test.
     */
    private Game game;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /** Shows a view through a new banner and returns the params of the window it lands in. */
    private WindowManager.LayoutParams show(AetherBannerAd ad, View view, String pos) {
        // The view and position must be set before show, because show is what builds the window
        // that the next line reads.
        ad.setAdView(view, pos);
        ad.show();
        // The root of an attached view belongs to the window, so its params are
        // WindowManager.LayoutParams; if show did not attach the view, this cast fails with a
        // ClassCastException.
        return (WindowManager.LayoutParams) view.getRootView().getLayoutParams();
    }

    @Test
    public void positionsMapToGravityWithBottomForAnythingElse() {
        // "middle" is not one of the named positions, so it checks the fallback, which expects the
        // same gravity as "bottom".
        String[] positions = {"top", "topLeft", "topRight", "center", "bottom", "bottomLeft", "bottomRight", "middle"};
        int[] gravities = {Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.LEFT | Gravity.TOP,
                Gravity.RIGHT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.LEFT | Gravity.BOTTOM,
                Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM};
        // positions and gravities are parallel arrays, so index 1 pairs "topLeft" with LEFT | TOP.
        for (int i = 0; i < positions.length; i++) {
            AetherBannerAd ad = new AetherBannerAd(game.activity);
            // The position is passed as the assertion message, so a failure names the position
            // that went wrong.
            assertEquals(positions[i], gravities[i], show(ad, new View(game.activity), positions[i]).gravity);
            // Destroying each banner before the next pass keeps the eight windows from stacking
            // up.
            ad.destroy();
        }
    }

    @Test
    public void sizesLightboxAndFocus() {
        AetherBannerAd plain = new AetherBannerAd(game.activity);
        // With nothing set, the window wraps its content in width and is not focusable.
        WindowManager.LayoutParams p = show(plain, new View(game.activity), "top");
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, p.width);
        assertTrue((p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        AetherBannerAd wide = new AetherBannerAd(game.activity);
        // Both settings are made before show; full width only changes the width, so the height
        // stays WRAP_CONTENT.
        wide.setFullWidth(true);
        wide.setFocusable(true);
        p = show(wide, new View(game.activity), "top");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, p.height);
        // setFocusable(true) clears FLAG_NOT_FOCUSABLE, so the masked value is 0.
        assertEquals(0, p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        AetherBannerAd full = new AetherBannerAd(game.activity);
        full.setFullScreen(true);
        full.setLightBox(true);
        View view = new View(game.activity);
        p = show(full, view, "topLeft");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.height);
        // With a lightbox the view's parent, not the view itself, carries a ColorDrawable of this
        // exact ARGB value; any other kind of drawable makes the cast throw.
        assertEquals(0xCC000000, ((ColorDrawable) ((View) view.getParent()).getBackground()).getColor());

        // Full screen set on a window already showing resizes that window.
        AetherBannerAd late = new AetherBannerAd(game.activity);
        View lateView = new View(game.activity);
        show(late, lateView, "top");
        // Called after show, so the change must reach the live window and not just the next one.
        late.setFullScreen(true);
        // The params are read again from the window, because the earlier object from show is not
        // guaranteed to be updated.
        p = (WindowManager.LayoutParams) lateView.getRootView().getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.height);
    }

    @Test
    public void destroyDismissesAndDetachesTheView() {
        AetherBannerAd ad = new AetherBannerAd(game.activity);
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        final boolean[] dismissed = {false};
        ad.setOnDismissListener(() -> dismissed[0] = true);
        View view = new View(game.activity);
        show(ad, view, "center");
        // isShown is true only while the view is attached and visible all the way up to its
        // window.
        assertTrue(view.isShown());

        ad.destroy();
        assertTrue(dismissed[0]);
        // destroy removes the view from its parent, which makes it shown no longer.
        assertNull(view.getParent());
        assertFalse(view.isShown());
    }
}
