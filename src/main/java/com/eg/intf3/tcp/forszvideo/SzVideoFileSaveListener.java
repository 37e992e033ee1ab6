package com.eg.intf3.tcp.forszvideo;

import java.io.File;

/**
 * 一张视频图片保存完毕的回调
 */
public interface SzVideoFileSaveListener {

	/**
	 * <p>一张视频图片已保存</p>
	 */
	public void onFileSaved(File file);
	
}
