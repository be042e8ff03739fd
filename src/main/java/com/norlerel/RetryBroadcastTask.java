/*
 * Deferred retry for a push message: run calls the receiver's dispatchMessage again with the same
 * text and flag, which either posts it or schedules another retry.
 */
package com.norlerel;

class RetryBroadcastTask implements Runnable {
    final HangjuBroadcastReceiver receiver;
    final String payload;
    final boolean register;

    RetryBroadcastTask(HangjuBroadcastReceiver receiver, String payload, boolean register) {

        this.receiver = receiver;
        this.payload = payload;
        this.register = register;
    }

    @Override
    public void run() {
        this.receiver.dispatchMessage(
                this.payload,
                this.register
        );
    }
}
