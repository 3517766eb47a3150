/*
 * Drives one device's command queue directly. Each added command carries the actions that end it,
 * a timeout in milliseconds and a task that records its name in sent. The tests check three
 * things: only the head runs until one of its end actions arrives for the MAC; the error action
 * empties the queue; and a timeout advances the queue while a command added with -1 keeps waiting.
 */
package com.ellelor.communication.commandcache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CommandCacheControlTest {

    /**
     * The timeout path adds to this list while the test thread sleeps, so the list must be
     * thread-safe.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final CommandCacheControl queue = new CommandCacheControl("A4C138000001", "BP5S", "error_bp");

    /**
     * Every command ends on its own name plus _done, on error_bp or on
     * action_communication_timeout, and its task records the name when it starts.
     */
    private void add(String name, long timeout) {
        queue.commandExecuteInsSet(Arrays.asList(name + "_done", "error_bp", "action_communication_timeout"),
                timeout, () -> sent.add(name));
    }

    @Test
    public void runsOneCommandAtATimeAndStartsTheNextOnItsEndAction() {
        add("battery", 4500);
        add("time", 4500);
        // Adding to an empty queue starts the head at once, while time waits behind it.
        assertEquals(Arrays.asList("battery"), sent);

        // An action outside the head's end list starts nothing, even for the right MAC.
        queue.onNotify("A4C138000001", "other_action", "{}");
        assertEquals(Arrays.asList("battery"), sent);

        queue.onNotify("A4C138000001", "battery_done", "{}");
        assertEquals(Arrays.asList("battery", "time"), sent);
        queue.onNotify("A4C138000001", "time_done", "{}");
        assertEquals(0, queue.getQueue().size());
    }

    @Test
    public void errorActionClearsTheQueue() {
        add("battery", 4500);
        add("time", 4500);
        // The error ends battery and drops time without running it.
        queue.onNotify("A4C138000001", "error_bp", "{\"error\":4}");
        assertEquals(0, queue.getQueue().size());
        assertEquals(Arrays.asList("battery"), sent);
    }

    @Test
    public void timeoutStartsTheNextAndMinusOneWaitsWithoutTimeout() throws Exception {
        add("battery", 100);
        // another command's notification leaves the head's timeout running
        queue.onNotify("A4C138000001", "other_action", "{}");
        add("measure", -1);
        add("time", 100);
        // Polls for up to about five seconds until battery's 100 ms timeout has started measure.
        for (int i = 0; i < 500 && sent.size() < 2; i++) {
            Thread.sleep(10);
        }
        // 150 ms outlasts any 100 ms timer. So time still not running shows that measure, added
        // with -1, has no timer, and both stay queued.
        Thread.sleep(150);
        assertEquals(Arrays.asList("battery", "measure"), sent);
        assertEquals(2, queue.getQueue().size());

        // measure ends on the timeout action like on any end action, which starts time.
        queue.onNotify("A4C138000001", "action_communication_timeout", "{}");
        assertEquals(Arrays.asList("battery", "measure", "time"), sent);
    }
}
