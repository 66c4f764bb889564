/*
 * Finds the WebView behind an ad on a coroutine, first by scanning the view tree of an Activity or
 * View and then by reflection capped at EXTRACT_DELAY ms. Only one extraction runs at a time:
 * calls made while one is running park their params in pendingParams, each replacing the last, and
 * a failed run restarts with the last parked params. The result goes to resultCallback on the
 * extractor dispatcher and to jsWrapperFlow on the callback dispatcher.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.mibefen.sdk.engine.adformat.AdDataType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WebViewExtractor {

    @Volatile
    var extractJob: Job? = null

    @Volatile
    var pendingParams: WebViewExtractorParams? = null

    fun extract(params: WebViewExtractorParams) {
        // An extraction is already running: keep the latest params for a retry after a failure
        extractJob?.let {
            synchronized(it) {
                pendingParams = params
            }
            return
        }

        // Cleared here so a retry started from handleExtractionFailure does not find its own
        // params still pending and start again on every failure.
        pendingParams = null
        extractJob = params.coroutineScope.launch(params.extractorDispatcher) {
            val startTime = System.currentTimeMillis()
            val objectToSearch = params.from.get()
            val webView: WebView? = when (objectToSearch) {
                is Activity -> objectToSearch.window.decorView.rootView.findFirstNotCustomWebView()
                    ?: getWebViewWithReflectionAndTimeout(params)
                is View -> objectToSearch.findFirstNotCustomWebView()
                    ?: getWebViewWithReflectionAndTimeout(params)
                else -> getWebViewWithReflectionAndTimeout(params)
            }

            // Invoked for both outcomes, including null, before the job is cleared.
            params.resultCallback?.invoke(webView)

            if (webView == null) {
                handleExtractionFailure(params, startTime)
            } else {
                handleExtractionSuccess(params, webView)
            }
        }
    }

    suspend fun getWebViewWithReflectionAndTimeout(params: WebViewExtractorParams): WebView? {
        // Yields null when the reflective lookup takes longer than 2000 ms, which is then handled
        // the same as not finding a WebView.
        return withTimeoutOrNull(EXTRACT_DELAY) {
            ReflectionUtils.extract(
                params.reflectionId,
                WebView::class.java,
                params.from.get(),
                params.md
            )
        }
    }

    suspend fun handleExtractionFailure(params: WebViewExtractorParams, startTime: Long) {
        extractJob = null
        params.from.get()?.let {
            logMissingWebView(
                it,
                params.md,
                params.adNetworkClass,
                params.functionName,
                System.currentTimeMillis() - startTime,
                params.params
            )
        }
        val pending = pendingParams
        if (pending != null) {
            // With parked params the null result is not sent to jsWrapperFlow; only the outcome of
            // the final attempt reaches it.
            extract(pending)
        } else {
            withContext(params.callbackDispatcher) {
                params.jsWrapperFlow?.onWebViewExtracted(null)
            }
        }
    }

    suspend fun handleExtractionSuccess(params: WebViewExtractorParams, webView: WebView) {
        // Cleared as on failure, so a later extract call runs a new extraction.
        extractJob = null
        withContext(params.callbackDispatcher) {
            params.jsWrapperFlow?.onWebViewExtracted(webView)
        }
    }

    fun logMissingWebView(
        from: Any,
        md: Int,
        adNetworkClass: Class<*>,
        functionName: String,
        duration: Long,
        params: AdRequestParams?
    ) {
        val objType = if (from is Activity) "Activity" else "Ad object"

        val message =
            "Can not extract WebView with MD[$md] from $objType[${from.javaClass.name}] [$from] " + "for AdNetwork[${adNetworkClass.simpleName}] " + "with AdDataType[${params?.adDataType}] " + "in $functionName and it took ${duration}ms"

        if (params != null) {
            // With params present, only MRAID requests whose reporting is not disabled are
            // reported; without params every miss is reported.
            if (!params.isReportingDisabled && params.adDataType == AdDataType.MRAID) {
                IssueReporter.report(IssueType.WEBVIEW_MISSING, message, params)
            }
        } else {
            IssueReporter.report(IssueType.WEBVIEW_MISSING, message)
        }
    }

    fun cancel() {
        extractJob?.cancel()
        // Clearing both fields lets the next extract call start a fresh run instead of parking its
        // params.
        extractJob = null
        pendingParams = null
    }

    companion object {
        const val EXTRACT_DELAY = 2000L
    }
}
