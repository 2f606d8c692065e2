package fr.zaldevex.controller;

import android.util.Log;

import fr.zaldevex.event.SyncEvent;
import fr.zaldevex.time.NTPResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Measures the offset between this device's clock and an NTP server's with SNTP samples, off the
 * main thread. The offset of the sample with the shortest round trip is cached per address, and a
 * SyncEvent is posted after every sync, failed ones included.
 */
public class SyncManager {

    public static final int NTP_PORT = 123;
    public static final int DEFAULT_SAMPLES = 5;
    public static final int TIMEOUT_MS = 2000;
    /**
     * Seconds from 1900 (NTP era 0) to 1970.
     */
    private static final long NTP_TO_UNIX_S = 2208988800L;

    private static SyncManager instance;

    private final Map<String, Long> offsets = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SyncManager() {}

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * A cached offset is announced at once unless ignoreCache asks for fresh samples.
     */
    public void sync(String addr, boolean ignoreCache) {
        if (!ignoreCache && getCachedOffset(addr) != null) {
            EventBus.getDefault().post(new SyncEvent("cache"));
        } else {
            sync(addr, DEFAULT_SAMPLES);
        }
    }

    public void sync(final String addr, final int samples) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<NTPResponse> responses = new ArrayList<>();
                for (int i = 0; i < samples; i++) {
                    try {
                        responses.add(sample(addr));
                    } catch (IOException e) {
                        Log.e("sync", "ntp sample failed for " + addr + ": " + e);
                    }
                }
                String text = "failed";
                if (!responses.isEmpty()) {
                    NTPResponse best = Collections.min(responses);
                    offsets.put(addr, best.offset);
                    text = "synced";
                    Log.i("sync", addr + " best " + best);
                }
                EventBus.getDefault().post(new SyncEvent(text));
            }
        });
    }

    public Long getCachedOffset(String addr) {
        return addr == null ? null : offsets.get(addr);
    }

    /**
     * One SNTP exchange: t1 sent, t2 received by the server, t3 sent back, t4 received here.
     */
    protected NTPResponse sample(String addr) throws IOException {
        byte[] buf = new byte[48];
        buf[0] = 0x23; // version 4, client mode
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.connect(InetAddress.getByName(addr), NTP_PORT);
            long t1 = System.currentTimeMillis();
            socket.send(new DatagramPacket(buf, buf.length));
            DatagramPacket answer = new DatagramPacket(new byte[48], 48);
            socket.receive(answer);
            long t4 = System.currentTimeMillis();
            byte[] d = answer.getData();
            long t2 = readTimestamp(d, 32), t3 = readTimestamp(d, 40);
            long t21 = t2 - t1, t34 = t3 - t4;
            return new NTPResponse(t21, t34, t21 - t34, (t21 + t34) / 2);
        }
    }

    static long readTimestamp(byte[] d, int at) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (d[at + i] & 0xff);
            fraction = (fraction << 8) | (d[at + 4 + i] & 0xff);
        }
        return (seconds - NTP_TO_UNIX_S) * 1000 + ((fraction * 1000) >>> 32);
    }
}
