/*
 * Stand-in for the app store's server (country search, product sets, detail, purchase, download,
 * stats, icon and package files). A small HTTPS server (JDK only) that answers the app's XML
 * requests from its own data in stubs/store/ (countries.txt, catalog.tsv, img/, pkg/).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StoreServer {
    // catalog.tsv columns
    private static final int ID = 0, NAME = 1, PKG = 2, VERSION = 3, SELLER = 4, RATING = 5, PRICE = 6,
            REDUCE = 7, DISCOUNT = 8, MULTI = 9, SETS = 10, ICON = 11, FILE = 12;
    private static final String HOST = "country-search.example";

    public static final Set<String> countries = ConcurrentHashMap.newKeySet();

    static {
        lines("countries.txt").forEach(line -> countries.add(line.trim()));
    }

    private static StoreServer running;

    private final HttpsServer server;
    private final List<String[]> catalog = new ArrayList<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderCounter = new AtomicInteger();

    private StoreServer() throws Exception {
        List<String> lines = lines("catalog.tsv");
        lines.subList(1, lines.size()).forEach(line -> catalog.add(line.split("\t", -1)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("store.password", "storepass").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("store.keystore", "target/stubs/store.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("store.port", "443"));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ods.as", ex -> xml(ex, true));
        server.createContext("/store.as", ex -> xml(ex, false));
        server.createContext("/img/", ex -> file(ex, "img"));
        server.createContext("/pkg/", ex -> file(ex, "pkg"));
        server.start();
    }

    public static synchronized StoreServer start() {
        if (running == null) {
            try {
                running = new StoreServer();
            } catch (Exception e) {
                throw new IllegalStateException("store server did not start", e);
            }
        }
        return running;
    }

    public static File statsLog() {
        return new File("target/store-stats.log");
    }

    public static void main(String[] args) {
        StoreServer s = start();
        System.out.println("Store server on https://" + s.server.getAddress().getHostString() + ":"
                + s.server.getAddress().getPort());
    }

    private static File dir() {
        return new File(System.getProperty("store.dir", "stubs/store"));
    }

    private static List<String> lines(String name) {
        try {
            return Files.readAllLines(new File(dir(), name).toPath()).stream().filter(l -> !l.isBlank())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void xml(HttpExchange ex, boolean countrySearch) throws IOException {
        String answer;
        try {
            Map<String, String> p = new HashMap<>();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
            NodeList params = doc.getDocumentElement().getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element e = (Element) params.item(i);
                p.put(e.getAttribute("name"), e.getTextContent());
            }
            String type = doc.getDocumentElement().getAttribute("type");
            answer = countrySearch == type.equals("COUNTRY_SEARCH") ? handle(type, p) : error("wrong path for " + type);
        } catch (Exception e) {
            answer = error("bad request: " + e.getMessage());
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        send(ex, 200, body, 0, body.length);
    }

    private String handle(String type, Map<String, String> p) throws IOException {
        List<Map<String, String>> records = new ArrayList<>();
        String id = p.getOrDefault("mProductId", "");
        String[] product = find(id);
        switch (type) {
            case "COUNTRY_SEARCH":
                if (countries.contains(p.getOrDefault("mcc", ""))) {
                    records.add(record("countryURL", "https://" + HOST + "/store.as"));
                }
                break;
            case "GETPRODUCTSET_LIST":
                String set = p.getOrDefault("mProductSetId", "");
                catalog.stream().filter(r -> List.of(r[SETS].split(",")).contains(set) && !set.isEmpty())
                        .forEach(r -> records.add(summary(r)));
                break;
            case "SEARCH_PRODUCT_LIST":
                String keyword = p.getOrDefault("mKeyword", "").toLowerCase();
                catalog.stream().filter(r -> r[NAME].toLowerCase().contains(keyword) && !keyword.isEmpty())
                        .forEach(r -> records.add(summary(r)));
                break;
            case "PRODUCT_DETAIL":
                if (product != null) {
                    Map<String, String> detail = summary(product);
                    detail.putAll(record("sellingPrice", product[PRICE], "reducePrice", product[REDUCE],
                            "discountFlag", product[DISCOUNT], "multiplePurchaseYN", product[MULTI]));
                    records.add(detail);
                }
                break;
            case "EASYBUY_PURCHASE":
                if (product == null || !product[PKG].equals(p.get("mPkgId"))) {
                    return error("unknown product " + id);
                }
                double paid;
                try {
                    paid = Double.parseDouble(p.getOrDefault("mPaymentAmountPrice", ""));
                } catch (NumberFormatException e) {
                    return error("bad amount");
                }
                double price = Double.parseDouble("Y".equals(product[DISCOUNT]) ? product[REDUCE] : product[PRICE]);
                if (paid != price) {
                    return error("amount " + paid + " does not match price " + price);
                }
                String order = "ORD" + orderCounter.incrementAndGet();
                orders.put(order, id);
                records.add(record("orderID", order, "productID", id));
                break;
            case "DOWNLOAD":
                if (product == null || !id.equals(orders.get(p.getOrDefault("mOrderId", "")))) {
                    return error("no order for product " + id);
                }
                records.add(record("productID", id, "downLoadURI", "http://" + HOST + "/pkg/" + product[FILE],
                        "contentsSize", size(product)));
                break;
            case "ODC_STATS_DATA":
                File log = statsLog().getAbsoluteFile();
                log.getParentFile().mkdirs();
                synchronized (StoreServer.class) {
                    try (FileWriter w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
                        w.write(p.getOrDefault("mDeviceId", "") + "\t" + p.getOrDefault("mStatsStringBuffer", "") + "\n");
                    }
                }
                break;
            default:
                return error("unknown request type " + type);
        }
        StringBuilder sb = new StringBuilder("<response>");
        for (Map<String, String> r : records) {
            sb.append("<list>");
            r.forEach((k, v) -> sb.append("<value name=\"").append(k).append("\">").append(escape(v)).append("</value>"));
            sb.append("</list>");
        }
        return sb.append("</response>").toString();
    }

    private String[] find(String id) {
        return catalog.stream().filter(r -> r[ID].equals(id)).findFirst().orElse(null);
    }

    private Map<String, String> summary(String[] r) {
        return record("productID", r[ID], "productName", r[NAME], "contentsSize", size(r), "PkgID", r[PKG],
                "version", r[VERSION], "sellerName", r[SELLER], "averageRating", r[RATING],
                "productImgUrl", "http://" + HOST + "/img/" + r[ICON]);
    }

    private static String size(String[] r) {
        return String.valueOf(new File(new File(dir(), "pkg"), r[FILE]).length());
    }

    private static Map<String, String> record(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static String error(String reason) {
        return "<response errorCode=\"3001\"><errorString>" + escape(reason) + "</errorString></response>";
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
            }
        }
        return sb.toString();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private void file(HttpExchange ex, String folder) throws IOException {
        String name = ex.getRequestURI().getPath().substring(folder.length() + 2);
        File f = new File(new File(dir(), folder), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            send(ex, 404, null, 0, 0);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        long len = data.length;
        ex.getResponseHeaders().set("Content-Type", folder.equals("img") ? "image/png" : "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        // A suffix range such as bytes=-500, which HTTP defines as the last 500 bytes, or a list
        // of ranges does not match RANGE here, so the whole file is sent with 200.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, data, 0, data.length);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, null, 0, 0);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        send(ex, 206, data, (int) start, (int) (end - start + 1));
    }

    private static void send(HttpExchange ex, int code, byte[] body, int off, int count) {
        try {
            ex.sendResponseHeaders(code, body == null ? -1 : count);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body, off, count);
                }
            }
        } catch (IOException ignored) {
            // the app may read only the headers and then disconnect
        } finally {
            ex.close();
        }
    }
}
