/*
 * Wraps a record cursor so each onNext waits at most timeoutMillis for the inner cursor's next
 * result. Each step therefore blocks the caller instead of running asynchronously. close,
 * isClosed, getExecutor and accept pass straight to the inner cursor.
 */
package site.evlano.db.foundationdb;

import com.apple.foundationdb.record.RecordCoreException;
import com.apple.foundationdb.record.RecordCursor;
import com.apple.foundationdb.record.RecordCursorResult;
import com.apple.foundationdb.record.RecordCursorVisitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public class TimeoutCursor<T> implements RecordCursor<T> {
  private final RecordCursor<T> inner;
  private final int timeoutMillis;

  public TimeoutCursor(RecordCursor<T> inner, int timeoutMillis) {
    this.inner = inner;
    this.timeoutMillis = timeoutMillis;
  }

  @Nonnull
  @Override
  public CompletableFuture<RecordCursorResult<T>> onNext() {
    try {
      CompletableFuture<RecordCursorResult<T>> innerFuture = inner.onNext();
      // The wait happens on the calling thread, and the future returned is already complete.
      return CompletableFuture.completedFuture(
          innerFuture.get(timeoutMillis, TimeUnit.MILLISECONDS));
    } catch (TimeoutException | ExecutionException | InterruptedException ex) {
      // A timeout, a failed inner future or an interrupt is thrown from onNext itself, not
      // returned as a failed future.
      throw new RecordCoreException("Exception waiting for future", ex);
    }
  }

  @Override
  public void close() {
    inner.close();
  }

  @Override
  public boolean isClosed() {
    return inner.isClosed();
  }

  @Nonnull
  @Override
  public Executor getExecutor() {
    return inner.getExecutor();
  }

  @Override
  public boolean accept(@Nonnull RecordCursorVisitor recordCursorVisitor) {
    return inner.accept(recordCursorVisitor);
  }
}
