/*
 * Shows one native ad. It inflates a given layout resource into itself and scans the result for
 * the marker view classes (GoButton, Icon, Title, Subtitle, Description, Banner), keeping a
 * reference to each and making each open the ad on tap. setAdsData copies an AdItem's texts into
 * those views, gives the Banner either an image child or a VideoPlayer, and starts image loads
 * through AdPlatform. The first layout pass after an image item is bound sends a GET to its
 * impressionUrl unless NativeAdManager already records that URL. Taps go through onAdClicked,
 * which either opens the click URL or starts the AdlibVideoPlayer activity.
 */
package com.rentanix.adlib.nativead.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.nativead.view.Banner;
import com.rentanix.adlib.nativead.view.Description;
import com.rentanix.adlib.nativead.view.GoButton;
import com.rentanix.adlib.nativead.view.Icon;
import com.rentanix.adlib.nativead.view.Subtitle;
import com.rentanix.adlib.nativead.view.Title;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.nativeads.AdlibNativeItem;
import com.rentanix.adlib.util.HttpRequestTask;

/**
 * The annotation marks the class as a view that may be inflated inside RemoteViews layouts.
 */
@RemoteViews.RemoteView
public class AdlibNativeLayout extends FrameLayout {

    private Context context;
    private LayoutInflater inflater = null;
    private ViewGroup layoutView;
    private int layoutId;
    /**
     * Guards onLayout so the request for the bound item is made only once; setAdsData clears it
     * for each newly bound item.
     */
    private boolean layoutChecked = false;
    /**
     * Key copied from the bound AdlibNativeItem and passed on when a tap opens the landing URL or
     * the video activity.
     */
    private String mediaKey = null;
    /**
     * Item currently shown; setAdsData compares it by reference so it can skip rebinding the same
     * item.
     */
    private AdItem adItem;
    /**
     * After a successful setAdsData, exactly one of these two typed views of adItem is non-null,
     * and onAdClicked uses them to pick the click path.
     */
    private VideoAdItem videoAdItem;
    private ImageAdItem imageAdItem;

    /**
     * Used only as the root for resolving the inflated layout's parameters; the inflated view is
     * attached to this layout, not to parent.
     */
    private ViewGroup parent;
    private GoButton goButton;
    private Title title;
    private Subtitle subtitle;
    private Description description;
    public Banner banner;
    private Icon icon;

    /**
     * Inflates right away, so marker views are bound before any setAdsData call; a layoutId of 0
     * leaves the layout empty and logs an error.
     */
    public AdlibNativeLayout(final Context context, int layoutId, ViewGroup parent) {
        super(context);
        this.context = context;
        this.layoutId = layoutId;
        this.parent = parent;
        inflateLayout();
    }

    /**
     * Resolves the inflater lazily and quits silently if the system service is unavailable. Each
     * successful call adds one more child, so callers invoke it only when there is none yet.
     */
    private void inflateLayout() {
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        if (layoutId == 0) {
            Log.e("ADLIB_SDK", "'" + layoutId + "' layout is not found");
            return;
        }

        layoutView = (ViewGroup) inflater.inflate(layoutId, parent, false);
        addView(layoutView);

        // Marker views are looked up once, right after inflation; views added to the tree later
        // are not found.
        bindViews(layoutView);
    }


    /**
     * Binds an ad to the marker views. Null data, a null item, or an item that is neither image
     * nor video throws NullPointerException after logging. Rebinding the identical item object
     * returns early, so its video is not restarted.
     */
    public void setAdsData(AdlibNativeItem adsData) {
        if (adsData == null || adsData.adItem == null) {
            Log.e("ADLIB_SDK", "AdlibNativeItem cannot be null.");
            throw new NullPointerException();
        }

        // Retries inflation when the constructor produced no child.
        if (getChildCount() == 0) {
            inflateLayout();
        }

        if (adItem == adsData.adItem)
            return;

        adItem = adsData.adItem;
        mediaKey = adsData.adlibKey;

        // Example: an ImageAdItem sets imageAdItem and clears videoAdItem, so a tap after
        // switching from a video ad follows the image path.
        if (adItem instanceof ImageAdItem) {
            imageAdItem = (ImageAdItem) adItem;
            videoAdItem = null;
        } else if (adItem instanceof VideoAdItem) {
            videoAdItem = (VideoAdItem) adItem;
            imageAdItem = null;
        } else {
            Log.e("ADLIB_SDK", "Banner Type Error");
            throw new NullPointerException();
        }

        // Each text view is cleared first, so a field that is null in the new item does not keep
        // the previous item's text.
        if (title != null)
            title.setText("");
        if (title != null && adItem.title != null)
            title.setText(adItem.title);

        if (subtitle != null)
            subtitle.setText("");
        if (subtitle != null && adItem.subtitle != null)
            subtitle.setText(adItem.subtitle);

        if (goButton != null)
            goButton.setText("");
        if (goButton != null && adItem.buttonText != null)
            goButton.setText(adItem.buttonText);

        if (description != null)
            description.setText("");
        if (description != null && adItem.description != null)
            description.setText(adItem.description);

        // The ratio and type set here drive Banner.onMeasure: type 1 resizes the image child and
        // type 2 the video child. A missing width or height falls back to 300x250 for images and
        // 350x200 for video, so a bound item never leaves a zero ratio.
        if (banner != null) {
            banner.ratioWidth = adItem.width;
            banner.ratioHeight = adItem.height;
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (adItem instanceof ImageAdItem) {
                banner.type = 1;

                if (banner.ratioWidth == 0 || banner.ratioHeight == 0) {
                    banner.ratioWidth = 300;
                    banner.ratioHeight = 250;
                }

                // Switching from a video item drops the old player, so only the image child
                // remains.
                if (banner.videoPlayer != null) {
                    banner.videoPlayer.removeAllViews();
                    banner.removeView(banner.videoPlayer);
                    banner.videoPlayer = null;
                }

                if (banner.imageView == null) {
                    banner.imageView = new ImageView(banner.context);
                    banner.imageView.setLayoutParams(videoParams);
                    banner.addView(banner.imageView);
                }
            } else if (adItem instanceof VideoAdItem) {
                banner.type = 2;

                if (banner.ratioWidth == 0 || banner.ratioHeight == 0) {
                    banner.ratioWidth = 350;
                    banner.ratioHeight = 200;
                }

                // Switching to a video item removes the image child.
                if (banner.imageView != null) {
                    banner.removeView(banner.imageView);
                    banner.imageView = null;
                }

                // An unparseable color string makes Color.parseColor throw; the exception is
                // ignored and the banner keeps its current background.
                if (((VideoAdItem) adItem).backgroundColor != null) {
                    try {
                        banner.setBackgroundColor(Color.parseColor(((VideoAdItem) adItem).backgroundColor));
                    } catch (Exception e) {
                    }
                }

                if (banner.videoPlayer == null) {
                    banner.videoPlayer = new VideoPlayer(banner.context);
                    banner.videoPlayer.setLayoutParams(videoParams);
                    banner.addView(banner.videoPlayer);
                }
                // setData stops any current playback and records the new file; playback starts
                // once the texture surface becomes available.
                banner.videoPlayer.setData(((VideoAdItem) adItem).videoUrl, ((VideoAdItem) adItem).title, adItem.impressionUrl);
            }
        }

        // Icon loading runs asynchronously through AdPlatform; with no iconUrl the icon keeps
        // whatever image it showed before.
        if (icon != null && adItem.iconUrl != null) {
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            com.rentanix.adlib.auil.core.imageaware.ImageViewAware imageAware = new com.rentanix.adlib.auil.core.imageaware.ImageViewAware(icon, (byte) 0);
            AdPlatform.getInstance().loadImageInto(adItem.iconUrl, imageAware);
        }

        if (banner != null && adItem instanceof ImageAdItem) {
            if (banner.imageView != null && imageAdItem.imageUrl != null) {
                banner.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                com.rentanix.adlib.auil.core.imageaware.ImageViewAware imageAware = new com.rentanix.adlib.auil.core.imageaware.ImageViewAware(banner.imageView, (byte) 0);
                AdPlatform.getInstance().loadImageInto(imageAdItem.imageUrl, imageAware);
            }
        }

        // Lets the next layout pass send the request for this new item.
        layoutChecked = false;
    }

    /**
     * Walks the tree depth-first. A marker view is taken as is and not searched inside, so views
     * nested in a Banner are not bound; any other ViewGroup is searched recursively. When two
     * views share a marker class, the later one in traversal order replaces the earlier reference.
     */
    private void bindViews(ViewGroup layoutView) {
        for (int i = 0; i < layoutView.getChildCount(); i++) {
            final View childView = layoutView.getChildAt(i);
            if (childView instanceof GoButton) {
                goButton = (GoButton) childView;
                goButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof Icon) {
                icon = (Icon) childView;
                icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof Title) {
                title = (Title) childView;
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof Subtitle) {
                subtitle = (Subtitle) childView;
                subtitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof Description) {
                description = (Description) childView;
                description.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof Banner) {
                banner = (Banner) childView;
                banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdClicked();
                    }
                });
            } else if (childView instanceof ViewGroup) {
                bindViews((ViewGroup) childView);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adItem == null)
            return;

        try {

            if (layoutChecked)
                return;
            // Set before the request, so an exception below is not retried on later layout passes.
            layoutChecked = true;

            // Request the image ad's URL once; a successful response marks it as done
            if (adItem instanceof ImageAdItem) {
                if (!NativeAdManager.getInstance().hasResourcePath(adItem.impressionUrl)) {
                    // The requested URL is kept, since the view may be bound to another item
                    // before the response comes.
                    final String impressionUrl = adItem.impressionUrl;
                    // The Handler is bound to the looper of the thread running onLayout. Only
                    // message code 2 records the URL in NativeAdManager; any other reply leaves it
                    // unrecorded, so a later binding tries again.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 2) {
                                NativeAdManager.getInstance().putResourcePath(impressionUrl, "ok");
                            }
                        }
                    };

                    HttpRequestTask task = new HttpRequestTask(handler);
                    task.execute(adItem.impressionUrl, null, HttpRequestTask.RequestMethod.GET);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * With an image item, opens its clickUrl. With a video item whose playType is not 1, opens the
     * video clickUrl. With playType 1, starts AdlibVideoPlayer with the video's URLs, force time,
     * button text and media key, then sends a GET to showReportUrl if present. With no item bound
     * nothing happens, and any exception is swallowed.
     */
    private void onAdClicked() {
        try {
            if (videoAdItem == null) {
                if (imageAdItem != null) {
                    AdPlatform.getInstance().openLandingUrl(getContext(), imageAdItem.clickUrl, mediaKey, 1, 4, 2);
                }
                return;
            }

            if (videoAdItem.playType != 1) {
                AdPlatform.getInstance().openLandingUrl(getContext(), videoAdItem.clickUrl, mediaKey, 2, 4, 2);
            } else {
                try {
                    Intent i = new Intent(getContext(), AdlibVideoPlayer.class);
                    Bundle data = new Bundle();
                    data.putString("play_url", videoAdItem.playUrl);
                    data.putString("clk_url", videoAdItem.clickUrl);
                    data.putString("v_report_url", videoAdItem.timeReportUrl);
                    data.putInt("force_time", videoAdItem.forceTime);
                    data.putString("mediaKey", mediaKey);
                    data.putString("btnText", videoAdItem.buttonText);
                    data.putInt("inventory", 4);
                    i.putExtras(data);
                    getContext().startActivity(i);

                    if (videoAdItem.showReportUrl != null) {
                        HttpRequestTask httpReq = new HttpRequestTask();
                        httpReq.execute(videoAdItem.showReportUrl, null, HttpRequestTask.RequestMethod.GET);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
