/*
 * Holds the Android context and creates or drops one FingerprintModule on demand; fp stays null
 * until initFpModule runs and again after deinitFpModule.
 */
package com.brameza.handset;

import android.content.Context;

/**
 * 手持模块类
 */
public class BramezaHandset {
	private Context mContext;
	public FingerprintModule fp = null;

	public BramezaHandset(Context context) {
		mContext = context;
	}

	public void initFpModule(CMDResponseInterface cmdHandler) {
		fp = new FingerprintModule(mContext, cmdHandler);
	}

	public void deinitFpModule() {
		fp = null;
	}

	public boolean FpModuleIsInited(){
		return fp!=null;
	}

}
