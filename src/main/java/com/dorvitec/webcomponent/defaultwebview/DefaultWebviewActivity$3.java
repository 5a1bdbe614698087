package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import com.beauty.shooting.girl.StringFog;
import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultWebviewActivity$3 implements View.OnClickListener {
	private static JoinPoint.StaticPart clickJoinPoint = null;


	final DefaultWebviewActivity activity;
	private static void initJoinPoints() {
		Factory factory = new Factory(StringFog.decrypt(""), DefaultWebviewActivity$3.class);
		clickJoinPoint = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "",  StringFog.decrypt("")), 191);
	}

	// Invoked by the generated AjcClosure1 when the click aspect proceeds
	static final void onClick_aroundBody0(final DefaultWebviewActivity$3 listener, View view, JoinPoint joinPoint) {
		listener.activity.doOnBackPressed();
	}


	DefaultWebviewActivity$3(DefaultWebviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
		ClickAspect aspect = ClickAspect.aspectOf();
		Object[] arrayOfObject = new Object[] { this, view, joinPoint };
		aspect.aspectViewOnClick(new DefaultWebviewActivity$3$AjcClosure1(arrayOfObject).linkClosureAndJoinPoint(69648));
	}
	static {
		initJoinPoints();
	}
}
