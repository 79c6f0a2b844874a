package com.fennolor.art.studio.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the shop server. Serves, on loopback, the packs of a folder: root/frames/pack/*.png
 * and root/stickers/pack/*.png. GET /config.json lists them, /shop/pack/preview.png is the pack's
 * first PNG and /shop/pack/pack.zip the pack's PNGs in a zip archive AES-encrypted with the key.
 * Run: java -cp ... com.fennolor.art.studio.shopserver.ShopServer folder port key (port 0: any).
 */
public final class ShopServer {
    private static final String[] SHOPS = {"frames", "stickers"};
    private final File root;
    private final String key;
    private final HttpServer server;

    public ShopServer(File root, int port, String key) throws IOException {
        this.root = root;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(new File(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Shop server at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        if (parts.length == 1 && parts[0].equals("config.json")) {
            body = config().getBytes(StandardCharsets.UTF_8);
        } else if (parts.length == 3 && Arrays.asList(packs(parts[0])).contains(parts[1])) {
            File[] images = images(new File(new File(root, parts[0]), parts[1]));
            if (parts[2].equals("preview.png") && images.length > 0) {
                body = Files.readAllBytes(images[0].toPath());
            } else if (parts[2].equals("pack.zip")) {
                body = archive(images);
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String config() {
        StringBuilder json = new StringBuilder("{");
        for (String shop : SHOPS) {
            json.append(json.length() > 1 ? "," : "").append('"').append(shop).append("\":[");
            String[] packs = packs(shop);
            for (int i = 0; i < packs.length; i++) {
                String path = shop + "/" + packs[i] + "/";
                json.append(i > 0 ? "," : "").append("{\"name\":\"").append(packs[i])
                        .append("\",\"preview\":\"").append(path).append("preview.png\",\"archive\":\"")
                        .append(path).append("pack.zip\"}");
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    /** The pack folders of a shop whose names need no escaping, sorted. */
    private String[] packs(String shop) {
        if (!Arrays.asList(SHOPS).contains(shop)) {
            return new String[0];
        }
        String[] names = new File(root, shop).list((dir, name) -> new File(dir, name).isDirectory()
                && name.matches("[A-Za-z0-9_-]+"));
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    private static File[] images(File pack) {
        File[] images = pack.listFiles((dir, name) -> name.endsWith(".png"));
        images = images == null ? new File[0] : images;
        Arrays.sort(images);
        return images;
    }

    private byte[] archive(File[] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, key.toCharArray())) {
            for (File image : images) {
                ZipParameters parameters = new ZipParameters();
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setFileNameInZip(image.getName());
                zip.putNextEntry(parameters);
                zip.write(Files.readAllBytes(image.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
