/*
 * Feeds a ViewPager three full-page images from drawable resources, building one ImageView per
 * page when the pager asks for it. Each page's ImageView is both the view and the key the pager
 * tracks, so instantiateItem adds it to the container and destroyItem removes that same object.
 */
package com.prirorel.federatedid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class SlideShowAdaptor extends PagerAdapter {
    Context mContext;
    private int [] sliderImageId =new int[]{
            R.drawable.splash_1,R.drawable.splash_2,R.drawable.splash_3
    };
    SlideShowAdaptor(Context context){
        this.mContext=context;
    }
    @Override
    public int getCount() {
        return sliderImageId.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity test is enough because instantiateItem returns the very view it added.
        return view ==  object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView=new ImageView(mContext);
        imageView.setImageResource(sliderImageId[position]);
        container.addView(imageView,0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView)object);
    }

}
