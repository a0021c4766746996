package com.rentanix.adlib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.AdPlatform;

/**
 * 전면광고를 위한 뷰 클래스
 */
public abstract class AdlibInterstitialView extends FrameLayout {

	protected Context context;
	public int widthPx;	// 광고의 너비 (픽셀 단위)
	public int heightPx;	// 광고의 높이 (픽셀 단위)
	/**
	 * Base aspect of 320x480 dp; updateSize scales to this ratio and caps size at these values.
	 */
	protected int baseWidth = 320;
	protected int baseHeight = 480;
	protected int screenWidth;
	protected int screenHeight;
	protected int usableWidth;
	protected int usableHeight;
	protected int adWidth;
	protected int adHeight;
	protected int margin = 20; // 광고뷰와 화면 사이의 여백 크기(dp 단위), 기본값은 20dp
	/**
	 * refresh() switches on this value, so every layout entry point must set it before sizes are
	 * recomputed.
	 */
	public int layoutMode = 0; // 0, 1: setLayoutMode, 2: 지정 크기 기준, 3: 여유 크기 기준, 4: 부모뷰 크기 기준
	public View.OnClickListener adClickListener;
	protected int orientation; // Configuration.ORIENTATION_PORTRAIT 또는 ORIENTATION_LANDSCAPE

	public AdlibInterstitialView(Context context) {
		super(context);
		this.context = context;
	}

	public abstract boolean loadAd(Object adObject);
	public abstract void showAd();
	public abstract void hideAd();
	
	/**
	 * dp 단위를 픽셀 단위로 변환
	 * @param val 변환할 dp 값
	 */
	public final int dpToPx(int val) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());
	}
	
	protected ViewGroup parentView = null;
	protected int requestedWidth = 0;
	protected int requestedHeight = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	
	/**
	 * 화면의 여유 크기를 빼고 광고 크기를 계산
	 * @param offsetX 빼낼 여유 너비 크기 (dp 단위)
	 * @param offsetY 빼낼 여유 높이 크기 (dp 단위)
	 */
	public final void layoutWithOffset(int offsetX, int offsetY) {
		
		// Set first so refresh() replays this mode with the stored offsets.
		layoutMode = 3;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		measureScreen();
		
		// Both branches are the same: the width is capped at 400 dp in either orientation.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (AdPlatform.getInstance().pxToDp(context, usableWidth) > 400) {
				requestedWidth = 400;
			} else {
				requestedWidth = AdPlatform.getInstance().pxToDp(context, usableWidth);
			}
		} else {
			if (AdPlatform.getInstance().pxToDp(context, usableWidth) > 400) {
				requestedWidth = 400;
			} else {
				requestedWidth = AdPlatform.getInstance().pxToDp(context, usableWidth);
			}
		}
		
		int requestedWidthPx = AdPlatform.getInstance().dpToPx(context, requestedWidth);
		// Converting to px and back to dp can lose a unit to rounding; offsetX is subtracted after
		// the 400 dp cap, not before.
		adWidth = AdPlatform.getInstance().pxToDp(context, requestedWidthPx) - offsetX;
		adHeight = AdPlatform.getInstance().pxToDp(context, usableHeight) - offsetY;
		
		updateSize();
	}
	
	/**
	 * Lays the ad out at the requested size (dp), within the screen.
	 */
	public final void layoutWithSize(int width, int height, int margin) {
		layoutMode = 2;
		requestedWidth = width;
		requestedHeight = height;
		this.margin = margin;
		refresh();
	}

	/**
	 * 전면 광고 배치를 위한 모드 설정
	 * @param centerMode 여백(margin)을 적용할 경우 true, 적용하지 않을 경우 false
	 * @param fitWidth 가로모드에서 너비 기준으로 비율을 보정할 경우 true
	 */
	public final void setLayoutMode(boolean centerMode, boolean fitWidth) {
		
		// Stored so refresh() in modes 0 and 1 can pass the same value back in.
		this.fitWidth = fitWidth;
		
		if (centerMode) {
			layoutMode = 1;
		} else {
			layoutMode = 0;
		}
		
		measureScreen();
		if (centerMode) {
			// The dp margin is subtracted from the dp size, so 20 dp are removed on any density.
			adWidth = AdPlatform.getInstance().pxToDp(context, usableWidth) - margin;
			adHeight = AdPlatform.getInstance().pxToDp(context, usableHeight) - margin;
		} else {
			adWidth = AdPlatform.getInstance().pxToDp(context, usableWidth);
			adHeight = AdPlatform.getInstance().pxToDp(context, usableHeight);
		}
		
		updateSize();
	}

	private boolean fitWidth = false;
	
	/**
	 * Must run before any size math, because it also sets orientation, which updateSize reads.
	 */
	private void measureScreen() {
		
		screenWidth = AdPlatform.getInstance().getScreenWidth(context);
		screenHeight = AdPlatform.getInstance().getScreenHeight(context);
		orientation = context.getResources().getConfiguration().orientation;

		int marginX = 25;
		// The px margin grows in steps with screen size; for example, a 1080 px wide screen loses
		// 80 px, giving 1000 px usable.
		if (screenWidth >= 1000) {
			marginX = 80;
		} else if (screenWidth >= 700) {
			marginX = 50;
		}
		usableWidth = screenWidth - marginX;

		int marginY = 40;
		if (screenHeight >= 1000) {
			marginY = 100;
		} else if (screenHeight >= 700) {
			marginY = 70;
		}
		usableHeight = screenHeight - marginY;
	}
	
	/**
	 * 광고 크기를 갱신
	 */
	private void updateSize() {
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 세로모드
			
			if (layoutMode == 3) {
				
				// The height that matches adWidth at 320:480; for example, a 300 dp width gives
				// 450 dp.
				int fittedHeight = (int) ((float)adWidth / baseWidth * baseHeight);
				
				// If that height does not fit, the width is derived from the height instead and
				// capped at 320.
				if (fittedHeight > adHeight) {
					adWidth = (int) ((float)adHeight / baseHeight * baseWidth);
					if (adWidth > baseWidth) {
						adWidth = baseWidth;
					}
				} else {
					adHeight = fittedHeight;
				}
				
			} else { // 가로너비 기준으로 보정
				
				// Height is derived from width; above 480 the size resets to exactly 320x480.
				adHeight = (int) ((float)adWidth / baseWidth * baseHeight);
				if (adHeight > baseHeight) {
					adHeight = baseHeight;
					adWidth = baseWidth;
				}
			}
		} else { // 가로모드
			
			// In landscape, mode 3 keeps the offset-based size as it is, with no ratio correction.
			if (layoutMode == 3) {
				
			} else if (fitWidth) { // 가로너비 기준으로 보정
				
				adHeight = (int) ((float)adWidth / baseWidth * baseHeight);
				if (adHeight > baseHeight) {
					adHeight = baseHeight;
					adWidth = baseWidth;
				}
				
			} else { // 세로너비 기준으로 보정
				
				// Width is derived from height, for example 300 dp high gives 200 dp wide; the
				// height itself is never capped here.
				adWidth = (int) ((float)adHeight / baseHeight * baseWidth);
				if (adWidth > baseWidth) {
					adWidth = baseWidth;
				}
			}
		}
		
		widthPx = dpToPx(adWidth);
		heightPx = dpToPx(adHeight);
	}
	
	/**
	 * 현재 모드로 뷰의 크기 정보를 새로고침
	 */
	public final void refresh() {
		
		// Recomputes size for the stored mode, for example after a rotation. Modes 2 and 4 clamp
		// the requested or parent size to the usable screen area.
		switch (layoutMode) {
		case 0:
			setLayoutMode(false, fitWidth);
			break;
		case 1:
			setLayoutMode(true, fitWidth);
			break;
		case 2: {
			layoutMode = 2;
			int requestedWidthPx = AdPlatform.getInstance().dpToPx(context, requestedWidth);
			int requestedHeightPx = AdPlatform.getInstance().dpToPx(context, requestedHeight);
			measureScreen();
			if (requestedWidthPx > usableWidth) {
				adWidth = AdPlatform.getInstance().pxToDp(context, usableWidth);
			} else {
				adWidth = AdPlatform.getInstance().pxToDp(context, requestedWidthPx);
			}
			if (requestedHeightPx > usableHeight) {
				adHeight = AdPlatform.getInstance().pxToDp(context, usableHeight);
			} else {
				adHeight = AdPlatform.getInstance().pxToDp(context, requestedHeightPx);
			}
			updateSize();
			break;
		}
		case 3:
			layoutWithOffset(offsetX, offsetY);
			break;
		case 4: {
			layoutMode = 4;
			// parentView has to be set before refresh() runs in mode 4.
			int parentWidth = parentView.getWidth();
			int parentHeight = parentView.getHeight();
			measureScreen();
			if (parentWidth > usableWidth) {
				adWidth = AdPlatform.getInstance().pxToDp(context, usableWidth);
			} else {
				adWidth = AdPlatform.getInstance().pxToDp(context, parentWidth);
			}
			if (parentHeight > usableHeight) {
				adHeight = AdPlatform.getInstance().pxToDp(context, usableHeight);
			} else {
				adHeight = AdPlatform.getInstance().pxToDp(context, parentHeight);
			}
			updateSize();
			break;
		}
		}
	}
	
	/**
	 * 광고 클릭 리스너 설정
	 * @param listener 광고 클릭용 리스너 설정
	 */
	public void setAdClickListener(OnClickListener listener) {
		adClickListener = listener;
	}
}
