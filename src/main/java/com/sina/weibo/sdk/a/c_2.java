/*
 * Runs a background computation and reports its result on the main thread. M is the Callable that
 * sets the running thread's priority to O and calls the subclass's l(). N wraps M in a FutureTask
 * whose done() packs this task and the result into an a_2 and posts it as message 1 to handler x
 * on the main looper. x then calls onPostExecute and sets state L to W; L starts at U, and b_2
 * holds the three state values.
 */
package com.sina.weibo.sdk.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class c_2<Params, Progress, Result> {
    volatile int L = b_2.U;
    /**
     * Passed to Process.setThreadPriority, where positive values mean lower priority than the
     * default 0.
     */
    int O = 5;
    Params[] P;

    Handler x = new Handler(Looper.getMainLooper()) {
        //处理消息
        @Override
        public final void handleMessage(Message msg) {
            @SuppressWarnings({"unchecked"})
            final a_2 result = (a_2) msg.obj;
            switch (msg.what) {
                case 1:
                    // done() always puts exactly one value in the data array, so slot 0 holds the
                    // result.
                    result.S.onPostExecute(result.T[0]);
                    result.S.L = b_2.W;
                    msg.obj = null;
                    break;
            }
        }
    };

    final d_2<Params, Result> M = new d_2<Params, Result>() {
        public final Result call() {
            // 设置线程的优先级
            android.os.Process.setThreadPriority(O);
            // 调用子类的耗时代码
            return l();
        }
    };

    abstract class c_3 extends FutureTask<Result> implements Comparable<Object> {
        /**
         * THREAD PRIORITY
         */
        int priority;

        public c_3(final d_2<Params, Result> callable) {
            super(callable);
            // Copies the callable's priority, 10 unless changed, for use by the compareTo that
            // concrete subclasses supply.
            this.priority = callable.priority;
        }

    }

    static final class a_2<Data> {
        final c_2 S;
        final Data[] T;

        a_2(c_2 task, Data... data) {
            this.S = task;
            this.T = data;
        }
    }

    abstract static class d_2<Params, Result> implements Callable<Result> {
        Params[] Y;
        int priority = 10;

        private d_2() {
        }
    }


    final FutureTask<Result> N = new FutureTask<Result>(M) {
        protected final void done() {
            Message message;
            Result result = null;
            try {
                result = get();
                message = x.obtainMessage(1, new a_2<Result>(c_2.this, result));
            } catch (InterruptedException e) {
                android.util.Log.w("AsyncTask", e);
                // An interrupted get posts nothing, so onPostExecute is not called and L keeps its
                // value.
                return;
            } catch (ExecutionException e) {
                // A failure inside l() is rethrown as a RuntimeException carrying the original
                // cause.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // Cancellation still posts message 1, so onPostExecute runs with a null result.
                message = x.obtainMessage(
                        1, new a_2<Result>(c_2.this, (Result) null));
            } catch (Throwable t) {
                throw new RuntimeException(
                        "An error occured while executing doInBackground()",
                        t);
            }
            message.sendToTarget();
        }
    };

    //子类重写这个方法
    protected abstract Result l();

    protected void onPostExecute(Result result) {
    }

    //线程的运行状态
    public static final class b_2 {
        /**
         * {@link c_2} 还没有执行
         */
        public static final int U = 1;

        /**
         * {@link c_2} 正在运行
         */
        public static final int V = 2;

        /**
         * {@link c_2} 已经执行完成
         */
        public static final int W = 3;

        private static final int[] X = new int[]{
                U, V, W
        };

        public static int[] m() {
            // Returns a copy so callers cannot change the shared array.
            return X.clone();
        }

        protected b_2() {
        }
    }
}
