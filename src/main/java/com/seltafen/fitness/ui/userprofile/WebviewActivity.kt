/*
 * Shows an HTML string or a web page taken from intent extras, below a header with a title and a
 * back arrow. onCreate keeps the intent, then binds the views and title, loads the content and
 * wires the back arrow. That order matters because the later steps read lateinit fields that
 * setupViews assigns.
 */
package com.seltafen.fitness.ui.userprofile

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseViewModel

import kotlin.text.Charsets

class WebviewActivity : BaseActivity<BaseViewModel>() {

    lateinit var title: AppCompatTextView
    lateinit var backButton: AppCompatImageView
    private lateinit var webView: WebView
    private lateinit var incomingIntent: Intent

    override fun getLayoutRes(): Int = com.seltafen.fitness.R.layout.activity_webview

    override val viewModel: BaseViewModel get() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent is stored first because setupViews and loadContent both read their extras
        // from it.
        incomingIntent = intent
        setupViews()
        loadContent()
        // This must run after setupViews, since reading an unassigned lateinit backButton throws
        // UninitializedPropertyAccessException.
        setClickListener()
    }

    private fun setupViews() {
        title = findViewById<View>(com.seltafen.fitness.R.id.header_layout).findViewById(com.dgates.app.R.id.tv_title)
        backButton = findViewById<View>(com.seltafen.fitness.R.id.header_layout).findViewById(com.dgates.app.R.id.iv_back)
        webView = findViewById(com.dgates.app.R.id.webview)
        title.visibility = View.VISIBLE
        backButton.visibility = View.VISIBLE
        // getStringExtra returns null when there is no "title" extra, which leaves the title
        // empty.
        title.text = incomingIntent.getStringExtra("title")
    }

    private fun loadContent() {
        incomingIntent.getStringExtra("html_String")?.let {
            // The HTML is Base64-encoded so that loadData with "base64" decodes it as-is, and
            // characters such as '#' or '%' are not read as URL syntax. With NO_PADDING, "Hi"
            // encodes as "SGk" rather than "SGk=".
            val encodedHtml = Base64.encodeToString(
                    it.toByteArray(Charsets.UTF_8), Base64.NO_PADDING)
            webView.loadData(encodedHtml, "text/html", "base64")
        }
        // Only this URL branch shows the spinner and enables JavaScript.
        incomingIntent.getStringExtra("web_url")?.let {
            findViewById<ProgressBar>(com.seltafen.fitness.R.id.pb_progress).visibility = View.VISIBLE
            webView.settings.javaScriptEnabled = true
            findViewById<WebView>(com.seltafen.fitness.R.id.webview).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The spinner is hidden once the page finishes loading.
                    findViewById<ProgressBar>(com.seltafen.fitness.R.id.pb_progress).visibility = View.GONE
                }

                override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // The spinner is also hidden on a load error, so a failed page does not leave
                    // it spinning.
                    findViewById<ProgressBar>(com.seltafen.fitness.R.id.pb_progress).visibility = View.GONE
                }
            }
            // The client is set before loadUrl so that its callbacks observe this load.
            webView.loadUrl(it)
        }

    }

    private fun setClickListener() {
        backButton.setOnClickListener {
            // The header arrow behaves like the system back action.
            onBackPressed()
        }
    }
}
