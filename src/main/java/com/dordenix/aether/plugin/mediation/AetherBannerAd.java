/*
 * Shows an ad view in a PopupWindow over an activity, placed by a position name. setAdView stores
 * the view and builds the window; show places it at a gravity chosen from the position, and hide
 * and destroy take it down. The size, light-box, focus and dismiss settings are kept in fields so
 * each rebuilt window picks them up, and changing size rebuilds and reshows the window. All window
 * work goes through the activity's runOnUiThread, so calls made off that thread run later, in
 * posting order.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public class AetherBannerAd {

    private static final String LOG_TAG = "AetherBannerAd";
    /**
     * The current window, replaced on every rebuild and null until the first build has run on the
     * UI thread.
     */
    private PopupWindow mPopupWindow;
    private View mAdView;
    private Activity mParentActivity;
    /**
     * Position name from setAdView, matched in showWindow; any unmatched name gives bottom center.
     */
    private String mPosition;

    /**
     * Full screen takes precedence over full width when the window is built.
     */
    private boolean mFullScreen = false;
    private boolean mFullWidth = false;
    private boolean mFocusable = false;
    private boolean mLightBox = false;
    private PopupWindow.OnDismissListener mDismissListener = null;

    public AetherBannerAd(Activity a) {
        mParentActivity = a;
    }

    /**
     * The window is built here; show, hide and destroy all work on the view and position stored
     * here.
     */
    public void setAdView(View respView, String pos) {
        mAdView = respView;
        mPosition = pos;
        createWindow();
    }

    public void setFullScreen(boolean isFullScreen) {
        mFullScreen = isFullScreen;

        // Before any window exists only the flag is kept, and createWindowHelper applies it at
        // build time.
        if (mPopupWindow != null) {
            if (mFullScreen) {
                mPopupWindow.getContentView().setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                mPopupWindow.getContentView().setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            recreateWindow();
        }
    }

    public void setFullWidth(boolean isFullWidth) {
        mFullWidth = isFullWidth;

        if (mPopupWindow != null) {
            if (mFullWidth) {
                mPopupWindow.getContentView().setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                mPopupWindow.getContentView().setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            recreateWindow();
        }
    }

    public void setLightBox(boolean isLightBox) {
        mLightBox = isLightBox;

        if (mPopupWindow != null) {
            // Only the current window's background changes; a rebuilt window gets the light box
            // again only in full-screen mode.
            mPopupWindow.setBackgroundDrawable(mLightBox ? buildLightBoxDrawable() : null);
        }
    }

    // A window's size, animation and background are fixed when it is made, so it is made anew,
    // and shown again if it was showing.
    private void recreateWindow() {
        // Read first, since on the UI thread createWindow runs at once and dismisses the old
        // window.
        boolean showing = mPopupWindow.isShowing();
        createWindow();
        if (showing) {
            showWindow();
        }
    }

    private ColorDrawable buildLightBoxDrawable() {
        // ARGB colour: black at alpha 0xCC of 0xFF, a translucent dim behind the ad.
        return new ColorDrawable(0xCC000000);
    }

    public void setFocusable(boolean isFocusable) {
        mFocusable = isFocusable;

        if (mPopupWindow != null) {
            // Applies to the live window; rebuilt width-based windows get the flag through their
            // constructor.
            mPopupWindow.setFocusable(mFocusable);
        }
    }

    public void setOnDismissListener(final PopupWindow.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;

        if (mPopupWindow != null) {
            // Kept in the field too, so rebuilt windows get the same listener back.
            mPopupWindow.setOnDismissListener(dismissListener);
        }
    }

    public View getAdView() {
        return mAdView;
    }

    public void show() {
        showWindow();
    }

    public void hide() {
        // Dismissing here reports through the dismiss listener, unlike the silent close during a
        // rebuild.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.GONE);
                mPopupWindow.dismiss();
            }
        });
    }

    public void destroy() {
        if (mPopupWindow != null) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }

                    // Detaches the ad view from whatever parent holds it, such as the popup's
                    // container.
                    ViewParent parent = mAdView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mAdView);
                    }
                }
            });
        }
    }

    // Sets the popup's window type through the hidden PopupWindow method
    private static void setPopUpWindowLayoutType(PopupWindow popUpWindow, int layoutType) {
        try {
            // If the method cannot be found or called, the failure is only logged and the window
            // keeps its default type.
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            method.setAccessible(true);
            method.invoke(popUpWindow, layoutType);
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    private void createWindow() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createWindowHelper();
            }
        });
    }

    private void createWindowHelper() {
        // A window already showing is closed before it is replaced, without reporting a dismiss.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setOnDismissListener(null);
            mPopupWindow.dismiss();
        }
        if (mFullScreen) {
            // Full-screen windows take the dialog animation, and only they get the light box at
            // build time.
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            if (mLightBox) {
                mPopupWindow.setBackgroundDrawable(buildLightBoxDrawable());
            } else {
                mPopupWindow.setBackgroundDrawable(null);
            }
        } else if (mFullWidth) {
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
        } else {
            mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
        }

        // Copies the activity window's layout flags into the content view's system UI visibility
        // flags.
        mPopupWindow.getContentView().setSystemUiVisibility(
                mParentActivity.getWindow().getAttributes().flags);

        // Requests the application sub-panel window type for the popup.
        setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);

        if (mDismissListener != null) {
            mPopupWindow.setOnDismissListener(mDismissListener);
        }
    }

    private void showWindow() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPopupWindow == null) {
                    // Create the window if needed
                    createWindowHelper();
                }

                int gravity;
                // mPosition must be non-null here, as a switch on a null String throws. For
                // example "topLeft" yields LEFT|TOP, and "middle" falls to the default, bottom
                // center.
                switch (mPosition) {
                    case "top":
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                    case "topLeft":
                        gravity = Gravity.LEFT | Gravity.TOP;
                        break;
                    case "topRight":
                        gravity = Gravity.RIGHT | Gravity.TOP;
                        break;
                    case "center":
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        break;
                    case "bottom":
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        break;
                    case "bottomLeft":
                        gravity = Gravity.LEFT | Gravity.BOTTOM;
                        break;
                    case "bottomRight":
                        gravity = Gravity.RIGHT | Gravity.BOTTOM;
                        break;
                    default:
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        break;
                }

                // Anchored at the activity's root view with zero offsets, so gravity alone sets
                // the place.
                mPopupWindow.showAtLocation(mParentActivity.getWindow().getDecorView().getRootView(), gravity, 0, 0);
            }
        });
    }
}
