/*
 * Sends device commands one at a time and waits for a reply id before sending the next. Queued
 * commands go out through mBaseProtocol.packageData. A single-thread timer resends the current
 * command every 2 seconds until checkCommandId sees one of its expected ids or the retries run
 * out; either way, the next queued command follows. mBaseProtocol is never assigned here, so a
 * subclass must set it before any send.
 */
package com.ellelor.sdk.command;

import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseCommand {
    private Queue<Command> mCommandCache;
    protected ProtocolWrapper mBaseProtocol;
    private boolean isBusy = false;
    /**
     * Starts empty, so a reply id checked before any queued command is sent matches nothing.
     */
    private int[] mCurrentCommandId = {};
    private byte[] mCurrentCommand;
    private ScheduledThreadPoolExecutor mExecutor;
    private ScheduledFuture<?> mFuture;
    private CommandTimeoutCallback commandTimeoutCallback;
    private int mCount = 0;
    /**
     * Holds the object's monitor like the synchronized methods, so a resend never overlaps a reply
     * check or a new dispatch.
     */
    private Runnable mRunnable = () -> {
        synchronized (BaseCommand.this) {
            mBaseProtocol.packageData(mCurrentCommand);
            mCount++;
            // Resend every 2 seconds; after three resends (four sends in total) report a timeout
            if (mCount > 2) {
                mFuture.cancel(false);
                mCount = 0;
                isBusy = false;
                if (commandTimeoutCallback != null) {
                    // Reports only the first expected id.
                    commandTimeoutCallback.onCommandTimeOut(mCurrentCommandId[0]);
                }
                execute();
            }
        }
    };

    public BaseCommand() {
        mCommandCache = new LinkedBlockingQueue<>();
        mExecutor = new ScheduledThreadPoolExecutor(1);
    }

    protected synchronized void execute(byte[] command, int... commandIds) {
        mCommandCache.add(new Command(command, commandIds));
        execute();
    }

    /**
     * Sends at once, outside the queue, with no retry or reply tracking, even while a queued
     * command is waiting for its reply.
     */
    protected synchronized void execute(byte[] command) {
        mBaseProtocol.packageData(command);
    }

    /**
     * Does nothing while a command is in flight or the queue is empty. Otherwise it sends the head
     * of the queue, resets the resend count and starts the 2-second resend timer.
     */
    private synchronized void execute() {
        if (!isBusy) {
            Command c = mCommandCache.poll();
            if (c != null) {
                mCurrentCommand = c.command;
                mCurrentCommandId = c.commandIds;
                mBaseProtocol.packageData(mCurrentCommand);
                isBusy = true;
                mCount = 0;
                mFuture = mExecutor.scheduleAtFixedRate(mRunnable, 2000, 2000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Any one of the current command's ids completes it. An id that arrives after a timeout is
     * checked against the next command's ids instead.
     */
    protected synchronized void checkCommandId(int commandId) {
        for (int i : mCurrentCommandId) {
            if (i == commandId) {
                mFuture.cancel(true);
                isBusy = false;
                execute();
            }
        }
    }

    protected void registerCommandTimeoutCallback(CommandTimeoutCallback commandTimeoutCallback) {
        this.commandTimeoutCallback = commandTimeoutCallback;
    }

    private class Command {
        public byte[] command;
        public int[] commandIds;

        public Command(byte[] command, int[] commandIds) {
            this.command = command;
            this.commandIds = commandIds;
        }
    }
}
