/*
 * Stand-in for React Native's ReactActivityDelegate (not served here). Loading the app shows a
 * plain root view that names the component, in place of the JavaScript-rendered one; resume and
 * activity results go to the application's ReactHost.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    TextView rootView = new TextView(mActivity);
    rootView.setText(appKey);
    rootView.setTag(appKey);
    mActivity.setContentView(rootView);
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }
}
