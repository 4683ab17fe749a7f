/*
 * Draws a row of dot images, one per child page of a ScrollLayout, with the current page shown as
 * a white dot. bindScrollLayout records the page count, draws dots for the current screen, and
 * registers a listener that redraws on each page change and forwards the new index to the handler.
 */
package com.lanrerix;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/***
 * 指示器
 */
public class PageControlView extends LinearLayout
{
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
        handler = pageControlViewHandler;
        // Read once at binding, so pages added later are not counted until bindScrollLayout is
        // called again.
        count = scrollLayout.getChildCount();
        generatePageControl(scrollLayout.getCurScreen());
        scrollLayout.setOnViewChangeListener(new OnViewChangeListener() {
            public void OnViewChange(int viewIndex) {
                generatePageControl(viewIndex);
                if (handler != null) {
                    handler.sendEmptyMessage(viewIndex);
                }
            }
        });
    }

    /**
     * 生成指示器：每页一个点，当前页为白点
     * @param currentIndex 当前页
     */
    private void generatePageControl(int currentIndex)
    {
        // Rebuilt from scratch on each change; removing old dots first stops them from piling up.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(i == currentIndex ? R.drawable.guide_dot_white : R.drawable.guide_dot_black);
            addView(dot);
        }
    }

    /**
     * May be null, in which case nothing is sent; otherwise the message's what field is the page
     * index.
     */
    Handler handler;
}
