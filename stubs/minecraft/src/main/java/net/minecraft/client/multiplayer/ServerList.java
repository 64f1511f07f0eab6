// Stand-in for Minecraft's ServerList: the saved servers, kept in servers.dat in the game directory as
// plain text, one "name<TAB>address" line per server.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerList");
    private final Path file;
    private final List<ServerData> serverList = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.toPath().resolve("servers.dat");
    }

    public void load() {
        serverList.clear();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t", 2);
                    if (parts.length == 2) serverList.add(new ServerData(parts[0], parts[1], ServerData.Type.OTHER));
                }
            }
        } catch (IOException e) {
            LOGGER.error("Couldn't load server list", e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (ServerData d : serverList) lines.add(d.name + "\t" + d.ip);
        try {
            // Only name and address are written, straight over the file, whereas the game also
            // keeps icons and texture settings and saves through a temporary file.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't save server list", e);
        }
    }

    public ServerData get(int index) {
        return serverList.get(index);
    }

    public ServerData get(String ip) {
        for (ServerData d : serverList) {
            if (d.ip.equals(ip)) return d;
        }
        return null;
    }

    public int size() {
        return serverList.size();
    }
}
