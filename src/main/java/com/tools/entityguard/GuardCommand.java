/*
 * Handles the plugin's admin command and its tab completion. Senders without the admin permission
 * are refused. The first argument picks a subcommand, and with no argument the command shows info.
 * "clean" asks the engine to clean, "reload" reloads the plugin, and "info" prints a report built
 * from the config, registry, scheduler and engine.
 */
package com.tools.entityguard;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;

/**
 * 主命令：info（统计）、clean（强制清理）、reload（重载配置）。
 */
final class GuardCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("info", "clean", "reload");

    private final EntityGuard plugin;

    GuardCommand(EntityGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("entityguard.admin")) {
            sender.sendMessage("§c没有权限使用该命令。");
            return true;
        }
        // Lowercasing lets "CLEAN" or "Info" match the case labels below.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase();
        switch (sub) {
            case "info" -> sendInfo(sender);
            case "clean" -> {
                // This only submits the request to the engine. The reply below is sent straight
                // away, with no result from the clean itself.
                plugin.engine().requestForceClean(200);
                sender.sendMessage("§a[EntityGuard] §f已触发彻底清理：忽略水位线，清掉全部可清理的掉落物/经验球/弹射物/载具/TNT"
                        + "（受保护实体仍会保留）。");
            }
            case "reload" -> {
                plugin.reload();
                // The config is read after reload(), so the reported limit comes from whatever
                // configuration reload left in place.
                sender.sendMessage("§a[EntityGuard] §f配置已重新加载，上限=" + plugin.config().totalLimit);
            }
            default -> sender.sendMessage("§e用法：/" + label + " <info|clean|reload>");
        }
        // Every path returns true, including unknown subcommands, which the default branch answers
        // with its own usage line. Bukkit therefore never prints the plugin.yml usage text.
        return true;
    }

    private void sendInfo(CommandSender sender) {
        GuardConfig cfg = plugin.config();
        EntityRegistry registry = plugin.registry();
        sender.sendMessage("§6===== EntityGuard =====");
        sender.sendMessage("§7调度模式：§f" + plugin.sched().modeDescription()
                + "§7  |  检测周期：§f250ms");
        sender.sendMessage("§7判定依据：§8" + plugin.sched().evidence());
        sender.sendMessage("§7清理开关：§f" + (cfg.enabled ? "开" : "关")
                + "§7  |  当前模式：§f" + plugin.engine().stats());
        sender.sendMessage("§7实体总量：§f" + registry.total() + " §7/ 上限 §f" + cfg.totalLimit
                + "§7  |  注册表条目：§f" + registry.trackedSize()
                + "§7  |  受保护：§f" + registry.protectedTotal()
                + "§7  |  计数对账：§f" + (registry.auditAvailable() ? "正常" : "已停用"));
        for (EntityCategory cat : EntityCategory.ALL) {
            int count = registry.count(cat);
            int limit = cfg.limit(cat);
            // The "near" threshold truncates limit × 0.8. With limit 1000, counts 0–799 are
            // normal, 800–1000 are near, and 1001 and up are over. A count equal to the limit is
            // still near, not over.
            String state = count > limit ? "§c超限" : count >= (int) (limit * 0.8) ? "§e接近" : "§a正常";
            sender.sendMessage("§7- " + cat.display + "：§f" + count + " §7/ §f" + limit
                    + "§7 (水位 " + cfg.trimTarget(cat) + "，清理="
                    + (cfg.cleanable(cat) ? "是" : "否") + ") " + state);
        }
        // The first eight entries are shown in the order typeSnapshot returns them, so any ranking
        // comes from the registry.
        List<Map.Entry<EntityType, Integer>> top = registry.typeSnapshot();
        if (!top.isEmpty()) {
            String detail = top.stream().limit(8)
                    .map(entry -> entry.getKey().name() + "=" + entry.getValue())
                    .collect(Collectors.joining("  "));
            sender.sendMessage("§7数量最多的类型：§f" + detail);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. Senders without the permission get an empty list,
        // so the subcommand names stay hidden from them.
        if (args.length == 1 && sender.hasPermission("entityguard.admin")) {
            String prefix = args[0].toLowerCase();
            return SUBCOMMANDS.stream().filter(name -> name.startsWith(prefix)).collect(Collectors.toList());
        }
        return List.of();
    }
}
