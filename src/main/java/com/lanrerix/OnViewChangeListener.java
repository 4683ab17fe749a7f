package com.lanrerix;

public interface  OnViewChangeListener {
	/***
	 * 页面切换时被回调
	 * @param viewIndex 当前页的Index
	 */
    public void OnViewChange(int viewIndex);
}
