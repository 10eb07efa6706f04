/*
 * Keeps two flags that record whether replication has completed or failed; once set they are
 * cleared only by building a new instance.
 */
package com.prirorel.fedlib;

import android.util.Log;

public class PersonModelListner {

    Boolean mReplicationCompleted = false ;
    Boolean mReplicationError = false ;

    String TAG = this.getClass().getName();

    PersonModelListner(){
        mReplicationCompleted = false ;
        mReplicationError = false ;
    }

    void replicationComplete(){
        mReplicationCompleted = true;
        Log.d(TAG,"replicationComplete");
    }

    void replicationError(){
        mReplicationError = true;
        Log.d(TAG,"replicationError");
    }
}
