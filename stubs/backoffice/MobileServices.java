// Stand-in for the back-office service MobileServices.svc, which can't be had here (README).
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the back-office service MobileServices.svc, which can't be had here. It answers the
 * app's GetAllReportsMethod (XML rows) and DataInsertionMethod (JSON holding a Trans document) from
 * its seed file (stubs/seed.xml) and from the orders and receipts saved through it, which it keeps
 * in memory. It also takes the SMS gateway's path and records each message. It registers no
 * machine, so the licence check always refuses.
 * Start: java stubs/backoffice/MobileServices.java [PORT [SEED]] (50012 and stubs/seed.xml).
 */
public class MobileServices {
    static final String ORDERS = "2126", RECEIPTS = "2004";

    final Element seed;
    final List<Element> saved = new ArrayList<>();
    public final List<String> sms = new CopyOnWriteArrayList<>();
    HttpServer server;

    public MobileServices(String seedFile) throws Exception {
        seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seedFile)).getDocumentElement();
    }

    public static void main(String[] args) throws Exception {
        new MobileServices(args.length > 1 ? args[1] : "stubs/seed.xml").start(args.length > 0 ? Integer.parseInt(args[0]) : 50012);
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MobileServices.svc/GetAllReportsMethod", ex -> answer(ex, () -> report(query(ex))));
        server.createContext("/MobileServices.svc/DataInsertionMethod", ex -> answer(ex, () -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return insert(json(body, "transType"), xml(json(body, "inputxele")));
        }));
        server.createContext("/spanelv2/api.php", ex -> answer(ex, () -> {
            Map<String, String> q = query(ex);
            System.out.println("SMS to " + q.get("to") + ": " + q.get("message"));
            sms.add(q.get("to") + " " + q.get("message"));
            return "Message Sent";
        }));
        server.start();
        System.out.println("MobileServices stand-in on 127.0.0.1:" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    interface Answer {
        String get() throws Exception;
    }

    /** 200 with the answer; 401 when it is null (no such user); 400 when the request can't be read. */
    synchronized void answer(HttpExchange ex, Answer a) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] text;
            int code;
            try {
                String s = a.get();
                code = s == null ? 401 : 200;
                text = (s == null ? "<Error>Invalid credentials</Error>" : s).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                code = 400;
                text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, text.length);
            out.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The text of one string member of the JSON object that the app's JSONStringer wrote. */
    static String json(String body, String key) {
        int i = body.indexOf('"', body.indexOf(':', body.indexOf("\"" + key + "\"")) + 1) + 1;
        StringBuilder s = new StringBuilder();
        for (char c = body.charAt(i++); c != '"'; c = body.charAt(i++)) {
            if (c == '\\') {
                c = body.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i, i + 4), 16);
                    i += 4;
                } else {
                    int k = "bfnrt".indexOf(c);
                    c = k < 0 ? c : "\b\f\n\r\t".charAt(k);
                }
            }
            s.append(c);
        }
        return s.toString();
    }

    static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static List<Element> all(Element root, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    static Element first(Element root, String tag) {
        List<Element> list = all(root, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static double num(String s) {
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    /** One answer row: every attribute of the given elements, then the name-value pairs. */
    static String row(List<Element> copies, Object... pairs) {
        StringBuilder s = new StringBuilder("<Data");
        for (Element e : copies) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                if (!a.getNodeName().equals("Password") || e.getTagName().equals("Mail")) {
                    s.append(' ').append(a.getNodeName()).append("='").append(esc(a.getNodeValue())).append('\'');
                }
            }
        }
        for (int i = 0; i < pairs.length; i += 2) {
            s.append(' ').append(pairs[i]).append("='").append(esc(String.valueOf(pairs[i + 1]))).append('\'');
        }
        return s.append(" />").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String rows(List<String> rows) {
        return "<NewDataSet>" + String.join("", rows) + "</NewDataSet>";
    }

    Element seedById(String tag, String id) {
        for (Element e : all(seed, tag)) {
            if (e.getAttribute("MstId").equals(id)) {
                return e;
            }
        }
        return null;
    }

    String name(String id) {
        for (String tag : new String[]{"Party", "Account", "Product"}) {
            Element e = seedById(tag, id);
            if (e != null) {
                return e.getAttribute("Name");
            }
        }
        return id;
    }

    List<Element> savedOf(String menu) {
        List<Element> list = new ArrayList<>();
        for (Element t : saved) {
            if (first(t, "VoucherData").getAttribute("MenuItemId").equals(menu)) {
                list.add(t);
            }
        }
        return list;
    }

    Element savedById(String transId) {
        for (Element t : saved) {
            if (first(t, "VoucherData").getAttribute("TransId").equals(transId)) {
                return t;
            }
        }
        return null;
    }

    static String voucherNo(Element t) {
        Element v = first(t, "VoucherData");
        return v.getAttribute("VS") + v.getAttribute("VN");
    }

    static boolean within(String date, Element options) {
        return date.compareTo(options.getAttribute("FromDate")) >= 0 && date.compareTo(options.getAttribute("ToDate")) <= 0;
    }

    int maxVN(String menu) {
        int vn = 0;
        for (Element v : all(seed, "Voucher")) {
            if (v.getAttribute("MenuItemId").equals(menu)) {
                vn = Integer.parseInt(v.getAttribute("VN"));
            }
        }
        for (Element t : savedOf(menu)) {
            vn = Math.max(vn, Integer.parseInt(first(t, "VoucherData").getAttribute("VN")));
        }
        return vn;
    }

    String series(String menu) {
        for (Element v : all(seed, "Voucher")) {
            if (v.getAttribute("MenuItemId").equals(menu)) {
                return v.getAttribute("VS");
            }
        }
        return "";
    }

    /** Opening balance plus the debits less the credits of every saved ledger row of the account. */
    double balance(Element party) {
        double balance = num(party.getAttribute("OpeningBalance"));
        for (Element t : saved) {
            for (Element l : all(t, "LedgerData")) {
                if (l.getAttribute("AccountId").equals(party.getAttribute("MstId"))) {
                    balance += num(l.getAttribute("Debit")) - num(l.getAttribute("Credit"));
                }
            }
        }
        return balance;
    }

    String report(Map<String, String> q) throws Exception {
        Element in = xml(q.get("inputxele"));
        List<String> out = new ArrayList<>();
        switch (q.get("transType")) {
            case "GetMobileLoginData":
                for (Element u : all(seed, "User")) {
                    if (u.getAttribute("UserName").equals(in.getAttribute("UserName"))
                            && u.getAttribute("Password").equals(in.getAttribute("UserPassword"))) {
                        out.add(row(List.of(u)));
                    }
                }
                return out.isEmpty() ? null : rows(out);
            case "GetRegInfoData":
                // No machine is registered here: the list of ClientRegData rows stays empty.
                break;
            case "GetUserRightsData":
                int count = 0;
                for (Element r : all(seed, "Right")) {
                    if (r.getAttribute("UserRoleId").equals(in.getAttribute("UserRoleId"))
                            && r.getAttribute("MenuItemId").equals(in.getAttribute("MenuItemId"))) {
                        count++;
                    }
                }
                out.add(row(List.of(), "COUNT", count));
                break;
            case "GetSendingMailData":
                out.add(row(all(seed, "Mail")));
                break;
            case "GetPartyList":
            case "GetPartyListForFusilOrders":
                for (Element m : all(in, "Mst")) {
                    for (Element p : all(seed, "Party")) {
                        if (p.getAttribute("TypeId").equals(m.getAttribute("TypeId"))) {
                            out.add(row(List.of(p)));
                        }
                    }
                }
                break;
            case "GetAccountBalanceData":
                Element party = seedById("Party", in.getAttribute("MstId"));
                if (party != null) {
                    out.add(row(List.of(), "Balance", balance(party), "PriceList", party.getAttribute("PriceList")));
                }
                break;
            case "GetProductGroups":
                for (Element g : all(seed, "Group")) {
                    if (g.getAttribute("TypeId").equals(in.getAttribute("TypeId"))) {
                        out.add(row(List.of(g)));
                    }
                }
                break;
            case "GetProductChilds":
                for (Element p : all(seed, "Product")) {
                    if (p.getAttribute("ParentId").equals(in.getAttribute("MstId"))) {
                        double stock = num(p.getAttribute("Stock"));
                        for (Element t : savedOf(ORDERS)) {
                            for (Element line : all(t, "ProductsData")) {
                                if (line.getAttribute("ProductId").equals(p.getAttribute("MstId"))) {
                                    stock -= num(line.getAttribute("Qty"));
                                }
                            }
                        }
                        out.add(row(List.of(p), "BalanceQty", stock));
                    }
                }
                break;
            case "GetProductRates":
                for (Element m : all(in, "MstData")) {
                    Element p = seedById("Product", m.getAttribute("MstId"));
                    double rate = 0;
                    for (Element r : all(p, "Rate")) {
                        if (r.getAttribute("PriceList").equals(m.getAttribute("PriceListId"))) {
                            rate = num(r.getAttribute("Rate"));
                        }
                    }
                    int qty = Integer.parseInt(m.getAttribute("Qty"));
                    out.add(row(List.of(), "MstId", p.getAttribute("MstId"), "ProductName", p.getAttribute("Name"),
                            "Qty", qty, "Rate", rate, "Gross", rate * qty, "Unit", p.getAttribute("Unit")));
                }
                break;
            case "GetMaxTransId":
            case "GetMaxPendingId":
                // The highest TransId and PendingId of the saved transactions whose TransId has the
                // given prefix, 0 when there is none.
                String prefix = in.getAttribute("BranchCode").replace("%", "");
                long transId = 0, pendingId = 0;
                for (Element t : saved) {
                    String id = first(t, "VoucherData").getAttribute("TransId");
                    if (id.startsWith(prefix)) {
                        transId = Math.max(transId, Long.parseLong(id));
                        for (Element e : all(t, "PendingData")) {
                            pendingId = Math.max(pendingId, Long.parseLong(e.getAttribute("PendingId")));
                        }
                    }
                }
                out.add(row(List.of(), "TransId", transId, "PendingId", pendingId));
                break;
            case "GetMaxVN":
                String menu = in.getAttribute("MenuItemId");
                out.add(row(List.of(), "VS", series(menu), "VN", maxVN(menu)));
                break;
            case "GetEditedVoucherData":
                Element v = first(in, "VoucherData");
                for (Element t : savedOf(v.getAttribute("MenuItemId"))) {
                    Element tv = first(t, "VoucherData");
                    if (tv.getAttribute("VS").equalsIgnoreCase(v.getAttribute("VS")) && tv.getAttribute("VN").equals(v.getAttribute("VN"))) {
                        for (Element line : all(t, "ProductsData")) {
                            out.add(row(List.of(line), "ProductName", name(line.getAttribute("ProductId")),
                                    "VS", tv.getAttribute("VS"), "VN", tv.getAttribute("VN"), "TypeId", 1119));
                        }
                    }
                }
                return "<NewDataSet>" + String.join("", out).replace("<Data ", "<EditData ") + "</NewDataSet>";
            case "SalesOrderReport":
                for (Element t : savedOf(ORDERS)) {
                    Element h = first(t, "HeaderData");
                    if (within(h.getAttribute("Date"), in)) {
                        for (Element line : all(t, "ProductsData")) {
                            out.add(row(List.of(), "Product", name(line.getAttribute("ProductId")), "Date", h.getAttribute("Date"),
                                    "VoucherNo", voucherNo(t), "Qty", line.getAttribute("Qty"), "Rate", line.getAttribute("Rate"),
                                    "Gross", line.getAttribute("Gross"), "MobileNo", seedById("Party", h.getAttribute("AccountId")).getAttribute("MobileNo")));
                        }
                    }
                }
                break;
            case "CollectionOrderDetailsReport":
            case "CollectionOrderSummaryReport":
                Map<String, Double> days = new TreeMap<>();
                for (Element t : savedOf(RECEIPTS)) {
                    Element h = first(t, "HeaderData");
                    String date = h.getAttribute("Date");
                    double cash = num(first(t, "AccountsData").getAttribute("Amount"));
                    if (within(date, in)) {
                        days.merge(date, cash, Double::sum);
                        out.add(row(List.of(), "Date", date, "VoucherNo", voucherNo(t), "Cash", cash,
                                "MobileNo", seedById("Party", h.getAttribute("AccountId")).getAttribute("MobileNo")));
                    }
                }
                if (q.get("transType").equals("CollectionOrderSummaryReport")) {
                    out.clear();
                    days.forEach((date, cash) -> out.add(row(List.of(), "Date", date, "Cash", cash)));
                }
                break;
            case "GetLedgerData":
                Element options = first(in, "Options");
                String account = options.getAttribute("AccountId");
                Element p = seedById("Party", account);
                if (p != null && within(p.getAttribute("OpeningDate"), options)) {
                    double opening = num(p.getAttribute("OpeningBalance"));
                    out.add(row(List.of(), "Date", p.getAttribute("OpeningDate"), "VoucherNo", "Opening", "MenuItemName", "Opening Balance",
                            "Debit", Math.max(opening, 0), "Credit", Math.max(-opening, 0)));
                }
                for (Element t : saved) {
                    for (Element l : all(t, "LedgerData")) {
                        if (l.getAttribute("AccountId").equals(account) && within(l.getAttribute("Date"), options)) {
                            out.add(row(List.of(), "Date", l.getAttribute("Date"), "VoucherNo", voucherNo(t),
                                    "Branch", l.getAttribute("BranchId"), "ContraAccount", name(l.getAttribute("ContraAccountId")),
                                    "Debit", num(l.getAttribute("Debit")), "Credit", num(l.getAttribute("Credit")),
                                    "DebitInCC", num(l.getAttribute("DebitInCC")), "CreditInCC", num(l.getAttribute("CreditInCC"))));
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown transType " + q.get("transType"));
        }
        return rows(out);
    }

    /** Saves an order or a receipt under the next voucher number of its menu, or updates an order's lines. */
    String insert(String transType, Element trans) {
        switch (transType) {
            case "SalesOrdersSave":
            case "SaveCollectionData":
                String menu = transType.equals("SalesOrdersSave") ? ORDERS : RECEIPTS;
                Element v = first(trans, "VoucherData");
                if (savedById(v.getAttribute("TransId")) != null) {
                    throw new IllegalArgumentException("TransId " + v.getAttribute("TransId") + " is taken");
                }
                v.setAttribute("MenuItemId", menu);
                v.setAttribute("VS", series(menu));
                v.setAttribute("VN", String.valueOf(maxVN(menu) + 1));
                saved.add(trans);
                return "Saved " + voucherNo(trans);
            case "SalesOrdersUpdate":
                Element old = savedById(first(trans, "HeaderData").getAttribute("TransId"));
                trans.insertBefore(trans.getOwnerDocument().importNode(first(old, "VoucherData"), true), trans.getFirstChild());
                saved.set(saved.indexOf(old), trans);
                return "Updated " + voucherNo(trans);
            default:
                throw new IllegalArgumentException("Unknown transType " + transType);
        }
    }
}
