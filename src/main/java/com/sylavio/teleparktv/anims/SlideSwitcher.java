/*
 * Slides a view in or out with an animation resource and changes its visibility only when the
 * animation ends. toggle sends GONE views to show and every other view to hide. show acts only on
 * GONE views and hide only on VISIBLE views; each ignores any other view.
 */
package com.sylavio.teleparktv.anims;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public class SlideSwitcher {

    /**
     * An INVISIBLE view is sent to hide, which does nothing to it because hide only acts on
     * VISIBLE views.
     */
    public void toggle(final View view, final int animationShow, final int animationHide, Activity context) {
        if (view.getVisibility() == View.GONE) {
            show(view, animationShow, context);
        } else {
            hide(view, animationHide, context);
        }
    }

    public void hide(final View view,final int animation, final Activity context) {
        if (view.getVisibility() == View.VISIBLE) {
            Animation a = AnimationUtils.loadAnimation(context, animation);
            a.setAnimationListener(new AnimationListener(){
                // GONE is set only at the end, so the hide animation plays on a view that is still
                // shown.
                public void onAnimationEnd(Animation animation){
                	view.setVisibility(View.GONE);
                }
                public void onAnimationRepeat(Animation animation){}
                public void onAnimationStart(Animation animation){}
            });
            view.startAnimation(a);
        }
    }

    public void show(final View view,final int animation, final Activity context) {
        if (view.getVisibility() == View.GONE) {
        	// INVISIBLE makes the view take its layout space while animating; it becomes VISIBLE
        	// only in onAnimationEnd.
        	view.setVisibility(View.INVISIBLE);
            Animation a = AnimationUtils.loadAnimation(context, animation);
            a.setAnimationListener(new AnimationListener(){
                public void onAnimationEnd(Animation animation){
                	view.setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation){}
                public void onAnimationStart(Animation animation){}
            });
            view.startAnimation(a);
        }
    }

}
