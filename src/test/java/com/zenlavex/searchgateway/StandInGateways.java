/*
 * Starts a gateway process inside the sgw-gw network namespace through ip netns exec. It uses the
 * JDK running the tests plus the project's compiled classes and native libraries, and passes each
 * gateway spec as an argument. The constructor blocks until the process prints "gateways ready"
 * and echoes earlier output; a background thread then echoes the rest. close() kills the process
 * and waits for it, so try-with-resources bounds its life.
 */
package com.zenlavex.searchgateway;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/Gateway.java inside sgw-gw while a test searches from sgw-phone, and drives
 * Robolectric's main looper in about real time.
 */
public class StandInGateways implements AutoCloseable {
    private final Process process;

    public StandInGateways(String... gateways) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "sgw-gw",
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "-Djava.library.path=target/native", "stubs/Gateway.java"));
        command.addAll(Arrays.asList(gateways));
        // stderr is merged so one reader sees both errors and the ready line.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("gateways ready")) {
            System.out.println("gateway: " + line);
        }
        // Output ended without the ready line, so the process exited first.
        if (line == null) throw new IllegalStateException("the gateway stand-in did not start");
        // Keeps draining output so the process cannot stall on a full pipe.
        new Thread(() -> out.lines().forEach(l -> System.out.println("gateway: " + l))).start();
    }

    /** Idles the main looper until done, or for at most timeoutMs. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Each turn idles the looper 20 ms and sleeps 20 ms, and timeoutMs counts turns; for
        // example 3000 allows at most 150 turns.
        for (long t = 0; !done.getAsBoolean() && t < timeoutMs; t += 20) {
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
