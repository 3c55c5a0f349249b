/*
 * Stand-in for the customer's Tizen phone receiving shared apps. A small client (JDK only) of the
 * share protocol that HerbASocketCommPkg serves on TCP port 62435: it sends its device info and
 * free storage, answers the app list by comparing with the packages it already holds, and stores
 * the icons and packages it receives in its folder (<pkgId>.png, <pkgId>.tpk, <pkgId>.version).
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TizenPhone {
    /**
     * Filled by the caller rather than read from any installed package list; compare looks here
     * only after the shared folder gives no same or higher version.
     */
    public final Map<String, String> installed = new HashMap<>();   // pkgId -> version
    public File folder;
    /**
     * Sent to the share server exactly as given and never measured from the folder's disk or
     * lowered as packages arrive.
     */
    public long freeStorage;
    /**
     * Fixed values sent in the 128-byte info block, each cut to at most 32 ASCII bytes.
     */
    public String deviceName = "SM-Z250F";
    public String osVersion = "2.4";
    public String mcc = "404";

    public String checkResult;
    public List<String> received = new ArrayList<>();

    public TizenPhone(File folder, long freeStorage) {
        this.folder = folder;
        this.freeStorage = freeStorage;
    }

    public void receive(String host, int port) throws IOException {
        folder.mkdirs();
        checkResult = null;
        received = new ArrayList<>();
        try (Socket sock = connect(host, port)) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            byte[] info = new byte[128];
            put(info, 0, 32, deviceName);
            put(info, 32, 32, osVersion);
            put(info, 64, 32, mcc);
            put(info, 96, 32, Long.toString(freeStorage));
            out.write(info);

            checkResult = text(readBytes(in, 16), 0, 16);
            if (!checkResult.equals("success-android")) {
                System.out.println("TizenPhone: check result " + checkResult);
                return;
            }

            String appList = text(readBytes(in, 512), 0, 512);
            StringBuilder answer = new StringBuilder();
            int skipped = 0;
            for (String app : appList.split("\\|")) {
                int at = app.indexOf('@');
                if (at < 0) continue;
                int result = compare(app.substring(0, at), app.substring(at + 1));
                if (result != 0) skipped++;
                answer.append(app, 0, at).append('@').append(result).append('|');
            }
            byte[] answerBuf = new byte[512];
            put(answerBuf, 0, 512, answer.toString());
            out.write(answerBuf);

            int count = Integer.parseInt(text(readBytes(in, 32), 0, 32));
            try {
                for (int i = 0; i < count - skipped; i++) {
                    byte[] header = readBytes(in, 224);
                    String pkgId = text(header, 16, 64);
                    String version = text(header, 144, 16);
                    long pkgSize = Long.parseLong(text(header, 160, 32));
                    long imgSize = Long.parseLong(text(header, 192, 32));
                    byte[] icon = readBytes(in, (int) imgSize);
                    byte[] pkg = readBytes(in, (int) pkgSize);
                    // Received packages are only written to the folder, never installed, so the
                    // installed map is unchanged after a transfer.
                    Files.write(new File(folder, pkgId + ".png").toPath(), icon);
                    Files.write(new File(folder, pkgId + ".tpk").toPath(), pkg);
                    Files.write(new File(folder, pkgId + ".version").toPath(),
                            version.getBytes(StandardCharsets.US_ASCII));
                    received.add(pkgId);
                    System.out.println("TizenPhone: stored " + pkgId + " " + version + " " + pkgSize);
                }
            } catch (EOFException e) {
                System.out.println("TizenPhone: connection closed early, stored " + received);
            }
        }
    }

    public Thread receiveInBackground() {
        Thread t = new Thread(() -> {
            try {
                receive("127.0.0.1", 62435);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "TizenPhone");
        t.setDaemon(true);
        t.start();
        return t;
    }

    // 0 = send it, 1/2 = same/higher version among shared apps, 3/4 = same/higher among installed
    private int compare(String pkgId, String version) throws IOException {
        File shared = new File(folder, pkgId + ".version");
        if (shared.exists()) {
            String held = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.US_ASCII).trim();
            int c = compareVersions(held, version);
            if (c == 0) return 1;
            if (c > 0) return 2;
        }
        String held = installed.get(pkgId);
        if (held != null) {
            int c = compareVersions(held, version);
            if (c == 0) return 3;
            if (c > 0) return 4;
        }
        return 0;
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(pa, i), number(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static Socket connect(String host, int port) throws IOException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return new Socket(host, port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        byte[] buf = new byte[size];
        in.readFully(buf);
        return buf;
    }

    private static void put(byte[] buf, int off, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, buf, off, Math.min(b.length, len));
    }

    private static String text(byte[] buf, int off, int len) {
        return new String(buf, off, len, StandardCharsets.US_ASCII).replaceAll("\\p{C}", "");
    }

    public static void main(String[] args) {
        File folder = new File(args.length > 0 ? args[0] : "tizenphone");
        long free = args.length > 1 ? Long.parseLong(args[1]) : 1L << 30;
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 62435;
        try {
            new TizenPhone(folder, free).receive(host, port);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
