/*
 * Suppresses repeated clicks: canClick records, per view id, the elapsed-realtime time of the last
 * accepted click and refuses another click on that id within the interval (1000 ms by default).
 */
package com.prirorel.federatedid;

import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;

public class DebouncedClickListener {
    protected int defaultInterval;
    HashMap<Integer,Long> mMap=new HashMap<>();
    public DebouncedClickListener() {
        this(1000);
        mMap=new HashMap<Integer, Long>();
    }

    public DebouncedClickListener(int minimumInterval) {
        this.defaultInterval = minimumInterval;
    }

    public boolean canClick(View view) {
        if(mMap.containsKey(view.getId())){
            System.out.println(SystemClock.elapsedRealtime()+">>>>>>>>>>>>>>>>>>>"+defaultInterval+"::::::::"+view.getId());
            // With an interval of 1000, a last accepted click at 5000 and a new click at 5600, 600
            // < 1000, so it returns false.
            if (SystemClock.elapsedRealtime() - mMap.get(view.getId()) < defaultInterval){
                System.out.println(">>>>>>>>>>>><<<");
                return false;
            }
        }
        // Only accepted clicks update the stored time, so rejected clicks never extend the window.
        mMap.put(view.getId(),SystemClock.elapsedRealtime());

        return  true;
    }
}
