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

    /** Told when the user selects another position. */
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
                int index = indexOfChild(v);
                boolean changed = index != position;
                setPosition(index, true);
                if (changed && onPositionChangedListener != null) {
                    onPositionChangedListener.onPositionChanged(index);
                }
            }
        });
        markSelected();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Selects the child at this index; only a user's click tells the listener. The animate flag is
     * ignored.
     */
    public void setPosition(int position, boolean animate) {
        if (position < 0 || position >= getChildCount()) {
            throw new IllegalArgumentException("No button at position " + position);
        }
        this.position = position;
        markSelected();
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
