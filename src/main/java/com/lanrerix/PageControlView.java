package com.lanrerix;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/***
 * 指示器
 */
public class PageControlView extends LinearLayout
{
    /**
     * Number of pages the indicator represents.
     */
    private int count;        //页面数
    private Context context;  //上下文

    public PageControlView(Context context)
    {
        super(context);
        this.context = context;
    }

    public PageControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /***
     * 与页面结合
     * @param scrollLayout
     * @param pageControlViewHandler
     */
    public void bindScrollLayout(ScrollLayout scrollLayout , Handler pageControlViewHandler)
    {

    }

    /**
     * 生成指示器
     * @param count 页面数
     */
    private void generatePageControl(int count)
    {
    }

    Handler handler;
}
