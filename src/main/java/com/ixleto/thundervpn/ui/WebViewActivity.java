/*
 * Shows one web page under a toolbar. start puts a title and url into the intent, onCreate reads
 * them back after setting the layout, and initViews binds the views, shows the title and loads the
 * url.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixleto.thundervpn.R;

public class WebViewActivity extends AppCompatActivity {

    protected TextView titleView;
    protected Toolbar toolbar;
    protected WebView webView;
    private String pageTitle = "";
    private String pageUrl = "";

    private void initViews() {
        titleView = findViewById(R.id.textTitle);
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The toolbar's back arrow acts like the system Back key and closes the page.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setText(pageTitle);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(pageUrl);
    }

    public static void start(Context ctx, String title, String url) {
        Intent starter = new Intent(ctx, WebViewActivity.class);
        starter.putExtra("title", title);
        starter.putExtra("url", url);
        ctx.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_webview);
        // A missing extra gives null here, replacing the empty-string defaults, so both extras
        // should be supplied through start.
        pageTitle = getIntent().getStringExtra("title");
        pageUrl = getIntent().getStringExtra("url");
        initViews();
    }
}
