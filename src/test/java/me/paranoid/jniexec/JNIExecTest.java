/*
 * Runs real commands through exec_cmd. Loading the stock module must return 0 and write a status
 * file under the directory named by PGM2_MOD_DIR. The exit code 3 must come back unchanged, and a
 * final reboot must remove that directory.
 */
package me.paranoid.jniexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JNIExecTest {

    @Test
    public void runsCommandsThroughTheRootShell() throws Exception {
        String dir = System.getenv("PGM2_MOD_DIR");
        try {
            assertEquals(0, JNIExec.exec_cmd("insmod src/main/assets/mod_stock.ko"));
            assertEquals("enabled = 0\nunlocked = 0\n", new String(Files.readAllBytes(Paths.get(dir, "status"))));
            assertEquals(3, JNIExec.exec_cmd("exit 3"));
        } finally {
            assertEquals(0, JNIExec.exec_cmd("reboot"));
        }
        assertFalse(new File(dir).exists());
    }
}
