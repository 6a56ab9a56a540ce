package com.velsavio.madsandroidsdk.base

import android.app.Activity
import android.content.Context
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.velsavio.madsandroidsdk.R
import com.velsavio.madsandroidsdk.base.interfaces.AMediationAdBase
import com.velsavio.madsandroidsdk.base.interfaces.IMediationAdBanner
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.config.LogMessages
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.BannerPosition
import com.velsavio.madsandroidsdk.utils.BannerUtils
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for banner ad implementations.
 *
 * Manages banner positioning, sizing, auto-refresh, background color,
 * view wrapping, and insets handling.
 *
 * @param adUnitId The ad unit identifier.
 * @param adEventListener The banner-specific event listener.
 */
internal abstract class AMediationAdBanner(
    adUnitId: String,
    adEventListener: IMediationAdBannerEventListener
) : AMediationAd(adUnitId, adEventListener), IMediationAdBanner {

    // Variables
    /** Width of the banner in dp. */
    private var bannerWidth: Float = 0f
    /** Height of the banner in dp. */
    private var bannerHeight: Float = 0f
    /** Background color set for the banner, or null if not set. */
    var backgroundColor: Int? = null
    /** Auto-refresh interval in seconds, or null if not configured. */
    var refreshTime: Int? = null

    /** Wrapper FrameLayout holding the banner view. */
    private var wrapperViewRef: WeakReference<FrameLayout> = WeakReference(null)

    /** Current banner position on screen. */
    private var bannerPosition = BannerPosition.TOP_CENTER_HORIZONTAL
    /** Banner size in pixels, or Size(0,0) if not yet sized. */
    override val bannerViewSize: Size get() = bannerSize
    var bannerSize: Size = Size(0, 0)

    /** Returns the ad format for this banner. */
    override fun getAdFormat(): AdFormat {
        // Both supertypes provide getAdFormat, so the interface's version is chosen explicitly.
        return super<IMediationAdBanner>.getAdFormat()
    }

    /**
     * Sets the background color for the banner ad.
     * Stored and applied in the next [mediationShowAd] call.
     *
     * @param color The desired background color.
     */
    override fun setBannerBackgroundColor(color: Int) {
        backgroundColor = color
        MediationUtils.log(LogLevel.DEBUG, "${getAdFormat()} - Setting Background Color: $color")
    }

    /**
     * Sets the position for the banner ad, falling back to
     * [BannerPosition.TOP_CENTER_HORIZONTAL] when null.
     * Stored and applied in the next [mediationShowAd] call.
     *
     * @param position The desired position in the device.
     */
    override fun setBannerPosition(position: BannerPosition?) {
        // Null maps to the same default that resetBannerParameters restores.
        bannerPosition = position ?: BannerPosition.TOP_CENTER_HORIZONTAL
        MediationUtils.log(LogLevel.DEBUG, "${getAdFormat()} - Setting Position: ${bannerPosition.name}")
    }

    /**
     * Sets the refresh time in seconds for the banner ad
     * and forwards it to the mediation.
     *
     * @param refreshTimeInSeconds The desired refresh time in seconds.
     */
    override fun setBannerRefreshTimeInSeconds(refreshTimeInSeconds: Int) {
        refreshTime = refreshTimeInSeconds
        // Unlike size, position and color, the refresh time is forwarded to the mediation right
        // away instead of waiting for the next show.
        setMediationBannerRefreshTime()
        MediationUtils.log(LogLevel.DEBUG, "${getAdFormat()} - Setting Refresh Time In Seconds: $refreshTimeInSeconds")
    }

    /**
     * Sets the Size for the banner ad.
     * Stored and applied in the next [mediationShowAd] call.
     *
     * @param width The desired banner width in dp.
     * @param height The desired banner height in dp.
     */
    override fun setBannerSize(width: Float, height: Float) {
        bannerWidth = width
        bannerHeight = height
        // roundToInt rounds half up for the dp values, for example 50.5 becomes 51 and 320.4
        // becomes 320.
        MediationUtils.log(LogLevel.DEBUG, "${getAdFormat()} - Setting New Size Pixels: ${BannerUtils.dpToPx(width)} x ${BannerUtils.dpToPx(height)} - Size: ${width.roundToInt()} x ${height.roundToInt()}")
    }

    /**
     * Sets refresh time in mediation for banner ads.
     */
    abstract fun setMediationBannerRefreshTime()

    /**
     * Sets background color in mediation for banner ads.
     */
    abstract fun setMediationBannerBackgroundColor()

    /**
     * Stops loop refresh for banner ads.
     */
    abstract fun stopAutoRefresh()

    /**
     * Starts auto refresh for banner ads.
     */
    abstract fun startAutoRefresh()

    /**
     * Executes the banner show ad operation for mediation,
     * wrapping the banner view and adding it to the activity,
     * or reporting a show failure when there is no banner view.
     *
     * @param activity The current activity.
     * @param showParameters The show ad parameters.
     */
    override suspend fun mediationShowAd(activity: Activity, showParameters: AdShowParameters) {
        val banner = bannerView
        if (banner != null) {
            // View creation and attaching must run on the main thread.
            withContext(Dispatchers.Main) {
                val wrapper = createInternalBannerView(activity, banner)
                // The wrapper is attached with the layout params it was given during
                // createInternalBannerView, so position and size come from there.
                activity.addContentView(wrapper, wrapper.layoutParams)
                // The background color and auto-refresh are applied only after the wrapper is in
                // the activity.
                setMediationBannerBackgroundColor()
                startAutoRefresh()
            }
            return
        }
        // When there is no banner view, any old wrapper and network ad are cleared before the
        // failure is reported. The failure is reported on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            resetBannerView()
        }
        onAdShowFailed(
            adInfo = currentLoadedAdInfo,
            reason = " The ad is not ready to be displayed",
            entryPointIdentifier = currentEntryPointId)
    }

    /**
     * Wraps the ad network [bannerView] inside a new [FrameLayout] configured
     * according to [bannerPosition] and [bannerWidth] × [bannerHeight],
     * cleaning any previous wrapper first.
     *
     * @param activity The current activity.
     * @param bannerView The ad network banner view.
     * @return The new wrapper [FrameLayout].
     */
    internal fun createInternalBannerView(activity: Activity, bannerView: View): FrameLayout {
        // Removing the old wrapper also detaches the banner view from it. Without this, addView
        // below would fail because the view still has a parent, and a second wrapper with the same
        // id would stay on screen.
        wrapperViewRef.get()?.let { cleanView(it) }

        val wrapper = FrameLayout(activity)
        // The reference is weak so the activity's view tree is not kept alive. get() may return
        // null at any later point.
        wrapperViewRef = WeakReference(wrapper)
        // The fixed id lets resetBannerView find the wrapper in the current activity even after
        // the weak reference has been cleared.
        wrapper.id = R.id.banner_view

        applyBannerLayout(activity, wrapper, bannerPosition, bannerWidth, bannerHeight)

        wrapper.addView(bannerView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        applyInsetsListenerForPosition(wrapper)

        MediationUtils.log(LogLevel.DEBUG, "Banner - Wrapper View - Banner View Wrapped.")

        return wrapper
    }

    /**
     * Executes the banner pre-load operation for mediation.
     *
     * @param context The application context.
     * @param loadParameters The load ad parameters containing ad unit and timeout.
     */
    override suspend fun preLoad(context: Context, loadParameters: AdLoadParameters) {
        withContext(Dispatchers.Main) {
            // Clears any previous wrapper and network ad before a new load.
            resetBannerView()
        }
    }

    /** Callback invoked when the banner ad is collapsed. */
    fun onAdCollapsed(adInfo: MediationAdInfo) {
        MediationUtils.logFromMessages(LogLevel.DEBUG, LogMessages.ONADCOLLAPSED, getAdFormat().name, getCompleteAdUnitIdInfoForLog(adInfo), adInfo.networkName, currentEntryPointId)
        // The listener runs on the main coroutine. A listener that is not a banner listener is
        // skipped silently.
        coroutineMain.launch {
            (adEventListener as? IMediationAdBannerEventListener)?.onAdCollapsed(adInfo, currentEntryPointId)
        }
    }

    /** Callback invoked when the banner ad is expanded. */
    fun onAdExpanded(adInfo: MediationAdInfo) {
        MediationUtils.logFromMessages(LogLevel.DEBUG, LogMessages.ONADEXPANDED, getAdFormat().name, getCompleteAdUnitIdInfoForLog(adInfo), adInfo.networkName, currentEntryPointId)
        coroutineMain.launch {
            (adEventListener as? IMediationAdBannerEventListener)?.onAdExpanded(adInfo, currentEntryPointId)
        }
    }

    /**
     * Applies edge-to-edge top insets so the banner is not obscured by system bars.
     */
    private fun applyTopInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        (view.layoutParams as FrameLayout.LayoutParams).topMargin = insets.top
        // Returning CONSUMED keeps the insets from reaching the banner view inside, so the offset
        // is applied only once.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Sizes and positions [wrapper] for [position] and the requested
     * [width] × [height] in dp, then stores the resulting pixel size.
     */
    private fun applyBannerLayout(
        activity: Activity,
        wrapper: FrameLayout,
        position: BannerPosition,
        width: Float,
        height: Float
    ) {
        val layoutSize = BannerUtils.setBannerSizeAndPosition(activity, wrapper, position, width, height)
        // Stored in pixels and exposed through bannerViewSize. It stays Size(0, 0) until the first
        // show.
        bannerSize = Size(layoutSize.width, layoutSize.height)
        MediationUtils.log(LogLevel.DEBUG, "Banner - Set Banner Size - Pixels: ${bannerSize.width} x ${bannerSize.height}" +
                " - Size: ${BannerUtils.pxToDp(bannerSize.width)} x ${BannerUtils.pxToDp(bannerSize.height)}")
    }

    /**
     * Attaches an [applyTopInsets] listener for top-aligned positions so the banner shifts
     * below the status bar on edge-to-edge devices.
     */
    private fun applyInsetsListenerForPosition(
        wrapper: View
    ) {
        when (bannerPosition) {
            // Only top positions need the status bar offset. Other positions get no listener and
            // keep their margins.
            BannerPosition.TOP_START,
            BannerPosition.TOP_CENTER_HORIZONTAL,
            BannerPosition.TOP_END -> {
                MediationUtils.log(LogLevel.DEBUG, "Banner - Wrapper View - Setting View Insets Listener")
                ViewCompat.setOnApplyWindowInsetsListener(wrapper) { view, windowInsets ->
                    applyTopInsets(view, windowInsets)
                }
            }
            else -> {
                /* no insets needed */
            }
        }
    }

    /**
     * Removes the top insets listener from [view].
     */
    private fun resetBannerTopMarginListener(view: View) {
        MediationUtils.log(LogLevel.DEBUG, "Banner - Wrapper View - Removing View Insets Listener")
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }

    /**
     * Hides the banner by setting the wrapper view to GONE.
     */
    @Synchronized
    override fun hideBanner() {
        if (getCurrentState() == AMediationAdBase.AdState.Displayed) {
            // The lock covers only the state check. The hide itself runs later on the main
            // coroutine.
            coroutineMain.launch {
                MediationUtils.log(LogLevel.DEBUG, "Banner - Hiding - Placement: ${getCompleteAdUnitIdInfoForLog(currentLoadedAdInfo)} - Network: ${currentLoadedAdInfo.networkName}")
                // With no referenced wrapper, nothing happens: the state stays Displayed and
                // auto-refresh keeps running.
                wrapperViewRef.get()?.let { wrapper ->
                    resetBannerTopMarginListener(wrapper)
                    wrapper.visibility = View.GONE
                    setAdCurrentState(AMediationAdBase.AdState.Hidden)
                    stopAutoRefresh()
                }
            }
        } else {
            MediationUtils.log(LogLevel.DEBUG, "${getAdFormat()} - Trying to hide the banner with invalid state - Current State: ${getCurrentState()}")
        }
    }

    /** Returns true if the banner is currently hidden. */
    override fun isHidden(): Boolean {
        // Reads under the same lock that hideBanner's state check uses.
        synchronized(this) {
            return getCurrentState() == AMediationAdBase.AdState.Hidden
        }
    }

    /**
     * Removes the insets listeners, detaches and empties the wrapper views,
     * clears the wrapper reference and calls [destroyBannerAd].
     */
    private fun resetBannerView() {
        // Any exception is logged at WARN and swallowed, so destroy and preload always continue. A
        // throw before destroyBannerAd skips it.
        try {
            // Detach the raw ad view from its wrapper
            bannerView?.let { banner ->
                (banner.parent as? ViewGroup)?.removeView(banner)
            }

            // Clean the wrapper found in the current activity
            MediationUtils.activity?.let { activity ->

                activity.findViewById<FrameLayout>(R.id.banner_view)?.let { wrapper ->
                    MediationUtils.log(LogLevel.DEBUG, "Banner - Wrapper View - Removing View Insets Listener")
                    // The wrapper found by id in the current activity and the referenced wrapper
                    // may be the same view or different views. Both are cleaned.
                    ViewCompat.setOnApplyWindowInsetsListener(wrapper, null)
                    cleanView(wrapper)
                }
            }

            // Clean the locally referenced wrapper
            wrapperViewRef.get()?.let { wrapper ->
                MediationUtils.log(LogLevel.DEBUG, "Banner - Wrapper View - Removing View Insets Listener")
                ViewCompat.setOnApplyWindowInsetsListener(wrapper, null)
                cleanView(wrapper)
            }

            // The reference is cleared even if it already returned null.
            wrapperViewRef = WeakReference(null)

            // Let the subclass destroy the network ad view
            destroyBannerAd()
        } catch (e: Exception) {
            MediationUtils.log(LogLevel.WARN, "Error resetting the banner view - Error: ${e.message}")
        }
    }

    /**
     * Removes [view] from its parent and removes all of its children.
     */
    private fun cleanView(view: ViewGroup) {
        (view.parent as? ViewGroup)?.removeView(view)
        // This detaches the ad network view too, so the same view can be added to a new wrapper
        // later.
        view.removeAllViews()
    }

    /**
     * Resets the banner properties to their default values.
     */
    private fun resetBannerParameters() {
        bannerPosition = BannerPosition.TOP_CENTER_HORIZONTAL
        bannerWidth = 0f
        bannerHeight = 0f
        bannerSize = Size(0, 0)
        backgroundColor = null
        refreshTime = null
    }

    /**
     * Abstract method to destroy the current banner ad in process on mediation.
     */
    abstract fun destroyBannerAd()

    /**
     * Executes the banner destroy ad operation for mediation,
     * resetting the ad view and all properties to their default values.
     */
    override suspend fun mediationDestroyAd() {
        withContext(Dispatchers.Main) {
            resetBannerView()
        }
        // Runs after the views are reset and off the main dispatcher. A later show uses the
        // defaults unless they are set again.
        resetBannerParameters()
    }
}
