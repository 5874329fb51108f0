/*
 * Abstract PausableThread with an empty constructor and no behaviour of its own.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.PausableThread;

public abstract class PlainLoopThread extends PausableThread {

    public PlainLoopThread(){
    }
}
