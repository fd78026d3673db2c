/*
 * Runs a subclass's execute under a thread name built once, at construction, from a format string
 * and its arguments.
 */
package internal;

import okhttp3.internal.Util;

/** Runnable implementation which always sets its thread name. */
public abstract class NamedRunnable implements Runnable {
  protected final String name;

  public NamedRunnable(String format, Object... args) {
    this.name = Util.format(format, args);
  }

  @Override public final void run() {
    String oldName = Thread.currentThread().getName();
    Thread.currentThread().setName(name);
    try {
      execute();
    } finally {
      // Done in finally so the thread gets its earlier name back even if execute throws.
      Thread.currentThread().setName(oldName);
    }
  }

  protected abstract void execute();
}
