/*
 * Turns a clicked view into a dropdown of single-choice options. On construction, a vertical
 * LinearLayout is inserted into the view's parent right after it, and clicks on the view toggle
 * that container open or closed with a 300 ms height animation. setData fills the container with a
 * divider and a text row per option, measures its full height for the animation, and hides it.
 * Clicking an option moves the check drawable to that row, records its index and tells the
 * OnItemCheckedListener. The stored height stays 0 until setData runs.
 */
package com.branovel.app.fx.contacts;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;

import java.util.Arrays;
import java.util.List;

/**
 * 点击item时在其下方展开单选列表，效果在于布局改变
 */

public class SingleChoice implements View.OnClickListener {
    /**
     * Children come in pairs: the divider at 2i and the option TextView at 2i+1.
     */
    private LinearLayout container;
    /**
     * Natural content height measured in setData; the show animation ends at it and the hide
     * animation starts from it.
     */
    private int height;
    /**
     * The target's layout params, copied as the base for the container and for each option row.
     */
    private ViewGroup.LayoutParams vlp;
    private Context context;
    private View targetView;
    /**
     * A negative value means nothing is checked, so the first click has no earlier row to clear.
     */
    private int mIndex;//当前选中项的index
    private List<Object> choices;//item上显示的数据

    private OnItemCheckedListener onItemCheckedListener;


    /**
     * The target must already be attached to a ViewGroup parent, since initalize inserts the
     * container into that parent.
     */
    SingleChoice(View targetView) {
        this.context = targetView.getContext();
        this.targetView = targetView;
        initalize();
    }

    private void initalize() {
        ViewGroup parent = (ViewGroup) targetView.getParent();
        int index = parent.indexOfChild(targetView);
        vlp = targetView.getLayoutParams();

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vlp);
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Placed at index + 1 so the options appear directly below the target, with the target's
        // params but a wrap-content height.
        parent.addView(container, index + 1, lp);
        // Replaces any click listener the target had, so its clicks now only toggle the dropdown.
        this.targetView.setOnClickListener(this);
    }

    public SingleChoice setData(int checkedIndex, Object... data) {
        return setData(checkedIndex, Arrays.asList(data));
    }

    /**
     * Adds two children per option to the container. checkedIndex marks the row that starts
     * checked, and -1 leaves all rows unchecked.
     */
    public SingleChoice setData(int checkedIndex, final List<Object> data) {
        choices = data;
        mIndex = checkedIndex;
        for (final Object object : choices) {
            View line = new View(context);
            line.setBackgroundColor(0xffefedee);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            llp.rightMargin = 80;
            llp.leftMargin = 80;
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(line, llp);

            final TextView textView = new TextView(context);
            textView.setBackgroundColor(0xfffafafa);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(0xff000000);
            textView.setText(object.toString());
            textView.setPadding(40, 20, 20, 20);
            // indexOf returns the first equal element, so with duplicate options every copy gets
            // the index of the first one.
            final int index = choices.indexOf(object);
            if (checkedIndex == index)
                setChecked(textView, true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already checked does nothing. Otherwise the old row
                    // is found at child mIndex*2+1; for mIndex 2 that is child 5, past the divider
                    // at 4.
                    if (mIndex != index) {
                        setChecked(((TextView) v), true);
                        if (mIndex >= 0)
                            setChecked(((TextView) container.getChildAt(mIndex * 2 + 1)), false);
                        mIndex = index;
                        if (onItemCheckedListener != null)
                            onItemCheckedListener.onItemChecked(object);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vlp);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.LEFT;
            container.addView(textView, lp);
        }
        // measure(0, 0) passes UNSPECIFIED specs for both sides, so the measured height is the
        // full content height with no parent limit. The container is then hidden until the first
        // click.
        container.measure(0, 0);
        height = container.getMeasuredHeight();
        container.setVisibility(View.GONE);
        return this;
    }

    private void setChecked(TextView textView, boolean isChecked) {
        if (isChecked) {
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size; the check mark sits at the row's right end.
            Drawable drawable = context.getResources().getDrawable(R.drawable.dx_checkbox_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
        } else {
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // isShown is true only while the container and all its ancestors are visible.
        if (container.isShown()) {
            hideOption(container, height);
        } else {
            showOption(container, height);
        }
    }

    /**
     * Makes the container visible, then grows its layout height from 0 to the measured height. The
     * height ends as that fixed number, not as wrap-content.
     */
    private void showOption(final View view, int height) {
        //设置可见
        view.setVisibility(View.VISIBLE);
        //设置高度 0-->height

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height).setDuration(300);
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Shrinks the layout height from the given height to 0, then sets GONE when the animation
     * ends, so the next click takes the show path.
     */
    public void hideOption(final View view, int height) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        //属性动画 高度 height-->0 然后设置不可见 View.GONE
        ValueAnimator valueAnimator = ValueAnimator.ofInt(height, 0).setDuration(300);
        valueAnimator.start();
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
    }

    public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
        this.onItemCheckedListener = onItemCheckedListener;
    }

    /**
     * Public entry point. Callers then chain setData and setOnItemCheckedListener on the returned
     * object.
     */
    public static SingleChoice wrapItem(View itemView) {
        return new SingleChoice(itemView);
    }

    public interface OnItemCheckedListener {
        void onItemChecked(Object object);
    }
}
