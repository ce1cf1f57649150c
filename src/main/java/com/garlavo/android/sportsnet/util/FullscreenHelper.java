/*
 * Expands a view to fill the window and later undoes it. fullscreen sets the window's fullscreen
 * flags and a landscape orientation. It then walks from the target up through its ancestors,
 * stretching each to MATCH_PARENT, zeroing margins and ancestor padding, and setting visible or
 * invisible siblings to GONE. Each original value it changes goes into a FullscreenToken, and
 * rollback replays and then clears that record, so the same token must reach both calls. Views
 * implementing FullscreenableLayout add their own change through hooks whose data the token
 * carries.
 */
package com.garlavo.android.sportsnet.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public class FullscreenHelper {

    private FullscreenHelper(){}

    public static FullscreenToken fullscreen(Activity activity, View target){
        return fullscreen(activity, target, null, new FullscreenToken());
    }

    public static FullscreenToken fullscreen(Activity activity, View target, FullscreenToken token){
        return fullscreen(activity, target, null, token);
    }

    /**
     * Starts with a fresh token, as fullscreen(activity, target) does. The overloads taking a token
     * pass the caller's, which must not be null.
     */
    public static FullscreenToken fullscreen(Activity activity, View target, View boundView){
        return fullscreen(activity, target, boundView, new FullscreenToken());
    }
    
    /**
     * Throws NullPointerException for a null token and returns the same token it was given. A null
     * activity skips the window and orientation steps but still changes the views. The target
     * keeps its padding; only its ancestors have padding cleared.
     */
    public static FullscreenToken fullscreen(Activity activity, View target, View boundView,
                                             FullscreenToken token){
        if(token == null){
            throw new NullPointerException("Token MUST be specific.");
        } else {

            // Drops any earlier record without restoring it, so a token still holding an unrolled
            // fullscreen loses the values needed to undo it.
            token.destroy();

            // activity
            if(activity != null) {

                int orientation;
                // Phones get a fixed landscape. Other devices get sensor landscape, which can turn
                // to either landscape side.
                if(DeviceUtil.isPhone(activity)) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }

                token.orientationToken = activity.getRequestedOrientation();

                final Window window = activity.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(attrs);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                // Unboxes the saved value. No request is made when the activity already asks for
                // the target orientation.
                if(token.orientationToken != orientation){
                    activity.setRequestedOrientation(orientation);
                }
            }

            // view
            fullscreen(target, boundView, token, false);
        }
        
        return token;
    }

    /**
     * Does nothing for a null token, and a null activity restores only the views. Hooks are
     * restored first, then sizes and margins, then visibility. The token is cleared at the end, so
     * a second call with it restores no views.
     */
    public static void rollback(Activity activity, FullscreenToken token){
        if(token != null){

            if(activity != null){
                final Window window = activity.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Both flags are cleared whether or not the window had them before fullscreen ran.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(attrs);
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                // The null check must come first, because the comparison unboxes the Integer and
                // would throw on null. The field holds null when fullscreen ran without an
                // activity.
                if(token.orientationToken != null
                        && token.orientationToken != activity.getRequestedOrientation()){
                    activity.setRequestedOrientation(token.orientationToken);
                }
            }


            if(token.fullscreenableTokens != null){
                for(FullscreenableToken fullscreenableToken : token.fullscreenableTokens){
                    // Hooks run from the target upward. Each receives exactly the object its own
                    // fullscreen call returned.
                    fullscreenableToken.fullscreenableLayout.rollback(fullscreenableToken.data);
                }
            }

            if(token.layoutTokens != null){
                for(LayoutToken layoutToken : token.layoutTokens){

                    layoutToken.view.setPadding(layoutToken.leftPadding,
                            layoutToken.topPadding,
                            layoutToken.rightPadding,
                            layoutToken.bottomPadding);

                    // If the view has no layout params now, only its padding is restored.
                    ViewGroup.LayoutParams params = layoutToken.view.getLayoutParams();
                    if(params != null){
                        params.width = layoutToken.width;
                        params.height = layoutToken.height;
                        if(params instanceof ViewGroup.MarginLayoutParams){
                            ViewGroup.MarginLayoutParams marginLayoutParams
                                    = (ViewGroup.MarginLayoutParams)params;
                            marginLayoutParams.topMargin = layoutToken.topMargin;
                            marginLayoutParams.leftMargin = layoutToken.leftMargin;
                            marginLayoutParams.rightMargin = layoutToken.rightMargin;
                            marginLayoutParams.bottomMargin = layoutToken.bottomMargin;
                        }
                    }
                }
            }

            // These views were VISIBLE and were set to GONE. Siblings that were already GONE were
            // never recorded and stay as they are.
            if(token.visibleTokens != null){
                for(View view : token.visibleTokens){
                    view.setVisibility(View.VISIBLE);
                }
            }

            if(token.invisibleTokens != null){
                for(View view : token.invisibleTokens){
                    view.setVisibility(View.INVISIBLE);
                }
            }

            token.destroy();
        }
    }

    /**
     * Recursive step for one view and then its parent. cleanPadding is false only for the target.
     * Does nothing for a null child.
     */
    private static void fullscreen(View child, View boundView, FullscreenToken token,
                                   boolean cleanPadding){
        if(child != null){

            // A FullscreenableLayout runs its own hook first and still gets the generic size,
            // margin and sibling handling below.
            if(child instanceof FullscreenableLayout){
                FullscreenableToken fullscreenableToken
                        = new FullscreenableToken((FullscreenableLayout)child);
                fullscreenableToken.data = fullscreenableToken.fullscreenableLayout.fullscreen();
                if(token.fullscreenableTokens == null) {
                    token.fullscreenableTokens = new LinkedList<FullscreenableToken>();
                }
                token.fullscreenableTokens.add(fullscreenableToken);
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Without layout params, size and margins are neither changed nor recorded.
            if(params != null){

                // remember the original size, margins and padding so they can be restored
                LayoutToken layoutToken = null;

                // The three steps share one LayoutToken, created by whichever step first finds a
                // change. Example: a 200x100 view with 8 px margins and no padding gets a token
                // holding 200, 100 and four 8s, and ends at MATCH_PARENT with zero margins.
                layoutToken = processSize(child, params, layoutToken);
                layoutToken = processMargin(child, params, layoutToken);
                if(cleanPadding){
                    layoutToken = processPadding(child, layoutToken);
                }

                // A view already at MATCH_PARENT with zero margins, and zero padding when cleared,
                // adds no entry, so rollback leaves it alone.
                if(layoutToken != null){
                    if(token.layoutTokens == null) {
                        token.layoutTokens = new LinkedList<LayoutToken>();
                    }
                    token.layoutTokens.add(layoutToken);
                }
            }
            
            ViewParent parentView = child.getParent();
            // The walk stops at boundView, which is neither changed nor has its children hidden.
            // It also stops at a parent that is not a ViewGroup, as at the top of a window's
            // hierarchy, so a null boundView runs it to that top.
            if(parentView != boundView && parentView instanceof ViewGroup){
                ViewGroup parent = (ViewGroup)parentView;
                int count = parent.getChildCount();
                for(int i = 0; i < count; ++i){
                    View view = parent.getChildAt(i);
                    if(view != child){
                        // Only VISIBLE and INVISIBLE siblings are changed. Both become GONE so
                        // they give up their space. They go into separate lists so rollback can
                        // return each to its own state.
                        switch(view.getVisibility()){
                            case View.VISIBLE:
                                view.setVisibility(View.GONE);
                                if(token.visibleTokens == null){
                                    token.visibleTokens = new LinkedList<View>();
                                }
                                token.visibleTokens.add(view);
                                break;
                            case View.INVISIBLE:
                                view.setVisibility(View.GONE);
                                if(token.invisibleTokens == null){
                                    token.invisibleTokens = new LinkedList<View>();
                                }
                                token.invisibleTokens.add(view);
                                break;
                        }
                    }
                }

                // The parent becomes the next child, with padding cleared. Recursion depth equals
                // the number of ancestors processed.
                fullscreen(parent, boundView, token, true);
            } else {
                // Reached once per walk, on the topmost view processed. The size and margin writes
                // above change the existing LayoutParams objects in place without setLayoutParams,
                // so this call asks for the new layout pass.
                child.requestLayout();
            }
        }
    }


    private static LayoutToken processSize(View child, ViewGroup.LayoutParams params, LayoutToken layoutToken) {
        // Records both dimensions when either is not MATCH_PARENT. Example: width MATCH_PARENT and
        // height 300 store MATCH_PARENT and 300, and both become MATCH_PARENT.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                || params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutToken = layoutToken == null ? new LayoutToken(child) : layoutToken;
            layoutToken.width = params.width;
            layoutToken.height = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return layoutToken;
    }

    private static LayoutToken processMargin(View child, ViewGroup.LayoutParams params, LayoutToken layoutToken) {
        if(params instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
            // Any non-zero margin causes all four to be recorded and zeroed.
            if((marginLayoutParams.topMargin != 0
                    || marginLayoutParams.leftMargin != 0
                    || marginLayoutParams.rightMargin != 0
                    || marginLayoutParams.bottomMargin != 0)) {
                layoutToken = layoutToken == null ? new LayoutToken(child) : layoutToken;
                layoutToken.topMargin = marginLayoutParams.topMargin;
                layoutToken.leftMargin = marginLayoutParams.leftMargin;
                layoutToken.rightMargin = marginLayoutParams.rightMargin;
                layoutToken.bottomMargin = marginLayoutParams.bottomMargin;
                marginLayoutParams.topMargin = 0;
                marginLayoutParams.leftMargin = 0;
                marginLayoutParams.rightMargin = 0;
                marginLayoutParams.bottomMargin = 0;
            }
        }
        return layoutToken;
    }

    private static LayoutToken processPadding(View child, LayoutToken layoutToken) {
        int topPadding = child.getPaddingTop();
        int leftPadding = child.getPaddingLeft();
        int rightPadding = child.getPaddingRight();
        int bottomPadding = child.getPaddingBottom();
        // Called only for ancestors. All four paddings are recorded when any is non-zero, and the
        // view is then set to zero padding.
        if (topPadding != 0 || leftPadding != 0
                || rightPadding != 0 || bottomPadding != 0) {
            layoutToken = layoutToken == null ? new LayoutToken(child) : layoutToken;
            layoutToken.topPadding = topPadding;
            layoutToken.leftPadding = leftPadding;
            layoutToken.rightPadding = rightPadding;
            layoutToken.bottomPadding = bottomPadding;
            child.setPadding(0, 0, 0, 0);
        }
        return layoutToken;
    }


    /**
     * Implemented by a view whose fullscreen change goes beyond size, margins and siblings. The
     * helper keeps the object fullscreen returns and hands it back to rollback unchanged.
     */
    public static interface FullscreenableLayout {

        /**
         * @return token
         */
        public Object fullscreen();

        /**
         * Rollback to the normal layout
         * @param token return value when we call fullscreen in
         *              {@link FullscreenableLayout#fullscreen() fullscreen}
         */
        public void rollback(Object token);
    }

    /**
     * Record of one fullscreen call. Its fields are private, so only FullscreenHelper reads or
     * writes them. Each list is created on first use, and null means nothing of that kind was
     * changed.
     */
    public static class FullscreenToken {

        private Integer orientationToken;
        private LinkedList<LayoutToken> layoutTokens;
        private LinkedList<View> visibleTokens;
        private LinkedList<View> invisibleTokens;
        private LinkedList<FullscreenableToken> fullscreenableTokens;

        /**
         * Clears a token without restoring anything it recorded. A null token is ignored.
         */
        public static void destroy(FullscreenToken token){
            if(token != null){
                token.destroy();
            }
        }

        private void destroy(){
            orientationToken = null;
            layoutTokens = null;
            visibleTokens = null;
            invisibleTokens = null;
            fullscreenableTokens = null;
        }
    }

    private static class LayoutToken {

        public final View view;

        public int width;
        public int height;

        public int topMargin;
        public int leftMargin;
        public int rightMargin;
        public int bottomMargin;

        public int topPadding;
        public int leftPadding;
        public int rightPadding;
        public int bottomPadding;


        /**
         * Size defaults to MATCH_PARENT, margins to 0 and padding to the view's own. These are the
         * values a skipped step leaves, so restoring an unrecorded size, margin or padding writes
         * back what is already there.
         */
        public LayoutToken(View view){
            this.view = view;
            this.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.topPadding = view.getPaddingTop();
            this.leftPadding = view.getPaddingLeft();
            this.rightPadding = view.getPaddingRight();
            this.bottomPadding = view.getPaddingBottom();
        }
    }


    private static class FullscreenableToken {

        public final FullscreenableLayout fullscreenableLayout;

        public Object data;

        public FullscreenableToken(FullscreenableLayout fullscreenableLayout) {
            this.fullscreenableLayout = fullscreenableLayout;
        }
    }
}
