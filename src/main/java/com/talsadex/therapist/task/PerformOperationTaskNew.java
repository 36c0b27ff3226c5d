/*
 * Runs an Operation off the main thread and delivers its result to a listener on the main thread.
 * Each instance owns a single-thread executor, so repeated executeTaskAsync calls on one instance
 * run one after another in call order.
 */
package com.talsadex.therapist.task;

import android.os.Handler;
import android.os.Looper;

import com.talsadex.therapist.operation.Operation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PerformOperationTaskNew<W> {

    ExecutorService executors = Executors.newSingleThreadExecutor();

    private
    Operation<W> operation;
    private
    OperationCompletionListener<W> operationCompletionListener;

    public PerformOperationTaskNew(Operation<W> operation, OperationCompletionListener<W> operationCompletionListener) {
        this.operation = operation;
        this.operationCompletionListener = operationCompletionListener;
    }

    public void executeTaskAsync() {
        Runnable r = () -> {
            W performedOperation = operation.performOperation();
            onUpdateResponse(performedOperation);
        };
        // An exception from performOperation is held by the Future that submit returns. That
        // Future is not kept, so in that case the listener is not called.
        executors.submit(r);
    }

    private void onUpdateResponse(final W performedOperation) {
        // Posting to the main looper lets the listener touch UI. The null check also runs there,
        // at delivery time.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (operationCompletionListener != null)
                operationCompletionListener.onComplete(performedOperation);
        });

    }


    public interface OperationCompletionListener<U> {
        void onComplete(U u);

    }
}
