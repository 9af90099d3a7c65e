// Stand-in for the Paper server (not the real server): just enough host to load, run and try EntityGuard.
package com.tools.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-ins in ./plugins, runs one world named world at 20 ticks a second and reads
 * console lines. With --regionized, global region tasks run on a global region thread and region
 * tasks on region threads, as on a regionized server; otherwise all runs on the main thread.
 * A test can create it in-process, load a plug-in from its class path and tick it by hand.
 */
public final class StandInServer implements Server {

    private static final Logger LOG = Logger.getLogger("Server");

    private final File root;
    private final PrintStream out;
    private final Set<Thread> tickThreads = ConcurrentHashMap.newKeySet();
    private final Set<Thread> regionThreads = ConcurrentHashMap.newKeySet();
    final StandInWorld world = new StandInWorld(this, "world");
    final Map<UUID, StandInEntity> live = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final EventBus events = new EventBus();
    private final TickScheduler mainScheduler = new TickScheduler();
    private final TickScheduler globalScheduler;
    private final RegionScheduler regionScheduler;
    /** Null unless regionized. */
    private final ThreadedRegionScheduler regions;
    private final ExecutorService globalThread;
    private final ExecutorService regionPool;
    volatile long currentTick;
    private volatile boolean running = true;

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };

    /** Created on the thread that will tick it; that thread is the main thread. */
    public StandInServer(File root, boolean regionized, PrintStream out) {
        this.root = root;
        this.out = out;
        Logger rootLogger = Logger.getLogger("");
        for (Handler h : rootLogger.getHandlers()) {
            rootLogger.removeHandler(h);
        }
        rootLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print(String.format("[%tT %s]: %s", r.getMillis(), r.getLevel(), r.getMessage())
                        + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        if (regionized) {
            globalThread = Executors.newSingleThreadExecutor(tickThreadFactory("Global Region Thread", false));
            regionPool = Executors.newFixedThreadPool(2, tickThreadFactory("Region Thread", true));
            globalScheduler = new TickScheduler();
            regions = new ThreadedRegionScheduler(regionPool);
            regionScheduler = regions;
        } else {
            tickThreads.add(Thread.currentThread());
            globalThread = null;
            regionPool = null;
            regions = null;
            globalScheduler = mainScheduler;
            regionScheduler = new FallbackRegionScheduler(mainScheduler);
        }
        Bukkit.setServer(this);
    }

    private ThreadFactory tickThreadFactory(String name, boolean region) {
        AtomicInteger n = new AtomicInteger();
        return task -> {
            Thread t = new Thread(task, name + " #" + n.incrementAndGet());
            t.setDaemon(true);
            tickThreads.add(t);
            if (region) {
                regionThreads.add(t);
            }
            return t;
        };
    }

    public static void main(String[] args) {
        Thread.currentThread().setName("Server thread");
        StandInServer server = new StandInServer(new File("."), List.of(args).contains("--regionized"),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.loadPlugins();
        // A world seldom starts empty: a villager stands at spawn.
        server.spawn(EntityType.VILLAGER, 0, 0, false, false, false);
        LOG.info("Done! Console: a plug-in command, summon, entities, load, unload, join, tab, stop");
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                LOG.warning("Console closed: " + ex);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; server.running && (line = lines.poll()) != null; ) {
                server.console(line);
            }
            if (server.running) {
                server.tick();
            }
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /* ------------------------------------------------------------ plug-ins */

    void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()));
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not load " + jar.getName(), ex);
            }
        }
    }

    /** Reads plugin.yml from the loader, creates the main class, registers its commands and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (regions != null && !Boolean.TRUE.equals(description.get("folia-supported"))) {
            throw new IllegalStateException(name + " is not marked folia-supported");
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        Object declared = description.getOrDefault("commands", Map.of());
        for (Object command : ((Map<?, ?>) declared).keySet()) {
            own.put((String) command, new PluginCommand());
        }
        commands.putAll(own);
        plugin.init(this, name, new File(root, "plugins/" + name), own);
        LOG.info("Enabling " + name);
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    /* ------------------------------------------------------------ console */

    /** Runs one console line as the console would. */
    public void console(String line) {
        String[] words = words(line);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> stop();
                case "summon" -> summon(args);
                case "entities" -> print(census());
                case "load", "unload" -> setChunkLoaded(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                        words[0].equals("load"));
                case "join" -> join(args[0]);
                case "tab" -> print("Tab completions: "
                        + String.join(", ", tabComplete(console, line.replaceFirst("^\\s*/?tab\\s+", ""))));
                default -> dispatch(console, line);
            }
        } catch (RuntimeException ex) {
            print("Error: " + ex);
        }
    }

    private static String[] words(String line) {
        return line.trim().replaceFirst("^/", "").split("\\s+");
    }

    /** Runs a plug-in command line for the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = words(line);
        // Only the plain label is looked up: no aliases and no plugin:command form, both of which
        // a real server accepts.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of a partly typed command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** summon TYPE [count] [x z] [named] [tamed] [persistent] */
    private void summon(String[] args) {
        EntityType type;
        try {
            type = EntityType.valueOf(args[0].toUpperCase());
        } catch (IllegalArgumentException ex) {
            print("Unknown entity type: " + args[0]);
            return;
        }
        List<String> rest = new ArrayList<>(List.of(args).subList(1, args.length));
        boolean named = rest.remove("named");
        boolean tamed = rest.remove("tamed");
        boolean persistent = rest.remove("persistent");
        int count = rest.isEmpty() ? 1 : Integer.parseInt(rest.get(0));
        int x = rest.size() > 2 ? Integer.parseInt(rest.get(1)) : 0;
        int z = rest.size() > 2 ? Integer.parseInt(rest.get(2)) : 0;
        for (int i = 0; i < count; i++) {
            spawn(type, x, z, named, tamed, persistent);
        }
        print("Summoned " + count + " " + type + " at " + x + " " + z);
    }

    /* ------------------------------------------------------------ world */

    /** Spawns an entity at the centre of block x z and fires EntitySpawnEvent. */
    public Entity spawn(EntityType type, int x, int z, boolean named, boolean tamed, boolean persistent) {
        StandInEntity entity = StandInEntity.create(type);
        if (named && entity instanceof Item) {
            entity.itemStack.setItemMeta(() -> Component.text("named"));
        } else if (named) {
            entity.customName = Component.text("named");
        }
        entity.tamed = tamed;
        entity.persistent = persistent;
        place(entity, x, z);
        // The entity is already live and in its chunk when EntitySpawnEvent fires, and nothing
        // checks for cancellation. Bukkit fires this event before adding the entity and skips it
        // if a listener cancels.
        events.call(new EntitySpawnEvent(entity));
        return entity;
    }

    /** A player without operator rights joins at block 0 0. */
    public Player join(String name) {
        // No PlayerJoinEvent fires for a joining player, unlike a real server.
        StandInEntity.PlayerEntity player = place(new StandInEntity.PlayerEntity(name), 0, 0);
        players.add(player);
        LOG.info(name + " joined the game");
        return player;
    }

    private <T extends StandInEntity> T place(T entity, int x, int z) {
        entity.server = this;
        entity.x = x + 0.5;
        entity.z = z + 0.5;
        entity.spawnTick = currentTick;
        // Spawning into an unloaded chunk loads it.
        setChunkLoaded(entity.chunkX(), entity.chunkZ(), true);
        live.put(entity.getUniqueId(), entity);
        return entity;
    }

    /** Takes the entity out of the world and fires EntityRemoveFromWorldEvent, on the caller's thread. */
    void despawn(StandInEntity entity) {
        if (live.remove(entity.getUniqueId()) != null) {
            events.call(new EntityRemoveFromWorldEvent(entity));
        }
    }

    private void setChunkLoaded(int x, int z, boolean loaded) {
        StandInWorld.StandInChunk chunk = world.getChunkAt(x, z);
        if (!world.setLoaded(chunk, loaded)) {
            return;
        }
        List<Entity> entities = List.of(chunk.getEntities());
        events.call(loaded ? new EntitiesLoadEvent(entities) : new EntitiesUnloadEvent(entities));
        LOG.info((loaded ? "Loaded" : "Unloaded") + " chunk " + x + "," + z + " with " + entities.size() + " entities");
    }

    /** The world's own count of live entities in loaded chunks, by type. */
    private String census() {
        Map<EntityType, Integer> byType = new TreeMap<>();
        for (StandInEntity e : live.values()) {
            if (world.isChunkLoaded(e.chunkX(), e.chunkZ())) {
                byType.merge(e.type, 1, Integer::sum);
            }
        }
        return "Entities in world: " + byType + ", total " + byType.values().stream().mapToInt(Integer::intValue).sum();
    }

    /* ------------------------------------------------------------ ticking */

    /** One server tick: main-thread tasks, then the global region, then every region with tasks. */
    public void tick() {
        currentTick++;
        mainScheduler.runDue();
        if (regions != null) {
            try {
                globalThread.submit(globalScheduler::runDue).get();
                regions.tickRegions();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Tick failed", ex);
            }
        }
    }

    public void stop() {
        LOG.info("Stopping server");
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
        if (regions != null) {
            globalThread.shutdownNow();
            regionPool.shutdownNow();
        }
        running = false;
    }

    void print(String message) {
        out.println(message.replaceAll("§.", ""));
    }

    /* ------------------------------------------------------------ Server */

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        // Matches the name exactly; Bukkit looks world names up ignoring case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // The live list itself is returned; Bukkit hands out an unmodifiable view.
        return players;
    }

    /** A regionized server refuses the lookup off a region thread, as it cannot tell who owns the entity. */
    @Override
    public Entity getEntity(UUID uuid) {
        if (regions != null && !regionThreads.contains(Thread.currentThread())) {
            throw new IllegalStateException("Cannot look up an entity off its region thread");
        }
        StandInEntity entity = live.get(uuid);
        return entity != null && world.isChunkLoaded(entity.chunkX(), entity.chunkZ()) ? entity : null;
    }

    @Override
    public BukkitScheduler getScheduler() {
        // Returns a working scheduler even when regionized, whereas on Folia the Bukkit scheduler
        // throws UnsupportedOperationException.
        return mainScheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return tickThreads.contains(Thread.currentThread());
    }
}
