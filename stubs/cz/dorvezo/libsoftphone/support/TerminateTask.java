// Stand-in for the libsoftphone engine: the task that shuts the engine down.
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Terminates the engine: hangs up the calls, unregisters the accounts, then calls {@link #onTerminated()} on the
 * main thread. {@link #cancel()} stops a termination that has not finished yet.
 */
public class TerminateTask {
    private boolean mCancelled;

    public void execute() {
        mCancelled = false;
        Instance.State.beginTermination();
        AndroidUtil.handler.post(() -> {
            if (mCancelled) return;
            Instance.State.finishTermination();
            onTerminated();
        });
    }

    public void cancel() {
        mCancelled = true;
        Instance.State.cancelTermination();
    }

    protected void onTerminated() {
        Instance.deinit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
