package com.brilator.mdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The committed R.java is the app's only R class, so every resource that res/ holds must get from
 * aapt2 the id R.java gives it (pinned by res/values/public.xml). R.java names more resources than
 * res/ holds; those are absent from aapt2's R.txt and are skipped.
 */
public class RIdsMatchTest {

    @Test
    public void committedRMatchesAaptOutput() throws Exception {
        // R.txt is written to <build dir>/aapt by the aapt2 link; the test classes sit in <build dir>/test-classes.
        Path buildDir = Path.of(RIdsMatchTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Map<String, Integer> aapt = new HashMap<>();
        for (String line : Files.readAllLines(buildDir.resolve("aapt/R.txt"))) {
            String[] f = line.split(" ");    // int <type> <name> 0x7f......
            if (f.length == 4 && f[0].equals("int")) {
                aapt.put(f[1] + "/" + f[2], Integer.decode(f[3]));
            }
        }
        TreeSet<String> bad = new TreeSet<>();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                    continue;
                }
                String key = type.getSimpleName() + "/" + f.getName();
                Integer got = aapt.get(key);
                if (got == null) {
                    continue;
                }
                checked++;
                if (got != f.getInt(null)) {
                    bad.add(key + " R.java=0x" + Integer.toHexString(f.getInt(null)) + " aapt=0x" + Integer.toHexString(got));
                }
            }
        }
        assertTrue("no resource of R.java found in R.txt", checked > 0);
        assertEquals("ids differ: " + bad, 0, bad.size());
    }
}
