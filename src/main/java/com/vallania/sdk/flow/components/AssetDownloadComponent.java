/*
 * Downloads the media files an ad response needs before the load flow continues, blocking its
 * background thread until every required file that was not already cached has finished. execute
 * takes adResponse from the context. downloadAssets walks the asset fields configured for its ad
 * type, skips cached files, starts asynchronous downloads and returns how many required ones are
 * pending. Completion callbacks record the first required failure and count down a latch that
 * execute waits on; the latch and an early-completion counter are guarded by the component's
 * monitor. The outcome sets the response status, is tracked, updates the database on failure and
 * is dispatched through finishComponent.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ThrowableMessageFormatter;
import com.vallania.sdk.base.common.TextFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetaDataHolder;
import com.vallania.sdk.base.common.metadata.DeviceMetaData;
import com.vallania.sdk.base.common.util.AssetConfigParser;
import com.vallania.sdk.base.common.util.CountDownHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.config.AssetFieldParser;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源下载组件：带缓存检查和下载统计
 *
 * 流程：
 * 1. 读取广告类型
 * 2. 查询资源配置
 * 3. 遍历资源字段，检查本地缓存
 *    - 已缓存：标记成功，跳过下载
 *    - 未缓存：异步下载
 * 4. 等待必需资源下载完成（使用 CountDownLatch）
 * 5. 记录下载结果（成功/失败）
 * 6. 更新设备内存信息
 */
@SceneComponent(value = "asset_download", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AssetDownloadComponent extends BaseComponent {

    /**
     * Null until execute builds it after downloadAssets returns; completions that arrive before
     * that are tallied in earlyRequiredNum instead. The callback and execute both touch it under
     * synchronized(this), so no completion is lost between the two.
     */
    public CountDownHolder downloadLatch = null;
    /**
     * Taken from elapsedRealtime, so the measured duration is unaffected by wall-clock changes.
     */
    public long downloadStartTime; // 下载开始时间，用于计算总耗时
    /**
     * downloadAssets also tags its m_download_start event with it, so execute must set it before
     * calling there.
     */
    public ComponentContext adContext; // 保存上下文，供 finishComponent 使用

    /**
     * Blocks its thread until required downloads finish. Every exit, including a missing response
     * and any unexpected exception, ends in finishComponent, with error code 20106 on failure.
     */
    @Override
    public final void execute(ComponentContext context, ComponentCallback callback, JSONObject config) {
        // 设置组件配置
        this.config = config;

        try {
            VallaniaLog.logDuration(35);
            // 保存上下文供 finishComponent 使用
            this.adContext = context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start");

            // 从上下文获取必要参数
            AdResponse adResponse = (AdResponse) context.get("adResponse");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, adResponse = " + adResponse);

            if (adResponse == null) {
                finishComponent(callback, false, ComponentError.createCustomInternalMsg(
                        20106,
                        "adResponse is null in context when download asset, Component failed!"));
                return;
            }

            // 记录下载开始时间
            downloadStartTime = SystemClock.elapsedRealtime();
            VallaniaLog.logDuration(36);

            // 使用 CountDownHolder 管理异步下载回调
            final AtomicReference<Exception> downloadExpRef = new AtomicReference<>(null);
            // Required downloads that complete before the latch exists; the latch starts without them.
            final AtomicInteger earlyRequiredNum = new AtomicInteger(0);
            // Reset so that callbacks from this run see null until the new latch is built.
            downloadLatch = null;

            try {
                int requiredFileTotalNum = downloadAssets(context, adResponse, new DownloadCallback() {
                    /**
                     * 下载完成回调
                     * @param isOk 下载结果
                     * @param isRequire 该文件是否必须
                     * @param fileUrl 文件下载URL
                     * @param sdkException 下载异常
                     */
                    @Override
                    public void onCompleted(boolean isOk, boolean isRequire, String fileUrl, Exception sdkException) {
                        // Called once for each field rejected before download (with an empty url)
                        // and once for each finished download. Only the first required failure is
                        // kept, so later ones never replace the reported cause. Optional failures
                        // are logged but never fail the component.
                        try {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] downloadCallback.completed, isOk = " + isOk + ", isRequire = " + isRequire + ", fileUrl = " + fileUrl + ", e = " + sdkException);

                            // 仅当组件内暂无异常时，记录首个失败异常
                            if (!isOk && isRequire && downloadExpRef.get() == null) {
                                downloadExpRef.set(sdkException);
                            }

                            // 必需资源完成后释放一次等待
                            // Only downloads report their url, and only they are counted in
                            // requiredFileTotalNum.
                            if (isRequire && !TextUtils.isEmpty(fileUrl)) {
                                // Holding the monitor makes the null check and the fallback
                                // increment atomic with latch creation in execute. A completion
                                // that arrives before the latch exists is tallied and later
                                // subtracted from the latch's starting count; one that arrives
                                // afterwards counts the latch down directly.
                                synchronized (AssetDownloadComponent.this) {
                                    if (downloadLatch != null) downloadLatch.latch.countDown();
                                    else earlyRequiredNum.incrementAndGet();
                                }
                            }
                        } catch (Exception e2) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                    ThrowableMessageFormatter.format("    >> [AssetDownloadComponent]  assetLoadCallback", e2));
                        }
                    }
                });

                // The latch counts only required files that were not served from cache and have
                // not completed yet. Zero means nothing required is pending and no wait happens;
                // otherwise this thread blocks until each of them reports a completion.
                if (requiredFileTotalNum > 0) {
                    // Example: three required fields with one served from cache makes
                    // downloadAssets return 2. If one of the two downloads has already finished,
                    // earlyRequiredNum is 1 and the latch starts at 2 - 1 = 1, so await returns
                    // when the other download completes.
                    synchronized (this) {
                        downloadLatch = new CountDownHolder(requiredFileTotalNum - earlyRequiredNum.get());
                    }
                    downloadLatch.latch.await();
                }

            } catch (Exception e1) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadExpRef Failed: " + e1);
                // An interrupted wait leaves required files unfinished, so the component fails.
                if (e1 instanceof InterruptedException) {
                    // compareAndSet keeps an earlier required failure as the reported cause.
                    // Restoring the interrupt flag lets code further up this thread still see the
                    // interrupt.
                    downloadExpRef.compareAndSet(null, e1);
                    Thread.currentThread().interrupt();
                }
            } finally {
                // Once a latch exists, it is marked released and drained to zero so that no thread
                // waiting on it stays blocked. Late completions then count down a latch that is
                // already at zero, which has no effect.
                if (downloadLatch != null && downloadLatch.latch.getCount() >= 0) {
                    downloadLatch.released = true;
                    while (downloadLatch.latch.getCount() > 0) downloadLatch.latch.countDown();
                }
            }

            VallaniaLog.logDuration(38);
            Exception downloadExp = downloadExpRef.get();
            VallaniaLog.logDuration(39);
            // Success means no required failure was recorded, including required fields rejected
            // before any download and an interrupted wait.
            boolean isComponentSuccess = (downloadExp == null);

            // 统计结束时间和结果
            trackDownloadEnd(adResponse, context, isComponentSuccess);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], Component Finished, isComponentSuccess = " + isComponentSuccess);
            // 设置loadStatus
            adResponse.setStatus(isComponentSuccess ? 1 : 2);
            VallaniaLog.logDuration(40);
            if (!isComponentSuccess) {
                //资源加载失败，更新数据库
                ApiProviderManager manager = ApiProviderManager.getInstance();
                // A DatabaseApiProvider is created lazily when the shared manager has none, so the
                // failure update below always has a provider to call.
                if (manager.apiProvider == null) {
                    manager.apiProvider = new DatabaseApiProvider();
                }
                // Invoked only on failure, with the same value 2 that was just set on the
                // response.
                manager.apiProvider.invoke("update", 2, null, context, true, null);
                VallaniaLog.logDuration(41);
            }

            // 更新设备内存信息（异步线程执行，不阻塞当前线程）
            DeviceMetaData deviceMetaData = DeviceMetaDataHolder.INSTANCE.deviceMetaData;
            TaskExecutor.execute(deviceMetaData::updateDeviceMemoryInfo, "ZMDeviceMetaData-updateDeviceMemoryInfo");

            // 完成组件执行
            finishComponent(callback, isComponentSuccess,
                    downloadExp == null ? null : ComponentError.createCustomInternalMsg(
                            20106,
                            "download Exp " + downloadExp.getMessage()));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to download assets", e);
            finishComponent(callback, false, ComponentError.createCustomInternalMsg(
                    20106,
                    "Failed to download assets " + e.getMessage()));
        }
    }

    /**
     * 统一完成组件执行
     */
    public final void finishComponent(ComponentCallback callback, boolean isSuccess, ComponentError exception) {
        // Marks the campaign load as finished in the saved context before dispatching, so the flag
        // is set whatever the result; with no saved context, the flag is skipped and null is
        // passed on. If marking or dispatching throws, a second dispatch reports failure with code
        // 20106 and that exception's message.
        try {
            if (this.adContext != null) {
                this.adContext.put("load_campaign_status", "finish");
            }
            dispatchResult(callback, isSuccess, exception, this.adContext);
        } catch (Exception e) {
            dispatchResult(callback, false, ComponentError.createCustomInternalMsg(
                    20106,
                    "Failed to callBack " + e.getMessage()), this.adContext);
        }
    }



    /**
     * 记录下载结束统计事件
     */
    public final void trackDownloadEnd(AdResponse adResponse, ComponentContext context, boolean isSuccess) {
        // Emits up to three events: load_lifecycle with a success or failure site, load_ready only
        // on success, and m_download_end with the time since downloadStartTime and its status. Any
        // exception is logged and skips the events after it, so tracking never changes the
        // component's result.
        try {

                    Tracker.getInstance().track(new TrackEvent(adResponse, context, "load_lifecycle")
                        .put("site", isSuccess ? "asset_download_success" : "asset_download_failed"));

                    if (isSuccess) {
                        // A null context gives a start of 0 and a reported duration of 0;
                        // otherwise a start of 1000 with the clock at 4500 reports 3500.
                        long loadStartTime = (context == null ? 0 : (Long) context.get("loadStartTime"));
                                    Tracker.getInstance().track(new TrackEvent(adResponse, context, "load_ready")
                                            .put("duration", loadStartTime != 0 ? (SystemClock.elapsedRealtime() - loadStartTime) : 0));
                    }
                    long duration = SystemClock.elapsedRealtime() - downloadStartTime;
                            Tracker.getInstance().track(new TrackEvent(adResponse, context, "m_download_end")
                                    .put("duration", duration)
                                    .put("status", isSuccess ? "success" : "failed"));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,ThrowableMessageFormatter.format("    >> [AssetDownloadComponent]  trackDownloadEnd Failed: ", e));
        }
    }

    /**
     * 下载回调接口
     */
    public interface DownloadCallback {
        /**
         * Reports one field's final state. fileUrl is empty for fields rejected before download,
         * and execute relies on that to keep them out of the latch count. onCached does nothing by
         * default and execute's callback does not override it, so cached files affect neither the
         * failure record nor the latch.
         */
        void onCompleted(boolean isOk, boolean isRequire, String fileUrl, Exception e);

        /**
         * 资源已在本地缓存时回调
         */
        default void onCached(boolean isOk, boolean isRequire, String fileUrl, int maxSize) {}
    }

    /**
     * 资源下载回调接口
     */
    public interface DownloadAssetCallback {
    }

    /**
     * 遍历资源类型，获取广告资源
     */
    public final int downloadAssets(ComponentContext context, AdResponse adResponse, DownloadCallback downloadCallback) {
        // Returns the number of required fields sent to the network. Cached files, invalid fields
        // and fields whose cache check threw are excluded, as are all fields after a required
        // rejection, because the loop stops there. A null context, missing asset configuration or
        // no parsed fields return 0, which execute treats as nothing to wait for.
        if (context == null) return 0;

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextFormatter.concat(
                "    >> [AssetDownloadComponent] 广告类型: ", adResponse.getAdType()));

        // 获取该广告类型的资源配置
        JSONArray assetTypeArr = AssetConfigParser.parse(adResponse.getAdType(),
                context.appConfig);

        if (assetTypeArr == null || assetTypeArr.length() == 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 未找到资源类型配置，跳过下载");
            return 0;
        }

        int requiredFileTotalNum = 0;

        ArrayList<AssetFieldParser> fields = AssetFieldParser.parse(adResponse, assetTypeArr);
        if (fields.isEmpty()) return 0;

        // 记录下载开始事件
        try {
            // Uses adContext, which execute sets to this same context before calling here.
            Tracker.getInstance().track(new TrackEvent(adResponse, adContext, "m_download_start")
                    .put("start_downloading_asset", "start downloading asset")
                    .put("start_downloading_time", System.currentTimeMillis()));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ThrowableMessageFormatter.format("    >> [AssetDownloadComponent]  trackDownloadStart Failed: ", e));
        }

        for (AssetFieldParser field : fields) {
            if (field == null) continue;
            try {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field = " + field.value);
                // The pattern binding yields url only when the value is a non-empty String.
                // Anything else is reported as a failure with an empty url, and for a required
                // field the loop stops, so the remaining fields are neither checked nor
                // downloaded.
                if (field.value == null || !(field.value instanceof String url) || TextUtils.isEmpty(url)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field is not valid, continue");
                    downloadCallback.onCompleted(false, field.required, "", new Exception("field is not valid, field = " + field.value));
                    if (field.required) break;
                    continue;
                }

                final AtomicBoolean isCallbackCompleted = new AtomicBoolean(false);

                int maxSize = 100;
                try {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, request, url = " + url);
                    // A file counts as cached only when the cache reports it valid and the cache
                    // file exists on disk. It is then reported through onCached, skipped, and left
                    // out of the required total.
                    if (FileCache.isCacheValid(maxSize, url)) {
                        File file = FileCache.getCacheFile(url);
                        if (file != null && file.exists()) {
                            downloadCallback.onCached(true, field.required, url, maxSize);
                            continue;
                        }
                    }
                    // Counted before its download starts, so a completion that arrives early is
                    // already covered by the total and earlyRequiredNum can never exceed it.
                    if (field.required) requiredFileTotalNum += 1;
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, check cache Exception, e = " + e);
                    downloadCallback.onCompleted(false, field.required, "", new Exception("check cache Exception, field = " + field.value + "   e = " + e));
                    if (field.required) break;
                    continue;
                }

                // Wraps the outer callback so that each file forwards at most one completion, even
                // if the listener fires more than once. It forwards field.required rather than the
                // flag it receives.
                DownloadCallback finalCallback = new DownloadCallback() {
                    @Override
                    public void onCompleted(boolean isOk, boolean isRequire, String fileUrl, Exception e) {
                        // 每个文件只向外回调一次
                        if (isCallbackCompleted.compareAndSet(false, true)) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] downloadCallback.completed, isOk = " + isOk + ", fileUrl = " + fileUrl);
                            downloadCallback.onCompleted(isOk, field.required, fileUrl, e);
                        }
                    }
                };

                // Success and failure both forward the requested url rather than networkUrl, so
                // the completion always carries a non-empty url and, for a required field, counts
                // toward the latch. A failure's exception message is only the error code.
                FileDownloadManager.downloadFile(url, new FileDownloadManager.IDownloadListener() {
                    @Override
                    public void onSuccess(String networkUrl, File outFile) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, request, onSuccess, url = " + networkUrl);
                        finalCallback.onCompleted(true, field.required, url, null);
                    }

                    @Override
                    public void onFailed(String networkUrl, int errorCode, String message) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, request, onError, url = " + networkUrl);
                        finalCallback.onCompleted(false, field.required, url, new Exception(String.valueOf(errorCode)));
                    }

                    // A cancel is a failed completion, so a required file records a failure and
                    // counts down the latch.
                    @Override
                    public void onCanceled(String networkUrl) {
                        finalCallback.onCompleted(false, field.required, url, new Exception("canceled"));
                    }
                });

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ThrowableMessageFormatter.format("    >> [AssetDownloadComponent]  assetType traverse Failed: ", e));
            }
        }
        return requiredFileTotalNum;
    }
}
