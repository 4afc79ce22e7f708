/*
 * A volume strip: a LinearLayout as tall as the app bar, filled from volume_view_layout and placed
 * just above this frame's top edge. updateVolume pushes a level and maximum into its icon, seek
 * bar and text. getVolumeView returns that container, not this frame.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribenix.akconnect.R;

public class VolumeView extends FrameLayout {

    private ViewGroup container = null;
    private ImageView volumeIcon = null;
    private SeekBar volumeBar = null;
    private TextView volumeValue = null;

    public VolumeView(Context context) {
        this(context, null);
    }

    public VolumeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int height = 0;
        height += context.getResources().getDimensionPixelSize(R.dimen.main_appbar_height);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        this.container = new LinearLayout(context);
        this.container.setLayoutParams(params);
        this.container.setX(0);
        // A negative Y equal to the strip's height puts it entirely above the frame. For a 56 px
        // bar, it spans y -56 to 0.
        this.container.setY(-height);
        this.addView(this.container);

        // With attachToRoot true, the returned view is the container itself, so the lookups below
        // search the children just inflated into it.
        View view = LayoutInflater.from(context).inflate(R.layout.volume_view_layout, this.container, true);
        if (view != null) {
            this.volumeIcon = (ImageView) view.findViewById(R.id.volume_icon_view);
            this.volumeValue = (TextView) view.findViewById(R.id.volume_value_view);
            this.volumeBar = (SeekBar) view.findViewById(R.id.volume_progress_bar);
            if (this.volumeBar != null) {
                // 사용자의 터치 입력을 무시한다.
                this.volumeBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch, so the bar only displays the level
                        // and cannot be dragged.
                        return true;
                    }
                });
            }
        }


    }



    public void updateVolume(int volume, int scale) {
        if (this.volumeIcon != null) {
            // Only a positive volume enables the icon; zero or a negative value disables it.
            this.volumeIcon.setEnabled(volume > 0);
        }

        if (this.volumeBar != null) {
            // For example, (7, 15) gives max 15 and progress 7. A negative volume or scale empties
            // the bar to 0 of 0.
            if (volume >= 0 && scale >= 0) {
                this.volumeBar.setMax(scale);
                this.volumeBar.setProgress(volume);
            } else {
                this.volumeBar.setMax(0);
                this.volumeBar.setProgress(0);
            }
        }

        if (this.volumeValue != null) {
            // A negative volume clears the text, but (5, -1) still shows "5" while the bar is
            // emptied.
            this.volumeValue.setText(volume >= 0 ? String.valueOf(volume) : null);
        }
    }


    public View getVolumeView() {
        return this.container;
    }
}
