/*
 * Static server configuration with two parts. One is a list of base URLs, each tagged with an
 * environment label of REAL, STAGE or DEV. The other is a map whose keys "include" and "exclude"
 * each lead to a list of domain names. Nothing here reads these values.
 */
package config;

import app.util.AppUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.HashMap;

public final class ServerConfig {
    public static final ServerConfig INSTANCE = new ServerConfig();
    /**
     * Entries stay in the order listed, and several share an environment label, so the label is
     * not a unique key.
     */
    public static final ArrayList<ServerEntry> servers = AppUtils.arrayListOf(new ServerEntry[]{
            new ServerEntry("REAL", "https://portal.alpha.example/"),
            new ServerEntry("REAL", "https://portal.beta.example/"),
            new ServerEntry("STAGE", "https://portal-test.beta.example/"),
            new ServerEntry("DEV", "https://test.alpha.example/"),
            new ServerEntry("DEV", "https://ns.gamma.example/"),
            new ServerEntry("DEV", "https://portal.gamma.example/"),
            new ServerEntry("DEV", "https://portal-b.gamma.example/"),
            new ServerEntry("DEV", "https://portal-c.alpha.example/")});
    /**
     * The include list holds full account hostnames, while most exclude entries start with a dot.
     */
    public static final HashMap<String, ArrayList<String>> domainRules = MapsKt.hashMapOf(new Pair[]{new Pair("include", AppUtils.arrayListOf(new String[]{"account.alpha.example", "account.gamma.example", "account.delta.example", "account.beta.example"})), new Pair("exclude", AppUtils.arrayListOf(new String[]{".alpha.example", ".gamma.example", ".delta.example", "beta.example"}))});
}
