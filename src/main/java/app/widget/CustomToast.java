/*
 * Toast whose view is inflated from the custom_toast layout and replaces the standard toast
 * layout. The toastTv text view is kept in messageView because the message text has to be set on
 * that view, not through the standard toast text.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kr.or.galtavik.ksiflms.R;

public class CustomToast extends Toast
{
	// -------------------------------------------------------------------------------------------------
	// 변수
	// -------------------------------------------------------------------------------------------------

	public TextView messageView;

	// -------------------------------------------------------------------------------------------------
	// 생성자
	// -------------------------------------------------------------------------------------------------

	/**
	 * 생성자
	 */
	public CustomToast( Context context )
	{
		super( context );

		// Inflated without a parent so the view can be handed straight to setView.
		View view = View.inflate( context, R.layout.custom_toast, null );
		messageView = view.findViewById( R.id.toastTv );

		setView( view );
	}
}
