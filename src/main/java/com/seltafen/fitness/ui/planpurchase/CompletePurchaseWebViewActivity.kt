package com.seltafen.fitness.ui.planpurchase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.pixelsToDp
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.util.AnalyticsUtils

class CompletePurchaseWebViewActivity : BaseActivity<BaseViewModel>() {
    override fun getLayoutRes() = R.layout.activity_webview
    override val viewModel: BaseViewModel get() = TODO("Not yet implemented")
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webViewUrl = intent.getStringExtra("web_url") ?: ""
        setViews()
        loadWebView(webViewUrl)
    }

    private fun setViews() {
        progressBar = findViewById(com.dgates.app.R.id.pb_progress)
        progressBar.visibility = View.VISIBLE
        val headerLayout = findViewById<View>(R.id.header_layout)
        val titleTextView = headerLayout.findViewById<AppCompatTextView>(com.dgates.app.R.id.tv_title)
        val closeButton = headerLayout.findViewById<AppCompatImageView>(com.dgates.app.R.id.iv_back)
        findViewById<ConstraintLayout>(R.id.root_parent).setPadding(findViewById<ConstraintLayout>(R.id.root_parent).paddingLeft, findViewById<ConstraintLayout>(R.id.root_parent).paddingTop, findViewById<ConstraintLayout>(R.id.root_parent).paddingRight, pixelsToDp(20))
        titleTextView.visibility = View.VISIBLE
        titleTextView.text = getString(com.seltafen.fitness.ui.R.string.completePurchaseTitle)
        closeButton.visibility = View.VISIBLE
        closeButton.setOnClickListener {
            val props = HashMap<String, String>()
            props["source"] = "app"
            AnalyticsUtils.logEvent("plan_purchase_canceled", props)
            onBackPressed()
        }

    }

    /**
     * Configures the web view to open the payment page and sets the clients
     * that track the payment status.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebView(webViewUrl: String) {
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webview).settings.userAgentString = findViewById<WebView>(R.id.webview).settings.userAgentString + " FitnessApp/Android/2506"
        findViewById<WebView>(R.id.webview).webViewClient = PaymentStatusObserverClient()
        findViewById<WebView>(R.id.webview).webChromeClient = PopupSupportWebChromeClient()
        findViewById<WebView>(R.id.webview).loadUrl(webViewUrl)
    }


    /**
     * Sends back the payment status callback to the user by updating the final result
     * and closing the activity.
     */
    private fun setPaymentStatusResultAndFinish(isPaymentSuccess: Boolean, completionMessage: String) {
        Intent().apply {
            putExtra("pay_status", isPaymentSuccess)
            putExtra("pay_mssg", completionMessage)
            this@CompletePurchaseWebViewActivity.setResult(Activity.RESULT_OK, this)
        }
        finish()
    }

    /**
     * Observes the web view redirects returned from the payment gateway to track
     * the payment status and report back to the user:
     *
     * 1. If the payment is successful, the web view is redirected to the success URL
     * and a positive result is reported back.
     *
     * 2. If the payment fails, the web view is redirected to the error URL
     * and a negative result is reported back.
     */
    inner class PaymentStatusObserverClient : WebViewClient() {
        override fun doUpdateVisitedHistory(webView: WebView?, webUrl: String?, isReload: Boolean) {
            webUrl?.also {
                when {
                    it.contains("payments.example/app?success=") -> {
                        webView?.apply { stopLoading() }
                        setPaymentStatusResultAndFinish(true, it.split("payments.example/app?success=")[1].replace("%20"," "))
                    }
                    it.contains("payments.example/packs?error=") -> {
                        webView?.apply { stopLoading() }
                        setPaymentStatusResultAndFinish(false, it.split("payments.example/packs?error=")[1].replace("%20"," "))
                    }
                }
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }
    }

    class PopupSupportWebChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            return supportPopup(view, resultMsg)
        }

        private fun supportPopup(view: WebView, resultMsg: Message): Boolean {
            //Create new webview from scratch
            val newWebView = WebView(view.context).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
                webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView?) {
                        super.onCloseWindow(window)
                        view.removeView(this@apply)
                    }
                }
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                ) //Set layout
                view.addView(this) //Add Webview to main Webview
            }
            //Handles communication between Webviews
            (resultMsg.obj as WebView.WebViewTransport).webView = newWebView //Send new webview as Transport object
            resultMsg.sendToTarget() //Send Message
            return true
        }
    }
}
