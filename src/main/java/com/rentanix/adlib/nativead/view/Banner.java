/*
 * FrameLayout that sizes itself from an ad's aspect ratio and then gives its single image or video
 * child the same size; AdlibNativeLayout sets ratioWidth, ratioHeight, type and the child fields.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.util.LogUtil;

public class Banner extends FrameLayout {

    public int ratioWidth = 0;
    public int ratioHeight = 0;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Stays -1 until an item is bound; 1 means imageView is the content child, 2 means videoPlayer
     * is.
     */
    public int type = -1;
    public Context context;

    public ImageView imageView;
    public VideoPlayer videoPlayer;

    public Banner(Context context) {
        super(context);
        this.context = context;
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A size of zero marks a dimension as still open, and AT_MOST (wrap_content) yields zero.
        int childHeightSize = 0;
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case View.MeasureSpec.AT_MOST:
                childHeightSize = 0;
                break;
            case View.MeasureSpec.EXACTLY:
                childHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                childHeightSize = heightMeasureSpec;
                break;
        }

        int childWidthSize = 0;
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case View.MeasureSpec.AT_MOST:
                childWidthSize = 0;
                break;
            case View.MeasureSpec.EXACTLY:
                childWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                childWidthSize = widthMeasureSpec;
                break;
        }

        // Derive the missing dimension from the ad's aspect ratio
        if (childWidthSize == 0 && childHeightSize == 0) {
            // With neither side fixed, the ratio numbers themselves are used as pixel sizes.
            childWidthSize = ratioWidth;
            childHeightSize = ratioHeight;
        } else if (childHeightSize == 0) {
            // Example: width EXACTLY 600 px with height AT_MOST and a 300x250 ratio gives 600 /
            // 300 * 250 = 500 px of height.
            childHeightSize = (int) ((double) childWidthSize / ratioWidth * ratioHeight);
        } else if (childWidthSize == 0) {
            childWidthSize = (int) ((double) childHeightSize / ratioHeight * ratioWidth);
        }

        measuredWidth = childWidthSize;
        measuredHeight = childHeightSize;
        setMeasuredDimension(childWidthSize, childHeightSize);

        // setAdsData creates the matching child whenever it sets type, so the child is non-null
        // here.
        if (type == 1) {
            LogUtil.getInstance().logInfo(getClass(), "pw : " + measuredWidth + ", ph : " + measuredHeight);
            FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(measuredWidth, measuredHeight);
            imageView.setLayoutParams(newParams);
        } else if (type == 2) {
            FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(measuredWidth, measuredHeight);
            videoPlayer.setLayoutParams(newParams);
        }
        // The children are then measured with the layout params just set, and FrameLayout records
        // its own final measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
