package com.lorrario.nativeui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorrario.hero.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewWrapper implements View.OnTouchListener
{

	private static final String TAG = "WebViewWrapper";

	private final Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
	/**
	 * Not synchronized and only read or changed here on the UI thread; nothing in this class adds
	 * entries.
	 */
	private Map<WebView, String> m_Anchors = new HashMap<WebView, String>(); /*markers non-displayed webviews with an remembered anchor tag*/
	/**
	 * Starts at 1 and only grows, so 0 and -1 are never handed out; -1 is the not-found value of
	 * findHandle.
	 */
	private int m_LastHandle = 1;

	private RelativeLayout m_Container;
	private String m_UAString;
	private int m_ModalHandle = -1;

	//
	// native calls

	private native void webViewLoading(int handle, String url);

	private native void webViewLoaded(int handle, String url);

	private native void webViewFailed(int handle, String url);

	//
	// wrapper calls

	/** Create a new web view and keep a handle of it. */
	public int webViewCreate()
	{
		// assign a handle to store
		final int handle = m_LastHandle++;
		// One-element array so the UI-thread runnable can set a flag the calling thread waits on;
		// it is also the monitor for wait and notifyAll.
		final boolean[] creationLock = new boolean[] {false};
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView view = new WebView(MainActivity.getInstance());
				view.getSettings().setBuiltInZoomControls(false);
				view.getSettings().setJavaScriptEnabled(true);
				view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				view.setWebViewClient(new AccessWebClient());
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setOnTouchListener(WebViewWrapper.this);

				synchronized (m_Handles)
				{
					m_Handles.put(handle, view);
				}
				synchronized (creationLock)
				{
					creationLock[0] = true;
					creationLock.notifyAll();
				}
			}
		});
		// Blocks the caller until the UI thread has built the view and stored it, so the returned
		// handle is usable at once. If called from the UI thread itself this waits forever, since
		// the posted runnable can never run. On interrupt the handle is still returned, possibly
		// before its view exists.
		synchronized (creationLock)
		{
			try {
				while (!creationLock[0]) creationLock.wait();
			} catch (InterruptedException e) {
				Log.e(TAG, "WebView creation lock was interrupted", e);
			}
			return handle;
		}
	}

	/** Show a web view and link it to the work area */
	public boolean webViewShow(final int handle, final int x, final int y, final int w, final int h)
	{
		// [0] is the result, [1] is set once the UI thread is done; the array is also the monitor.
		final boolean[] returnValue = new boolean[2];
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final WebView view = findWebView(handle);
				if (view == null)
				{
					returnValue[0] = false;
				}
				else if (view.isShown())
				{
					returnValue[0] = false;
				}
				else
				{
					/*place webView in the correct positions and correct container*/
					//if size has not been determined, use fullscreen
					if ((w == 0) || (h == 0))
					{
						MainActivity.getInstance().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					else
					{
						//Do Immediate Show
						if (m_Container == null)
						{
							m_Container = new RelativeLayout(MainActivity.getInstance());
							MainActivity.getInstance().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
						params.leftMargin = x;
						params.topMargin = y;
						m_Container.addView(view, params);
					}
					// it worked
					returnValue[0] = true;

					// if we have an anchor waiting load it
					final String url = m_Anchors.get(view);
					if (url != null)
					{
						m_Anchors.remove(view);
						// Each pending anchor gets its own Timer; the load is posted back to the
						// UI thread because WebView calls must run there.
						Timer t = new Timer();
						t.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								MainActivity.getInstance().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										view.loadUrl(url);
									}
								});
							}
						}, 400); // short delay before loading the anchor on the UI thread
					}

				}
				synchronized (returnValue)
				{
					returnValue[1] = true;
					returnValue.notifyAll();
				}
			} // public void run()
		});

		// Blocks the caller until the UI thread has placed the view, so the result tells whether
		// it shows. On the UI thread itself the runnable has already run, so this does not wait.
		synchronized (returnValue)
		{
			try {
				while (!returnValue[1]) returnValue.wait();
			} catch (InterruptedException e) {
				Log.e(TAG, "WebView show lock was interrupted", e);
			}
			return returnValue[0];
		}
	}

	// end webViewShow

	/** Hide a web view from view but keep it alive */
	public boolean webViewHide(int handle)
	{
		final WebView view = findWebView(handle);
		if (view == null)
		{
			return false;
		}
		else
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ViewGroup vg = (ViewGroup)view.getParent();
					if (vg != null)
					{
						vg.removeView(view);
					}
				}
			});
			return true;
		}
	}
	// end webViewHide

	public boolean webViewRelease(int handle)
	{
		final WebView view = findWebView(handle);
		if (view == null)
		{
			return false;
		}
		else
		{
			// hide it just in case it's visible, then free the view's resources
			webViewHide(handle);
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					view.destroy();
				}
			});

			// keep the handle but clear its view
			synchronized (m_Handles)
			{
				// The entry stays with a null value, so the handle number is never reused and
				// later lookups on it fail like an unknown handle.
				m_Handles.put(handle, null);
			}
			return true;
		}
	}

	// end webViewRelease

	/* navigate to a string/html url */
	public boolean webViewNavigate(int handle, final String content)
	{
		final WebView view = findWebView(handle);
		if (view == null)
		{
			return false;
		}
		else
		{
			if (m_UAString != null)
			{
				// Runs on the calling thread, unlike the load below.
				view.getSettings().setUserAgentString(m_UAString);
			}

			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					view.loadDataWithBaseURL(null,
							content,
							"text/html",
							"utf-8",
							null
					);
				}
			});

			return true;
		}
	}

	/** Returns if a webview is currently displayed */
	public boolean webViewIsVisible(int handle)
	{
		WebView view = findWebView(handle);
		return view == null ? false : view.isShown();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// Focusing the view on touch lets it take keyboard input; returning false leaves
				// the event to the WebView's normal handling.
				if (!v.hasFocus())
				{
					v.requestFocus();
				}
				break;

			default:
				break;
		}

		return false;
	}

	/**
	 * Searches the web view for a given handle.
	 *
	 * @param handle
	 *            handle of the web view
	 */
	private WebView findWebView(int handle)
	{
		synchronized (m_Handles)
		{
			return m_Handles.get(handle);
		}
	}

	// end findWebView

	/**
	 * Searches the handle of a given view.
	 *
	 * @param view
	 *            WebView
	 */
	private int findHandle(WebView view)
	{
		synchronized (m_Handles)
		{
			// Iterating the key set of a synchronized map needs the map's own lock held, which
			// this block provides. Released handles hold null and never match a live view.
			for (Integer i : m_Handles.keySet())
			{
				WebView v = m_Handles.get(i);
				if (v == view)
				{
					return i;
				}
			}
		}
		return -1;
	}

	// end findHandle
	//
	// events

	private class AccessWebClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.d(TAG, "onPageFinished");
			int handle = findHandle(view);
			if (handle != -1)
			{
				webViewLoaded(handle, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			int handle = findHandle(view);
			if (handle == -1)
			{
				return false;
			}
			else
			{
				/* notify the native side */
				webViewLoading(handle, url);
				/* open http:// links in an external viewer */
				if ((url != null) && (url.startsWith("http://")))
				{
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				else
				{
					return url.startsWith("app://");
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d(TAG, "onReceivedError " + failingUrl + " | " + description);
			int handle = findHandle(view);
			if (handle != -1)
			{
				webViewFailed(handle, failingUrl);
			}
		}
	}

	// end class

}
// end WebViewWrapper
