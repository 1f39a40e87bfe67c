/*
 * Base IUiListener whose three callbacks do nothing, so a subclass overrides only the ones it
 * needs; resultactivity is never set here.
 */
package com.seldelia.mls.ui;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class BaseUiListenter implements IUiListener{
	public ResultActivity resultactivity;
	
	@Override  
       public void onComplete(Object response) { 
	}
   	
   @Override
   public void onError(UiError e) {  
   }  
   @Override
   public void onCancel() {
   }
	
	
}
