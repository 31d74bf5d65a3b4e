// Stand-in for the SegmentedButton library (com.addisonelliott:segmentedbutton), which is not
// served to this build: a LinearLayout whose children act as tabs, one selected at a time. No
// animation or custom drawing.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of child views of which one, the position, is selected. */
public class SegmentedButtonGroup extends LinearLayout {

    /** Told when the selected position changes. */
    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position = 0;
    private OnPositionChangedListener onPositionChangedListener;

    public SegmentedButtonGroup(Context context) {
        super(context);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes each added child select its own index when clicked. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPosition(indexOfChild(v), true);
            }
        });
        markSelected();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Selects the child at this index, telling the listener if the position changed. The animate
     * flag is ignored.
     */
    public void setPosition(int position, boolean animate) {
        if (position < 0 || position >= getChildCount()) {
            throw new IllegalArgumentException("No button at position " + position);
        }
        boolean changed = position != this.position;
        this.position = position;
        markSelected();
        if (changed && onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChanged(position);
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    private void markSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
