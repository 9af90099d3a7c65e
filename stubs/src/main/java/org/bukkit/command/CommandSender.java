// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
