package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued Runnables one at a time, in the order they were added, on a single worker thread
 * that is started on demand.
 */
public class ThreadQueue {
    private Thread thread = null;

    private Runnable run = new Runnable() {

        @Override
        public void run(){
            // Stops when the queue is empty or close() was called. Tasks left queued run after the
            // next addTask, which re-enables the loop. Each finished task drops the oldest param
            // entry, keeping param aligned with the queue. The check and the clearing of thread
            // hold addTask's lock, so a task added meanwhile is either run here or starts a worker.
            while(true) {
                synchronized (ThreadQueue.this) {
                    if (list.isEmpty() || !runenable) {
                        thread = null;
                        break;
                    }
                }
                list.poll().run();
                try { param.remove(0); } catch (Exception e) {}
            }
            Log.e("end","end");
        }

    };
    private Queue<Runnable>  list = new ConcurrentLinkedQueue<Runnable>();
    public List<Object> param = Collections.synchronizedList(new ArrayList<Object>());
    public ArrayList<Context> ctx;
    private boolean runenable = true; // 是否执行

    public synchronized void addTask (Runnable task, Object param){
        runenable = true;
        try {
            this.param.add(param);
            list.add(task);
            // A worker is started only when none is recorded; the running one clears this field
            // when it finishes.
            if (thread == null){
                thread = new Thread(run); // 执行线程
                thread.start();
            }
        } catch (Exception e) {

        }
    }

    public void close() {
        runenable = false; // 禁止线程执行
    }
}
