/*
 * Runs a command line through sh -c and collects its standard output as text, using one shared
 * instance.
 */
package com.cocos.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs shell commands.
 */
public class ShellUtil {
    private static final ShellUtil instance = new ShellUtil();

    public static ShellUtil getInstance() {
        return instance;
    }

    /**
     * Returns what the command prints on its standard output, one line each, or "" when it cannot
     * run.
     */
    public String exec(String command) {
        StringBuilder output = new StringBuilder();
        try {
            // sh -c lets the command use pipes and redirections; standard error is never read, so
            // only stdout lines appear in the result.
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            // Any failure, even after part of the output was read, returns an empty string and
            // discards what was read so far.
            return "";
        }
        return output.toString();
    }
}
