/*
 * A WebView that, when inflated from layout with two arguments, turns on JavaScript, database, DOM
 * storage and app cache under Onez.DataPath, tags the user agent, and passes each clicked link to
 * DownApk.CheckApk before loading it. open loads a page with three extra request headers. openurl
 * sends a HEAD request on a background thread and posts the result to a handler, which loads
 * either a fixed 404 page or the requested URL on the thread that built the view. A page closing
 * its window ends the whole process.
 */
package onez.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import onez.common.DownApk;
import onez.common.Onez;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint( { "SetJavaScriptEnabled", "HandlerLeak" })
public class Web extends WebView {

  public Web(final Context context) {

    super(context);
  }

  public Web(final Context context, final AttributeSet attrs) {

    super(context, attrs);

    // 设置WebView属性，能够执行Javascript脚本  
    this.getSettings().setJavaScriptEnabled(true);
    
    // 启用数据库  
    this.getSettings().setDatabaseEnabled(true);
    // The same directory serves as both the database path and the app cache path.
    String dir = Onez.DataPath;
    this.getSettings().setDatabasePath(dir); // 设置数据库路径
    
    // 启用DOM storage
    this.getSettings().setDomStorageEnabled(true); 
    
    // 以概览模式加载页面
    this.getSettings().setLoadWithOverviewMode(true);
    
    // 提高渲染优先级
    this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    
    // 缓存数据开启 App caches 	
    this.getSettings().setAppCacheEnabled(true); 
    // 10 * 1024 * 1024 = 10,485,760 bytes.
    this.getSettings().setAppCacheMaxSize(10*1024*1024);
    this.getSettings().setAppCachePath(dir);
    
    // 关闭密码保存提醒功能
    this.getSettings().setSavePassword(false);
    this.getSettings().setSaveFormData(false);
    
    // 修改UserAgent
    String userAgent = this.getSettings().getUserAgentString();
    // Appends " Onez/<udid>/<version>" to the default agent string, so every request made by this
    // view carries the device id and version.
    userAgent += " Onez/"+Onez.udid +"/"+ Onez.info("version");
    this.getSettings().setUserAgentString(userAgent);
    
    // 支持缩放，不使用内置缩放控件
    this.getSettings().setSupportZoom(true);
    this.getSettings().setBuiltInZoomControls(false);
    
    
    // 滚动条覆盖在内容之上  
    this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    
    this.requestFocus();
    
    // 让WebView能够响应超链接
    this.setWebViewClient(new WebViewClient() {
      
      /**
       * 载入网页响应事件
       */
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        
        // 检查是否可以安装应用
        if (!DownApk.CheckApk(context,url)) {
          // 载入网页
          view.loadUrl(url);
        }
        // 以java代码自行处理超链接  
        return true;
      }
      
      // Page start and finish only run the default behaviour.
      @Override
      public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }
      
      @Override
      public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
      }
      
    });
    
    // 加载进度
    this.setWebChromeClient(new WebChromeClient() {
      
      // Progress updates are ignored.
      @Override
      public void onProgressChanged(final WebView view, final int newProgress) {
      
      }
      
      @Override
      public void onCloseWindow(final WebView view) {
        super.onCloseWindow(view);
        // Killing the process ends the whole app, not just this view, when page script closes its
        // window.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
      }
      
    });
    
    this.stopLoading();
  }
  
  // Like the one-argument constructor, this applies none of the settings or clients above, so such
  // a view behaves as a plain WebView.
  public Web(final Context context, final AttributeSet attrs, final int defStyle) {

    super(context, attrs, defStyle);

  }
  
  /**
   * 返回URL的HTTP状态码，请求失败时返回-1
   */
  private int getRespStatus(final String urlAddress) {

    // Stays -1 when execute throws an IOException; any status the server returns, including
    // redirects or 5xx, is passed back unchanged.
    int serverResponseCode = -1;
    try {
      // HEAD fetches only the status line and headers. The call blocks on the network, so openurl
      // calls this from a worker thread.
      HttpHead head = new HttpHead(urlAddress);
      HttpClient client = new DefaultHttpClient();
      HttpResponse resp = client.execute(head);
      serverResponseCode = resp.getStatusLine().getStatusCode();
      client.getConnectionManager().shutdown();
    } catch (IOException e) {

    }
    
    return serverResponseCode;
  }
  
  public void open(final String homepage) {

    // Links followed later through the WebViewClient are loaded with plain loadUrl, without these
    // headers.
    Map<String, String> extraHeaders = new HashMap<String, String>();

    extraHeaders.put("copyright", "vendor.example");
    extraHeaders.put("comid", Onez.comid);
    extraHeaders.put("udid", Onez.udid);

    this.loadUrl(homepage, extraHeaders);
  }
  
  public void openurl(final String url) {
    
    new Thread(new Runnable() {
      
      @Override
      public void run() {

        // 404
        Message msg = new Message();
        
        String myurl = url;
        
        if (myurl.indexOf("#") != -1) {
          myurl = myurl.split("#")[0];
        }
        
        // Only exactly 404 diverts; -1 from a failed request or any other status leads to loading
        // the requested URL.
        if (Web.this.getRespStatus(myurl) == 404) {
          msg.what = 404;
        } else {
          msg.obj = url;
        }
        
        // A message is always sent: what 404 loads the 404 page, what 0 the url in obj.
        Web.this.handler.sendMessage(msg);
      }
    }).start();
    
  }
  
  // This handler is created on the thread that constructs the view, so both loads run there
  // instead of on the worker thread.
  private Handler handler = new Handler() {
    
    @Override
    public void handleMessage(final Message msg) {

      // Messages with any other what value are ignored.
      switch (msg.what) {
      
        // Loads Onez.homepage with a fixed fragment appended instead of the requested page.
        case 404:
          // 404
          Web.this.loadUrl(Onez.homepage + "/#404|/404");
          break;
        case 0:
          // obj holds the untruncated URL, fragment included.
          Web.this.loadUrl((String) msg.obj);
          break;
      }
    }
    
  };
  
}
