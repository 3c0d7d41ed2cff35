/*
 * A horizontal row of tappable star images for picking a rating, configured from XML attributes.
 * The constructor builds one ImageView per star through createStarView, fades and scales each in
 * with a staggered delay, and wires its click to setStar and the optional OnRatingListener. While
 * the "conf" preferences hold 0 under "rate_us_stars", stars start filled and a chained hint
 * animation follows the last star's intro. updateStars maps a count onto the children at indexes 0
 * to _star_count-1.
 */
package org.norbelor.gpslocation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class rating_bar_view extends LinearLayout{
    private int _star_count;
    private Drawable _star_empty_drawable;
    private Drawable _star_fill_drawable;
    private float _star_image_size;
    private Object _bindObject;
    private OnRatingListener _effectiveRatingListener;
    /**
     * Instance initializers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private final SharedPreferences _prefs = getContext().getSharedPreferences("conf", Context.MODE_PRIVATE);

    public interface OnRatingListener
    {
        /**
         * stars is the 1-based position of the tapped star; bindObject is whatever set_bind_object
         * last stored, possibly null.
         */
        void onRatingSelected(Object bindObject, int stars);
    }

    /**
     * Stars are built in the constructor, so these setters change no existing child; new drawables
     * show only on the next updateStars call.
     */
    public void set_star_fill_drawable(Drawable _star_fill_drawable) {
        this._star_fill_drawable = _star_fill_drawable;
    }

    public void set_star_empty_drawable(Drawable _star_empty_drawable) {
        this._star_empty_drawable = _star_empty_drawable;
    }

    public void set_star_count(int _star_count) {
        this._star_count = _star_count;
    }

    public void set_star_image_size(float _star_image_size) {
        this._star_image_size = _star_image_size;
    }

    public void set_bind_object(Object bind_object) {
        this._bindObject = bind_object;
    }

    public void set_onratinglistener(final OnRatingListener ratingListener) {
        _effectiveRatingListener = ratingListener;
    }

    public rating_bar_view(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.rating_bar_view);
        // -1 means no fixed size and makes createStarView share the width by weight.
        _star_image_size = a.getDimension(R.styleable.rating_bar_view_star_size, -1);
        _star_count = a.getInteger(R.styleable.rating_bar_view_star_count, 5);
        _star_empty_drawable = a.getDrawable(R.styleable.rating_bar_view_star_empty);
        _star_fill_drawable = a.getDrawable(R.styleable.rating_bar_view_star_fill);
        a.recycle();

        for(int i = 0 ; i < _star_count ; i++) {
            final ImageView star = createStarView(context, attrs);
            // With delays of 1000 + i*100 ms, five stars start at 1000 to 1400 ms, so the last
            // intro ends at 1800 ms.
            ViewPropertyAnimator vpa = star.animate()
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1)
                    .setInterpolator(new OvershootInterpolator())
                    .setStartDelay(1000 + i*100)
                    .setDuration(400);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOfChild(v) is 0-based, so tapping the third star fills three and
                    // reports 3.
                    setStar(indexOfChild(v) + 1);
                    if (_effectiveRatingListener != null)
                        _effectiveRatingListener.onRatingSelected(_bindObject, indexOfChild(v) + 1);
                }
            });
            // While no rating is stored yet, play a hint animation once the last star has appeared
            if (i + 1 == _star_count && _prefs.getInt("rate_us_stars", 0) == 0)
            {
                // Second phase: fills the stars left to right 200 ms apart, then fades them all
                // out and back in as empty.
                final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for(int i1 = 0 ; i1 < _star_count ; i1++) {
                            boolean last = i1 + 1 == _star_count;
                            final ImageView star = (ImageView) getChildAt(i1);
                            // For five stars the fills land at 200, 400, ..., 1000 ms, and only
                            // the final one starts the reset.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    star.setImageDrawable(_star_fill_drawable);
                                    if (last)
                                    {
                                        for(int i = 0 ; i < _star_count ; i++) {
                                            final ImageView star = (ImageView) getChildAt(i);
                                            // Fade-out spans 400 to 750 ms, before the swap posted
                                            // at 800 ms, so the drawable changes while the star is
                                            // invisible; setListener(null) stops endListener, left
                                            // on the shared per-view animator, from firing again.
                                            star.animate().alpha(0).setDuration(350).setStartDelay(400).setListener(null).start();
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    star.setImageDrawable(_star_empty_drawable);
                                                    star.animate().alpha(1).setDuration(350).setStartDelay(0).setListener(null).start();
                                                }
                                            }, 800);
                                        }
                                    }
                                }
                            }, 200 * (i1 + 1));
                        }
                    }
                };
                // First phase: 150 ms after the last intro, each star fades out, turns empty and
                // fades back in. Each star's setListener replaces this listener, so it runs once.
                vpa.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for(int i1 = 0 ; i1 < _star_count ; i1++) {
                            final ImageView star = (ImageView) getChildAt(i1);
                            final boolean last = i1 + 1 == _star_count;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    star.animate().alpha(0).setDuration(350).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            star.setImageDrawable(_star_empty_drawable);
                                            star.animate().alpha(1).setDuration(350).setStartDelay(0).start();
                                            // Only the last star's animator gets endListener, so
                                            // the fill sweep starts once.
                                            star.animate().setListener(last ? endListener : null);
                                        }
                                    }).start();
                                }
                            }, 150);
                        }
                    }
                });
            }



            addView(star);
        }
    }

    private ImageView createStarView(Context context, AttributeSet attrs) {
        ImageView star = new ImageView(context);
        star.setScaleX(.5f);
        star.setScaleY(.5f);
        star.setAlpha(0f);
        LayoutParams params;
        // Without star_size, zero width and weight 1 split the row equally; otherwise each star is
        // a square of the rounded size.
        if(_star_image_size == -1)
            params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            params = new LayoutParams(Math.round(_star_image_size), Math.round(_star_image_size));

        if(_star_image_size == -1)
            params.weight = 1;
        star.setLayoutParams(params);
        star.setPadding(0, 0, 5, 0);
        // Filled while no rating is stored, so the hint animation can empty them.
        star.setImageDrawable(_prefs.getInt("rate_us_stars", 0) == 0 ? _star_fill_drawable : _star_empty_drawable);
        star.setMaxWidth(10);
        star.setMaxHeight(10);

        return star;
    }

    public void setStar(int starCount) {
        updateStars(starCount, true);
    }

    public void updateStars(int starCount, boolean needAnimation) {
        // With five stars, 7 fills all five, -2 empties all, and 3 fills indexes 0 to 2.
        if(starCount > _star_count)
            starCount = _star_count;
        if(starCount < 0)
            starCount = 0;
        for(int i = 0 ; i < starCount ; i++) {
            ((ImageView)getChildAt(i)).setImageDrawable(_star_fill_drawable);
            if(needAnimation)
                getChildAt(i).animate().setDuration(400).setInterpolator(new BounceInterpolator()).start();
        }
        // Walks down from the last star, emptying each star from index starCount up.
        for(int i = _star_count -1 ; i >= starCount ; i--) {
            ((ImageView) getChildAt(i)).setImageDrawable(_star_empty_drawable);
        }
    }
}
