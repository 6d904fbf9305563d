// Stand-in for the Bukkit API: a task that the stand-in Server runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private long ticksLeft;
    private long period;
    private boolean cancelled;

    /** Runs once, delay ticks from now. */
    public void runTaskLater(JavaPlugin plugin, long delay) {
        schedule(plugin, delay, 0);
    }

    /** Runs delay ticks from now, then every period ticks until cancel(). */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        schedule(plugin, delay, period);
    }

    private void schedule(JavaPlugin plugin, long delay, long period) {
        this.ticksLeft = Math.max(delay, 1);
        this.period = period;
        plugin.getServer().schedule(this);
    }

    public void cancel() {
        cancelled = true;
    }

    /** Called by the server once a tick; returns false once the task is done. */
    public boolean tick() {
        if (!cancelled && --ticksLeft <= 0) {
            run();
            if (period > 0) ticksLeft = period;
            else cancelled = true;
        }
        return !cancelled;
    }
}
