/*
 * Draws the player's album-art area: a shadow square, a loading logo and the album art, stacked
 * and centred over a black anti-aliased band across the top. onLayout computes all sizes and
 * positions whenever the non-zero frame size changes, then reports the shadow square to registered
 * listeners. Until then the children stay at 0x0. A non-null drawable on the art view removes the
 * logo.
 */
package com.pribenix.akconnect.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlayerAlbumArtView extends FrameLayout {
    private final String logTag = LogUtil.getTag(getClass());

    /** 실제 Album Art View가 표시될 여백 사이즈 */
    private final int albumMarginSize;
    /** Shadow View가 표시될 여백 사이즈 */
    private final int shadowMarginSize;

    /**
     * Children are drawn in the order they are added, so the album art covers the loading view,
     * which covers the shadow.
     */
    private final ImageView shadowView;
    private final ImageView loadingView;
    private final ImageView albumArtView;

    /**
     * A synchronized list keeps concurrent adds and removes consistent, and notification iterates
     * over a copy.
     */
    private final List<LayoutBoundsListener> boundsListeners;


    /**
     * The size of the last handled layout, used to skip recomputation when onLayout repeats at the
     * same width and height.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    private final Path clipPath = new Path();
    private final Paint clipPaint;


    public PlayerAlbumArtView(Context context) {
        this(context, null);
    }

    public PlayerAlbumArtView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerAlbumArtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        albumMarginSize = context.getResources().getDimensionPixelOffset(R.dimen.player_albumart_margin_size);
        shadowMarginSize = context.getResources().getDimensionPixelOffset(R.dimen.player_albumart_shadow_margin_size);

        // Shadow view create
        LayoutParams shadowLayoutParams = new LayoutParams(0, 0);
        this.shadowView = new ImageView(context);
        this.shadowView.setLayoutParams(shadowLayoutParams);
        this.shadowView.setBackgroundResource(R.drawable.player_album_shadow);
        this.addView(this.shadowView);

        // Loading view create
        LayoutParams loadingLayoutParams = new LayoutParams(0, 0);
        this.loadingView = new ImageView(context);
        this.loadingView.setLayoutParams(loadingLayoutParams);
        this.loadingView.setBackgroundResource(R.color.playerAlbumArgBackground);
        this.loadingView.setImageResource(R.drawable.img_album_roading_logo);
        this.loadingView.setScaleType(ImageView.ScaleType.CENTER);
        this.addView(this.loadingView);

        // Album art view create
        LayoutParams layoutParams = new LayoutParams(0, 0);
        this.albumArtView = new AlbumImageView(context);
        this.albumArtView.setLayoutParams(layoutParams);
        this.albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(this.albumArtView);

        // Clip paint create
        this.clipPaint = new Paint();
        this.clipPaint.setColor(Color.BLACK);
        this.clipPaint.setStyle(Paint.Style.FILL);
        this.clipPaint.setAntiAlias(true);

        // Any background drawable, even a transparent one, clears the view group's skip-draw
        // state, so onDraw runs and paints the band.
        this.setBackgroundColor(Color.TRANSPARENT);

        this.boundsListeners = Collections.synchronizedList(new ArrayList<LayoutBoundsListener>());

    }


    private void notifyBoundsChanged(int l, int t, int r, int b){
        // Copying the listeners to an array lets a listener remove itself or others during its
        // callback without a ConcurrentModificationException.
        LayoutBoundsListener[] listeners = this.boundsListeners.toArray(new LayoutBoundsListener[this.boundsListeners.size()]);
        for (LayoutBoundsListener listener : listeners) {
            listener.onBoundsChanged(l, t, r, b);
        }
    }



    /**
     * Called by AlbumImageView when real art arrives. Only the logo image is removed; the loading
     * view's background colour stays under the art.
     */
    void clearLoadingImage() {
        if (this.loadingView != null) {
            this.loadingView.setImageDrawable(null);
        }
    }


    public void addBoundsListener(LayoutBoundsListener listener) {
        this.boundsListeners.add(listener);
    }

    public void removeBoundsListener(LayoutBoundsListener listener) {
        this.boundsListeners.remove(listener);
    }


    /** 현재의 표시되는 Album Art View의 이미지를 얻는다. */
    public Drawable getDrawable() {
        return this.albumArtView.getDrawable();
    }

    /**
     * Callers load art into this view. A non-null drawable set through setImageDrawable also
     * clears the loading logo.
     */
    @NonNull
    public ImageView getImageView() {
        return albumArtView;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so this black shape sits behind the shadow,
        // logo and art.
        canvas.drawPath(this.clipPath, this.clipPaint);
    }


    /**
     * Listeners receive the outer shadow square, for example (90, 0, 990, 900), not the inset art
     * square, and only when the size changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int width = this.getWidth();
        final int height = this.getHeight();

        // Layout runs again only when both width and height are non-zero and at least one of them
        // differs from the last layout.
        if (width == 0 || height == 0 || (lastWidth == width && lastHeight == height)) {
            // A zero size means the frame is not laid out yet. An unchanged size keeps the
            // previous layout and sends no notification.
            return;
        }

        if (LogUtil.isEnabled()) LogUtil.debug(this.logTag,
                String.format(Locale.US, "############## onLayout(width: %d, height: %d) ##############", width, height));

        this.lastWidth = width;
        this.lastHeight = height;

        final int centerX = width >> 1;
        final int centerY = height >> 1;

        // The path traces (0,0), (0, 0.8h), (w, 0.6h), (w,0) and back, giving a lower edge that
        // rises to the right. At 1080x900 it runs from y 720 down to y 540.
        this.clipPath.reset();
        this.clipPath.moveTo(0, 0);
        this.clipPath.lineTo(0, (int) (height * 0.8f));
        this.clipPath.lineTo(width, (int) (height * 0.6f));
        this.clipPath.lineTo(width, 0);
        this.clipPath.lineTo(0,0);


        // The side fits the width minus a margin on each side, and the full height. At 1080x900
        // with a 60 px margin, min(960, 900) = 900, so the shadow starts at (90, 0).
        final int size = Math.min(width - (albumMarginSize * 2), height);

        final int leftShadow = centerX - (size >> 1);
        final int topShadow = centerY - (size >> 1);

        final LayoutParams shadowViewLayoutParams = (LayoutParams) this.shadowView.getLayoutParams();
        shadowViewLayoutParams.width = size;
        shadowViewLayoutParams.height = size;
        this.shadowView.setLayoutParams(shadowViewLayoutParams);
        this.shadowView.setX(leftShadow);
        this.shadowView.setY(topShadow);



        // The square is inset by the shadow margin on every side and keeps the same centre. With a
        // 20 px margin, 900 becomes 860 placed at (110, 20).
        final int sizeLoading = size - (shadowMarginSize * 2);
        final int leftLoading = centerX - (sizeLoading >> 1);
        final int topLoading = centerY - (sizeLoading >> 1);

        final LayoutParams loadingViewLayoutParams = (LayoutParams) this.loadingView.getLayoutParams();
        loadingViewLayoutParams.width = sizeLoading;
        loadingViewLayoutParams.height = sizeLoading;
        this.loadingView.setLayoutParams(loadingViewLayoutParams);
        this.loadingView.setX(leftLoading);
        this.loadingView.setY(topLoading);


        // Same geometry as the loading view, so the art exactly covers the logo square.
        final int sizeAlbum = size - (shadowMarginSize * 2);
        final int leftAlbum = centerX - (sizeAlbum >> 1);
        final int topAlbum = centerY - (sizeAlbum >> 1);

        final LayoutParams albumViewLayoutParams = (LayoutParams) this.albumArtView.getLayoutParams();
        albumViewLayoutParams.width = sizeAlbum;
        albumViewLayoutParams.height = sizeAlbum;
        this.albumArtView.setLayoutParams(albumViewLayoutParams);
        this.albumArtView.setX(leftAlbum);
        this.albumArtView.setY(topAlbum);


        // 이미지 영역이 변경된 정보를 통보한다.
        this.notifyBoundsChanged(leftShadow, topShadow, leftShadow + size, topShadow + size);
    }




    /**
     * A non-static inner class, so it can call this frame's clearLoadingImage.
     */
    @SuppressLint("AppCompatCustomView")
    public class AlbumImageView extends ImageView {

        public AlbumImageView(Context context) {
            super(context);

        }


        @Override
        public void setImageDrawable(@Nullable Drawable drawable) {
            super.setImageDrawable(drawable);

            // Only a non-null drawable clears the logo; setting null does not bring it back.
            if (drawable != null) {
                clearLoadingImage();
            }
        }
    }


    /**
     * Receives the outer shadow square in this view's coordinates each time the layout size
     * changes.
     */
    public interface LayoutBoundsListener {
        /**
         * 지정된 영역에 대한 정보를 메시지로 전달한다.
         * @param left 이미지 영역의 왼쪽 경계 위치
         * @param top 이미지 영역의 위쪽 경계 위치
         * @param right 이미지 영역의 오른쪽 경계 위치
         * @param bottom 이미지 영역의 아래쪽 경계 위치
         */
        void onBoundsChanged(int left, int top, int right, int bottom);
    }
}
