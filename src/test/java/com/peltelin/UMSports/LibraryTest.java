/*
 * Tests RestClient and StrategyPrinterContext on their own, away from any screen. A local HTTP
 * server records each request's path and Authorization header, which shows where requests go and
 * when a token is sent. A paired printer stream captures the exact ESC/POS bytes the printer
 * context writes.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.library.RestClient;
import com.peltelin.UMSports.printerLibrary.StrategyPrinterContext;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryTest extends AppTestSupport {

    @Test
    public void requestsGoToTheGymServerSettingWithTheTokenWhenThereIsOne() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back for the gym.server
        // property.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", ex -> {
            // Each entry joins the request path and query with the Authorization header, which is
            // the text "null" when the header is absent.
            seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        local.start();
        // RestClient sends to this server because of the gym.server property; get() puts /gym in
        // front of the relative path.
        System.setProperty("gym.server", "http://127.0.0.1:" + local.getAddress().getPort());
        AsyncHttpResponseHandler ignore = new AsyncHttpResponseHandler() {
            public void onSuccess(int s, Header[] h, byte[] b) {
            }

            public void onFailure(int s, Header[] h, byte[] b, Throwable t) {
            }
        };
        try {
            // currentToken is static and shared by every request: set, it adds a Bearer header;
            // empty, it adds no header.
            RestClient.currentToken = "abc";
            RequestParams params = new RequestParams();
            params.put("method", "x");
            RestClient.get("apiUsers.php", params, ignore);
            waitUntil(() -> seen.size() == 1);
            RestClient.currentToken = "";
            // The full URL names another host, yet the request still reaches the local server,
            // keeping only the path /Service/api.php.
            RestClient.postJson(null, "https://www.gym-booking.example/Service/", "api.php?method=y", null, ignore);
            waitUntil(() -> seen.size() == 2);
        } finally {
            // The server is stopped in finally, so its port is released even if a wait fails.
            local.stop(0);
        }
        assertEquals("/gym/apiUsers.php?method=x Bearer abc", seen.get(0));
        assertEquals("/Service/api.php?method=y null", seen.get(1));
    }

    @Test
    public void printerGetsEscPosBytesAndNoPairedPrinterMeansNoSocket() throws Exception {
        StrategyPrinterContext printer = new StrategyPrinterContext();
        // With no paired printer, openSocket returns false.
        assertFalse(printer.openSocket());

        InputStream sink = pairedPrinter();
        assertTrue(printer.openSocket());
        printer.printString("Olá\n", "center", "large");
        printer.printString("x", "left", "small");
        printer.cut();
        printer.closeSocket();
        byte[] got = new byte[sink.available()];
        sink.read(got);
        // ESC @ resets and ESC t selects table 16; each string sets ESC a alignment (center 1,
        // left 0), GS ! size, ESC E bold and ESC M font before its text, with á sent as the single
        // byte 0xE1; GS V cuts.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x74, 16,
                0x1B, 0x61, 1, 0x1D, 0x21, 0x11, 0x1B, 0x45, 1, 0x1B, 0x4D, 0, 'O', 'l', (byte) 0xE1, '\n',
                0x1B, 0x61, 0, 0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x4D, 1, 'x',
                0x1D, 0x56, 0x42, 0}, got);
    }
}
