/*
 * Long-press handler that arms a one-shot right-click on the current tab. It enables JavaScript,
 * tells the user what the next touch will do, closes the menus and injects the overlay script into
 * the page.
 */
package unnamed;

import android.view.View;
import android.webkit.WebSettings;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class RightClickInjector
implements View.OnLongClickListener {
	RightClickInjector(
			final InitTask initTask ) {
		owner =   initTask ;
	}
	final   InitTask owner ;
	public boolean onLongClick(
			final View v ) {
		WebSettings webSettings = NakedBrowserProActivity.currentTab.webView.getSettings();
		// JavaScript must be on before loading a javascript: URL, or the WebView will not run it.
		// Nothing here switches it back off.
		webSettings.setJavaScriptEnabled(true);
		owner.  activity .showMessage ("Next touch performs RIGHT-click");
		owner.  activity .hideMenus ( );
		
		// overlay catches the next tap and fires a contextmenu event at that point
		NakedBrowserProActivity.currentTab.webView.loadUrlSafely(
				"javascript:(function(){var p=document.createElement('div');p.style.position='fixed';p.style.top='0px';p.style.left='0px';p.style.height='100%';p.style.width='100%';p.onclick=function(e){p.parentElement.removeChild(p);var f=document.elementFromPoint(e.clientX,e.clientY);var m=document.createEvent('MouseEvent');m.initMouseEvent('contextmenu',true,true,window,null,0,0,e.clientX,e.clientY,false,false,false,false,2,null);setTimeout(function(){f.dispatchEvent(m);},99);};document.body.appendChild(p);})()"
				);
		// Returning true consumes the long press, so no other long-click handling follows.
		return true ;
	}

}
