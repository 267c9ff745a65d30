package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.cernerpowerchart.inventory.R;

/**
 * Web view that displays the page on requesting an access code
 */
public class AccessRequestActivity extends WebViewActivity
{
  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle savedInstanceState)
  {
    url = "https://wiki.example/access-request";
    allowJavaScript = true;
    title = getString(R.string.button_title_no_access_code);
    super.onCreate(savedInstanceState);
  }

}
