/*
 * Starts su with -c and the command as a child process that shares this process's standard input,
 * output and error, then blocks until it exits; a failure to start and an interrupt while waiting
 * both return -1.
 */
package me.paranoid.jniexec;

import java.io.IOException;

/**
 * Runs one command as root through the device's root shell.
 */
public class JNIExec {

    /**
     * Runs "su -c cmd", waits for it and returns its exit code, or -1 when it can't be started.
     */
    public static int exec_cmd(String cmd) {
        try {
            return new ProcessBuilder("su", "-c", cmd).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
