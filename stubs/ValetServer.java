/*
 * Stand-in for the Bank of Canada Valet service, which no machine here reaches. It serves
 * GET /valet/observations/<SERIES>/csv from the rates table beside it (stubs/valet-rates.csv:
 * a date column, one FXCAD<CODE> column per series, oldest row first), in Valet's CSV layout cut
 * to what BankOfCanadaExchangeRates reads. A series that the table lacks is answered 404.
 * Start it from the project root: java stubs/ValetServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValetServer {

    public static HttpServer start(int port) throws IOException {
        List<String[]> table = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", "valet-rates.csv")))
            table.add(line.split(",", -1));
        List<String> series = Arrays.asList(table.get(0));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/valet/observations/", exchange -> {
            // /valet/observations/<SERIES>/csv splits into "", "valet", "observations", SERIES, "csv"
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int column = exchange.getRequestMethod().equals("GET") && parts.length == 5 && parts[4].equals("csv")
                    ? series.indexOf(parts[3]) : -1;
            if (column < 1) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            StringBuilder csv = new StringBuilder("\"OBSERVATIONS\"\ndate,").append(parts[3]).append('\n');
            for (String[] row : table.subList(1, table.size()))
                csv.append(row[0]).append(',').append(row[column]).append('\n');
            byte[] body = csv.append('\n').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/valet");
    }
}
