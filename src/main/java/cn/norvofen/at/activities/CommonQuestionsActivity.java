/*
 * Shows the common-questions web page in a WebView with JavaScript enabled. A non-cancelable
 * loading dialog covers the page until loading finishes.
 */
package cn.norvofen.at.activities;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norvofen.at.R;

/**
*各种问题一览
*页面是webview
*/
public class CommonQuestionsActivity extends BaseActivity {
    int layoutId = R.layout.activity_common_questions;
    String url = "https://www.helpdesk.example/qa-m.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // 打开界面显示的loading
        final Dialog loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingDialog.findViewById(R.id.iv_loading_animation).getBackground();
        loadingAnimation.start();

        // 显示loading图
        loadingDialog.show();

        WebView myWebView = findViewById(R.id.webview_qa);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());
        WebSettings webSetting = myWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        myWebView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        myWebView.setVerticalScrollBarEnabled(true);
        myWebView.setHorizontalScrollBarEnabled(true);
        myWebView.loadUrl(url);
        // 页面加载完成后关闭loading
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
