// Server stub: a small working stand-in for the company's server, which the app reaches over http.
// It keeps its data in SQLite (schema tura.sql and server.sql, sample data seed.sql, all in stubs/)
// and computes every answer from that data and from what the app sent. Tests start it in-process
// with start(0) and stop(); main([port]) runs it on its own (port 8080 when none is given). Paths:
// /rest/... for the calls ApiUrls builds (base address http://127.0.0.1:<port>/rest/), and
// /upgrade/ for version.txt and ihm.apk (ServerConfig.updateUrl http://127.0.0.1:<port>/upgrade/).
// The stubs folder is read from the working directory, or from the system property ihm.stubs.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerStub {

    private static HttpServer server;
    private static Connection db;
    private static Path dataDir;

    /** Starts the stub on a loopback port (0 = any free one) with fresh data; returns the port. */
    public static synchronized int start(int port) throws Exception {
        dataDir = Files.createTempDirectory("ihm-stub");
        db = DriverManager.getConnection("jdbc:sqlite:" + dataDir.resolve("serwer.db3"));
        for (String script : new String[] {"tura.sql", "server.sql", "seed.sql"}) {
            runScript(db, script);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ServerStub::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() throws Exception {
        server.stop(0);
        db.close();
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Ctrl-C ends the server and removes its data.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Adres serwera: http://127.0.0.1:" + port + "/rest/");
        System.out.println("Adres aktualizacji: http://127.0.0.1:" + port + "/upgrade/");
    }

    private static Path stubsDir() {
        return Paths.get(System.getProperty("ihm.stubs", "stubs"));
    }

    private static void runScript(Connection c, String name) throws Exception {
        try (Statement st = c.createStatement()) {
            st.executeUpdate(Files.readString(stubsDir().resolve(name)));
        }
    }

    // ---------------------------------------------------------------- dispatch

    // The server has no executor of its own, so requests are handled one at a time.
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");

            switch (path) {
                case "/rest/echo": send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8)); break;
                case "/rest/tura": if (post) uploadTour(ex, q.get("uzytkownik")); else downloadTour(ex, q.get("uzytkownik")); break;
                case "/rest/import": importDocuments(ex, form(body(ex)).get("parametry")); break;
                case "/rest/zamowienie": sendOrder(ex, form(body(ex)).get("parametry")); break;
                case "/rest/stany": stock(ex, q.get("magazyn"), q.get("symbol")); break;
                case "/rest/sprzedaz": salesHistory(ex, q.get("kontrahent"), q.get("miesiace")); break;
                case "/rest/faktura": invoice(ex, q.get("klucz")); break;
                case "/rest/towar-historia": productHistory(ex, q.get("kontrahent"), q.get("towar"), q.get("miesiace")); break;
                case "/rest/zamowienia": orderHistory(ex, q.get("kontrahent"), q.get("miesiace")); break;
                case "/rest/zamowienie-szczegoly": orderDetails(ex, q.get("klucz")); break;
                case "/upgrade/version.txt": version(ex); break;
                case "/upgrade/ihm.apk":
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(stubsDir().resolve("upgrade/ihm.apk")));
                    break;
                default: send(ex, 404, "text/plain; charset=utf-8", ("Nie ma: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- tour database

    private static void downloadTour(HttpExchange ex, String user) throws Exception {
        if (value("SELECT 1 FROM UZYTKOWNICY WHERE ID_UZYTKOWNIKA = ?", user) == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("Nieznany użytkownik: " + user).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = Files.createTempFile(dataDir, "tura-", ".db3");
        try (Connection t = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            runScript(t, "tura.sql");
            exec(t, "ATTACH DATABASE ? AS m", dataDir.resolve("serwer.db3").toString());
            exec(t, "INSERT INTO KONFIG SELECT KONFIG_ID, GRUPA, NAZWA, WARTOSC, TYP, CZY_WYSWIETLAC, CZY_EDYTOWALNE, CZY_HASLO,"
                + " OPIS_KROTKI, OPIS_DLUGI FROM m.KONFIG_TURY WHERE ID_UZYTKOWNIKA = ?", user);
            exec(t, "INSERT INTO KONTRAHENCI SELECT k.* FROM m.KONTRAHENCI k JOIN m.TRASY r ON r.KONTRAHENCI_ID = k.KONTRAHENCI_ID"
                + " WHERE r.ID_UZYTKOWNIKA = ?", user);
            for (String table : new String[] {"KTH_INFO_DODATK", "ADRESY_DOSTAW", "RABATY_KTH", "FAKTURY_NIEROZLICZONE"}) {
                exec(t, "INSERT INTO " + table + " SELECT * FROM m." + table + " WHERE KONTRAHENCI_ID IN (SELECT KONTRAHENCI_ID FROM KONTRAHENCI)");
            }
            for (String table : new String[] {"SL_FORM_PLATNOSCI", "CENNIKI", "CENY", "CENNIKI_ZAK", "CENY_ZAK", "TOWARY_INFO_DODATK"}) {
                exec(t, "INSERT INTO " + table + " SELECT * FROM m." + table);
            }
            // The van's stock is the user's main warehouse as it stands now.
            exec(t, "INSERT INTO TOWARY SELECT t.TOWARY_ID, t.ID_TOWARU, t.SYMBOL, t.NAZWA_TOWARU, t.KOD_KRESKOWY, t.J_EWIDENCYJNA,"
                + " t.STATUS_TOWARU, t.NAZWA_VAT, t.STAWKA_VAT, COALESCE(s.ILOSC, 0), COALESCE(s.ILOSC, 0), s.ILOSC,"
                + " datetime('now', 'localtime'), t.CZY_ZEZWALAC_NA_RABAT, t.CZY_CENA_OTWARTA, t.CZY_ILOSC_ULAMKOWA, t.PKWIU"
                + " FROM m.TOWARY t LEFT JOIN m.STAN_MAGAZYNU s ON s.TOWARY_ID = t.TOWARY_ID AND s.ID_MAGAZYNU ="
                + " (SELECT WARTOSC FROM m.KONFIG_TURY WHERE ID_UZYTKOWNIKA = ? AND NAZWA = 'OGOLNE_ID_MAGAZYNU_GLOWNEGO')", user);
            exec(t, "DETACH DATABASE m");
            exec(t, "PRAGMA user_version = 1");
        }
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        send(ex, 200, "application/octet-stream", bytes);
    }

    private static void uploadTour(HttpExchange ex, String user) throws Exception {
        if (value("SELECT 1 FROM UZYTKOWNICY WHERE ID_UZYTKOWNIKA = ?", user) == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("Nieznany użytkownik: " + user).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        int start = indexOf(body, "name=\"baza_tury\"".getBytes(StandardCharsets.ISO_8859_1), 0);
        start = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = start < 0 ? -1 : indexOf(body, "\r\n--*****".getBytes(StandardCharsets.ISO_8859_1), start + 4);
        if (end < 0) {
            send(ex, 400, "text/plain; charset=utf-8", "Brak części baza_tury".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file = Arrays.copyOfRange(body, start + 4, end);
        exec(db, "INSERT INTO TURY_PRZESLANE (ID_UZYTKOWNIKA, DATA_PRZYJECIA, PLIK) VALUES (?, datetime('now', 'localtime'), ?)", user, file);

        // What the file holds joins the store: new contractors, approved documents and receipts not
        // received before.
        Path copy = Files.createTempFile(dataDir, "przeslana-", ".db3");
        Files.write(copy, file);
        exec(db, "ATTACH DATABASE ? AS u", copy.toString());
        try {
            inTransaction(() -> {
                String newKey = "'NOWY/' || ? || '/' || k.KONTRAHENCI_ID";
                exec(db, "INSERT INTO KONTRAHENCI (ID_ZEWN, ID_CSK, SYMBOL, SKROT, NAZWA_PELNA, NIP, KOD_POCZTOWY, MIASTO, POCZTA, ADRES,"
                    + " LIMIT_KREDYTOWY, RABAT_OGOLNY, TYP, ZAPLATA_LICZBA_DNI_DOM, ZAPLATA_LICZBA_DNI_MAX, CZY_NOWY, CENNIKI_ID,"
                    + " CENNIKI_ID_INDYWIDUALNY, OPIS, NR_TELEFONU, ADRES_EMAIL) SELECT " + newKey + ", k.ID_CSK, k.SYMBOL, k.SKROT,"
                    + " k.NAZWA_PELNA, k.NIP, k.KOD_POCZTOWY, k.MIASTO, k.POCZTA, k.ADRES, k.LIMIT_KREDYTOWY, k.RABAT_OGOLNY, k.TYP,"
                    + " k.ZAPLATA_LICZBA_DNI_DOM, k.ZAPLATA_LICZBA_DNI_MAX, 0, k.CENNIKI_ID, k.CENNIKI_ID_INDYWIDUALNY, k.OPIS,"
                    + " k.NR_TELEFONU, k.ADRES_EMAIL FROM u.KONTRAHENCI k WHERE k.CZY_NOWY = 1"
                    + " AND " + newKey + " NOT IN (SELECT ID_ZEWN FROM KONTRAHENCI WHERE ID_ZEWN IS NOT NULL)", user, user);
                exec(db, "INSERT OR IGNORE INTO TRASY SELECT ?, KONTRAHENCI_ID FROM KONTRAHENCI WHERE ID_ZEWN LIKE 'NOWY/' || ? || '/%'",
                    user, user);

                // Documents name their contractor by the file's id; new contractors by their new key.
                String docs = " FROM u.DOKUMENTY d JOIN u.KONTRAHENCI uk ON uk.KONTRAHENCI_ID = d.KONTRAHENCI_ID"
                    + " JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = CASE WHEN uk.CZY_NOWY = 1 THEN"
                    + " (SELECT KONTRAHENCI_ID FROM KONTRAHENCI WHERE ID_ZEWN = 'NOWY/' || ? || '/' || uk.KONTRAHENCI_ID)"
                    + " ELSE d.KONTRAHENCI_ID END"
                    + " LEFT JOIN u.SL_FORM_PLATNOSCI fp ON fp.SL_FORM_PLATNOSCI_ID = d.SL_FORM_PLATNOSCI_ID"
                    + " LEFT JOIN u.ADRESY_DOSTAW a ON a.ADRESY_DOSTAW_ID = d.ADRESY_DOSTAW_ID"
                    + " WHERE d.DATA_ZATWIERDZENIA IS NOT NULL";
                String config = "(SELECT WARTOSC FROM KONFIG_TURY WHERE ID_UZYTKOWNIKA = ? AND NAZWA = ";
                exec(db, "INSERT INTO SPRZEDAZ_POZ SELECT d.DOKUMENTY_UID, ROW_NUMBER() OVER (PARTITION BY d.DOKUMENTY_ID"
                    + " ORDER BY p.DOKUMENTY_POZ_ID), t.SYMBOL, p.ILOSC, p.CENA_NETTO, p.UPUST FROM u.DOKUMENTY d"
                    + " JOIN u.DOKUMENTY_POZ p ON p.DOKUMENTY_ID = d.DOKUMENTY_ID JOIN u.TOWARY t ON t.TOWARY_ID = p.TOWARY_ID"
                    + " WHERE d.DATA_ZATWIERDZENIA IS NOT NULL AND d.TYP_DOKUMENTU <> 'ZO'"
                    + " AND d.DOKUMENTY_UID NOT IN (SELECT ALT_KEY_FAK FROM SPRZEDAZ)");
                exec(db, "INSERT INTO SPRZEDAZ (ALT_KEY_FAK, KONTRAHENCI_ID, NAZWA_FAKTURY, DATA_WYSTAWIENIA, DATA_SPRZEDAZY,"
                    + " TERMIN_PLATNOSCI, NAZWA_PLATNOSCI, WARTOSC_BRUTTO, ZAPLACONO, KOMENTARZ, ALT_ADRESU_TEKST, ID_MAGAZYNU, ALT_TURY)"
                    + " SELECT d.DOKUMENTY_UID, k.KONTRAHENCI_ID, d.NAZWA_DOK, d.DATA_WYSTAWIENIA, d.DATA_SPRZEDAZY, d.ZAPLATA_LICZBA_DNI,"
                    + " fp.NAZWA, d.WARTOSC, 0, d.KOMENTARZ, a.ALT_ADRESU_TEKST_STR, " + config + "'OGOLNE_ID_MAGAZYNU_GLOWNEGO'),"
                    + config + "'TURA_ALT_TURY')" + docs
                    + " AND d.TYP_DOKUMENTU <> 'ZO' AND d.DOKUMENTY_UID NOT IN (SELECT ALT_KEY_FAK FROM SPRZEDAZ)", user, user, user);
                exec(db, "INSERT INTO ZAMOWIENIA_POZ SELECT d.DOKUMENTY_UID, ROW_NUMBER() OVER (PARTITION BY d.DOKUMENTY_ID"
                    + " ORDER BY p.DOKUMENTY_POZ_ID), t.ID_TOWARU, COALESCE(p.ILOSC_ZAMAWIANA, p.ILOSC), p.CENA_NETTO, p.UPUST, 0,"
                    + " d.CENNIKI_ID, 0 FROM u.DOKUMENTY d JOIN u.DOKUMENTY_POZ p ON p.DOKUMENTY_ID = d.DOKUMENTY_ID"
                    + " JOIN u.TOWARY t ON t.TOWARY_ID = p.TOWARY_ID WHERE d.DATA_ZATWIERDZENIA IS NOT NULL AND d.TYP_DOKUMENTU = 'ZO'"
                    + " AND d.DOKUMENTY_UID NOT IN (SELECT ALT_KEY_ZAM_ODB FROM ZAMOWIENIA)");
                exec(db, "INSERT INTO ZAMOWIENIA (ALT_KEY_ZAM_ODB, NUMER_ZAM, NUMER_ZAM_ZEWN, KONTRAHENCI_ID, DATA_ZLOZENIA, ZLECENIODAWCA,"
                    + " ID_MAGAZYNU_REAL, ID_PLATNOSCI, OPIS, ALT_ADRESU_TEKST) SELECT d.DOKUMENTY_UID,"
                    + " 'ZW/' || ((SELECT COUNT(*) FROM ZAMOWIENIA) + ROW_NUMBER() OVER (ORDER BY d.DOKUMENTY_ID)) || '/' || strftime('%Y', 'now'),"
                    + " d.NAZWA_DOK, k.KONTRAHENCI_ID, datetime(d.DATA_UTWORZENIA), 'K', " + config + "'OGOLNE_ID_MAGAZYNU_ZAMOWIEN'),"
                    + " d.SL_FORM_PLATNOSCI_ID, d.KOMENTARZ, a.ALT_ADRESU_TEKST_STR" + docs
                    + " AND d.TYP_DOKUMENTU = 'ZO' AND d.DOKUMENTY_UID NOT IN (SELECT ALT_KEY_ZAM_ODB FROM ZAMOWIENIA)", user, user);
                exec(db, "INSERT INTO KP_POZ SELECT dk.DOKUMENTY_KASOWE_UID, 1, k.ID_CSK, dk.KWOTA,"
                    + " CASE WHEN d.TYP_DOKUMENTU = 'FV' THEN d.NAZWA_DOK END, CASE WHEN d.TYP_DOKUMENTU <> 'FV' THEN d.NAZWA_DOK END,"
                    + " CASE WHEN d.TYP_DOKUMENTU = 'FV' THEN d.DOKUMENTY_UID END, CASE WHEN d.TYP_DOKUMENTU <> 'FV' THEN d.DOKUMENTY_UID END"
                    + " FROM u.DOKUMENTY_KASOWE dk JOIN u.DOKUMENTY d ON d.DOKUMENTY_ID = dk.DOKUMENTY_ID"
                    + " LEFT JOIN u.KONTRAHENCI k ON k.KONTRAHENCI_ID = dk.KONTRAHENCI_ID"
                    + " WHERE dk.DOKUMENTY_KASOWE_UID NOT IN (SELECT ID_KP_ZEWN FROM KP)");
                exec(db, "INSERT INTO KP SELECT dk.DOKUMENTY_KASOWE_UID, dk.NAZWA_DOK_KASOWE, dk.DATA_WPISU, 'gotówka', dk.KWOTA, "
                    + config + "'TURA_ALT_TURY') FROM u.DOKUMENTY_KASOWE dk"
                    + " WHERE dk.DOKUMENTY_KASOWE_UID NOT IN (SELECT ID_KP_ZEWN FROM KP)", user);
                return null;
            });
        } finally {
            exec(db, "DETACH DATABASE u");
            Files.delete(copy);
        }
        send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- documents and orders sent

    private static void importDocuments(HttpExchange ex, String xml) throws Exception {
        // A rejection is result 0 with the reason in data: that is what the senders show.
        if (xml == null || xml.isEmpty()) {
            json(ex, 0, "", "Brak dokumentów do zaimportowania");
            return;
        }
        Element root = parse(xml);
        String altTury = text(root, "AltTury");
        String user = value("SELECT ID_UZYTKOWNIKA FROM KONFIG_TURY WHERE NAZWA = 'TURA_ALT_TURY' AND WARTOSC = ?", altTury);
        if (user == null) {
            json(ex, 0, "", "Nieznana tura: " + altTury);
            return;
        }
        String warehouse = value("SELECT WARTOSC FROM KONFIG_TURY WHERE ID_UZYTKOWNIKA = ? AND NAZWA = 'OGOLNE_ID_MAGAZYNU_GLOWNEGO'", user);
        String error = inTransaction(() -> {
            for (Element d : elements(root, "DOK_WYD")) {
                String customer = value("SELECT KONTRAHENCI_ID FROM KONTRAHENCI WHERE ID_CSK = ?", d.getAttribute("ID_CSK"));
                if (customer == null) {
                    return "Nieznany kontrahent (ID_CSK): " + d.getAttribute("ID_CSK");
                }
                String key = d.getAttribute("ID_DOK_WYD_ZEWN");
                exec(db, "INSERT OR REPLACE INTO SPRZEDAZ (ALT_KEY_FAK, KONTRAHENCI_ID, NAZWA_FAKTURY, DATA_WYSTAWIENIA, DATA_SPRZEDAZY,"
                    + " TERMIN_PLATNOSCI, NAZWA_PLATNOSCI, WARTOSC_BRUTTO, ZAPLACONO, KOMENTARZ, ALT_ADRESU_TEKST, ID_MAGAZYNU, ALT_TURY)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?)", key, customer, d.getAttribute("NAZWA_DOKUMENTU"),
                    d.getAttribute("DATA_WYST"), d.getAttribute("DATA_SPRZ"), d.getAttribute("TERMIN_PLATNOSCI"),
                    d.getAttribute("FORMA_PLATNOSCI"), d.getAttribute("WARTOSC_BRUTTO"), d.getAttribute("KOMENTARZ"),
                    optional(d, "ALT_ADRESU_TEKST"), warehouse, altTury);
                exec(db, "DELETE FROM SPRZEDAZ_POZ WHERE ALT_KEY_FAK = ?", key);
                for (Element p : elements(d, "POZ")) {
                    if (value("SELECT 1 FROM TOWARY WHERE SYMBOL = ?", p.getAttribute("SYMBOL_TOWARU")) == null) {
                        return "Nieznany towar: " + p.getAttribute("SYMBOL_TOWARU");
                    }
                    exec(db, "INSERT INTO SPRZEDAZ_POZ VALUES (?, ?, ?, ?, ?, ?)", key, p.getAttribute("NR_POZ"),
                        p.getAttribute("SYMBOL_TOWARU"), p.getAttribute("ILOSC"), p.getAttribute("CENA"), p.getAttribute("UPUST"));
                }
            }
            for (Element k : elements(root, "DOK_KP")) {
                String key = k.getAttribute("ID_KP_ZEWN");
                exec(db, "INSERT OR REPLACE INTO KP VALUES (?, ?, ?, ?, ?, ?)", key, k.getAttribute("NR_KP"),
                    k.getAttribute("DATA_ZAPLATY"), k.getAttribute("FORMA_PLATNOSCI"), k.getAttribute("KWOTA"), altTury);
                exec(db, "DELETE FROM KP_POZ WHERE ID_KP_ZEWN = ?", key);
                int lp = 0;
                for (Element p : elements(k, "POZ")) {
                    exec(db, "INSERT INTO KP_POZ VALUES (?, ?, ?, ?, ?, ?, ?, ?)", key, ++lp, p.getAttribute("ID_CSK"),
                        p.getAttribute("KWOTA"), optional(p, "NAZWA_FAKTURY"), optional(p, "NAZWA_DOKUMENTU"),
                        optional(p, "ID_FAKT_ZEWN"), optional(p, "ID_DOK_WYD_ZEWN"));
                }
            }
            for (Element z : elements(root, "ZAMOWIENIE_ODB")) {
                String orderError = storeOrder(z, false);
                if (orderError != null) {
                    return orderError;
                }
            }
            return null;
        });
        json(ex, 0, "", error == null ? "" : error);
    }

    private static void sendOrder(HttpExchange ex, String xml) throws Exception {
        Element root = parse(xml);
        String warehouse = elements(elements(root, "NAGLOWEK").get(0), "row").get(0).getAttribute("ID_MAGAZYNU_REAL");
        boolean reserve = false;
        for (Element r : elements(elements(root, "POZYCJE").get(0), "row")) {
            reserve |= r.getAttribute("CZY_REZERWOWAC_TOWAR").equals("1");
        }
        // A blocked warehouse takes the order without reservation and says so.
        boolean blocked = reserve && "1".equals(value("SELECT CZY_ZABLOKOWANY FROM MAGAZYNY WHERE ID_MAGAZYNU = ?", warehouse));
        String error = inTransaction(() -> storeOrder(root, !blocked));
        if (error != null) {
            json(ex, 1, error, "");
        } else if (blocked) {
            json(ex, 1, "Magazyn: " + warehouse + " jest zablokowany.", "");
        } else {
            json(ex, 0, "", "");
        }
    }

    /** Stores one ZAMOWIENIE_ODB by its ALT_KEY_ZAM_ODB (a repeat replaces it); returns an error text or null. */
    private static String storeOrder(Element order, boolean reserve) throws SQLException {
        Element h = elements(elements(order, "NAGLOWEK").get(0), "row").get(0);
        String customer = contractorId(h.getAttribute("ID_KONTRAHENTA"));
        if (customer == null) {
            return "Nieznany kontrahent: " + h.getAttribute("ID_KONTRAHENTA");
        }
        String warehouse = h.getAttribute("ID_MAGAZYNU_REAL");
        if (!warehouse.isEmpty() && value("SELECT 1 FROM MAGAZYNY WHERE ID_MAGAZYNU = ?", warehouse) == null) {
            return "Nieznany magazyn: " + warehouse;
        }
        String key = h.getAttribute("ALT_KEY_ZAM_ODB");
        exec(db, "INSERT OR REPLACE INTO ZAMOWIENIA (ALT_KEY_ZAM_ODB, NUMER_ZAM, NUMER_ZAM_ZEWN, KONTRAHENCI_ID, DATA_ZLOZENIA,"
            + " ZLECENIODAWCA, ID_MAGAZYNU_REAL, ID_PLATNOSCI, OPIS, ALT_ADRESU_TEKST) VALUES (?, COALESCE((SELECT NUMER_ZAM FROM"
            + " ZAMOWIENIA WHERE ALT_KEY_ZAM_ODB = ?), 'ZW/' || ((SELECT COUNT(*) FROM ZAMOWIENIA) + 1) || '/' || strftime('%Y', 'now')),"
            + " ?, ?, datetime(?), ?, ?, ?, ?, ?)", key, key, h.getAttribute("NUMER_ZAM_ZEWN"), customer,
            h.getAttribute("DATA_ZLOZENIA"), h.getAttribute("ZLECENIODAWCA"), optional(h, "ID_MAGAZYNU_REAL"),
            h.getAttribute("ID_PLATNOSCI"), h.getAttribute("OPIS"), optional(h, "ALT_ADRESU_TEKST"));
        exec(db, "DELETE FROM ZAMOWIENIA_POZ WHERE ALT_KEY_ZAM_ODB = ?", key);
        int lp = 0;
        for (Element r : elements(elements(order, "POZYCJE").get(0), "row")) {
            if (value("SELECT 1 FROM TOWARY WHERE ID_TOWARU = ?", r.getAttribute("ID_TOWARU")) == null) {
                return "Nieznany towar: " + r.getAttribute("ID_TOWARU");
            }
            exec(db, "INSERT INTO ZAMOWIENIA_POZ VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", key, ++lp, r.getAttribute("ID_TOWARU"),
                r.getAttribute("ILOSC_ZAM"), r.getAttribute("CENA"), r.getAttribute("UPUST"),
                r.getAttribute("CZY_CENA_BRUTTO").equals("true") ? 1 : 0, r.getAttribute("ID_GRUPY_CEN"),
                reserve && r.getAttribute("CZY_REZERWOWAC_TOWAR").equals("1") ? 1 : 0);
        }
        return null;
    }

    // ---------------------------------------------------------------- queries

    private static void stock(HttpExchange ex, String warehouse, String symbol) throws Exception {
        if (value("SELECT 1 FROM MAGAZYNY WHERE ID_MAGAZYNU = ?", warehouse) == null) {
            json(ex, 1, "Nieznany magazyn: " + warehouse, "");
            return;
        }
        List<Map<String, String>> rows = rows("SELECT ID_TOWARU, SYMBOL, printf('%.3f', ILOSC) AS ILOSC,"
            + " printf('%.3f', ILOSC_ZAREZERWOWANA) AS ILOSC_ZAREZERWOWANA FROM STAN_MAGAZYNU WHERE ID_MAGAZYNU = ?"
            + " AND (? = '' OR SYMBOL = ?) ORDER BY SYMBOL", warehouse, symbol, symbol);
        if (!symbol.isEmpty() && rows.isEmpty()) {
            json(ex, 1, "Brak towaru " + symbol + " w magazynie " + warehouse, "");
            return;
        }
        json(ex, 0, "", element("STANY_MAG", Map.of(), elements("TOWAR", rows)));
    }

    private static void salesHistory(HttpExchange ex, String customerKey, String months) throws Exception {
        String customer = contractorId(customerKey);
        if (customer == null) {
            json(ex, 1, "Nieznany kontrahent: " + customerKey, "");
            return;
        }
        List<Map<String, String>> rows = rows("SELECT f.ALT_KEY_FAK, f.NAZWA_FAKTURY, k.NAZWA_PELNA AS KTH_NAZWA_PELNA, k.NIP,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_WYSTAWIENIA) AS DATA_WYSTAWIENIA,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_SPRZEDAZY) AS DATA_SPRZEDAZY, printf('%.2f', f.WARTOSC_BRUTTO) AS WARTOSC_BRUTTO,"
            + " printf('%.2f', COALESCE(m.MARZA, 0)) AS MARZA_KWOTA,"
            + " printf('%.2f', CASE WHEN m.NETTO > 0 THEN m.MARZA * 100 / m.NETTO ELSE 0 END) AS MARZA_PROCENT"
            + " FROM FAKTURY f JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = f.KONTRAHENCI_ID"
            + " LEFT JOIN (SELECT ALT_KEY_FAK, SUM(WARTOSC) AS NETTO, SUM(WARTOSC - ROUND(ILOSC * COALESCE(CENA_ZAKUPU, 0) * 100) / 100.0) AS MARZA"
            + " FROM FAKTURY_POZ GROUP BY ALT_KEY_FAK) m ON m.ALT_KEY_FAK = f.ALT_KEY_FAK"
            + " WHERE f.KONTRAHENCI_ID = ? AND f.DATA_WYSTAWIENIA >= date('now', ?) ORDER BY f.DATA_WYSTAWIENIA DESC",
            customer, since(months));
        json(ex, 0, "", element("DOKUMENTY_LISTA", Map.of(), elements("DOK", rows)));
    }

    private static void invoice(HttpExchange ex, String key) throws Exception {
        List<Map<String, String>> head = rows("SELECT f.ALT_KEY_FAK, k.NAZWA_PELNA AS KTH_NAZWA_PELNA, k.NIP, k.ADRES AS ADRES_1,"
            + " TRIM(COALESCE(k.KOD_POCZTOWY, '') || ' ' || COALESCE(k.MIASTO, '')) AS ADRES_2, f.NAZWA_FAKTURY,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_WYSTAWIENIA) AS DATA_WYSTAWIENIA,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_SPRZEDAZY) AS DATA_SPRZEDAZY, f.NAZWA_PLATNOSCI,"
            + " printf('%.2f', f.WARTOSC_BRUTTO) AS WARTOSC_BRUTTO, printf('%.2f', f.ZAPLACONO) AS ZAPLACONO,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_SPRZEDAZY, '+' || f.TERMIN_PLATNOSCI || ' days') AS TERMIN_PLATNOSCI, f.KOMENTARZ"
            + " FROM FAKTURY f LEFT JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = f.KONTRAHENCI_ID WHERE f.ALT_KEY_FAK = ?", key);
        if (head.isEmpty()) {
            json(ex, 1, "Nie znaleziono faktury: " + key, "");
            return;
        }
        List<Map<String, String>> lines = rows("SELECT LP, ID_TOWARU, NAZWA_TOWARU, SYMBOL_TOWARU, KOD_KRESKOWY,"
            + " printf('%.3f', ILOSC) AS ILOSC, printf('%.2f', CENA) AS CENA, printf('%.2f', UPUST) AS UPUST,"
            + " printf('%.2f', WARTOSC) AS WARTOSC FROM FAKTURY_POZ WHERE ALT_KEY_FAK = ? ORDER BY LP", key);
        json(ex, 0, "", element("FAKTURA", head.get(0), elements("POZ", lines)));
    }

    private static void productHistory(HttpExchange ex, String customerKey, String productId, String months) throws Exception {
        if (value("SELECT 1 FROM TOWARY WHERE ID_TOWARU = ?", productId) == null) {
            json(ex, 1, "Nieznany towar: " + productId, "");
            return;
        }
        // No contractor means the sales to all of them.
        String customer = customerKey.isEmpty() ? null : contractorId(customerKey);
        if (!customerKey.isEmpty() && customer == null) {
            json(ex, 1, "Nieznany kontrahent: " + customerKey, "");
            return;
        }
        List<Map<String, String>> rows = rows("SELECT strftime('%Y-%m-%dT%H:%M:%S', f.DATA_SPRZEDAZY) AS DATA_WYDANIA,"
            + " f.NAZWA_FAKTURY AS DOKUMENT, k.NAZWA_PELNA AS NAZWA_ODB, printf('%.3f', p.ILOSC) AS ILOSC, printf('%.2f', p.CENA) AS CENA,"
            + " printf('%.2f', p.UPUST) AS UPUST, printf('%.2f', p.CENA_PO_UPUSCIE) AS CENA_PO_UPUSCIE,"
            + " printf('%.2f', ROUND(p.CENA * (100 + p.STAWKA_VAT)) / 100.0) AS CENA_BRUTTO,"
            + " printf('%.2f', ROUND(p.CENA_PO_UPUSCIE * (100 + p.STAWKA_VAT)) / 100.0) AS CENA_BRUTTO_PO_UPUSCIE,"
            + " printf('%.2f', COALESCE(p.CENA_ZAKUPU, 0)) AS CENA_ZAKUPU, f.ALT_DOK_MAG, '' AS NR_POMOCNICZY, f.ALT_KEY_FAK,"
            + " f.NUMER_DOK_MAG AS DOKUMENT_ZWIAZANY, k.ID_ZEWN AS ID_KONTRAHENTA, k.SYMBOL AS SYMBOL_ODB, k.SKROT AS SKROT_ODB"
            + " FROM FAKTURY_POZ p JOIN FAKTURY f ON f.ALT_KEY_FAK = p.ALT_KEY_FAK JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = f.KONTRAHENCI_ID"
            + " WHERE p.ID_TOWARU = ? AND (? IS NULL OR f.KONTRAHENCI_ID = ?) AND f.DATA_WYSTAWIENIA >= date('now', ?)"
            + " ORDER BY f.DATA_SPRZEDAZY DESC, f.ALT_KEY_FAK, p.LP", productId, customer, customer, since(months));
        json(ex, 0, "", element("HISTORIA", Map.of(), elements("POZ", rows)));
    }

    private static void orderHistory(HttpExchange ex, String customerKey, String months) throws Exception {
        String customer = contractorId(customerKey);
        if (customer == null) {
            json(ex, 1, "Nieznany kontrahent: " + customerKey, "");
            return;
        }
        List<Map<String, String>> rows = rows("SELECT ALT_KEY_ZAM_ODB, STATUS, STATUS_OPIS, NUMER_ZAM, NUMER_ZAM_ZEWN,"
            + " strftime('%Y-%m-%dT00:00:00', DATA_ZLOZENIA) AS DATA_WYSTAWIENIA, strftime('%Y-%m-%dT%H:%M:%S', DATA_ZLOZENIA) AS DATA_ZLOZENIA,"
            + " printf('%.2f', WARTOSC_NETTO) AS WARTOSC_NETTO, printf('%.2f', WARTOSC_ZREAL_NETTO) AS WARTOSC_ZREAL_NETTO"
            + " FROM ZAMOWIENIA_NAG WHERE KONTRAHENCI_ID = ? AND DATA_ZLOZENIA >= date('now', ?) ORDER BY DATA_ZLOZENIA DESC",
            customer, since(months));
        json(ex, 0, "", element("ZAMOWIENIA", Map.of(), elements("ZAM", rows)));
    }

    private static void orderDetails(HttpExchange ex, String key) throws Exception {
        List<Map<String, String>> head = rows("SELECT z.ALT_KEY_ZAM_ODB, z.NUMER_ZAM, z.NUMER_ZAM_ZEWN,"
            + " strftime('%Y-%m-%dT00:00:00', z.DATA_ZLOZENIA) AS DATA_WYSTAWIENIA, strftime('%Y-%m-%dT%H:%M:%S', z.DATA_ZLOZENIA) AS DATA_ZLOZENIA,"
            + " strftime('%Y-%m-%dT00:00:00', z.DATA_ZLOZENIA, '+1 day') AS DATA_PLANOWANA, z.ZLECENIODAWCA,"
            + " strftime('%Y-%m-%dT00:00:00', z.DATA_ZREALIZOWANIA) AS DATA_ZREALIZOWANIA, k.ID_ZEWN AS ID_KONTRAHENTA,"
            + " z.ID_MAGAZYNU_REAL AS ID_MAGAZYNU, z.ID_MAGAZYNU_REAL, z.ID_PLATNOSCI, z.OPIS, '0' AS CZY_TMP,"
            + " CASE z.STATUS WHEN 'Z' THEN '1' ELSE '0' END AS CZY_ZREALIZOWANE, z.STATUS,"
            + " printf('%.2f', z.WARTOSC_NETTO) AS WARTOSC, printf('%.2f', z.WARTOSC_ZREAL_NETTO) AS WARTOSC_ZREAL, z.STATUS_OPIS,"
            + " k.KONTRAHENCI_ID AS ODBIORCA_ID, k.SYMBOL AS ODBIORCA_SYMBOL, k.NAZWA_PELNA AS ODBIORCA_NAZWA_PELNA,"
            + " k.ADRES || ', ' || k.KOD_POCZTOWY || ' ' || k.MIASTO AS ODBIORCA_ADRES, k.NIP AS ODBIORCA_NIP,"
            + " a.ADRES_TEKST AS ODBIORCA_ADRES_DOSTAWY"
            + " FROM ZAMOWIENIA_NAG z JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = z.KONTRAHENCI_ID"
            + " LEFT JOIN ADRESY_DOSTAW a ON a.ALT_ADRESU_TEKST_STR = z.ALT_ADRESU_TEKST WHERE z.ALT_KEY_ZAM_ODB = ?", key);
        if (head.isEmpty()) {
            json(ex, 1, "Nie znaleziono zamówienia: " + key, "");
            return;
        }
        List<Map<String, String>> lines = rows("SELECT p.ALT_KEY_ZAM_ODB || '/' || p.LP AS ALT_ZAM_ODB_POZ, p.ID_TOWARU,"
            + " p.SYMBOL AS SYMBOL_TOWARU, p.NAZWA_TOWARU, p.PKWIU AS PKWIU_TOWARU, p.KOD_KRESKOWY, printf('%.3f', p.ILOSC) AS ILOSC,"
            + " printf('%.2f', p.CENA_NETTO) AS CENA, printf('%.2f', p.UPUST) AS UPUST, p.J_EWIDENCYJNA AS SYMBOL_JED,"
            + " printf('%.3f', p.ILOSC_ZREAL) AS ILOSC_ZREAL, printf('%.2f', p.STAWKA_VAT) AS STAWKA_VAT,"
            + " strftime('%Y-%m-%dT00:00:00', z.DATA_ZLOZENIA, '+1 day') AS TERMIN_ODBIORU, p.ID_GRUPY_CEN,"
            + " printf('%.2f', p.CENA_PO_UPUSCIE) AS CENA_PO_UPUSCIE"
            + " FROM ZAMOWIENIA_POZ_REAL p JOIN ZAMOWIENIA z ON z.ALT_KEY_ZAM_ODB = p.ALT_KEY_ZAM_ODB"
            + " WHERE p.ALT_KEY_ZAM_ODB = ? ORDER BY p.LP", key);
        List<Map<String, String>> info = rows("SELECT 'ODB' AS ALT_TYPU_OSOBY, 'Odbiorca' AS NAZWA_TYPU,"
            + " i.GRUPA || ': ' || i.WARTOSC AS INF_POW_TEKST, k.SYMBOL, k.NAZWA_PELNA AS NAZWA, k.ID_ZEWN AS ID_KONTRAHENTA,"
            + " i.KTH_INFO_DODATK_ID AS ID_INFORMACJI_POW FROM ZAMOWIENIA z JOIN KONTRAHENCI k ON k.KONTRAHENCI_ID = z.KONTRAHENCI_ID"
            + " JOIN KTH_INFO_DODATK i ON i.KONTRAHENCI_ID = k.KONTRAHENCI_ID WHERE z.ALT_KEY_ZAM_ODB = ?"
            + " ORDER BY i.GRUPA_LP, i.WARTOSC_LP", key);
        List<Map<String, String>> invoices = rows("SELECT ALT_KEY_FAK, NAZWA_FAKTURY AS NUMER,"
            + " strftime('%Y-%m-%dT%H:%M:%S', DATA_WYSTAWIENIA) AS DATA_WYSTAWIENIA, printf('%.2f', WARTOSC_BRUTTO) AS WARTOSC_BRUTTO,"
            + " printf('%.2f', ZAPLACONO) AS ZAPLACONO, '' AS ALT_KEY_FAK_FP FROM FAKTURY WHERE ALT_KEY_ZAM_ODB = ?"
            + " ORDER BY DATA_WYSTAWIENIA", key);
        List<Map<String, String>> issues = rows("SELECT f.ALT_DOK_MAG, f.NUMER_DOK_MAG AS NUMER,"
            + " strftime('%Y-%m-%dT%H:%M:%S', f.DATA_WYSTAWIENIA) AS DATA_WYSTAWIENIA,"
            + " printf('%.2f', (SELECT SUM(p.WARTOSC) FROM FAKTURY_POZ p WHERE p.ALT_KEY_FAK = f.ALT_KEY_FAK)) AS WARTOSC"
            + " FROM FAKTURY f WHERE f.ALT_KEY_ZAM_ODB = ? AND f.ALT_DOK_MAG IS NOT NULL ORDER BY f.DATA_WYSTAWIENIA", key);
        json(ex, 0, "", element("ZAMOWIENIE_ODB", Map.of(), element("NAG", head.get(0), null) + elements("POZ", lines)
            + elements("INF", info) + elements("FAK", invoices) + elements("DOK", issues)));
    }

    private static void version(HttpExchange ex) throws Exception {
        String version = Files.readAllLines(stubsDir().resolve("upgrade/version")).stream()
            .filter(line -> !line.startsWith("#")).findFirst().orElse("").trim();
        long size = Files.size(stubsDir().resolve("upgrade/ihm.apk"));
        send(ex, 200, "text/plain; charset=utf-8",
            ("{\"version\":" + Integer.parseInt(version) + ",\"size\":" + size + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The app names a contractor by its external key (ID_ZEWN) or, on some screens, by its id. */
    private static String contractorId(String key) throws SQLException {
        return value("SELECT KONTRAHENCI_ID FROM KONTRAHENCI WHERE ID_ZEWN = ? OR CAST(KONTRAHENCI_ID AS TEXT) = ?", key, key);
    }

    private static String since(String months) {
        return "-" + Integer.parseInt(months) + " months";
    }

    // ---------------------------------------------------------------- SQL helpers

    private interface Work {
        String run() throws SQLException;
    }

    /** Runs work in one transaction; it is kept only when work returns null (no error text). */
    private static String inTransaction(Work work) throws SQLException {
        db.setAutoCommit(false);
        try {
            String error = work.run();
            if (error == null) {
                db.commit();
            } else {
                db.rollback();
            }
            return error;
        } catch (SQLException | RuntimeException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    private static void exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            ps.executeUpdate();
        }
    }

    /** Rows as column label to text, NULL as "" (a missing XML attribute reads the same). */
    private static List<Map<String, String>> rows(String sql, Object... args) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (PreparedStatement ps = prepare(db, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getString(i) == null ? "" : rs.getString(i));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static String value(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(db, sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // ---------------------------------------------------------------- HTTP, JSON and XML helpers

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses a query string or form body; a missing name reads as "". */
    private static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The envelope every Volley caller reads: all three keys, strings never null. */
    private static void json(HttpExchange ex, int result, String msg, String data) throws IOException {
        String text = "{\"result\":" + result + ",\"msg\":" + quote(msg) + ",\"data\":" + quote(data) + "}";
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String element(String name, Map<String, String> attributes, String inner) {
        StringBuilder b = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> b.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;")).append('"'));
        return inner == null || inner.isEmpty() ? b.append("/>").toString()
            : b.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    private static String elements(String name, List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder();
        rows.forEach(row -> b.append(element(name, row, null)));
        return b.toString();
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getDocumentElement();
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent();
    }

    private static String optional(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
