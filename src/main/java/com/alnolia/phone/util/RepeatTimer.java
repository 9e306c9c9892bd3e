/*
 * Calls a listener at a fixed interval on the thread that created the timer. A single-thread
 * scheduled executor runs tickTask every delay milliseconds, and tickTask only posts message 1 to
 * TimerHandler. The handler then calls onTick, so listener callbacks never run on the executor
 * thread. With a nonzero repeat count the timer stops itself after that many ticks and calls
 * onFinish; the public constructor always passes 0, so such a timer runs until stop.
 */
package com.alnolia.phone.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RepeatTimer {

    private int delay;
    private int repeatCount;
    private int currentCount;
    private boolean running;
    private TimerListener listener;

	private final TimerHandler handler = new TimerHandler(this);
	private ScheduledExecutorService executor;
	private final Runnable tickTask = new Runnable() {
		@Override
		public void run()
		{
			handler.sendEmptyMessage(1);
		}
	};

	// Delivers tick messages on the handler's thread; holds the timer weakly
	static class TimerHandler extends Handler
	{
		private final WeakReference<RepeatTimer> owner;
		
		public TimerHandler(RepeatTimer timer)
		{
			owner = new WeakReference<RepeatTimer>(timer);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					owner.get().onTick();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
    
    public RepeatTimer(TimerListener listener, int delay)
    {
        init(listener, delay, 0);
    }
    
    private void init(TimerListener listener, int delay, int repeatCount)
    {
        this.listener = listener;
        this.delay = delay;
        this.repeatCount = repeatCount;
        this.currentCount = 0;
        this.running = false;

		executor = Executors.newScheduledThreadPool(1);
    }

	/**
	 * Ticks are counted only when there is a repeat count: with repeatCount 3, counts run 1, 2, 3,
	 * and after the third onTick the timer stops before onFinish is called.
	 */
	private void onTick() {
        if (repeatCount != 0) {
            currentCount++;
        }
        
        listener.onTick(this);
        
        if (repeatCount != 0 && currentCount == repeatCount) {
            stop();
            listener.onFinish(this);
        }
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one delay after start, not at once; the running flag keeps a
            // second call from scheduling the task twice.
            executor.scheduleAtFixedRate(tickTask, delay, delay, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (running) {
			// Clears tick messages that are queued on the handler but not yet handled.
			handler.removeCallbacksAndMessages(null);
			executor.shutdownNow();
			// A shut-down executor cannot be reused, so a new one is created so that start can run
			// again later.
			executor = Executors.newScheduledThreadPool(1);
            running = false;
        }
    }
    
    @Override
    public String toString() {
        return  "[" +
                getClass().getSimpleName() +
                "@" +
                hashCode() +
                " delay=" +
                delay +
                " currentCount=" +
                currentCount +
                " repeatCount=" +
                repeatCount +
                "]";
    }
}
