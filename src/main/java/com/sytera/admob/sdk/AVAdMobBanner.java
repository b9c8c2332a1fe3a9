package com.sytera.admob.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.sytera.admob.sdk.callbacks.AVContentCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVAdMobBanner
{
    private final Activity currentActivity;
    private final AVContentCallback callback;

    private AdView advertView;
    private String adKey;
    private AdSize advertSize;
    private int positionCode;
    private int horizontalOffset;
    private int verticalOffset;
    private View.OnLayoutChangeListener layoutChangeListener;

    private int bannerHeight = 0;
    private int bannerWidth = 0;

    private ScheduledExecutorService scheduledDelayService;
    private ScheduledFuture<?> scheduledDelayAction;

    public static final int PositionCustom = -1;
    public static final int PositionTop = 0;
    public static final int PositionBottom = 1;
    public static final int PositionTopLeft = 2;
    public static final int PositionTopRight = 3;
    public static final int PositionBottomLeft = 4;
    public static final int PositionBottomRight = 5;
    public static final int PositionCentre = 6;

    public static final int OrientationCurrent = 0;
    public static final int OrientationLandscape = 1;
    public static final int OrientationPortrait = 2;

    public static final int FullWidth = -1;


    public AVAdMobBanner(Activity currentActivity, AVContentCallback callback)
    {
        this.currentActivity = currentActivity;
        this.callback = callback;
    }

    private void CreateAdView()
    {
        // Destroy runs first so the previous view is removed and its root layout listener
        // unregistered before layoutChangeListener is overwritten below. On the very first
        // creation there is no view yet, so Destroy only logs an error and returns.
        Destroy();

        advertView = new AdView( currentActivity );
        // SetData was never called, so a full-width banner for the current orientation is built
        // using the key already stored by Create.
        if (advertSize == null)
        {
            //Default banner will be created
            SetData( adKey, OrientationCurrent, FullWidth );
        }
        advertView.setAdSize( advertSize );
        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner size = (" + advertSize.getWidthInPixels( currentActivity ) + ", " + advertSize.getHeightInPixels( currentActivity ) + ")" );

        advertView.setAdUnitId( adKey );
        advertView.setBackgroundColor(Color.TRANSPARENT);
        // The view starts GONE, so UpdatePosition and the layout listener skip it until Show or
        // ReShowBanner makes it visible.
        advertView.setVisibility( View.GONE );

        // Blocking descendant focus keeps the banner's child views from taking focus away from the
        // app content.
        advertView.setDescendantFocusability( ViewGroup.FOCUS_BLOCK_DESCENDANTS );

        // The params, including safe insets, are computed now. If the window has no insets yet
        // they are zero until the next UpdatePosition.
        currentActivity.addContentView( advertView, GetLayoutParams() );

        advertView.setAdListener( new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner Closed" );
                callback.OnAdClosed();
            }

            @Override
            public void onAdFailedToLoad( LoadAdError _error )
            {
                String _message = "Banner failed to load. Code: " + _error.getCode() + ". Message: " + _error.getMessage();
                AVUtils.LogError( _message );
                callback.OnAdFailedToLoad( _error.getCode(), _error.getMessage() );

                // A failed load does not retry the same view. The whole banner is recreated and
                // reloaded after the delay.
                LoadAdWithDelay();
            }

            @Override
            public void onAdImpression()
            {
                callback.OnAdImpression();
            }

            @Override
            public void onAdLoaded()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner loaded" );
                callback.OnAdLoaded();

                UpdateWidthAndHeight();
            }

            @Override
            public void onAdOpened()
            {
                callback.OnAdOpened();
            }
        } );

        advertView.setOnPaidEventListener( new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent( AdValue adValue )
            {
                // getResponseInfo can be null, in which case the adapter name is reported as
                // "Unknown".
                callback.OnPaidImpression( adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode(), advertView.getResponseInfo() != null ? advertView.getResponseInfo().getMediationAdapterClassName() : "Unknown", advertView.getAdUnitId() );
            }
        } );

        layoutChangeListener = new View.OnLayoutChangeListener()
        {
            @Override public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
            {
                // Layout passes that leave the root bounds unchanged are ignored. UpdatePosition's
                // own setLayoutParams requests another layout, so without this check repositioning
                // could keep retriggering itself.
                if( left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom ) return;
                if( advertView.getVisibility() == View.VISIBLE ) UpdatePosition();
            }
        };
        // The listener sits on the root view so rotation or resizing re-applies margins and cutout
        // insets to a visible banner.
        currentActivity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener( layoutChangeListener );
    }

    @SuppressWarnings( "deprecation" )
    private int GetLayoutGravityForPositionCode( int _positionCode )
    {
        switch( _positionCode )
        {
            // Custom positions anchor at top-left so the margins set from the offsets are measured
            // from that corner.
            case PositionCustom:
            case PositionTopLeft:
                return Gravity.TOP | Gravity.LEFT;
            case PositionTop:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case PositionTopRight:
                return Gravity.TOP | Gravity.RIGHT;
            case PositionBottomLeft:
                return Gravity.BOTTOM | Gravity.LEFT;
            case PositionBottom:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case PositionBottomRight:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case PositionCentre:
                return Gravity.CENTER;
            // Because SetPosition only reaches this through UpdatePosition, an invalid code stored
            // while no view is visible is not rejected there. It throws later, inside CreateAdView
            // on the UI thread.
            default:
                throw new IllegalArgumentException( "Attempted to position ad with invalid ad position." );
        }
    }

    private FrameLayout.LayoutParams GetLayoutParams()
    {
        final FrameLayout.LayoutParams _layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT );

        _layoutParams.gravity = GetLayoutGravityForPositionCode( positionCode );

        final Insets _insets = GetSafeInsets();
        final int _setSafeMarginLeft = _insets.left;
        final int _setSafeMarginTop = _insets.top;

        // Bottom, right and left margins always carry the cutout insets. The top inset is applied
        // only to top-anchored positions.
        _layoutParams.bottomMargin = _insets.bottom;
        _layoutParams.rightMargin = _insets.right;

        if( positionCode == PositionCustom )
        {
            // Offsets are clamped to at least the safe inset. With an inset of 80 px, an offset of
            // 20 becomes 80, while an offset of 120 stays 120.
            final int _currentOffsetLeft =
                    horizontalOffset >= _setSafeMarginLeft
                            ? horizontalOffset
                            : _setSafeMarginLeft;

            final int _currentOffsetTop =
                    verticalOffset >= _setSafeMarginTop
                            ? verticalOffset
                            : _setSafeMarginTop;

            _layoutParams.leftMargin = _currentOffsetLeft;
            _layoutParams.topMargin = _currentOffsetTop;
        }
        else
        {
            _layoutParams.leftMargin = _setSafeMarginLeft;

            switch (positionCode)
            {
                case PositionTop:
                case PositionTopLeft:
                case PositionTopRight:
                    _layoutParams.topMargin = _setSafeMarginTop;
                    break;
            }
        }

        return _layoutParams;
    }

    /**
     * Cutout safe insets in pixels. All are zero when no cutout information is available.
     */
    private static class Insets
    {
        public int top = 0;
        public int bottom = 0;
        public int left = 0;
        public int right = 0;
    }

    private Insets GetSafeInsets()
    {
        final Insets _retVal = new Insets();

        // DisplayCutout exists only from API 28, so older devices get zero insets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) return _retVal;

        final Window _window = currentActivity.getWindow();

        if( _window == null ) return _retVal;

        // getRootWindowInsets is null while the view is not attached to a window.
        final WindowInsets _insets = _window.getDecorView().getRootWindowInsets();

        if( _insets == null ) return _retVal;

        final DisplayCutout _cutout = _insets.getDisplayCutout();

        if( _cutout == null ) return _retVal;

        _retVal.top = _cutout.getSafeInsetTop();
        _retVal.left = _cutout.getSafeInsetLeft();
        _retVal.bottom = _cutout.getSafeInsetBottom();
        _retVal.right = _cutout.getSafeInsetRight();

        return _retVal;
    }

    private void LoadAd()
    {
        // AVAdMobManager must already be constructed, because Instance() is dereferenced here.
        final AdRequest _request = AVAdMobManager.Instance().GetAdRequest().build();

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                advertView.loadAd( _request );
            }
        } );
    }

    private void LoadAdWithDelay()
    {
        // The executor is created on the first failure and reused for later reloads until Destroy
        // releases it.
        if( scheduledDelayService == null )
        {
            if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner module creating new executor to schedule reload" );
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        // Only one reload is ever pending. Failures that arrive while one is waiting do not stack
        // extra reloads.
        if( scheduledDelayAction != null && !scheduledDelayAction.isDone() )
        {
            if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner already has a scheduled reload waiting" );
        }
        else
        {
            // 10 seconds becomes 10000 ms.
            int _seconds = 10;
            long _delayTime_MS = _seconds * 1000;
            if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner reloading in " + _seconds + " seconds" );
            // InternalCreate runs on the executor thread and hands its work to the UI thread
            // itself.
            scheduledDelayAction = scheduledDelayService.schedule( this::InternalCreate, _delayTime_MS, TimeUnit.MILLISECONDS );
        }
    }

    /** Create and load an instance of the banner, applying the banner attributes provided to {@link SetData}.
     *
     * @param adKey The ad key.*/
    public void Create( String adKey )
    {
        // The key is stored first because CreateAdView reads it from the field.
        this.adKey = adKey;
        InternalCreate();
    }

    /** Destroy the current instance of the banner, if it exists. Any resources allocated to it will be deallocated.*/
    public void Destroy()
    {
        // The view is captured because the runnable may be posted, and CreateAdView can replace
        // the field before it runs. The field itself is left set, so later null checks do not
        // detect a destroyed banner.
        final AdView _cachedOldAdView = advertView;

        if( _cachedOldAdView == null )
        {
            AVUtils.LogError( "Tried to destroy the banner, but the banner does not exist!" );
            return;
        }

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                final ViewParent viewParent = _cachedOldAdView.getParent();
                if( viewParent instanceof ViewGroup )
                {
                    ( (ViewGroup) viewParent ).removeView( _cachedOldAdView );
                }

                _cachedOldAdView.destroy();
            }
        } );

        // Unregistration happens immediately on the calling thread, not in the posted runnable.
        currentActivity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener( layoutChangeListener );

        // A pending reload is cancelled and its thread released, so nothing recreates the banner
        // after it is destroyed. The next failure creates a new executor.
        if( scheduledDelayAction != null ) scheduledDelayAction.cancel( false );
        if( scheduledDelayService != null )
        {
            scheduledDelayService.shutdown();
            scheduledDelayService = null;
        }

        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner Destroyed" );
    }

    /** Gets the height of the banner in pixels, as last cached.
     *
     * If the banner does not exist, the returned value will be 0.
     *
     * @return The height of the banner.*/
    public int GetHeightInPixels()
    {
        // Returns the cached value, which stays 0 until an UpdateWidthAndHeight runnable has run
        // after load or positioning.
        if( advertView == null )
        {
            AVUtils.Log( "GetHeightInPixels - banner is null, so defaulting to 0" );
            return 0;
        }

        return bannerHeight;
    }

    /** Gets the width of the banner in pixels, as last cached.
     *
     * If the banner does not exist, the returned value will be 0.
     *
     * @return The width of the banner.*/
    public int GetWidthInPixels()
    {
        if( advertView == null )
        {
            AVUtils.Log( "GetWidthInPixels - banner is null, so defaulting to 0" );
            return 0;
        }

        return bannerWidth;
    }

    /** Hides the banner.*/
    public void Hide()
    {
        if( advertView == null )
        {
            AVUtils.LogError( "Tried to hide the banner, but the banner does not exist!" );
            return;
        }

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner hiding" );
                advertView.setVisibility( View.GONE );
                advertView.pause();
            }
        } );
    }

    public void InternalCreate()
    {
        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner ad Creating..." );

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                CreateAdView();
                LoadAd();
            }
        } );
    }

    /** Reshow the banner.
     *
     * Rather than requesting a new Ad, this will simply change the visibility of an already loaded Ad. This lets you
     * "re-display" it without having to request the ad from an ad server.*/
    public void ReShowBanner()
    {
        if( advertView == null )
        {
            AVUtils.LogError( "Tried reshowing the banner, but the banner does not exist!" );
            return;
        }

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner reshowing!" );

                // Cycling through GONE and pause first means the view always gets a visibility
                // change and a resume, even if it was already showing.
                advertView.setVisibility( View.GONE );
                advertView.pause();

                advertView.setVisibility( View.VISIBLE );
                advertView.bringToFront();
                // Must follow setting VISIBLE, because UpdatePosition skips GONE views.
                UpdatePosition();

                advertView.resume();
            }
        } );
    }

    /** Sets the core data involved in the banner creation.
     *
     * @param adKey The ad key.
     * @param orientation The orientation to create the banner for.
     * @param width The width in pixels of the banner to be created.
     */
    public void SetData( String adKey, int orientation, int width )
    {
        this.adKey = adKey;

        final DisplayMetrics _metricsManager = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics( _metricsManager );

        // Calculate the widths using the appropriate screen width (use overrides if provided)
        int _widthPixels = width == FullWidth ? _metricsManager.widthPixels : width;
        // Pixels are converted to dp for the adaptive size. For example, 1080 px at density 2.625
        // gives 411 dp after truncation.
        int _width = (int) (_widthPixels / _metricsManager.density);

        // Any orientation value other than Current or Landscape falls through to portrait.
        if( orientation == OrientationCurrent )
            advertSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize( currentActivity, _width);
        else if( orientation == OrientationLandscape )
            advertSize = AdSize.getLargeLandscapeAnchoredAdaptiveBannerAdSize( currentActivity, _width);
        else
            advertSize = AdSize.getLargePortraitAnchoredAdaptiveBannerAdSize( currentActivity, _width);

        // Only advertSize changes here. An existing view keeps its size until the next
        // CreateAdView.
        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner SetData. _width = " + _width + ", _orientation = " + orientation );
    }

    /** Sets the position for the specific position code.*
     * @param adKey The ad key.
     * @param orientation The orientation to create the banner for.
     * @param width The width in pixels of the banner to be created.
     * @param positionCode The position to place the banner.
     */
    public void SetData( String adKey, int orientation, int width, int positionCode )
    {
        SetData( adKey, orientation, width );
        SetPosition( positionCode );
    }

    /** Sets the position for the custom position code.*
     * @param adKey The ad key.
     * @param orientation The orientation to create the banner for.
     * @param width The width in pixels of the banner to be created.
     * @param horizontalOffset The position away from the left of the screen.
     * @param verticalOffset The position away from the top of the screen.
     */
    public void SetData( String adKey, int orientation, int width, int horizontalOffset, int verticalOffset )
    {
        SetData( adKey, orientation, width );
        SetPosition( horizontalOffset, verticalOffset );
    }

    /** Sets the position of the banner for the specific position code.
     *
     * This is applied to the currently loaded banner right away, or to the next banner, if it has not been loaded yet.
     *
     * @param positionCode The position to place the banner.*/
    public void SetPosition( int positionCode )
    {
        // Applied on the UI thread only when a view exists and is not GONE. Otherwise the code is
        // used at the next creation or show.
        this.positionCode = positionCode;
        currentActivity.runOnUiThread( this::UpdatePosition );
    }

    /** Sets the position of the banner for the custom position code.
     *
     * This is applied to the currently loaded banner right away, or to the next banner, if it has not been loaded yet.
     *
     * @param horizontalOffset The position away from the left of the screen.
     * @param verticalOffset The position away from the top of the screen.
     */
    public void SetPosition( int horizontalOffset, int verticalOffset )
    {
        this.positionCode = PositionCustom;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
        currentActivity.runOnUiThread( this::UpdatePosition );
    }

    /** Shows the banner. The banner must have been loaded beforehand.*/
    public void Show()
    {
        if( advertView == null )
        {
            AVUtils.LogError( "Tried to show the banner, but the banner does not exist!" );
            return;
        }

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner showing" );
                advertView.setVisibility( View.VISIBLE );
                advertView.bringToFront();
                UpdatePosition();
                advertView.resume();
            }
        } );
    }

    /** Update the position of the banner.*/
    public void UpdatePosition()
    {
        if( advertView == null )
        {
            AVUtils.Log( "UpdatePosition() not updating. AdvertView is null!" );
            return;
        }

        // Only GONE is skipped. An INVISIBLE banner is still repositioned.
        if( advertView.getVisibility() == View.GONE )
        {
            AVUtils.Log( "UpdatePosition() not updating. AdvertView is invisible!" );
            return;
        }

        // Margins are recomputed every time so cutout insets follow rotation.
        FrameLayout.LayoutParams layoutParams = GetLayoutParams();

        advertView.setLayoutParams( layoutParams );

        if( AVAdMobManager.verboseLoggingEnabled )
            AVUtils.Log( "UpdatePosition() layoutParams. Width = " + layoutParams.width + ". Height = " + layoutParams.height + ". ToString = " + layoutParams.toString() );

        UpdateWidthAndHeight();
    }

    public void UpdateWidthAndHeight()
    {
        if( advertView == null )
        {
            AVUtils.LogError( "Banner cannot update width or height, due to advertView being null!" );
            return;
        }

        currentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // If the view has no size yet, the previously cached width and height are kept.
                if( advertView.getAdSize() == null )
                {
                    AVUtils.LogError( "Banner cannot update width or height, due to advertView.getAdSize() being null!" );
                    return;
                }

                bannerHeight = advertView.getAdSize().getHeightInPixels( currentActivity );
                bannerWidth = advertView.getAdSize().getWidthInPixels( currentActivity );
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log( "Banner updated cached height and width" );
            }
        } );
    }
}
