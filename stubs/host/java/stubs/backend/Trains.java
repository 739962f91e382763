/*
 * Stand-in: the train part of the app's backend replacement (BackendServer; README, "Stand-ins"):
 * stations, a daily timetable searched for direct trains and one change, seats per coach sold by
 * segment, passengers, and train tickets with their PDF and return. The timetable comes from
 * backend-data.json; all state is in memory.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.backend.Backend.BAD_REQUEST;
import static stubs.backend.Backend.EXISTS;
import static stubs.backend.Backend.NOT_ALLOWED;
import static stubs.backend.Backend.NOT_FOUND;
import static stubs.backend.Backend.empty;
import static stubs.backend.Backend.fail;
import static stubs.backend.Backend.id;
import static stubs.backend.Backend.list;
import static stubs.backend.Backend.notFound;
import static stubs.backend.Backend.now;
import static stubs.backend.Backend.obj;
import static stubs.backend.Backend.ref;

final class Trains {
    private static final int MIN_CHANGE_MINUTES = 10, MAX_CHANGE_MINUTES = 6 * 60, RETURNED = 5, REFUND_PERCENT = 90;
    private static final DateTimeFormatter RUN_DATE = DateTimeFormatter.BASIC_ISO_DATE;

    static final class Train {
        String id, name, type;
        final List<String> coaches = new ArrayList<>(), stations = new ArrayList<>();
        final List<Integer> minutes = new ArrayList<>(), km = new ArrayList<>();
    }

    /** One seat of one run between two stops: a hold while it is being paid, then a ticket. */
    static final class Sold {
        long id, cost, created, holdUntil;
        Train train;
        LocalDate date;
        int from, to, coach, seat, status = 1;
        Backend.User user;
        JSONObject person;
    }

    /** A stretch of one run from one stop to a later one. */
    private record Leg(Train train, LocalDate date, int from, int to) {
    }

    private final Backend backend;
    private final Map<String, JSONObject> stations = new LinkedHashMap<>(), classes = new LinkedHashMap<>();
    private final Map<String, Train> trains = new LinkedHashMap<>();
    private final JSONObject seatsPerCoach;
    private final Map<Long, JSONObject> persons = new LinkedHashMap<>();
    private final Map<Long, Backend.User> owners = new LinkedHashMap<>();
    private final List<Sold> seats = new ArrayList<>();

    Trains(Backend backend, JSONObject data) throws JSONException {
        this.backend = backend;
        for (JSONObject s : list(data.getJSONArray("stations"))) {
            stations.put(s.getString("id"), obj("id", s.getString("id"), "name", s.getString("name"), "localizationMap", obj("en", s.getString("en"))));
        }
        for (JSONObject c : list(data.getJSONArray("coachClasses"))) {
            classes.put(c.getString("id"), c);
        }
        for (JSONObject t : list(data.getJSONArray("trains"))) {
            Train train = new Train();
            train.id = t.getString("id");
            train.name = t.getString("name");
            train.type = t.getString("type");
            for (int i = 0; i < t.getJSONArray("coaches").length(); i++) {
                train.coaches.add(t.getJSONArray("coaches").getString(i));
            }
            for (int i = 0; i < t.getJSONArray("stops").length(); i++) {
                JSONArray stop = t.getJSONArray("stops").getJSONArray(i);
                train.stations.add(stop.getString(0));
                train.minutes.add(LocalTime.parse(stop.getString(1)).toSecondOfDay() / 60);
                train.km.add(stop.getInt(2));
            }
            trains.put(train.id, train);
        }
        seatsPerCoach = data.getJSONObject("seatsPerCoach");
    }

    // ------------------------------------------------------------------------------ stations

    /** The stations whose id or name starts with the prefix; "none" means all of them. */
    JSONArray stations(String prefix) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject s : stations.values()) {
            if (empty(prefix) || "none".equals(prefix) || s.getString("id").startsWith(prefix)
                    || s.getString("name").toLowerCase().startsWith(prefix.toLowerCase())
                    || s.getJSONObject("localizationMap").getString("en").toLowerCase().startsWith(prefix.toLowerCase())) {
                result.put(s);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------------- search

    private long time(Train t, LocalDate date, int stop) {
        return date.atStartOfDay(backend.zone).plusMinutes(t.minutes.get(stop)).toInstant().toEpochMilli();
    }

    private static String workOrder(Train t, LocalDate date) {
        return t.id + RUN_DATE.format(date);
    }

    private long coachId(Leg leg, int coach) {
        return Long.parseLong(workOrder(leg.train, leg.date)) * 10 + coach + 1;
    }

    private long cost(Train t, int coach, int from, int to) throws JSONException {
        return (long) classes.get(t.coaches.get(coach)).getInt("ratePerKm") * (t.km.get(to) - t.km.get(from));
    }

    private int seatCount(Train t, int coach) throws JSONException {
        return seatsPerCoach.getInt(t.coaches.get(coach));
    }

    private boolean free(Train t, LocalDate date, int from, int to, int coach, int seat, long at) {
        for (Sold s : seats) {
            if (s.train == t && s.date.equals(date) && s.coach == coach && s.seat == seat && s.status != RETURNED
                    && (s.id != 0 || s.holdUntil > at) && s.from < to && from < s.to) {
                return false;
            }
        }
        return true;
    }

    private JSONObject station(Train t, int stop) {
        return stations.get(t.stations.get(stop));
    }

    private JSONObject step(Leg leg, int sequence, long[] seatsAndPrice) throws JSONException {
        Train t = leg.train;
        long start = time(t, leg.date, leg.from), finish = time(t, leg.date, leg.to), at = now();
        JSONArray coaches = new JSONArray(), route = new JSONArray();
        long cheapest = Long.MAX_VALUE, available = 0;
        for (int c = 0; c < t.coaches.size(); c++) {
            JSONObject cls = classes.get(t.coaches.get(c));
            long cost = cost(t, c, leg.from, leg.to), coachId = coachId(leg, c);
            cheapest = Math.min(cheapest, cost);
            JSONArray places = new JSONArray();
            for (int n = 1; n <= seatCount(t, c); n++) {
                boolean free = free(t, leg.date, leg.from, leg.to, c, n, at);
                available += free ? 1 : 0;
                places.put(obj("id", String.valueOf(coachId * 100 + n), "number", String.format("%02d", n), "available", free,
                        "cost", cost, "createdDate", backend.date(at), "params", obj("dir", "forward", "icon", "seat", "kind", "seat"),
                        "topLeft", obj("x", (n - 1) % 4, "y", (n - 1) / 4)));
            }
            coaches.put(obj("id", coachId, "name", "Coach " + (c + 1), "cost", cost, "workOrderId", workOrder(t, leg.date),
                    "coachClass", obj("id", cls.getString("id"), "shortName", cls.getString("shortName"), "name", cls.getString("name"),
                            "params", obj("code", cls.getString("id"), "no_seats", "false"), "localizationMap", obj("en", cls.getString("name"))),
                    "places", places));
        }
        for (int i = leg.from; i <= leg.to; i++) {
            JSONObject s = station(t, i);
            route.put(obj("id", s.getString("id"), "name", s.getString("name"), "shortName", s.getString("name"), "type", 0,
                    "seqno", i - leg.from + 1, "active", true, "localizationMap", s.getJSONObject("localizationMap")));
        }
        seatsAndPrice[0] = Math.min(seatsAndPrice[0], available);
        seatsAndPrice[1] += cheapest;
        int distance = t.km.get(leg.to) - t.km.get(leg.from);
        return obj("sequenceNumber", sequence, "fromDate", backend.date(start), "finishDate", backend.date(finish),
                "totalDistance", distance, "totalOffsetStart", t.minutes.get(leg.from) - t.minutes.get(0),
                "totalOffsetFinish", t.minutes.get(leg.to) - t.minutes.get(0), "duration", (finish - start) / 60_000,
                "startingPrice", cheapest, "workOrderId", workOrder(t, leg.date), "from", station(t, leg.from), "to", station(t, leg.to),
                "route", route, "train", obj("id", t.id, "name", t.name, "type", t.type, "servicePoints", coaches));
    }

    private JSONObject result(Leg... legs) throws JSONException {
        JSONArray steps = new JSONArray();
        long[] seatsAndPrice = {Long.MAX_VALUE, 0};
        int distance = 0;
        for (int i = 0; i < legs.length; i++) {
            steps.put(step(legs[i], i + 1, seatsAndPrice));
            distance += legs[i].train.km.get(legs[i].to) - legs[i].train.km.get(legs[i].from);
        }
        Leg first = legs[0], last = legs[legs.length - 1];
        long start = time(first.train, first.date, first.from), finish = time(last.train, last.date, last.to);
        return obj("distance", distance, "duration", (finish - start) / 60_000, "seatsAvailable", seatsAndPrice[0],
                "startingPrice", seatsAndPrice[1], "timeStart", backend.date(start), "timeFinish", backend.date(finish), "steps", steps);
    }

    /** The trains of a day from one station to another, direct or (transfers) with one change. */
    JSONArray search(String from, String to, String day, boolean transfers) throws JSONException {
        LocalDate date;
        try {
            date = LocalDate.parse(day);
        } catch (RuntimeException e) {
            throw fail(400, BAD_REQUEST, "invalid_date", "departureDate is yyyy-MM-dd");
        }
        List<JSONObject> found = new ArrayList<>();
        long at = now();
        for (Train a : trains.values()) {
            int i = a.stations.indexOf(from), j = a.stations.indexOf(to);
            if (i < 0 || time(a, date, i) <= at) continue;
            if (j > i) {
                found.add(result(new Leg(a, date, i, j)));
                continue;
            }
            for (int k = i + 1; transfers && k < a.stations.size(); k++) {
                for (Train b : trains.values()) {
                    int bi = b.stations.indexOf(a.stations.get(k)), bj = b.stations.indexOf(to);
                    int wait = bi < 0 ? -1 : b.minutes.get(bi) - a.minutes.get(k);
                    if (b != a && bi >= 0 && bj > bi && wait >= MIN_CHANGE_MINUTES && wait <= MAX_CHANGE_MINUTES) {
                        found.add(result(new Leg(a, date, i, k), new Leg(b, date, bi, bj)));
                    }
                }
            }
        }
        found.sort(Comparator.comparing(r -> r.optString("timeStart")));
        return new JSONArray(found);
    }

    // ------------------------------------------------------------------------------ passengers

    JSONObject persons(Backend.User user) throws JSONException {
        JSONArray content = new JSONArray();
        for (Map.Entry<Long, JSONObject> p : persons.entrySet()) {
            if (owners.get(p.getKey()) == user) content.put(p.getValue());
        }
        return obj("content", content, "totalElements", content.length());
    }

    private JSONObject person(Backend.User user, long id) {
        if (owners.get(id) != user) throw notFound("Passenger " + id);
        return persons.get(id);
    }

    /** Stores a passenger; new ones and their documents get ids. */
    JSONObject savePerson(Backend.User user, long id, JSONObject body) throws JSONException {
        if (empty(body.optString("firstName")) || empty(body.optString("lastName"))) {
            throw fail(400, BAD_REQUEST, "invalid_person", "First and last name are required");
        }
        if (id == 0) {
            id = backend.newId();
        } else {
            person(user, id);
        }
        JSONObject p = new JSONObject(body.toString());
        p.remove("internalId");
        p.put("id", String.valueOf(id));
        for (JSONObject document : list(p.optJSONArray("personDatas"))) {
            if (empty(document.optString("id")) || "0".equals(document.optString("id"))) document.put("id", String.valueOf(backend.newId()));
            document.put("personId", String.valueOf(id));
        }
        persons.put(id, p);
        owners.put(id, user);
        return p;
    }

    JSONObject deletePerson(Backend.User user, long id) {
        JSONObject p = person(user, id);
        persons.remove(id);
        owners.remove(id);
        return p;
    }

    // ------------------------------------------------------------------------- train tickets

    private int stopByName(Train t, String name) throws JSONException {
        for (int i = 0; i < t.stations.size(); i++) {
            JSONObject s = station(t, i);
            if (name.equals(s.getString("name")) || name.equals(s.getJSONObject("localizationMap").getString("en"))
                    || name.equals(s.getString("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the asked seats until holdUntil. A seat id names its run, coach and seat; the
     * trip points are the stops of the passenger's stretch, the first and last count.
     */
    List<Sold> reserve(Backend.User user, JSONObject order, long holdUntil) throws JSONException {
        List<JSONObject> asked = list(order.optJSONArray("tickets"));
        if (asked.isEmpty()) throw fail(400, BAD_REQUEST, "no_tickets", "No tickets asked for");
        List<Sold> held = new ArrayList<>();
        long at = now();
        for (JSONObject a : asked) {
            long seatId = id(a.optString("seatId")), coachId = seatId / 100;
            String workOrder = String.valueOf(coachId / 10);
            Train t = workOrder.length() > 8 ? trains.get(workOrder.substring(0, workOrder.length() - 8)) : null;
            if (t == null || !workOrder.equals(a.optString("workOrderId"))) throw notFound("Train run " + a.optString("workOrderId"));
            Sold s = new Sold();
            s.train = t;
            s.date = LocalDate.parse(workOrder.substring(workOrder.length() - 8), RUN_DATE);
            s.coach = (int) (coachId % 10) - 1;
            s.seat = (int) (seatId % 100);
            JSONArray points = a.optJSONArray("tripPoints");
            s.from = points == null || points.length() < 2 ? -1 : stopByName(t, points.getString(0));
            s.to = points == null || points.length() < 2 ? -1 : stopByName(t, points.getString(points.length() - 1));
            if (s.coach < 0 || s.coach >= t.coaches.size() || s.seat < 1 || s.seat > seatCount(t, s.coach) || s.from < 0 || s.to <= s.from) {
                throw fail(400, NOT_FOUND, "seat_not_found", "No seat " + seatId + " between these stops");
            }
            if (time(t, s.date, s.from) <= at) throw fail(400, NOT_ALLOWED, "departed", "The train has left");
            s.person = person(user, id(ref(a, "person").optString("id")));
            if (!free(t, s.date, s.from, s.to, s.coach, s.seat, at)) throw fail(400, EXISTS, "seat_taken", "Seat " + s.seat + " is taken");
            s.user = user;
            s.cost = cost(t, s.coach, s.from, s.to);
            s.holdUntil = holdUntil;
            seats.add(s);
            held.add(s);
        }
        return held;
    }

    /** Turns paid holds into tickets. */
    JSONArray issue(List<Sold> held, long at) throws JSONException {
        JSONArray result = new JSONArray();
        for (Sold s : held) {
            if (s.holdUntil <= at && !free(s.train, s.date, s.from, s.to, s.coach, s.seat, at)) {
                throw fail(400, EXISTS, "seat_taken", "Seat " + s.seat + " was sold while the payment took too long");
            }
        }
        for (Sold s : held) {
            s.id = backend.newId();
            s.created = at;
            result.put(obj("id", String.valueOf(s.id)));
        }
        return result;
    }

    private Sold ticket(Backend.User user, long id) {
        for (Sold s : seats) {
            if (s.id == id && s.user == user) return s;
        }
        throw notFound("Ticket " + id);
    }

    private JSONObject json(Sold s) throws Exception {
        Train t = s.train;
        Leg leg = new Leg(t, s.date, s.from, s.to);
        long start = time(t, s.date, s.from), finish = time(t, s.date, s.to), coachId = coachId(leg, s.coach);
        int distance = t.km.get(s.to) - t.km.get(s.from), minutes = (int) ((finish - start) / 60_000);
        JSONObject cls = classes.get(t.coaches.get(s.coach));
        JSONArray route = new JSONArray();
        for (int i = s.from; i <= s.to; i++) {
            route.put(station(t, i));
        }
        String head = "TT;" + s.id + ";" + workOrder(t, s.date) + ";" + (coachId * 100 + s.seat);
        String qr = head + ";" + backend.sign(head);
        return obj("id", String.valueOf(s.id), "timeStart", backend.date(start), "timeFinish", backend.date(finish),
                "distance", distance, "duration", minutes, "cost", Backend.major(s.cost, backend.currency),
                "from", station(t, s.from), "to", station(t, s.to), "train", obj("id", t.id, "name", t.name, "type", t.type),
                "coach", obj("id", String.valueOf(coachId), "name", "Coach " + (s.coach + 1), "type", cls.getString("id")),
                "seat", obj("id", String.valueOf(coachId * 100 + s.seat), "number", String.format("%02d", s.seat), "available", false, "cost", s.cost),
                "person", s.person, "act_status", s.status, "route", route, "className", cls.getString("name"),
                "createdDate", backend.date(s.created), "qrData", qr,
                "params", obj("cost", String.valueOf(s.cost), "shift", "0", "duration", String.valueOf(minutes),
                        "distance", String.valueOf(distance), "qr", qr));
    }

    /** The user's train tickets, a page sorted by purchase time. */
    JSONObject tickets(Backend.User user, Map<String, String> q) throws Exception {
        List<Sold> mine = new ArrayList<>();
        for (Sold s : seats) {
            if (s.user == user && s.id != 0) mine.add(s);
        }
        Comparator<Sold> order = Comparator.comparingLong((Sold s) -> s.created).thenComparingLong(s -> s.id);
        mine.sort("DESC".equalsIgnoreCase(q.get("sortDir")) ? order.reversed() : order);
        int size = Integer.parseInt(q.getOrDefault("page_size", "20")), page = Integer.parseInt(q.getOrDefault("page", "0"));
        JSONArray content = new JSONArray();
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) {
            content.put(json(mine.get(i)));
        }
        return obj("content", content, "totalElements", mine.size(), "number", page, "size", size);
    }

    /** Returns a ticket before departure; its seat is sold again and part of the price refunded. */
    JSONObject giveBack(Backend.User user, long id, JSONObject body) throws Exception {
        Sold s = ticket(user, id);
        if (s.status == RETURNED) throw fail(400, NOT_ALLOWED, "already_returned", "The ticket was returned already");
        if (time(s.train, s.date, s.from) <= now()) throw fail(400, NOT_ALLOWED, "departed", "The train has left");
        long refund = "partial_refund".equals(body.optString("fareKind", "partial_refund")) ? s.cost * REFUND_PERCENT / 100 : s.cost;
        if (body.optBoolean("apply", true)) s.status = RETURNED;
        return obj("id", String.valueOf(s.id), "act_status", s.status, "refund", Backend.major(refund, backend.currency));
    }

    /** The ticket as a one-page PDF (Latin text: the English names). */
    byte[] pdf(Backend.User user, long id) throws Exception {
        Sold s = ticket(user, id);
        JSONObject ticket = json(s);
        String from = ticket.getJSONObject("from").getJSONObject("localizationMap").getString("en");
        String to = ticket.getJSONObject("to").getJSONObject("localizationMap").getString("en");
        String[] lines = {
                "Train ticket No. " + s.id + (s.status == RETURNED ? " (returned)" : ""),
                "Train " + s.train.name + ", " + ticket.getString("className"),
                "From " + from + "  " + ticket.getString("timeStart"),
                "To " + to + "  " + ticket.getString("timeFinish"),
                "Coach " + (s.coach + 1) + ", seat " + String.format("%02d", s.seat),
                "Passenger " + s.person.optString("firstName") + " " + s.person.optString("lastName"),
                "Price " + String.format("%.2f", ticket.getDouble("cost")) + " " + backend.currency,
                "Code " + ticket.getString("qrData")};
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 360 Td 18 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 420] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
