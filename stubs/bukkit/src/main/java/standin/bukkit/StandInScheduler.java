// Part of the stand-in Paper server: the scheduler.
package standin.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** One tick is 50 ms; runTask uses the single "Server thread", the asynchronous calls a pool. */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> daemon(r, "Scheduler"));
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private final class Task implements BukkitTask, Runnable {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean repeating;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean repeating) {
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
        }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getName()
                        + " generated an exception while executing task " + id, t);
            } finally {
                if (!repeating) {
                    tasks.remove(id);
                }
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            tasks.remove(id);
            future.cancel(false);
        }
    }

    private BukkitTask start(Plugin plugin, Runnable body, boolean repeating, Function<Task, Future<?>> schedule) {
        Task task = new Task(plugin, body, repeating);
        tasks.put(task.id, task);
        task.future = schedule.apply(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Runs as soon as the server thread is free rather than on the next tick, and takes a
        // disabled plug-in without the IllegalPluginAccessException Bukkit throws.
        return start(plugin, task, false, serverThread::submit);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return start(plugin, task, false, pool::submit);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return start(plugin, task, false, t -> pool.schedule(t, Math.max(0, delay) * TICK_MS, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit's scheduler runs a timer with
        // such a period only once.
        return start(plugin, task, true, t -> pool.scheduleAtFixedRate(t, Math.max(0, delay) * TICK_MS,
                Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS));
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    /** Drops waiting tasks and gives running ones a few seconds to end. */
    void shutdown() {
        pool.shutdownNow();
        serverThread.shutdown();
        try {
            serverThread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
