/*
 * Long-press listener that consumes every long click, so the view it is attached to never gets its
 * default long-press behaviour, such as text selection or a context menu. The constructor takes a
 * HybridWebView but keeps nothing.
 */
package app.web;

import android.view.View;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class LongClickBlocker implements View.OnLongClickListener
{
	// -------------------------------------------------------------------------------------------------
	// 생성자
	// -------------------------------------------------------------------------------------------------

	public LongClickBlocker( HybridWebView webView )
	{
	}

	// -------------------------------------------------------------------------------------------------
	// onLongClick
	// -------------------------------------------------------------------------------------------------

	/**
	 * onLongClick
	 */
	@Override
	public boolean onLongClick( View view )
	{
		// 롱클릭 이벤트를 막습니다.
		return true;
	}
}
