/*
 * Runs a first-launch slideshow of the adapter's images with a row of dot indicators, then sends
 * the user to Google login. The dots are built from the adapter's page count and repainted on each
 * page selection. A scroll listener detects that the last page was reached, stores isSliderDisp in
 * MyPrefsFile, which the splash screen reads to skip this activity on later launches, and triggers
 * the continue button.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

public class SliderActivity extends AppCompatActivity {

    Button mContinueBtn;
    SharedPreferences prefs;
    private ImageView[] dots;
    private int dotscount;
    /**
     * Last page position the scroll listener has seen; it starts at 0, the first page.
     */
    int pre_state=0;
    LinearLayout sliderDotspanel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        mContinueBtn = findViewById(R.id.continueBtn);
        prefs= getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPage);
        sliderDotspanel = (LinearLayout) findViewById(R.id.SliderDots);
        SlideShowAdaptor viewPagerAdapter = new SlideShowAdaptor(this);
        viewPager.setAdapter(viewPagerAdapter);
        dotscount = viewPagerAdapter.getCount();
        dots = new ImageView[dotscount];
        for (int i = 0; i < dotscount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot_no));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Margins are in pixels: 8 on the left and 8 on the right of each dot.
            params.setMargins(8, 0, 8, 0);
            sliderDotspanel.addView(dots[i], params);
        }

        // The page listener is added below, after page 0 is already showing, so page 0's dot is
        // lit here by hand.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),  R.drawable.active_dot));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Trace with three pages, last index 2: swiping from page 1 to 2 reports position
                // 1 and then 2, and the else branch stores 2. The next callback at position 2
                // finds pre_state equal to 2 and fires. Scrolling back reports position 1, which
                // lowers pre_state first, so nothing fires.
                if(position<pre_state)
                    pre_state=position;

                if(pre_state==dotscount-1)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isSliderDisp", true);
                    // commit writes synchronously, so the flag is stored before login starts.
                    editor.commit();
                    // Reuses the continue button's listener to start login, once.
                    mContinueBtn.performClick();
                    // Removed so that later scroll callbacks on the last page do not store the
                    // flag and start login again.
                    viewPager.removeOnPageChangeListener(this);
                }
                else
                    pre_state=position;

            }

            @Override
            public void onPageSelected(int position) {
                for(int i=0;i<dotscount;i++)
                {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot_no));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opening login from the button writes no flag; only reaching the last page does.
        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginGoogleIntent = new Intent(SliderActivity.this, LoginViaGoogleNew.class);
                startActivity(loginGoogleIntent);
            }
        });
    }
}
